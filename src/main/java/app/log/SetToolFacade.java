/*
 * Wraps a SettingsManager built from the host context and exposes its menu lookups. The three menu
 * getters return null until init() has reset the manager and marked the facade ready, after which
 * init() notifies the host.
 */
package app.log;

import app.core.AppContext;
import app.settings.MenuDao;
import app.settings2.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetToolFacade {

    private final String tag = "XFSetTool";

    private AppContext host;
    private SettingsManager core;
    /**
     * Set only by init(); getMenuDao() does not check it and works before init().
     */
    private boolean initialized = false;

    public JSONArray getMenus() {
        if (!initialized) return null;
        return this.core.getMenus();
    }

    public JSONObject getMenuItem(String tag) {
        if (!initialized) return null;
        return this.core.findMenuItem(tag);
    }

    public String getMenuValue(String tag, int index) {
        if (!initialized) return null;
        return this.core.getMenuValue(tag, index);
    }

    public SetToolFacade(AppContext host) {
        this.host = host;
        this.core = new SettingsManager(this.host);
    }

    public MenuDao getMenuDao() {
        return this.core.getDelegate();
    }

    public int init() {
        this.core.reset();
        initialized = true;
        this.host.notifyInitialized();
        return 0;
    }
}
