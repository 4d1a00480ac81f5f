/*
 * Fills a one-line list with one label for each permission of the given requirements, in
 * requirement order and then in permission order. Labels come from the package manager, and a
 * permission it doesn't know is shown by its raw name. A permission named in two requirements
 * shows up twice.
 */
package com.dalvavio.smsec.core.resources.apprequirements;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.ArrayAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Lists the permissions of the given requirements by their labels.
 */
public class PermissionListAdapter extends ArrayAdapter<CharSequence> {

    /**
     * Convenience form for a single requirement, wrapped in a one-element list.
     */
    public PermissionListAdapter(Context context, PermissionRequirement requirement) {
        this(context, Collections.singletonList(requirement));
    }

    public PermissionListAdapter(Context context, List<PermissionRequirement> requirements) {
        super(context, android.R.layout.simple_list_item_1);
        PackageManager pm = context.getPackageManager();
        for (PermissionRequirement requirement : requirements) {
            for (String permission : requirement.getPermissions()) {
                try {
                    add(pm.getPermissionInfo(permission, 0).loadLabel(pm));
                } catch (PackageManager.NameNotFoundException e) {
                    // The fallback keeps one row for every permission, so the row count always
                    // equals the total number of permission names.
                    add(permission);
                }
            }
        }
    }
}
