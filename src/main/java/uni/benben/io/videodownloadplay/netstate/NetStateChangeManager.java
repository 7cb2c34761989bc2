/*
 * Static registry. Listeners come and go at any time; create registers one receiver for
 * connectivity broadcasts on the application context; each broadcast computes a state code from 0
 * to 3 and hands it to every listener; destroy unregisters the receiver so that create can
 * register again.
 */
package uni.benben.io.videodownloadplay.netstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells its listeners the state of the active network each time connectivity changes. */
public class NetStateChangeManager {
    /**
     * Copy-on-write lets onReceive iterate while listeners are added or removed, without
     * ConcurrentModificationException.
     */
    private static final List<OnNetStateChangedListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static BroadcastReceiver receiver;

    public static void addListener(OnNetStateChangedListener listener) {
        // Adding the same listener twice is ignored, so it hears each change once.
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void removeListener(OnNetStateChangedListener listener) {
        LISTENERS.remove(listener);
    }

    /** Registers the one receiver for connectivity changes, however often it is called. */
    public static synchronized void create(Context context) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = getNetState(context);
                for (OnNetStateChangedListener listener : LISTENERS) {
                    listener.onNetWorkStateChanged(state);
                }
            }
        };
        // Registered on the application context, so the receiver is not tied to the caller's
        // activity; destroy unregisters through the same application context.
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void destroy(Context context) {
        if (receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private static int getNetState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network at all gives 0; one present but not connected gives 1.
        if (info == null) {
            return 0;
        }
        if (!info.isConnected()) {
            return 1;
        }
        // Any connected type other than Wi-Fi counts as 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 3 : 2;
    }
}
