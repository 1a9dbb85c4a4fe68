// Stands in for the share SDK that loads the plug-in: the platforms it knows.
package com.umeng.socialize.bean;

/** The platforms a share or sign-in goes to. */
public enum SHARE_MEDIA {
    /**
     * Only DROPBOX here, where the SDK's own enum lists many more platforms.
     */
    DROPBOX
}
