/*
 * Serves settings-menu lookups and resets through one backend picked from the device type when the
 * object is built. Each public method forwards straight to that backend, so results depend on
 * which branch the constructor took.
 */
package app.settings2;

import app.core.AppContext;

import org.json.JSONArray;
import org.json.JSONObject;

import app.settings.MenuDao;
import app.settings.V3Backend;
import app.settings.V316Backend;
import app.settings.XFSetDao;

public class SettingsManager {
    private final String tag = "XFSetMgr";
    /**
     * Assigned only in the constructor; stays null when the device type matches no branch.
     */
    private MenuDao delegate;

    public JSONArray getMenus() {
        return delegate.getMenus();
    }
    public JSONObject findMenuItem(String tag) {
        return delegate.findMenuItem(tag);
    }
    public String getMenuValue(String tag, int index){
        return delegate.getMenuValue(tag, index);
    }

    // Picks the settings backend for the device platform; unknown platforms leave no backend.
    public SettingsManager(AppContext appCtx) {
        // Matching is exact and case-sensitive, so "v3" falls through to the final branch.
        if (appCtx.deviceInfo.devType.equals("V3")) {
            delegate = new V3Backend(appCtx);
        } else if (appCtx.deviceInfo.devType.equals("V316")) {
            delegate = new V316Backend(appCtx);
        } else if (appCtx.deviceInfo.devType.equals("MSTAR01")) {
            delegate = new XFSetDao(appCtx);
        } else {
            return;
        }
    }

    public MenuDao getDelegate() {
        return delegate;
    }

    public void reset() {
        // Resetting reuses the backend's initialize, so what gets restored depends on the backend
        // chosen at construction.
        delegate.initialize();
    }
}
