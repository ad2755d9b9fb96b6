/*
 * An IOException that keeps the error status and the raw response body, which RestException parses
 * as an error document for its message.
 */
package org.hp.ixretia.http;

import java.io.IOException;

/**
 * The server answered with an error status.
 */
public class HTTPException extends IOException {

    private final int status;
    private final String body;

    public HTTPException(int status, String body) {
        super("The server answered HTTP " + status);
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }
}
