package app.core.shared.lib.res;

import app.lib.core.base.resources.R;

/**
 * View ids of the shared screens.
 */
public final class Ids {
    public static final int webView = R.id.webView;
    public static final int webhelp_offline_text = R.id.webhelp_offline_text;

    private Ids() {
    }
}
