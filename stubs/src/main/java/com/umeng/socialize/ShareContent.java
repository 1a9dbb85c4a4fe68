// Stands in for the share SDK that loads the plug-in: what the app asks to share.
package com.umeng.socialize;

import java.io.File;

/** The content of one share. */
public class ShareContent {
    /** The media to share, for example a {@link com.umeng.socialize.media.UMImage}. */
    public Object mMedia;
    /** A file to share. */
    public File file;
}
