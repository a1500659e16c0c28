/*
 * Describes one media file whose type is taken from its name when possible. Thumbnail path,
 * secondary-video path and size stay empty or zero until the setters fill them. toJson reads
 * AppConfig.deviceHost on every call, so a changed host shows up in later output.
 */
package media;

import app.core.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class XFFileV316 {
    private String path;
    private String type;
    private String name;
    private String thumbPath;
    private String secVideoPath;

    private long time;

    private long size;

    private String fileName() {
        String[] parts = path.split("/");
        return (parts != null && parts.length > 0)? parts[parts.length - 1]: "";
    }

    public static String buildLocalPath(String name) {
        String localPath = "";
        if (name.toUpperCase().contains("JPG")) {
            // Both branches prepend the same fixed prefix, and a name with neither marker gives
            // "".
            localPath = "$mnt$mmc$DCIM$100MEDIA$" + name;
        } else if (name.toUpperCase().contains("MP4")) {
            localPath = "$mnt$mmc$DCIM$100MEDIA$" + name;
        }
        return localPath;
    }

    public JSONObject toJson() {
        JSONObject item = new JSONObject();
        try {
            item.put("name", name);
            item.put("type", type);
            item.put("url", "http://" + AppConfig.deviceHost + path);
            item.put("size", size);
            // Only paths set to a non-empty value through the setters produce these keys. Size is
            // always written, as 0 when setSize was never called.
            if (!"".equals(secVideoPath)) {
                item.put("url_sec_video", "http://" + AppConfig.deviceHost + secVideoPath);
            }
            if (!"".equals(thumbPath)) {
                item.put("url_thumb_pic", "http://" + AppConfig.deviceHost + thumbPath);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    public XFFileV316(String path, long time, String type) {
        this.path = path;
        this.time = time;
        this.type = type;
        this.name = this.fileName();

        this.thumbPath = "";
        this.secVideoPath = "";

        // The name overrides the passed type, so "clip.JPG" becomes "photo" even if "video" was
        // passed. A name with neither marker keeps the caller's type, and JPG is checked first.
        if (this.name.toUpperCase().contains("JPG")) {
            this.type = "photo";
        } else if (this.name.toUpperCase().contains("MP4")) {
            this.type = "video";
        }
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setSecVideoPath(String secVideoPath) {
        this.secVideoPath = secVideoPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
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
