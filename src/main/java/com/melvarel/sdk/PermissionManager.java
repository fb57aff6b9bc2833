package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests the runtime permissions that the SDK uses.
 */
class PermissionManager {

    boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return True when every permission is granted. Otherwise the explanation is shown, the
     * permissions are requested with the request code, and the answer reaches the activity's
     * onRequestPermissionsResult.
     */
    boolean checkAndManagePermissions(Activity activity, View view, int explanation, String[] permissions, int requestCode) {
        if (hasPermissions(activity, permissions)) {
            return true;
        }
        Toast.makeText(activity, explanation, Toast.LENGTH_LONG).show();
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return false;
    }
}
