/*
 * Runs one download on its own daemon thread, which TaskDispatcher starts and stops. run prepares
 * the folder, then either reads a playlist and fetches each segment as i.ts, or fetches one file,
 * and ends in SUCCESS, or in ERROR unless the task was stopped. Each disk write and listener
 * report happens under the task's lock, after checkStopped. Segments already saved and partial
 * .tmp files are reused, the latter through an HTTP Range request. In every case the finally block
 * hands the task back to the dispatcher.
 */
package uni.benben.io.videodownloadplay.m3u8downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import uni.benben.io.videodownloadplay.m3u8downloader.utils.MUtils;
import uni.benben.io.videodownloadplay.utils.FileUtils;

/**
 * Downloads one url into MUtils.getSaveFileDir(url): an HLS playlist (.m3u8) with its segments and a
 * local.m3u8 that plays them offline, or any other url as one file, its "$..." tail being a tag.
 */
public class DownloadTask {

    /**
     * PENDING and PAUSE are reported by the dispatcher through report; the worker thread sets
     * PREPARE, LOADING, SUCCESS and ERROR.
     */
    public enum State {PENDING, PREPARE, LOADING, SUCCESS, ERROR, PAUSE}

    private final String url;
    /** Keep the pieces already on disk, so that a stopped download goes on where it stopped. */
    private final boolean keepPieces;
    /**
     * These three are written by the worker and read by other threads through the getters, hence
     * volatile.
     */
    private volatile State state = State.PENDING;
    private volatile float progress;
    /**
     * Starts as an empty M3U8 so that a single-file download has a fileSize to fill;
     * downloadPlaylist replaces it with the parsed playlist.
     */
    private volatile M3U8 currentM3U8 = new M3U8();
    /**
     * A do-nothing default, so no report needs a null check.
     */
    private OnM3U8DownloadListener listener = new OnM3U8DownloadListener() {
    };
    private volatile boolean stopped;

    public DownloadTask(String url, boolean keepPieces) {
        this.url = url;
        this.keepPieces = keepPieces;
    }

    public String getDownloadUrl() {
        return url;
    }

    public State getState() {
        return state;
    }

    /** The fraction done, 0 to 1. */
    public float getDownloadProgress() {
        return progress;
    }

    public M3U8 getCurrentM3U8() {
        return currentM3U8;
    }

    public void setOnProgressListener(OnM3U8DownloadListener listener) {
        this.listener = listener;
    }

    /** Moves to a state without a piece count (all but LOADING and ERROR) and reports it. */
    void report(State newState) {
        // The state is set before the listener runs, so a listener calling getState sees the new
        // one. Any state without its own case, SUCCESS from run in practice, reaches
        // onDownloadSuccess.
        state = newState;
        switch (newState) {
            case PENDING:
                listener.onDownloadPending(this);
                break;
            case PREPARE:
                listener.onDownloadPrepare(this);
                break;
            case PAUSE:
                listener.onDownloadPause(this);
                break;
            default:
                listener.onDownloadSuccess(this);
        }
    }

