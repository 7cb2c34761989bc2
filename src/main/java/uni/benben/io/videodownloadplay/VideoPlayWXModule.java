/*
 * Exposes a Weex module method that JS calls with an options object whose "type" selects download,
 * play, pause or delete of a video url. Downloads go through requestAppPermissions, which either
 * parks the url until the storage permission is answered or enqueues a DownloadTask on the
 * TaskDispatcher singleton with one shared listener. Listener events pass through setProgressText
 * to the upload methods, which send a SendVideoDownLoadParamsBean as JSON through the last stored
 * JSCallback. Finished files sit under SystemDir.DIR_VIDEO_FILE in a folder named by
 * MD5Utils.encode of the url. Play, delete and the existence checks find them by that name.
 */
package uni.benben.io.videodownloadplay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import uni.benben.io.videodownloadplay.bean.SendVideoDownLoadParamsBean;
import uni.benben.io.videodownloadplay.config.SystemDir;
import uni.benben.io.videodownloadplay.m3u8downloader.DownloadTask;
import uni.benben.io.videodownloadplay.m3u8downloader.OnM3U8DownloadListener;
import uni.benben.io.videodownloadplay.m3u8downloader.TaskDispatcher;
import uni.benben.io.videodownloadplay.m3u8downloader.utils.MD5Utils;
import uni.benben.io.videodownloadplay.m3u8downloader.utils.MUtils;
import uni.benben.io.videodownloadplay.netstate.NetStateChangeManager;
import uni.benben.io.videodownloadplay.netstate.OnNetStateChangedListener;
import uni.benben.io.videodownloadplay.ui.FullScreenActivity;
import uni.benben.io.videodownloadplay.utils.FileUtils;
import uni.benben.io.videodownloadplay.utils.JSONUtils;
import uni.benben.io.videodownloadplay.utils.StringUtils;

public class VideoPlayWXModule extends WXSDKEngine.DestroyableModule implements OnNetStateChangedListener {

