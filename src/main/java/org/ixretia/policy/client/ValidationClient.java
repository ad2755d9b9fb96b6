/*
 * Declares the jobs of a validation client: start a validation, read its status, wait for it,
 * fetch its data, cancel it and delete several at once. Each takes the credentials to send with
 * its requests and may throw ValidationClientException for a service failure or
 * CredentialsException for refused credentials. Later calls address a validation by the id in the
 * ValidationRecord that validate returns.
 */
package org.ixretia.policy.client;

import com.ixretia.policy.validation.ValidationStatus;

import java.util.Date;

import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.client.model.ValidationData;

/**
 * A client of the policy server's validation service.
 */
public abstract class ValidationClient {

    public abstract ValidationRecord validate(String sourceURI, String[] policyURIs, CredentialsList credentials, int priority) throws ValidationClientException, CredentialsException;

    /**
     * Returns the server's result code; the test expects 100 after cancelling a running
     * validation.
     */
    public abstract int cancelValidation(long validationExecutionId, CredentialsList credentials) throws ValidationClientException, CredentialsException;

    public abstract void deleteValidations(Long[] validationExecutionIds, CredentialsList credentials) throws ValidationClientException, CredentialsException;

    public abstract ValidationStatus getValidationStatus(long validationExecutionId, CredentialsList credentials) throws ValidationClientException, CredentialsException;

    /**
     * The test expects a waitMs of 0 to give false while the validation runs and -1 to wait until
     * it ends and give true.
     */
    public abstract boolean waitForValidationCompletion(long validationExecutionId, CredentialsList credentials, long waitMs, long pollMs) throws ValidationClientException,
            CredentialsException, InterruptedException;

    public abstract ValidationData getValidationData(long validationExecutionId, CredentialsList credentials) throws ValidationClientException, CredentialsException;

    /**
     * A validation as the server started it.
     */
    public static class ValidationRecord {

        private final long id;
        private final String uuid;
        private final String viewUri;
        private final Date startTime;

        public ValidationRecord(long id, String uuid, String viewUri, Date startTime) {
            this.id = id;
            this.uuid = uuid;
            this.viewUri = viewUri;
            this.startTime = startTime;
        }

        public long getId() {
            return id;
        }

        public String getUuid() {
            return uuid;
        }

        public String getViewUri() {
            return viewUri;
        }

        public Date getStartTime() {
            return startTime;
        }
    }
}
