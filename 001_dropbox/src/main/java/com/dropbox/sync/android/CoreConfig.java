/*
 * Holds the immutable settings a client runs with: server-agnostic config, server host names,
 * locale, user agent, app version and device id. Hosts bundles four host names and fixes DEFAULT
 * at class load from a constant flag, and both constructors reject null arguments.
 */
package com.dropbox.sync.android;

import java.util.Locale;

class CoreConfig {
    /**
     * Addresses for different Dropbox server instances.
     */
    static final class Hosts {
        private static final boolean DEBUG_DBDEV_HOSTS = false;

        private static final Hosts DROPBOX_HOSTS = new Hosts(
            "api.dropbox.com",
            "api-content.dropbox.com",
            "www.dropbox.com",
            "api-notify.dropbox.com");

        private static final Hosts DBDEV_HOSTS = new Hosts(
            "api.devhost.example",
            "api-content.devhost.example",
            "meta.devhost.example",
            "api.devhost.example");

        public final String api;
        public final String content;
        public final String web;
        public final String notify;

        /**
         * DEBUG_DBDEV_HOSTS is false, so DEFAULT is always DROPBOX_HOSTS.
         */
        public static final Hosts DEFAULT = DEBUG_DBDEV_HOSTS ? DBDEV_HOSTS : DROPBOX_HOSTS;

        public Hosts(String api, String content, String web, String notify) {
            // Each host is checked in order, and the first null one throws a NullPointerException
            // that names it.
            if (null == api) throw new NullPointerException("'api' shouldn't be null");
            if (null == content) throw new NullPointerException("'content' shouldn't be null");
            if (null == web) throw new NullPointerException("'web' shouldn't be null");
            if (null == notify) throw new NullPointerException("'notify' shouldn't be null");

            this.api = api;
            this.content = content;
            this.web = web;
            this.notify = notify;
        }
    
        @Override
        public String toString() {
            return "{api=" + CoreStringUtil.jq(api) +
                ", content=" + CoreStringUtil.jq(content) +
                ", web=" + CoreStringUtil.jq(web) +
                "}";
        }
    
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Hosts)) return false;
            Hosts other = (Hosts)o;
            // Compares api, content and web by value; hashCode below uses the same three fields,
            // so equal Hosts hash alike.
            return api.equals(other.api)
                && content.equals(other.content)
                && web.equals(other.web);
        }
    
        @Override
        public int hashCode() {
            // Standard fold that starts at 17 and mixes in each field as result = 31 * result +
            // fieldHash.
            int result = 17;
            result = 31 * result + api.hashCode();
            result = 31 * result + content.hashCode();
            result = 31 * result + web.hashCode();
            return result;
        }
    }

    // fields:
    
    public final DbxConfig publicConfig;
    public final Hosts hosts;
    public final Locale locale;
    public final String userAgent;
    public final String appVersion;
    public final String deviceId;

    /**
     *<p>
     * Create a configuration object with the given parameters.
     *</p>
     *  
     * @param publicConfig
     *    Server-agnostic configuration.  Shouldn't be {@code null}.
     * @param hosts
     *    Server address configuration.  Shouldn't be {@code null}.
     * @param userAgent
     *    {@code User-Agent} header that'll be sent.  Shouldn't be {@code null}.
     * @param appVersion
     *    App version string.  Shouldn't be {@code null}.
     */
    CoreConfig(DbxConfig publicConfig, Hosts hosts, String userAgent,
               String appVersion, String deviceId) {
        if (null == publicConfig) throw new NullPointerException("publicConfig shouldn't be null.");
        this.publicConfig = publicConfig;

        if (null == hosts) throw new NullPointerException("hosts shouldn't be null.");
        this.hosts = hosts;

        // The locale is read from the JVM default at construction, so a later change of the
        // default does not affect this object.
        locale = Locale.getDefault();
        if (null == locale) throw new NullPointerException("locale shouldn't be null.");

        // userAgent, appVersion and deviceId are assigned and then null-checked in that order; the
        // first null throws before construction finishes.
        this.userAgent = userAgent;
        if (null == this.userAgent) throw new NullPointerException("userAgent shouldn't be null.");
        this.appVersion = appVersion;
        if (null == this.appVersion) throw new NullPointerException("appVersion shouldn't be null.");
        this.deviceId = deviceId;
        if (null == this.deviceId) throw new NullPointerException("deviceId shouldn't be null.");
    }
}
