package com.dropbox.client2.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    private static ActivityController<AuthActivity> start(String apiType) {
        Context context = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(AuthActivity.class,
                AuthActivity.makeIntent(context, "testappkey1", "testappsecret1", "www.dropbox.com", apiType))
                .setup();
    }

    @Test
    public void noCallbackGivesNoResult() {
        // The user comes back from the browser without signing in.
        ActivityController<AuthActivity> controller = start("sync");
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        assertNull(AuthActivity.result);
    }

    @Test
    public void checkAppBeforeAuthWantsTheCallbackFilterInThisAppOnly() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // The test manifest has no callback filter for this key.
            AuthActivity.checkAppBeforeAuth(context, "keywithnofilter", false);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("db-keywithnofilter"));
        }
        assertTrue(AuthActivity.checkAppBeforeAuth(context, "testappkey1", false));

        // Another installed app that also handles the callback could take the token.
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Catcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("db-testappkey1");
        ShadowPackageManager pm = Shadows.shadowOf(context.getPackageManager());
        pm.addActivityIfNotPresent(other);
        pm.addIntentFilterForActivity(other, filter);
        assertFalse(AuthActivity.checkAppBeforeAuth(context, "testappkey1", true));
    }
}
