package uni.benben.io.videodownloadplay.m3u8downloader;

/** What a download task reports; every report does nothing unless overridden. */
public abstract class OnM3U8DownloadListener {
    public void onDownloadPending(DownloadTask task) {
    }

    public void onDownloadPrepare(DownloadTask task) {
    }

    public void onDownloadProgress(DownloadTask task) {
    }

    /** After each piece: its size, the number of pieces and how many are done. */
    public void onDownloadItem(DownloadTask task, long itemFileSize, int totalTs, int curTs) {
    }

    public void onDownloadPause(DownloadTask task) {
    }

    public void onDownloadSuccess(DownloadTask task) {
    }

    public void onDownloadError(DownloadTask task, Throwable errorMsg) {
    }
}
