/*
 * A validation result's assertion texts, in a live list that readers append to.
 */
package org.ixretia.policy.client.model;

import java.util.ArrayList;
import java.util.List;

public class Result {

    private final List<String> assertions = new ArrayList<String>();

    public List<String> getAssertions() {
        return assertions;
    }
}
