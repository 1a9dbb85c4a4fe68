package com.dropbox.client2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AuthActivity;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.server.ApiServer;
import stubs.server.Browser;

@RunWith(RobolectricTestRunner.class)
public class DropboxAPITest {

    private static AndroidAuthSession session() {
        return new AndroidAuthSession(new AppKeyPair("testappkey1", "testappsecret1"));
    }

    @Test
    public void oauth2SignInThenAccountInfo() throws Exception {
        ApiServer server = ApiServer.shared();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session());

        api.getSession().startOAuth2Authentication(app);
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup();
        auth.newIntent(Browser.signIn(auth.get()));

        assertTrue(api.getSession().authenticationSuccessful());
        assertEquals(server.uid, api.getSession().finishAuthentication());
        assertTrue(api.getSession().getOAuth2AccessToken().length() > 0);
        DropboxAPI.Account account = api.accountInfo();
        assertEquals(server.displayName, account.displayName);
        assertEquals(server.email, account.email);
        assertEquals(server.country, account.country);
    }

    @Test
    public void uploadIsHeldByteForByteAndFailsOnceTheTokenIsRevoked() throws Exception {
        ApiServer server = ApiServer.shared();
        String[] token = server.issueToken("testappkey1", false);
        AndroidAuthSession session = session();
        session.setAccessTokenPair(new AccessTokenPair(token[0], token[1]));
        DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
        byte[] bytes = new byte[100 * 1024];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        final List<Long> progress = new ArrayList<Long>();
        ProgressListener listener = new ProgressListener() {
            @Override
            public long progressInterval() {
                return 0;
            }

            @Override
            public void onProgress(long bytes, long total) {
                progress.add(bytes);
                assertEquals(100 * 1024, total);
            }
        };

        api.putFileOverwriteRequest("/Shared/a b.bin", new ByteArrayInputStream(bytes), bytes.length, listener)
                .upload();

        assertArrayEquals(bytes, server.fileBytes("/Shared/a b.bin"));
        assertEquals(Long.valueOf(bytes.length), progress.get(progress.size() - 1));

        assertEquals(200, ApiServer.http("POST", "https://api.dropbox.com/1/disable_access_token",
                session.getAuthorizationHeader(), null).status);
        try {
            api.putFileOverwriteRequest("/Shared/c.bin", new ByteArrayInputStream(bytes, 0, 10), 10, null).upload();
            fail();
        } catch (DropboxException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("401"));
        }
    }
}
