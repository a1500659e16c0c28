package app.download;

/**
 * One file to download: its name, where it comes from and the folder it goes to.
 */
public class DatabaseSpec {

    private String name;
    private String url;
    private String dir;
    private float progress = 0f;
    private long speed = 0L;
    /**
     * A size known beforehand, used when the server sends none; -1 when unknown.
     */
    private long fileSize = -1L;
    private String filePath;

    public DatabaseSpec(String name, String url, String dir) {
        this.name = name;
        this.url = url;
        this.dir = dir;
    }

    public String getDlName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getDir() {
        return dir;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public void setLocalFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Where the finished file ended up, after any rename on a clash.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getLocalPath() {
        return filePath;
    }
}
