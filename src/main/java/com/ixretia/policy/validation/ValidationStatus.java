package com.ixretia.policy.validation;

/**
 * The states of a validation, each with the number that the server sends for it.
 */
public enum ValidationStatus {

    CREATED(0), RUNNING(1), FINISHED(2), CANCELLED(3);

    private final int value;

    ValidationStatus(int value) {
        this.value = value;
    }

    public static ValidationStatus getInstance(int value) {
        for (ValidationStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown validation status " + value);
    }
}
