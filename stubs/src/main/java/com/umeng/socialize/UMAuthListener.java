// Stands in for the share SDK that loads the plug-in: the listener of sign-in and account calls.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * Told the outcome of a sign-in, account or sign-out call. {@code action} names the call:
 * 0 sign-in, 1 sign-out, 2 account info.
 */
public interface UMAuthListener {
    void onStart(SHARE_MEDIA platform);

    void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data);

    void onError(SHARE_MEDIA platform, int action, Throwable t);

    void onCancel(SHARE_MEDIA platform, int action);
}
