/*
 * Records download callbacks as strings in arrival order for tests to compare; progress and speed
 * reports are ignored.
 */
package app.download;

import com.weapons18.api.W18DLToolCallbackListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Notes each download callback as "start NAME", "done NAME PATH", "fail NAME" or "cancel NAME".
 */
public class DownloadEvents implements W18DLToolCallbackListener {

    /**
     * Copy-on-write so other threads can add events while the test thread reads or iterates the
     * list.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public void downloadStartRtn(String name) { events.add("start " + name); }
    public void downloadProgressRtn(String name, float progress) { }
    public void downloadSpeedRtn(String name, long speed) { }
    public void downloadSuccessRtn(String name, String path) { events.add("done " + name + " " + path); }
    public void downloadFailRtn(String name) { events.add("fail " + name); }
    public void downloadCancelRtn(String name) { events.add("cancel " + name); }
}