    /**
     * Does nothing unless the instance context is an Activity. Download, pause and delete
     * overwrite mJsCallback, so every later listener event goes to the newest of those callbacks.
     * Play never stores its callback.
     */
    @JSMethod(uiThread = true)
    public void PluginTestFunction(JSONObject options, JSCallback jsCallback) {
        if (mWXSDKInstance.getContext() instanceof Activity) {

            // Runs on every call, before the type is read, so the network listener is registered
            // before any download starts.
            NetStateChangeManager.addListener(this);
            NetStateChangeManager.create(mWXSDKInstance.getContext());

            String type = options.getString("type");
            Log.e("PGPlugintest", "新形式" + options.toJSONString());


            if (type.equals("download")) {
                mJsCallback = jsCallback;
                String url = options.getString("url");
                requestAppPermissions((Activity) mWXSDKInstance.getContext(), url);

            } else if ("play".equals(type)) {
                try {
                    String url = options.getString("url");
                    Log.e("PGPlugintest", "播放路径 " + url);
                    if (!StringUtils.isEmpty(url)) {
                        // Any url containing "mp4" is tried as an mp4 first. If that file is
                        // missing it still falls to the m3u8 check, then to a download. For
                        // example "x/a.mp4" with no local file but an existing playlist plays the
                        // playlist.
                        if (url.contains("mp4") && checkMp4IsExist(url)) {
                            Intent intent = new Intent(mWXSDKInstance.getContext(), FullScreenActivity.class);
                            String mp4Path = getMp4File(url).getPath();
                            Log.e("PGPlugintest", " 文件路径 " + mp4Path);
                            // Both branches put a local file path under the same "M3U8_URL" extra,
                            // so the player gets a path either way.
                            intent.putExtra("M3U8_URL", mp4Path);
                            mWXSDKInstance.getContext().startActivity(intent);
                        } else if (checkM3U8IsExist(url)) {
                            Intent intent = new Intent(mWXSDKInstance.getContext(), FullScreenActivity.class);
                            String m3u8Path = getM3u8File(url).getPath();
                            Log.e("PGPlugintest", " 是否存在 m3u8 " + m3u8Path);
                            intent.putExtra("M3U8_URL", m3u8Path);
                            mWXSDKInstance.getContext().startActivity(intent);
                        } else {
                            // Nothing is stored locally, so play starts a download. Its progress
                            // goes to whatever callback an earlier download, pause or delete left
                            // in mJsCallback.
                            requestAppPermissions((Activity) mWXSDKInstance.getContext(), url);
                        }
                    }else {
                        Toast.makeText(mWXSDKInstance.getContext(),"播放路径不能为空",Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ("pause".equals(type)) {
                mJsCallback = jsCallback;
                String url = options.getString("url");
                // Suppresses this url's success report until it is downloaded again.
                suspendUrls.add(url);
                Log.e("PGPlugintest", "暂停:" + url);
                // The resulting pause event reaches uploadDownLoadPause through the shared
                // listener.
                TaskDispatcher.getInstance().pause(url);
            } else if ("delete".equals(type)) {
                mJsCallback = jsCallback;
                String url = options.getString("url");
                // Both sets receive the url value exactly as passed, so a "|"-joined value is
                // stored as one string, not split into parts.
                suspendUrls.add(url);
                deleteUrls.add(url);
                Log.e(TAG, "delete = " + url);

                List<String> list = new ArrayList<>();
                if (!StringUtils.isEmpty(url)){
                    // A "|"-separated value deletes each part. For example "a.mp4|b.m3u8" yields
                    // two entries, each with its own hashed folder.
                    if (url.contains("|")) {
                        String[] split = url.split("\\|");
                        for (int i = 0; i < split.length; i++) {
                            list.add(split[i]);
                        }
                        // One try covers the whole loop. An exception skips the remaining parts,
                        // but "0" is still sent below.
                        try {
                            for (int i = 0; i < list.size(); i++) {
                                String path = null;
                                if (list.get(i).contains("mp4")) {
                                    path = getMp4File(list.get(i)).getPath();
                                } else {
                                    path = getM3u8File(list.get(i)).getPath();
                                }

                                // Cuts the path at its last "/", so ".../<md5>/local.m3u8" becomes
                                // ".../<md5>" and the whole download folder is removed.
                                String filedir = path.substring(0, path.lastIndexOf("/"));
                                TaskDispatcher.getInstance().deleteTask(list.get(i));
                                FileUtils.deleteFile(filedir);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (jsCallback != null)
                            jsCallback.invoke("0");

                    } else {
                        String path = null;
                        if (url.contains("mp4")) {
                            path = getMp4File(url).getPath();
                        } else {
                            path = getM3u8File(url).getPath();
                        }
                        String filedir = path.substring(0, path.lastIndexOf("/"));
                        // A failing deleteTask is logged, and the folder is still deleted
                        // afterwards.
                        try {
                            TaskDispatcher.getInstance().deleteTask(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        FileUtils.deleteFile(filedir);

                        if (jsCallback != null)
                            jsCallback.invoke("0");
                    }
                }
            }
        }
    }

    private static final String TAG = "VideoPlayWXModule";
    /**
     * Returns false when getMp4File throws or returns null, because the resulting exception is
     * caught here.
     */
    private boolean checkMp4IsExist(String url) {
        try {
            File mp4File = getMp4File(url);
            return mp4File.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both entries are requested together, but only index 0 is checked before a download.
     */
    static final String[] PERMISSIONS = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };


    /**
     * Every download starts here, including the retries after a permission grant. On API 23 and
     * above, without the write permission, the url is parked and the request is made with code
     * 123. Otherwise a task is enqueued with the shared listener.
     */
    private void requestAppPermissions(Activity activity, String urlToDownload) {
        // Must run before enqueueing. Otherwise a url paused or deleted earlier would still have
        // its new success suppressed.
        suspendUrls.remove(urlToDownload);

        // Below API 23 no runtime check is made. The checkSelfPermission call is also skipped
        // there by short-circuit.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {

            // The request is asynchronous. The download waits for the user's answer, which the host
            // hands to onRequestPermissionsResult.
            permissionUrls.add(urlToDownload);
            ActivityCompat.requestPermissions(activity, PERMISSIONS, 123);
            return;
        }

        DownloadTask task = new DownloadTask(urlToDownload, true);
        task.setOnProgressListener(mOnM3U8DownloadListener);
            TaskDispatcher.getInstance().enqueue(task);

    }



    /** Urls paused or deleted since their last download call, whose success is not reported. */
    public static Set<String> suspendUrls = ConcurrentHashMap.newKeySet();

    /** Urls waiting for the storage permission. */
    private List<String> permissionUrls = new ArrayList<>();

    /**
     * Receives each deleted url value. It is public and static, so it is shared by all module
     * instances.
     */
    public static List<String> deleteUrls = new ArrayList<>();

    /**
     * Fixed playlist name, so every m3u8 download resolves to <video dir>/<md5 of url>/local.m3u8.
     */
    private String m3u8FileName = "local.m3u8";

    /**
     * Null until download, pause or delete is called. Until then, listener events are built and
     * then dropped.
     */
    private JSCallback mJsCallback;

    /**
     * Pending, pause, progress, success and error are forwarded to JS. Prepare is only logged.
     */
    private OnM3U8DownloadListener mOnM3U8DownloadListener=new OnM3U8DownloadListener() {
        // Per-item events reach only the superclass; JS hears nothing per segment.
        @Override
        public void onDownloadItem(DownloadTask task, long itemFileSize, int totalTs, int curTs) {
            super.onDownloadItem(task, itemFileSize, totalTs, curTs);
        }

        @Override
        public void onDownloadSuccess(DownloadTask task) {
            // Success, pending, pause and progress all go through setProgressText, so what JS
            // receives depends on the task's state at that moment, not on which callback fired.
            super.onDownloadSuccess(task);

            Log.e("PGPlugintest", "onDownloadSuccess");

            setProgressText(task);
        }

        @Override
        public void onDownloadPending(DownloadTask task) {
            super.onDownloadPending(task);
            Log.e("PGPlugintest", "onDownloadPending");
            setProgressText(task);
        }

        @Override
        public void onDownloadPause(DownloadTask task) {
            super.onDownloadPause(task);
            Log.e("PGPlugintest", "onDownloadPause");
            setProgressText(task);
        }

        @Override
        public void onDownloadProgress(DownloadTask task) {
            super.onDownloadProgress(task);
            Log.e("PGPlugintest", "onDownloadProgress");
            setProgressText(task);
        }

        @Override
        public void onDownloadPrepare(DownloadTask task) {
            super.onDownloadPrepare(task);
            Log.e("PGPlugintest", "onDownloadPrepare");
        }

        @Override
        public void onDownloadError(DownloadTask task, Throwable errorMsg) {
            super.onDownloadError(task, errorMsg);
            Log.e("PGPlugintest", "onDownloadError = ");
            // Status stays 1 as in the other messages. The message is ["shibai", error text, url],
            // and a null error gives "null" through String.valueOf.
            SendVideoDownLoadParamsBean bean = new SendVideoDownLoadParamsBean();
            bean.setStatus(1);
            bean.setMessage(Arrays.asList("shibai", String.valueOf(errorMsg), task.getDownloadUrl()));
            if (mJsCallback != null)
                mJsCallback.invokeAndKeepAlive(JSONUtils.toJsonString(bean));
        }
    };

    /**
     * Only LOADING, SUCCESS and PAUSE produce a message. Any other state, such as the one a
     * pending task may carry, is dropped here.
     */
    private void setProgressText(DownloadTask task) {

        switch (task.getState()) {

            case LOADING:

                uploadDownLoadJindu(task);


                break;
            case SUCCESS:
                uploadDownLoadSuccess(task);

                break;
            case PAUSE:
                uploadDownLoadPause(task);


                break;

            default:
                break;
        }
    }

    /**
     * Sends ["jindu", percent, url, current playlist size]. The bean says keepCallback false, yet
     * invokeAndKeepAlive keeps the JS callback usable.
     */
    private void uploadDownLoadPause(DownloadTask task) {

        // Multiplies the fraction by 100 and formats it to one decimal with a trailing space, so
        // 0.4567 becomes "45.7 ".
        String jindu = String.format("%.1f ", task.getDownloadProgress() * 100);
        SendVideoDownLoadParamsBean bean = new SendVideoDownLoadParamsBean();
        bean.setStatus(1);
        bean.setKeepCallback(false);
        List<String> params = new ArrayList<>();
        params.add("jindu");
        params.add(jindu);
        params.add(task.getDownloadUrl());
        params.add(task.getCurrentM3U8().getFormatFileSize());
        bean.setMessage(params);

        String json = JSONUtils.toJsonString(bean);

        Log.e("PGPlugintest", "暂停:" + json);

        if (mJsCallback != null)
            mJsCallback.invokeAndKeepAlive(json);
    }

    /**
     * Sends ["lujing", url, url, size]. For urls ending in ".m3u8" the size comes from the current
     * playlist. Otherwise it is the length of the saved mp4, or "0" if that file is missing.
     */
    private void uploadDownLoadSuccess(DownloadTask task) {
        SendVideoDownLoadParamsBean bean = new SendVideoDownLoadParamsBean();
        bean.setStatus(1);
        bean.setKeepCallback(false);
        List<String> params = new ArrayList<>();
        params.add("lujing");
        params.add(task.getDownloadUrl());
        params.add(task.getDownloadUrl());
        if (task.getDownloadUrl().endsWith(".m3u8")) {
            params.add(task.getCurrentM3U8().getFormatFileSize());
        } else {
            File mp4File=null;
            try  {
                String url = task.getDownloadUrl();
                // Strips the "$xunlei" suffix before taking the name, so "h/v/a.mp4$xunlei" yields
                // "a.mp4" inside the folder that MUtils.getSaveFileDir gives for the unmodified
                // url.
                if (url.contains("$xunlei") && url.contains(".mp4")) {
                   url = url.replace("$xunlei", "").trim() ;
                }
                String mp4FileName = url.substring(url.lastIndexOf("/") + 1);
                mp4File = new File(MUtils.getSaveFileDir(task.getDownloadUrl()) + File.separator + mp4FileName) ;
            }catch (Exception e){

            }
            if (mp4File.exists()) {
                params.add(MUtils.formatFileSize(mp4File.length()));
            } else {
                params.add("0");
            }

        }
        bean.setMessage(params);
        String json = JSONUtils.toJsonString(bean);


        // With no stored callback the task is not marked finished with the dispatcher either.
        if (mJsCallback != null) {
            // After a pause or delete of this url, success is neither reported nor marked finished
            // with the dispatcher.
            if (suspendUrls.contains(task.getDownloadUrl())) return;

            // The dispatcher is told first, then JS, so the dispatcher's record is updated before
            // the page reacts.
            TaskDispatcher.getInstance().finished(task);
            Log.e("PGPlugintest", "下载完成:" + json);
            mJsCallback.invokeAndKeepAlive(json);
        }
    }

    /**
     * Sends ["jindu", percent, url, current playlist size] each time progress is reported while
     * loading.
     */
    private void uploadDownLoadJindu(DownloadTask task) {
        String jindu = String.format("%.1f ", task.getDownloadProgress() * 100);
        SendVideoDownLoadParamsBean bean = new SendVideoDownLoadParamsBean();
        bean.setStatus(1);
        bean.setKeepCallback(false);
        List<String> params = new ArrayList<>();
        params.add("jindu");
        try {
            // Double.valueOf trims the trailing space, so "100.0 " parses and is capped to "100".
            // Values below 100 keep their formatted form, such as "45.7 ". If parsing fails, the
            // string is sent unchanged.
            Double s = Double.valueOf(jindu);
            if (s >= 100) {
                jindu = "100";
            }
        } catch (Exception e) {
        }
        params.add(jindu);
        params.add(task.getDownloadUrl());
        params.add(task.getCurrentM3U8().getFormatFileSize());
        bean.setMessage(params);
        String json = JSONUtils.toJsonString(bean);
        if (mJsCallback != null) {
            Log.e("PGPlugintest", " 下载中:" + json);
            mJsCallback.invokeAndKeepAlive(json);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only logs the result and any "message" extra; nothing else reacts to it.
        Log.e("3333331", "requestCode" + requestCode + "resultCode" + resultCode + "msg" + (data != null ? data.getStringExtra("message") : null));


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Once granted, the downloads that waited for the answer start.
        List<String> urls = new ArrayList<>(permissionUrls);
        // The list is copied and cleared first because the retry below can park the same url again
        // if the permission is still missing, which would otherwise change the list while it is
        // being iterated. On denial the parked urls are dropped without a retry.
        permissionUrls.clear();
        // Only the first grant result is read, which matches PERMISSIONS[0], the permission
        // checked before a download.
        if (requestCode == 123 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            for (String url : urls) {
                requestAppPermissions((Activity) mWXSDKInstance.getContext(), url);
            }
        }
    }

    /**
     * The same url always hashes to the same folder, so existence checks, play and delete find
     * files without any stored record. Returns null if hashing throws.
     */
    public File getM3u8File(String url){
        try {
            File dir = new File(SystemDir.DIR_VIDEO_FILE + File.separator + MD5Utils.encode(url));
            return new File(dir, m3u8FileName);
        } catch (Exception e) {
            return null;
        }
    }

    public File getMp4File(String urlToDownload) {
        try {

            File dir = new File(SystemDir.DIR_VIDEO_FILE + File.separator + MD5Utils.encode(urlToDownload));
            // The name the downloader saves under: ".../a.mp4$xunlei" and ".../a.mp4" give "a.mp4".
            String mp4FileName = MUtils.getFileName(urlToDownload);
            return new File(dir, mp4FileName);
        } catch (Exception e) {
            return null;

        }
    }

    /**
     * Returns false when the path cannot be built as well as when the file is absent.
     */
    public boolean checkM3U8IsExist(String url) {
        try {
            File m3u8File = getM3u8File(url);
            return m3u8File.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Undoes the listener registration and creation made in PluginTestFunction.
     */
    @Override
    public void destroy() {
        NetStateChangeManager.destroy(mWXSDKInstance.getContext());
        NetStateChangeManager.removeListener(this);
    }

    @Override
    public void onNetWorkStateChanged(int state) {

        Log.e(TAG, "onNetWorkStateChanged : " + state);

        // States 0 and 1, as NetStateChangeManager reports them, show a toast. Any other state is
        // only logged.
        if (state == 0 || state == 1) {

            Toast.makeText(mWXSDKInstance.getContext(), "网络断开，请检查网络", Toast.LENGTH_SHORT).show();
        }
    }
}
