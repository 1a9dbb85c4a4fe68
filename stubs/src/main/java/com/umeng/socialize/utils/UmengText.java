// Stands in for the share SDK that loads the plug-in: its user-facing texts.
package com.umeng.socialize.utils;

/** Texts the handlers add to their errors. */
public class UmengText {

    /** Says that the {@code style} of content is supported. */
    public static String supportStyle(boolean support, String style) {
        return "supported content: " + style;
    }
}
