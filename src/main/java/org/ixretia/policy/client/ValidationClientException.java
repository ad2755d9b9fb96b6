/*
 * Carries a message formatted from the L10n's key and arguments at construction, optionally with
 * the underlying cause.
 */
package org.ixretia.policy.client;

import org.ixretia.policy.localization.L10n;

public class ValidationClientException extends Exception {

    public ValidationClientException(L10n message) {
        super(message.toString());
    }

    public ValidationClientException(L10n message, Throwable cause) {
        super(message.toString(), cause);
    }
}
