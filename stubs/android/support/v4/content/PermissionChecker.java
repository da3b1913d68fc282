// Stand-in for the support library's PermissionChecker, delegating to the framework Context.
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecker {
    public static int checkSelfPermission(Context context, String permission) {
        // App ops are not checked, unlike the support class.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }
}
