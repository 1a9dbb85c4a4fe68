// Stands in for the user's browser during sign-in: opens the page AuthActivity asked for and
// follows the server's answer back into the app, as a user who signs in and allows the app would.
package stubs.server;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.Shadows;

public final class Browser {

    private Browser() {
    }

    /**
     * Takes the URL that {@code authActivity} started (ACTION_VIEW), GETs it from the server
     * without following the redirect and returns the callback intent (ACTION_VIEW, data = the
     * {@code Location}) to hand back with the activity controller's {@code newIntent(...)}.
     */
    public static Intent signIn(Activity authActivity) {
        Intent view = Shadows.shadowOf(authActivity).getNextStartedActivity();
        if (null == view || !Intent.ACTION_VIEW.equals(view.getAction())) {
            throw new IllegalStateException("No page was opened: " + view);
        }
        ApiServer.Response reply = ApiServer.http("GET", view.getDataString(), null, null);
        if (null == reply.location) {
            throw new IllegalStateException("Sign-in page answered " + reply.status);
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(reply.location));
    }
}
