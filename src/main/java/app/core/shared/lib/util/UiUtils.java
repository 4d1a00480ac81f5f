package app.core.shared.lib.util;

import android.app.Activity;

import app.core.shared.lib.res.Ids;

public final class UiUtils {

    private UiUtils() {
    }

    /**
     * The offline text can be shown while the activity is alive and its layout holds the text view.
     */
    public static boolean canShowOfflineText(Activity activity) {
        return activity != null && !activity.isFinishing() && activity.findViewById(Ids.webhelp_offline_text) != null;
    }
}
