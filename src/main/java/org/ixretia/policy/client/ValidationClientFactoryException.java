/*
 * Raised when a ValidationClientFactory cannot create a client, with its cause.
 */
package org.ixretia.policy.client;

public class ValidationClientFactoryException extends Exception {

    public ValidationClientFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
