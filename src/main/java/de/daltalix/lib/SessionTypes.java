package de.daltalix.lib;

/**
 * Per session type values: config URL and the prefix of its files and default config resource.
 */
final class SessionTypes {

    /**
     * When set, for example to http://127.0.0.1:8080, this JVM system property replaces the scheme
     * and host of every config and event URL, so the library talks to a server on this machine.
     */
    static final String SERVER_PROPERTY = "daltalix.server";

    static String getConfigUrl(IOLSessionType type) {
        return serverUrl(isSzm(type) ? BuildConfig.SZM_CONFIG_FILE_URL : BuildConfig.OEWA_CONFIG_FILE_URL);
    }

    static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    /**
     * Lower case with an underscore, so that it can begin a resource name.
     */
    static String getPrefix(IOLSessionType type) {
        return isSzm(type) ? "szm_" : "oewa_";
    }

    static boolean isSzm(IOLSessionType type) {
        return type == IOLSessionType.SZM;
    }
}
