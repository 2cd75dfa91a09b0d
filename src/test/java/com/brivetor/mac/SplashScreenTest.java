/*
 * Tests SplashScreen, the launcher activity: it takes a Google account's email, gets a MAC from
 * the Backend server and hands it to MainActivity on login. Every test first grants GET_ACCOUNTS;
 * the permission test denies it again. launch adds one com.google account and checks that the
 * launcher intent resolves to SplashScreen before building it. Results are stored through
 * PreferenceHelper under email and mac, and tests poll those or the latest toast, since the
 * server's answers arrive later on the main looper.
 */
package com.brivetor.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.brivetor.aiptv.mac.R;
import com.brivetor.mac.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Rule
    public Backend backend = new Backend();

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceHelper prefs = new PreferenceHelper(app);

    @Before
    public void grantAccounts() {
        // This runs before each test so that launch can read accounts.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    private SplashScreen launch(String accountEmail) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(accountEmail, "com.google"));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ResolveInfo resolved = app.getPackageManager().resolveActivity(launcher, 0);
        // Fails if the launcher entry no longer resolves to SplashScreen.
        assertEquals(SplashScreen.class.getName(), resolved.activityInfo.name);
        return Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
    }

    @Test
    public void storesTheEmailAndTheServersMacAndLoginHandsTheMacOn() throws Exception {
        SplashScreen splash = launch("viewer@example.com");
        // The email is stored at once, before any answer, so no wait is needed here.
        assertEquals("viewer@example.com", prefs.getString("email"));

        Backend.idleUntil(() -> !prefs.getString("mac").isEmpty());
        String mac = prefs.getString("mac");
        // Only the 00: prefix is checked, so any MAC starting with it passes.
        assertTrue(mac.startsWith("00:"));
        assertEquals(mac, ((TextView) splash.findViewById(R.id.txtMacAddress)).getText().toString());

        // Login starts MainActivity with the MAC in the mac extra, the same extra MainScreen
        // passes, and finishes the splash.
        splash.findViewById(R.id.btn_login).performClick();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(mac, main.getStringExtra("mac"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void showsARefusalAndStoresNoMac() throws Exception {
        // This address is expected to get the refusal message as a toast, and no MAC is stored.
        launch("viewer.@example.com");

        Backend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No valid email address was given", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("mac"));
    }

    @Test
    public void aLaterLaunchAsksAgainWithTheStoredEmail() throws Exception {
        // With an email already stored, the account added by launch is not used: the stored email
        // is kept and still gets a MAC.
        prefs.putString("email", "viewer@example.com");
        launch("other@example.com");

        Backend.idleUntil(() -> !prefs.getString("mac").isEmpty());
        assertEquals("viewer@example.com", prefs.getString("email"));
        assertTrue(prefs.getString("mac").startsWith("00:"));
    }

    @Test
    public void accountPermissionIsAskedDirectlyOrAfterTheRationalesOk() {
        // Denied, and with no rationale needed, the permission is requested straight away.
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        // Once a rationale should be shown, nothing is requested until the dialog's positive
        // button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        SplashScreen again = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so that work posted by the button click runs before the request is checked.
        MainScreen.idle();
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void exitCloses() {
        SplashScreen splash = launch("viewer@example.com");
        splash.findViewById(R.id.btn_exit).performClick();
        // The exit button finishes the activity.
        assertTrue(splash.isFinishing());
    }
}
