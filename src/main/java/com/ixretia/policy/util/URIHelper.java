/*
 * Removes at most one trailing slash: "a//" gives "a/".
 */
package com.ixretia.policy.util;

public final class URIHelper {

    public static String trimEndingSlash(String uri) {
        return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }
}
