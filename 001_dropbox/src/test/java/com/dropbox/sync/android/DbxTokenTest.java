/*
 * Checks that malformed tokens and malformed app credentials are refused.
 */
package com.dropbox.sync.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbxTokenTest {

    @Test
    public void badTokensAreRefused() {
        // Each string breaks a different part of the key|secret form: no bar, an empty secret, a
        // space in the secret.
        for (String bad : new String[] { "no separator", "key|", "key|sec ret" }) {
            try {
                DbxToken.parse(bad);
                fail(bad);
            } catch (DbxToken.FormatException expected) {
            }
        }
        // DbxConfig checks the app's key and secret with the same rule.
        for (String bad : new String[] { "", "app key", "k\u00e9y" }) {
            try {
                new DbxConfig(bad, "secret");
                fail(bad);
            } catch (IllegalArgumentException e) {
                // The message must name appKey, so the caller learns which argument was refused.
                assertTrue(e.getMessage(), e.getMessage().contains("appKey"));
            }
        }
    }
}
