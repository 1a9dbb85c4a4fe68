// Stands in for the share SDK that loads the plug-in: the base class of its platform handlers.
package com.umeng.socialize.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareListener;

import java.lang.ref.WeakReference;

/**
 * A platform handler. The host creates it, calls {@link #onCreate} once and then routes
 * share, sign-in and account calls and the activity results with {@link #getRequestCode()} to it.
 */
public abstract class UMSSOHandler {
    /** The Activity given to {@link #onCreate}, or {@code null} when the context is not one. */
    protected WeakReference<Activity> mWeakAct;

    public void onCreate(Context context, PlatformConfig.Platform config) {
        if (context instanceof Activity) {
            mWeakAct = new WeakReference<Activity>((Activity) context);
        }
    }

    public abstract String getVersion();

    public abstract boolean isAuthorize();

    public abstract boolean isSupportAuth();

    public abstract void authorize(UMAuthListener listener);

    public abstract void deleteAuth(UMAuthListener listener);

    public abstract void getPlatformInfo(UMAuthListener listener);

    public abstract boolean share(ShareContent content, UMShareListener listener);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract int getRequestCode();
}
