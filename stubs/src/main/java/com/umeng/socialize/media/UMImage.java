// Stands in for the share SDK that loads the plug-in: an image to share.
package com.umeng.socialize.media;

import java.io.File;

/** An image kept in a local file. */
public class UMImage {
    private final File file;

    public UMImage(File file) {
        this.file = file;
    }

    /** The file that holds the image. */
    public File asFileImage() {
        return file;
    }
}
