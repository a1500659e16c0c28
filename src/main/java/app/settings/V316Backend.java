package app.settings;

import app.core.AppContext;

/**
 * Stand-in: this code holds no V316 menu format and never detects a V316 camera, so these menus
 * stay empty, as the V3 ones do.
 */
public class V316Backend extends V3Backend {

    public V316Backend(AppContext context) {
        super(context);
    }
}
