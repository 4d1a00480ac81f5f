package app.lib.core.base.util;

import android.app.Activity;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Leaves the app: finishes the activity and every activity below it in its task.
     */
    public static void exitApp(Activity activity) {
        activity.finishAffinity();
    }
}
