package com.brivetor.mac.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Patterns;

import java.util.regex.Pattern;

public class AccountEmailFinder {

    private Context context;

    public AccountEmailFinder(Context context) {
        this.context = context;
    }

    /**
     * EMAIL ACCOUNT
     *
     * @return the first account name on this device that is an email address, or null if there is none or the permission is missing
     */
    public String findEmail() {
        String possibleEmail = null;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        // Without the permission, getAccounts is never called and null is returned.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            possibleEmail = null;
        } else {
            Account[] accounts = AccountManager.get(context).getAccounts();
            // The first account in AccountManager order whose name matches wins, and later matches
            // are ignored.
            for (Account account : accounts) {
                // matches() requires the whole account name to be an email address, not just a
                // substring of it.
                if (emailPattern.matcher(account.name).matches()) {
                    possibleEmail = account.name;
                    break;
                }
            }
        }

        return possibleEmail;
    }

}
