package org.hp.ixretia.http;

/**
 * The server asked for credentials that were missing or refused.
 */
public class CredentialsException extends Exception {

    public CredentialsException(String message) {
        super(message);
    }
}
