/*
 * Describes one media file on the device. The constructor derives the file name and, from the
 * type, sibling thumbnail and secondary-video paths. toJson turns these into a JSON entry whose
 * URLs prefix each path with one fixed base address.
 */
package media;

import org.json.JSONException;
import org.json.JSONObject;

public class XFFileMstar {
    private String path;
    private long time;
    private String type;
    private String name;
    private String thumbPath;
    private String secVideoPath;

    /**
     * Takes the text after the last slash, so "a/b.mp4" gives "b.mp4". split drops trailing empty
     * parts, so "a/b/" gives "b", and "/" alone splits to an empty array, giving "".
     */
    private String fileName(){
        String[] parts = this.path.split("/");
        return (parts != null && parts.length > 0)? parts[parts.length - 1]: "";
    }

    public static String buildLocalPath(String name) {
        String localPath = "";
        // The match is case-insensitive and can fall anywhere in the name. Both branches use the
        // same directory, and a name with neither marker gives "".
        if (name.toUpperCase().contains("JPG")) {
            localPath = "/mnt/extsd/DCIM/100MEDIA/" + name;
        } else if (name.toUpperCase().contains("MP4")) {
            localPath = "/mnt/extsd/DCIM/100MEDIA/" + name;
        }
        return localPath;
    }

    public XFFileMstar(String path, long time, String type) {
        this.path = path;
        this.time = time;
        this.type = type;
        this.name = this.fileName();
        thumbPath = "";
        secVideoPath = "";
        // For "d/x.mp4" this yields thumb "d/x.thm" and secondary "d/x.sec". Photos keep
        // secVideoPath empty, so toJson omits that key for them. A path without the lowercase
        // extension is left unchanged by replace.
        if (this.type.equals("video")) {
            thumbPath = path.replace(".mp4", ".thm");
            secVideoPath = path.replace(".mp4", ".sec");
        } else {
            thumbPath = path.replace(".jpg", ".thm");
        }
    }

    public JSONObject toJson() {
        JSONObject item = new JSONObject();
        try {
            item.put("name", name);
            item.put("type", type);
            item.put("url", "http://192.168.10.1:8082/file/media/" + path);
            if (!"".equals(this.secVideoPath)) {
                item.put("url_sec_video", "http://192.168.10.1:8082/file/media/" + secVideoPath);
            }
            if (!"".equals(this.thumbPath)) {
                item.put("url_thumb_pic", "http://192.168.10.1:8082/file/media/" + thumbPath);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public String toString() {
        return "XFFile_V316{" +
                "file='" + path + '\'' +
                ", time=" + time +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", url_thumb_pic='" + thumbPath + '\'' +
                ", url_sec_video='" + secVideoPath + '\'' +
        '}';
    }
}
