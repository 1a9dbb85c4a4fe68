/*
 * Passes this Activity and REQUEST_LINK to DbxAccountManager.startLink, then prints OK or
 * cancelled when a result with that request code comes back to onActivityResult.
 */
package example.dropbox;

import android.app.Activity;
import android.content.Intent;

import com.dropbox.sync.android.DbxAccountManager;

/** The example app's screen: it starts the link and is told how it ended. */
public class ExampleActivity extends Activity {
    static final int REQUEST_LINK = 1;

    void link(DbxAccountManager manager) {
        manager.startLink(this, REQUEST_LINK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LINK) {
            // Every result code other than RESULT_OK prints as cancelled, not only an actual
            // cancel.
            System.out.println("link result: " + (resultCode == RESULT_OK ? "OK" : "cancelled"));
        }
    }
}
