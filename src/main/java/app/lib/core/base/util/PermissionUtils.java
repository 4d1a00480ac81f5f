/*
 * Turns a list of permission names into the String array form that permission requests take; an
 * empty list gives an empty array.
 */
package app.lib.core.base.util;

import java.util.List;

public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static String[] toPermissionArray(List<String> permissions) {
        return permissions.toArray(new String[0]);
    }
}
