/*
 * Hands out a new RestValidationClient for the stored server URI on each call, turning an invalid
 * URI into a ValidationClientFactoryException.
 */
package com.ixretia.policy.client;

import java.net.URISyntaxException;

import org.ixretia.policy.client.ValidationClient;
import org.ixretia.policy.client.ValidationClientFactory;
import org.ixretia.policy.client.ValidationClientFactoryException;

public class RestValidationClientFactory extends ValidationClientFactory {

    private String serverUri;

    public RestValidationClientFactory(String serverUri) {
        // The URI is stored as given; normalization and URI checks happen only in
        // createValidationClient, so a bad URI fails there.
        this.serverUri = serverUri;
    }

    @Override
    public ValidationClient createValidationClient() throws ValidationClientFactoryException {

        try {
            return new RestValidationClient(serverUri);
        } catch (URISyntaxException e) {
            throw new ValidationClientFactoryException("Unexpected error while creating validation client",
                    e);
        }
    }
}
