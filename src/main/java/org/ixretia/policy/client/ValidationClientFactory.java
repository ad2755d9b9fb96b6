/*
 * Creates a ValidationClient, or fails with ValidationClientFactoryException.
 */
package org.ixretia.policy.client;

public abstract class ValidationClientFactory {

    public abstract ValidationClient createValidationClient() throws ValidationClientFactoryException;
}
