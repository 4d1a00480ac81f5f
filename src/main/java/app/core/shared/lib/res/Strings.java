/*
 * Exposes the shared screens' string resource ids as int constants, each read straight from the
 * base library's R.string class; the private constructor keeps the class from being instantiated.
 */
package app.core.shared.lib.res;

import app.lib.core.base.resources.R;

/**
 * String ids of the shared screens.
 */
public final class Strings {
    public static final int loading = R.string.loading;
    public static final int no_browser_installed = R.string.no_browser_installed;
    public static final int webhelp_not_available_text = R.string.webhelp_not_available_text;
    public static final int menu_help = R.string.menu_help;

    private Strings() {
    }
}
