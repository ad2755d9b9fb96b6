package org.ixretia.policy.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One result of a validation: the assertions that the server made.
 */
public class Result {

    private final List<String> assertions = new ArrayList<String>();

    public List<String> getAssertions() {
        return assertions;
    }
}
