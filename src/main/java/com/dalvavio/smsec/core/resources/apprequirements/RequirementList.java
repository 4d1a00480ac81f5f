package com.dalvavio.smsec.core.resources.apprequirements;

import android.app.Activity;

/**
 * A requirement the user can deny; a denied one is not asked for again.
 */
public interface RequirementList {
    void deny(Activity activity);
}
