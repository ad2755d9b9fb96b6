/*
 * Encodes a value in UTF-8 for a query or form body: "a b+c" gives "a%20b%2Bc", since each "+"
 * left by URLEncoder stands for a space.
 */
package org.hp.symphony.rest.uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UriEncoder {

    /**
     * Percent-encodes a URL component in UTF-8.
     */
    public static String escapeString(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
