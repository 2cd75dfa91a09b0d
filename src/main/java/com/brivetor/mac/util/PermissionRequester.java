/*
 * Asks the user for the GET_ACCOUNTS permission on behalf of an activity. When it is already
 * granted, nothing happens. When Android says a rationale should be shown, an alert explains the
 * need first and its OK button triggers the system request; otherwise the system request is made
 * at once. The outcome arrives through the activity's permission result callback.
 */
package com.brivetor.mac.util;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

public class PermissionRequester {

    private Activity activity;
    /**
     * Request code sent with every permission request here, so the activity's result callback must
     * look for 1.
     */
    private final int requestCode = 1;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permissionName}, permissionRequestCode);
    }

    private void showRationale(String alertTitle, String alertText, final String permissionName, final int permissionRequestCode) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.activity);
        // Only the OK button leads to the request; closing the dialog any other way asks for
        // nothing.
        alertBuilder.setTitle(alertTitle).setMessage(alertText).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission(permissionName, permissionRequestCode);
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * REQUEST ACCOUNT PERMISSION
     */
    public void requestAccountPermission() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS)) {
                showRationale("Mail Address Needed", "We need to access your primary mail account", Manifest.permission.GET_ACCOUNTS, requestCode);
            } else {
                requestPermission(Manifest.permission.GET_ACCOUNTS, requestCode);
            }
        }
    }

}
