// Stands in for the share SDK that loads the plug-in: its user-facing texts.
package com.umeng.socialize.utils;

/** Texts the handlers add to their errors. */
public class UmengText {

    /** Says that the {@code style} of content is supported or, when not {@code support}, that it is not. */
    public static String supportStyle(boolean support, String style) {
        return (support ? "supported content: " : "unsupported content: ") + style;
    }
}
