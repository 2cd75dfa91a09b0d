package com.brivetor.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.brivetor.aiptv.mac.R;
import com.brivetor.mac.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void launcherStartsSplashScreenWhichStoresTheAccountEmailAndExits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("viewer@example.com", "com.google"));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ResolveInfo resolved = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(SplashScreen.class.getName(), resolved.activityInfo.name);

        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        SplashScreen splash = controller.get();
        assertEquals("viewer@example.com", new PreferenceHelper(app).getString2("email"));

        splash.findViewById(R.id.btn_exit).performClick();
        assertTrue(splash.isFinishing());
    }
}
