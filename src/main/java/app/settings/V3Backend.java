package app.settings;

import app.core.AppContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in: this code holds no V3 menu format and never detects a V3 camera, so these menus
 * stay empty.
 */
public class V3Backend implements MenuDao {

    public V3Backend(AppContext context) {
    }

    @Override
    public JSONArray getMenus() {
        return new JSONArray();
    }

    @Override
    public JSONObject findMenuItem(String tag) {
        return null;
    }

    @Override
    public String getMenuValue(String tag, int index) {
        return null;
    }

    @Override
    public void initialize() {
    }
}
