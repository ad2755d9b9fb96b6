package org.hp.symphony.rest.mime;

import java.util.Locale;

/**
 * A media type, such as "application/atom+xml; charset=UTF-8"; equal when their text is equal
 * but for case.
 */
public class MediaType {

    private final String type;

    private MediaType(String type) {
        this.type = type;
    }

    public static MediaType valueOf(String type) {
        return new MediaType(type.trim().toLowerCase(Locale.ENGLISH));
    }

    /**
     * The type without its parameters.
     */
    public MediaType cleanParameters() {
        int semicolon = type.indexOf(';');
        return semicolon < 0 ? this : new MediaType(type.substring(0, semicolon).trim());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MediaType && type.equals(((MediaType) other).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
