package uni.benben.io.videodownloadplay.m3u8downloader;

import java.util.ArrayList;
import java.util.List;

/** Runs a few download tasks at once in the background; the rest wait their turn. */
public class TaskDispatcher {
    private static final int MAX_RUNNING = 3;
    private static final TaskDispatcher INSTANCE = new TaskDispatcher();

    private final List<DownloadTask> waiting = new ArrayList<>();
    private final List<DownloadTask> running = new ArrayList<>();

    public static TaskDispatcher getInstance() {
        return INSTANCE;
    }

    /** Queues the task, unless a task of the same url is already waiting or running. */
    public void enqueue(DownloadTask task) {
        synchronized (this) {
            if (find(task.getDownloadUrl()) != null) {
                return;
            }
            waiting.add(task);
        }
        task.report(DownloadTask.State.PENDING);
        startWaiting();
    }

    /** Stops that url's task and reports the pause. */
    public void pause(String url) {
        DownloadTask task = remove(url);
        if (task != null) {
            task.stop();
            task.report(DownloadTask.State.PAUSE);
        }
    }

    /** Stops and forgets that url's task, reporting nothing; it writes nothing more once this returns. */
    public void deleteTask(String url) {
        DownloadTask task = remove(url);
        if (task != null) {
            task.stop();
        }
    }

    /** Forgets an ended task and lets the next waiting one start. */
    public void finished(DownloadTask task) {
        synchronized (this) {
            running.remove(task);
            waiting.remove(task);
        }
        startWaiting();
    }

    private synchronized void startWaiting() {
        while (running.size() < MAX_RUNNING && !waiting.isEmpty()) {
            DownloadTask next = waiting.remove(0);
            running.add(next);
            next.start();
        }
    }

    private synchronized DownloadTask remove(String url) {
        DownloadTask task = find(url);
        running.remove(task);
        waiting.remove(task);
        return task;
    }

    private DownloadTask find(String url) {
        for (List<DownloadTask> tasks : List.of(running, waiting)) {
            for (DownloadTask task : tasks) {
                if (task.getDownloadUrl().equals(url)) {
                    return task;
                }
            }
        }
        return null;
    }
}
