package com.dalvavio.smsec.core.resources.apprequirements;

import android.app.Activity;

/**
 * A requirement met outside the app, which the user can dismiss; a dismissed one is not asked for again.
 */
public interface ExternalRequirement {
    void dismiss(Activity activity);
}
