/*
 * Describes one media file with its path, time and type, and takes the name from the path's last
 * segment. toJson emits name, type and a URL built from a fixed base plus the path; time appears
 * only in toString.
 */
package media;

import org.json.JSONException;
import org.json.JSONObject;

public class XFFileV3 {
    private String path;
    private long time;
    private String type;
    private String name;

    private String fileName() {
        String[] parts = path.split("/");
        return (parts != null && parts.length > 0)? parts[parts.length - 1]: "";
    }

    /**
     * "JPG" is tested first, so a name containing both markers goes to the photo directory. Names
     * with neither give "".
     */
    public static String buildLocalPath(String name) {
        String localPath = "";
        if (name.toUpperCase().contains("JPG")) {
            localPath = "/mnt/extsd/photo/" + name;
        } else if (name.toUpperCase().contains("MP4")) {
            localPath = "/mnt/extsd/video/" + name;
        }
        return localPath;
    }
    public XFFileV3(String path, long time, String type) {
        this.path = path;
        this.time = time;
        this.type = type;
        this.name = this.fileName();
    }

    public JSONObject toJson() {
        JSONObject item = new JSONObject();
        try {
            item.put("name", name);
            item.put("type", type);
            item.put("url", "http://192.168.100.1:80/" + path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public String toString() {
        return "XFFile_V3{" +
                "file='" + path + '\'' +
                ", time=" + time +
                ", type=" + type +
                ", name='" + name + '\'' +
        '}';
    }
}
