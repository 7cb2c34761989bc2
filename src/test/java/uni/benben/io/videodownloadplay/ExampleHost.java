/*
 * Grants the module's permissions, then for each call builds {type, url} options and invokes
 * PluginTestFunction. It pumps the main looper until 1.5 s pass without a callback, then prints
 * any new toast and every screen started.
 */
package uni.benben.io.videodownloadplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test (mvn test leaves it out): does the JS host's part under Robolectric, handing
 * the module the calls given in -Dcalls="type url; type url; ..." and printing all that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Written by callbacks that may run on download threads, hence volatile.
     */
    private volatile long lastMessage;

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.setupActivity(Activity.class);
        shadowOf(activity.getApplication()).grantPermissions(VideoPlayWXModule.PERMISSIONS);
        VideoPlayWXModule module = new VideoPlayWXModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        JSCallback callback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                lastMessage = System.currentTimeMillis();
                System.out.println("callback: " + data);
            }
        };
        int toasts = 0;
        // With no property the split still yields one empty entry, so one call with empty type and
        // url is made.
        for (String call : System.getProperty("calls", "").split(";")) {
            // The limit of 2 keeps any spaces inside the url.
            String[] parts = call.trim().split("\\s+", 2);
            JSONObject options = new JSONObject();
            options.put("type", parts[0]);
            options.put("url", parts.length > 1 ? parts[1] : "");
            System.out.println("call: " + options);
            lastMessage = System.currentTimeMillis();
            module.PluginTestFunction(options, callback);
            // Idling the main looper runs the posted work, such as toasts, broadcasts and activity
            // starts, and each callback pushes the 1.5 s quiet window further out.
            while (System.currentTimeMillis() - lastMessage < 1500) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // The count is compared with the last one seen, so each toast is printed once.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // This drains the queue of started activities, so none is printed twice.
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("screen: " + intent + " " + intent.getExtras());
            }
        }
        module.destroy();
    }
}
