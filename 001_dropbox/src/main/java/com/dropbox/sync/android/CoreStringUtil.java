/*
 * One helper that renders a string as a quoted JSON literal through JSONObject.quote, used for
 * toString output such as DbxDatastoreInfo's.
 */
package com.dropbox.sync.android;

import org.json.JSONObject;

/**
 * Internal string utilities for use in the Sync lib.
 */
class CoreStringUtil {

    /**
     * Quotes a string as a JSON string literal, for log and toString output; {@code null} gives
     * {@code null} without quotes.
     */
    static String jq(String s) {
        return null == s ? "null" : JSONObject.quote(s);
    }
}
