package com.dropbox.sync.android;

/**
 * Stores account and app-specific configuration for {@link DbxAccountManager}.
 */
final class DbxConfig {

    /** Value for {@link #userCacheSizeLimit} meaning unlimited cache size. */
    static final long UNLIMITED_CACHE_SIZE = 0;

    /** The default cache size limit of 512 MB. */
    static final long DEFAULT_CACHE_SIZE = 512 * 1024 * 1024;

    /**
     * The default for {@link #validateApplicationDAuthConfig}.
     */
    final static boolean DEFAULT_VALIDATE_DAUTH_CONFIG = true;

    /**
     * Your Dropbox app's key.
     */
    public final String appKey;

    /**
     * Your Dropbox app's secret.
     */
    public final String appSecret;

    /**
     * Approximate size limit in bytes; use {@link #UNLIMITED_CACHE_SIZE} for unlimited.
     */
    final long userCacheSizeLimit;

    /**
     *
     * If true, {@link DbxAccountManager} will do more extensive validation of
     * the surrounding Android app to ensure it is setup correctly for
     * Dropbox authentication.  Only set this to false if you feel sure that
     * your Dropbox authentication is set up properly and you want to suppress
     * the exception that would otherwise be thrown when it is set up incorrectly.
     */
    final boolean validateApplicationDAuthConfig;

    /**
     * Equivalent to {@code new DbxConfig(appKey, appSecret, DEFAULT_CACHE_SIZE, DEFAULT_VALIDATE_DAUTH_CONFIG)}.
     *
     * @param appKey See {@link #appKey}
     * @param appSecret See {@link #appSecret}
     */
    public DbxConfig(String appKey, String appSecret) {
        // The default cache limit is 512 * 1024 * 1024 = 536,870,912 bytes, and validation is on.
        this(appKey, appSecret, DEFAULT_CACHE_SIZE, DEFAULT_VALIDATE_DAUTH_CONFIG);
    }

    DbxConfig(String appKey,
              String appSecret,
              long userCacheSizeLimit,
              boolean validateApplicationDAuthConfig) {
        // Each null check runs before checkTokenArg, so a null argument fails with a message that
        // names that argument.
        if (null == appKey) throw new NullPointerException("'appKey' shouldn't be null");
        DbxToken.checkTokenArg(appKey, "appKey");
        if (null == appSecret) throw new NullPointerException("'appSecret' shouldn't be null");
        DbxToken.checkTokenArg(appSecret, "appSecret");
        // Zero is allowed because it means UNLIMITED_CACHE_SIZE; only negative limits are
        // rejected.
        if (userCacheSizeLimit < 0) {
            throw new IllegalArgumentException(
                    "'userCacheSizeLimit' must be non-negative: " + userCacheSizeLimit);
        }

        this.appKey = appKey;
        this.appSecret = appSecret;
        this.userCacheSizeLimit = userCacheSizeLimit;
        this.validateApplicationDAuthConfig = validateApplicationDAuthConfig;
    }

    @Override
    public String toString() {
        // appSecret and the validation flag are not part of this string.
        return "{appKey=" + appKey + ", userCacheSizeLimit=" + userCacheSizeLimit + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DbxConfig)) return false;

        DbxConfig other = (DbxConfig) o;
        // All four fields take part in equality, and hashCode combines the same four.
        return appKey.equals(other.appKey)
                && appSecret.equals(other.appSecret)
                && userCacheSizeLimit == other.userCacheSizeLimit
                && validateApplicationDAuthConfig == other.validateApplicationDAuthConfig
                ;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + appKey.hashCode();
        result = 31 * result + appSecret.hashCode();
        result = 31 * result + (int)(userCacheSizeLimit & (userCacheSizeLimit >> 32));
        // 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
        result = 31 * result + (validateApplicationDAuthConfig ? 1231 : 1237);
        return result;
    }
}
