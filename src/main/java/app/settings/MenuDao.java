package app.settings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One camera family's settings menus: one array of items per menu file.
 */
public interface MenuDao {

    JSONArray getMenus();

    JSONObject findMenuItem(String tag);

    String getMenuValue(String tag, int index);

    void initialize();
}
