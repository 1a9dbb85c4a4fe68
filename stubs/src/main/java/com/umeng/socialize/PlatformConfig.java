// Stands in for the share SDK that loads the plug-in: the app's settings of each platform.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/** Settings the host app gives for each platform. */
public class PlatformConfig {

    /** The settings of one platform. */
    public interface Platform {
        SHARE_MEDIA getName();
    }

    /** A platform signed in with an app id and an app key. */
    public static class APPIDPlatform implements Platform {
        private final SHARE_MEDIA name;
        public String appId;
        public String appkey;

        public APPIDPlatform(SHARE_MEDIA name) {
            this.name = name;
        }

        @Override
        public SHARE_MEDIA getName() {
            return name;
        }
    }
}
