/*
 * Uploads a shared image or file to Dropbox and runs the Dropbox OAuth2 login and account-profile
 * lookup for the share framework. onCreate must run first: it builds the Dropbox session and
 * restores any token saved in dropSharePreference. share and getPlatformInfo check that saved
 * authorization first. If there is none, they call authorize, which stores a listener in
 * authListener and starts the OAuth2 flow in the current activity. onActivityResult then completes
 * the login, saves the token and calls that listener. The listener either repeats the share or
 * fetches the profile on a background thread.
 */
package com.umeng.socialize.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.UmengErrorCode;
import com.umeng.socialize.common.QueuedWork;
import com.umeng.socialize.media.DropSharePreference;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.UmengText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UMDropBoxHandler  extends UMSSOHandler{
	/**
	 * Returned unchanged by getVersion.
	 */
	private String VERSION = "7.2.2";
	private DropboxAPI<AndroidAuthSession> mApi;
	DropSharePreference dropSharePreference;
	private DropboxAPI.UploadRequest mRequest;
	private UMAuthListener authListener;
	/**
	 * Holds the appId and appkey that onCreate turns into the Dropbox app key pair.
	 */
	PlatformConfig.APPIDPlatform config;

    @Override
    public void onCreate(Context context, PlatformConfig.Platform config) {
        super.onCreate(context, config);
        this.config = (PlatformConfig.APPIDPlatform)config;

        // Preferences are keyed by the lowercased platform name, so a token committed in
        // onActivityResult is found here after a restart.
        dropSharePreference = new DropSharePreference(context.getApplicationContext(),config.getName().toString().toLowerCase());

        AppKeyPair appKeys = new AppKeyPair(this.config.appId, this.config.appkey);
        AndroidAuthSession session = new AndroidAuthSession(appKeys);
        String key = dropSharePreference.getmAccesskey();
        String secret = dropSharePreference.getmAccesssecret();
        // Without a saved authorization the session starts with no credentials, and share or
        // getPlatformInfo will first go through authorize.
        if(dropSharePreference.isAuthze()){
            // the "oauth2:" key marks a stored OAuth2 token instead of a legacy token pair
            if(key .equals("oauth2:")){
                session.setOAuth2AccessToken(secret);
            }else{
                AccessTokenPair token = new AccessTokenPair(key, secret);
                session.setAccessTokenPair(token);
            }
        }
        // Every later Dropbox call goes through mApi, so none of the other methods work before
        // onCreate.
        mApi = new DropboxAPI<AndroidAuthSession>(session);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public boolean isAuthorize() {
        return dropSharePreference.isAuthze();
    }

	@Override
    public boolean share(final ShareContent content, final UMShareListener listener) {
        if(dropSharePreference.isAuthze()) {
            // When the content has both an image and a file, the image wins.
            if (content.mMedia != null && content.mMedia instanceof UMImage) {
                UMImage image = (UMImage) content.mMedia;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(image.asFileImage());
                    // The local absolute path is reused as the remote Dropbox path, and an
                    // existing remote file there is overwritten. Progress is requested every 500
                    // ms but ignored.
                    mRequest = mApi.putFileOverwriteRequest(image.asFileImage().getAbsolutePath(), fis, image.asFileImage().length(), new ProgressListener() {
                        @Override
                        public long progressInterval() {
                            return 500;
                        }

                        @Override
                        public void onProgress(long progress, long total) {
                        }
                    });
                    if (mRequest != null) {
                        // onResult is reached only if upload returns without throwing; a
                        // DropboxException skips it and is reported through onError instead.
                        mRequest.upload();
                        listener.onResult(SHARE_MEDIA.DROPBOX);
                    }
                } catch (FileNotFoundException e) {
                    listener.onError(SHARE_MEDIA.DROPBOX, new Throwable(UmengErrorCode.ShareFailed + e.getMessage()));
                } catch (DropboxException e) {
                    listener.onError(SHARE_MEDIA.DROPBOX, new Throwable(UmengErrorCode.ShareFailed + e.getMessage()));
                } finally {
                    // Runs on success and on failure, so the stream opened above is never left
                    // open.
                    closeQuietly(fis);
                }
                return true;
            } else if (content.file != null) {
                File file = content.file;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    mRequest = mApi.putFileOverwriteRequest(file.getAbsolutePath(), fis, file.length(), new ProgressListener() {
                        @Override
                        public long progressInterval() {
                            return 500;
                        }

                        @Override
                        public void onProgress(long progress, long total) {
                        }
                    });
                    if (mRequest != null) {
                        mRequest.upload();
                        listener.onResult(SHARE_MEDIA.DROPBOX);
                    }
                } catch (FileNotFoundException e) {
                    listener.onError(SHARE_MEDIA.DROPBOX, new Throwable(UmengErrorCode.ShareFailed + e.getMessage()));
                } catch (DropboxException e) {
                    listener.onError(SHARE_MEDIA.DROPBOX, new Throwable(UmengErrorCode.ShareFailed + e.getMessage()));
                } finally {
                    closeQuietly(fis);
                }
            } else {
                // Content with neither an image nor a file is rejected, and the message names
                // image as the supported style.
                listener.onError(SHARE_MEDIA.DROPBOX, new Throwable(UmengErrorCode.ShareDataTypeIllegal + UmengText.supportStyle(true, "image")));
            }
        }else{
            // After a successful login, onActivityResult has already committed the token, so the
            // repeated share passes the authorization check and uploads. Errors and cancels are
            // passed on without the action code.
            authorize(new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA platform) {

                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                    share(content,listener);
                }

                @Override
                public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    listener.onError(platform,t);
                }

                @Override
                public void onCancel(SHARE_MEDIA platform, int action) {
                    listener.onCancel(platform);
                }
            });
        }

		// Returns true even when the outcome is still pending on authorization; the real result
		// arrives through the listener.
		return true;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(mApi!=null) {
			AndroidAuthSession session = mApi.getSession();
			// A false result means the user did not finish the Dropbox login; that is reported as
			// an authorization failure below.
			if (session.authenticationSuccessful()) {
				try {
					// finishAuthentication must come before getOAuth2AccessToken. An
					// IllegalStateException from it is turned into an authorization error.
					session.finishAuthentication();
					String accessToken = session.getOAuth2AccessToken();
					if (accessToken != null) {
						// Saves the "oauth2:" marker as the key, which onCreate checks to restore
						// the value as an OAuth2 token rather than a token pair.
						dropSharePreference.setmAccesskey("oauth2:").setmAccesssecret(accessToken).commit();
					}

                    Map<String, String> back = new HashMap<String, String>();
                    // The token is also handed back to the caller under "access_secret"; the
                    // action code 0 marks an authorization result.
                    back.put("access_secret", accessToken);
					authListener.onComplete(SHARE_MEDIA.DROPBOX , 0, back);
				} catch (IllegalStateException e) {
                    authListener.onError(SHARE_MEDIA.DROPBOX , 0, new Throwable(UmengErrorCode.AuthorizeFailed + e.getMessage()));
				}
			}else if (authListener != null){
                authListener.onError(SHARE_MEDIA.DROPBOX, 0, new Throwable(UmengErrorCode.AuthorizeFailed + ""));
			}
		}
	}

	@Override
	public void authorize(UMAuthListener listener) {
		// Only one pending listener is kept, so a second authorize call before the result arrives
		// replaces the first.
		authListener = listener;
		// The weak reference from the base handler must still hold an Activity, because the login
		// is launched from it.
		mApi.getSession().startOAuth2Authentication((Activity) mWeakAct.get());
	}

	@Override
	public boolean isSupportAuth() {
		return true;
	}


	@Override
	public void deleteAuth(final UMAuthListener listener) {
		// Only the stored preferences are cleared. Completion is then posted to the main thread
		// with action code 1.
		dropSharePreference.delete();
        QueuedWork.runInMain(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(SHARE_MEDIA.DROPBOX ,1, null);
            }
        });

	}


	@Override
	public int getRequestCode() {
		return 67209;
    }



    @Override
    public void getPlatformInfo(final UMAuthListener listener) {
        // With a saved token, the profile is fetched directly on the calling thread.
        if(dropSharePreference.isAuthze() && mApi != null){
            fetchUserInfo(listener);
        }else{
            authorize(new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA platform) {

                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                    // fetchUserInfo makes Dropbox network requests, so after login it is moved to
                    // a background thread. The preference is checked again because a login can
                    // succeed without a token being stored.
                    QueuedWork.runInBack(new Runnable() {
                        @Override
                        public void run() {
                            if(dropSharePreference.isAuthze()) {
                                fetchUserInfo(listener);
                            }else{
                                listener.onError(SHARE_MEDIA.DROPBOX,2, new Throwable(UmengErrorCode.RequestForUserProfileFailed.getMessage()));
                            }
                        }
                    },false);
                }

                @Override
                public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    listener.onError(platform,action,t);
                }

                @Override
                public void onCancel(SHARE_MEDIA platform, int action) {
                    listener.onCancel(platform,action);
                }
            });
        }
    }

    /**
     * Skips a null stream, which happens when the FileInputStream constructor threw. A close
     * failure is ignored because the stream was only read.
     */
    private static void closeQuietly(FileInputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * accountInfo() is called once per field, so each field costs its own request. The display
     * name fills both screen_name and name, and the stored secret fills both access_secret and
     * accessToken. Success is posted to the main thread with action code 2; a DropboxException is
     * reported on the current thread.
     */
    private void fetchUserInfo(final UMAuthListener listener) {
        final Map<String ,String> map = new HashMap<String, String>();
        try {
            map.put("screen_name",mApi.accountInfo().displayName);
            map.put("name",mApi.accountInfo().displayName);
            map.put("country",mApi.accountInfo().country);
            map.put("email",mApi.accountInfo().email);
            map.put("access_secret",dropSharePreference.getmAccesssecret());
            map.put("accessToken",dropSharePreference.getmAccesssecret());
            QueuedWork.runInMain(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(SHARE_MEDIA.DROPBOX, 2, map);
                }
            });
        } catch (DropboxException e) {
            listener.onError(SHARE_MEDIA.DROPBOX, 2, new Throwable(UmengErrorCode.RequestForUserProfileFailed + e.getMessage()));
        }
    }
}