    void start() {
        // A daemon thread does not keep the JVM alive.
        Thread worker = new Thread(this::run, "download " + url);
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Stops the download. Its thread writes and reports under this lock, and only while not stopped, so
     * that once this returns it writes and reports nothing more, even while it waits for the server.
     */
    synchronized void stop() {
        stopped = true;
    }

    private void run() {
        try {
            File dir = new File(MUtils.getSaveFileDir(url));
            // Done under the lock, so a stop that comes first leaves the folder untouched. Without
            // keepPieces, an earlier run's files are wiped and nothing is resumed.
            synchronized (this) {
                checkStopped();
                report(State.PREPARE);
                if (!keepPieces) {
                    FileUtils.deleteFile(dir.getPath());
                }
                dir.mkdirs();
            }
            // The suffix is tested on the whole url, so a playlist url ending in a "$..." tag
            // takes the single-file path.
            if (url.endsWith(".m3u8")) {
                downloadPlaylist(dir);
            } else {
                save(new URL(MUtils.getAddress(url)), new File(dir, MUtils.getFileName(url)), true);
            }
            // A stop after the last write still suppresses SUCCESS.
            synchronized (this) {
                checkStopped();
                report(State.SUCCESS);
            }
        } catch (Exception e) {
            // A stop makes the next check throw, and that exception, or any failure after it, is
            // dropped here, so a paused or deleted task reports nothing. ERROR is set directly
            // because report would pass it on to onDownloadSuccess.
            synchronized (this) {
                if (!stopped) {
                    state = State.ERROR;
                    listener.onDownloadError(this, e);
                }
            }
        } finally {
            TaskDispatcher.getInstance().finished(this);
        }
    }

    private void downloadPlaylist(File dir) throws IOException {
        M3U8 m3u8 = readPlaylist(new URL(url));
        currentM3U8 = m3u8;
        int total = m3u8.tsUrls.size();
        // Segment i is saved as i.ts, the name toLocalPlaylist writes. An existing i.ts was
        // completed by an earlier run, since save gives a file its final name only when the copy
        // is whole, so it is counted but not fetched again. With 2 segments, progress is 0.5 after
        // the first.
        for (int i = 0; i < total; i++) {
            File ts = new File(dir, i + ".ts");
            if (!ts.exists()) {
                save(m3u8.tsUrls.get(i), ts, false);
            }
            m3u8.fileSize += ts.length();
            progress = (i + 1) / (float) total;
            loading(ts.length(), total, i + 1);
        }
        // local.m3u8 is written last, so it exists only once every segment is saved.
        synchronized (this) {
            checkStopped();
            Files.write(new File(dir, "local.m3u8").toPath(), m3u8.toLocalPlaylist().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a media playlist; a master playlist is followed to the first playlist it lists. */
    private M3U8 readPlaylist(URL address) throws IOException {
        String text;
        try (InputStream in = open(address, 0).getInputStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        M3U8 m3u8 = new M3U8();
        boolean master = false;
        double duration = 0;
        // trim also removes the \r of \r\n line endings.
        for (String line : text.split("\n")) {
            line = line.trim();
            // After a variant tag, the next URI line is followed as a playlist instead of being
            // saved, so only the first variant is read.
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                master = true;
            } else if (line.startsWith("#EXTINF:")) {
                // "#EXTINF:9.5,title" gives 9.5. The duration carries over to the next URI line. A
                // malformed number throws NumberFormatException, which run reports as ERROR.
                duration = Double.parseDouble(line.substring(8).split(",")[0].trim());
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // The URI is resolved against the playlist's own URL, so relative, root-relative
                // and absolute URIs all work.
                URL uri = new URL(address, line);
                if (master) {
                    return readPlaylist(uri);
                }
                m3u8.tsUrls.add(uri);
                m3u8.tsDurations.add(duration);
            }
        }
        if (m3u8.tsUrls.isEmpty()) {
            throw new IOException("No segments in " + address);
        }
        return m3u8;
    }

    /**
     * Copies address into file through file.tmp, going on from what a stopped run left there. A whole
     * file counts its bytes and reports each percent (each MB when its length is not known).
     */
    private void save(URL address, File file, boolean whole) throws IOException {
        File part = new File(file.getPath() + ".tmp");
        // A missing .tmp has length 0, so no Range is sent. Only a 206 answer appends; any other
        // success restarts at 0 and overwrites. With 1000 bytes kept and a 206 of length 3000,
        // total is 4000, or -1 when the length is unknown.
        long done = part.length();
        HttpURLConnection http = open(address, done);
        boolean append = http.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
        done = append ? done : 0;
        long length = http.getContentLengthLong();
        long total = length < 0 ? -1 : done + length;
        long mark = -1;
        try (InputStream in = http.getInputStream(); OutputStream out = create(part, append)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                synchronized (this) {
                    checkStopped();
                    out.write(buffer, 0, n);
                }
                done += n;
                // step is the percent when total is known (2500 of 4000 gives 62), otherwise whole
                // MiB, so reports come on each change rather than on each 8 KB read.
                long step = total > 0 ? done * 100 / total : done >> 20;
                if (whole && step != mark) {
                    mark = step;
                    currentM3U8.fileSize = done;
                    progress = total > 0 ? done / (float) total : 0;
                    // A single file reports as piece 1 of 1, with its bytes so far.
                    loading(done, 1, 1);
                }
            }
        }
        synchronized (this) {
            checkStopped();
            // The final name is given under the lock, so a stopped copy keeps only its .tmp.
            if (!part.renameTo(file)) {
                throw new IOException("Cannot save " + file);
            }
        }
    }

    /**
     * FileOutputStream creates the file, so the check comes first and a stopped task creates
     * nothing.
     */
    private synchronized OutputStream create(File part, boolean append) throws IOException {
        checkStopped();
        return new FileOutputStream(part, append);
    }

    /**
     * getResponseCode sends the request, so a 404 fails here as "HTTP 404 for ..." before any body
     * is read. The timeouts bound how long a silent server holds the worker.
     */
    private HttpURLConnection open(URL address, long from) throws IOException {
        HttpURLConnection http = (HttpURLConnection) address.openConnection();
        http.setConnectTimeout(15000);
        http.setReadTimeout(30000);
        if (from > 0) {
            http.setRequestProperty("Range", "bytes=" + from + "-");
        }
        int code = http.getResponseCode();
        if (code >= 400) {
            throw new IOException("HTTP " + code + " for " + address);
        }
        return http;
    }

    private synchronized void loading(long itemFileSize, int totalTs, int curTs) throws IOException {
        checkStopped();
        state = State.LOADING;
        listener.onDownloadItem(this, itemFileSize, totalTs, curTs);
        listener.onDownloadProgress(this);
    }

    /**
     * InterruptedIOException is an IOException, so it passes through every throws clause to run's
     * catch.
     */
    private void checkStopped() throws InterruptedIOException {
        if (stopped) {
            throw new InterruptedIOException("Stopped: " + url);
        }
    }
}
