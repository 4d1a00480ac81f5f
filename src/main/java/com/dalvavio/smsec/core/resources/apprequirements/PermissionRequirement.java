/*
 * A group of runtime permissions that count as granted only together, plus a required flag that
 * RequirementWizardModel reads. Grant state is asked of the system on each call. The denied state
 * is a flag in the wizard's shared preferences that deny writes and isDenied reads.
 */
package com.dalvavio.smsec.core.resources.apprequirements;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permissions asked for together. A required one must be granted before the wizard goes on;
 * any other is asked for until it is granted or denied.
 */
public class PermissionRequirement implements RequirementList, Serializable {
    final boolean required;
    private final ArrayList<String> permissions;

    public PermissionRequirement(boolean required, String... permissions) {
        this.required = required;
        // The varargs are copied into an ArrayList, which is Serializable, so the requirement can
        // travel inside the wizard model.
        this.permissions = new ArrayList<>(Arrays.asList(permissions));
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public boolean isGranted(Context context) {
        for (String permission : permissions) {
            // One missing permission makes the whole group ungranted. A group with no permissions
            // counts as granted.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    boolean isDenied(Context context) {
        // The key is built from the list's toString, for example
        // denied_[android.permission.CAMERA]. The same permissions in another order give a
        // different key.
        return RequirementWizardModel.preferences(context).getBoolean("denied_" + permissions, false);
    }

    @Override
    public void deny(Activity activity) {
        RequirementWizardModel.preferences(activity).edit().putBoolean("denied_" + permissions, true).apply();
    }
}
