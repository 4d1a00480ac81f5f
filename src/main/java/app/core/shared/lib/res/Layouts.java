package app.core.shared.lib.res;

import app.lib.core.base.resources.R;

/**
 * Layout ids of the shared screens.
 */
public final class Layouts {
    public static final int webhelp = R.layout.webhelp;
    public static final int webhelp_offline = R.layout.webhelp_offline;

    private Layouts() {
    }
}
