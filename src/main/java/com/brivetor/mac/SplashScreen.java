/*
 * Runs the first screen: it checks for a network, makes sure an account email and a MAC value are
 * stored in preferences, and lets the user go on to MainActivity or exit. onCreate takes the email
 * from the device account when none is stored, then asks the server for a MAC by email if one is
 * missing. The reply arrives in onSuccess or onError, matched by the "macRequest" tag. The login
 * button repeats these steps while no email is stored, and otherwise opens the main screen with
 * the stored MAC.
 */
package com.brivetor.mac;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brivetor.aiptv.mac.R;
import com.brivetor.mac.util.AccountEmailFinder;
import com.brivetor.mac.util.PermissionRequester;
import com.brivetor.mac.util.PreferenceHelper;
import com.brivetor.mac.util.http.RequestSender;
import com.brivetor.mac.util.http.StringCallback;

import java.util.HashMap;
import java.util.Map;

public class SplashScreen extends AppCompatActivity implements StringCallback {

    private PreferenceHelper prefs;
    private PermissionRequester permissionRequester;
    private String accountEmail;

    private void openMainScreen() {
        Intent mainScreenIntent = new Intent(this, MainActivity.class);
        mainScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // MainActivity receives the stored MAC as the "mac" extra.
        mainScreenIntent.putExtra("mac", prefs.getString("mac"));
        startActivity(mainScreenIntent);
    }

    private void fetchGoogleAccount() {
        permissionRequester.requestAccountPermission();

        accountEmail = new AccountEmailFinder(getApplicationContext()).findEmail();

        // Without an email no MAC can be requested, so a failed lookup closes the screen.
        if (accountEmail != null && !accountEmail.isEmpty()) {
            prefs.putString("email", accountEmail);
        } else {
            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.google_account_not_found),
                    Toast.LENGTH_LONG
            ).show();
            finish();
        }
    }

    /**
     * "macRequest" is the tag that comes back to onSuccess and onError, and both
     * switches match on it.
     */
    private void requestMacAddress() {
        RequestSender requester = new RequestSender(getApplicationContext(), this);

        // On a later launch the email comes from preferences, not from fetchGoogleAccount.
        accountEmail = prefs.getString("email");

        Map<String, String> params = new HashMap<>();
        params.put("email", accountEmail);

        // The email goes both into the query string and into the params map passed to
        // RequestSender.
        String url = String.format(getString(R.string.get_mac_request_url) + "?email=%1$s", accountEmail);

        requester.requestString(url, params, "macRequest");
    }

    @Override
    public void onError(String url, String errorMessage, String tag) {
        switch (tag) {
            case "macRequest":
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.error_mac_address_request),
                        Toast.LENGTH_LONG
                ).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(String url, String response, String tag) {
        switch (tag) {
            case "macRequest":
                // A reply beginning with "00" is taken as the MAC, stored and displayed; any other
                // reply is shown to the user as message text.
                if (response.startsWith("00")) {
                    Toast.makeText(
                            getApplicationContext(),
                            "Mac Address: " + response,
                            Toast.LENGTH_LONG
                    ).show();

                    prefs.putString("mac", response);

                    ((TextView) findViewById(R.id.txtMacAddress)).setText(response);
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            response,
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
            default:
                break;
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and is connected or connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splashscreen);

        // A resource flag locks the screen to landscape on configurations that set it.
        if (getResources().getBoolean(R.bool.landscape_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), "Please check your network connection", Toast.LENGTH_LONG).show();
            finish();
        }

        prefs = new PreferenceHelper(getApplicationContext());
        permissionRequester = new PermissionRequester(this);

        TextView txtMacAddress = findViewById(R.id.txtMacAddress);

        // Only a launch with no stored email asks for the account.
        if (prefs.getString("email").isEmpty()) {
            fetchGoogleAccount();
        }

        // An email without a MAC starts the request, whose reply later fills the same text view; a
        // stored MAC is shown at once.
        if (!prefs.getString("email").isEmpty() && prefs.getString("mac").isEmpty()) {
            requestMacAddress();
        } else if (!prefs.getString("mac").isEmpty()) {
            txtMacAddress.setText(prefs.getString("mac"));
        }

        Button btnLogin = findViewById(R.id.btn_login);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With an email stored, login opens the main screen whether or not a MAC has
                // arrived; without one it retries the account lookup and then requests a MAC if
                // none is stored.
                if (prefs.getString("email").isEmpty()) {
                    fetchGoogleAccount();
                    if (prefs.getString("mac").isEmpty()) {
                        requestMacAddress();
                    }
                } else {
                    openMainScreen();
                    // Finishing removes the splash screen, so Back from the main screen does not
                    // return to it.
                    finish();
                }

            }
        });

        Button btnExit = findViewById(R.id.btn_exit);

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
