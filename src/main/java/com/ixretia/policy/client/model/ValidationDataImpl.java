/*
 * Keeps a validation's result links in insertion order and presents only their Results through
 * ValidationData.
 */
package com.ixretia.policy.client.model;

import com.hp.ixretia.policy.rest.RestResource;

import java.util.ArrayList;
import java.util.List;

import org.ixretia.policy.client.model.Result;
import org.ixretia.policy.client.model.ValidationData;

/**
 * A validation's data: the links to its results, each with the result it points to.
 */
public class ValidationDataImpl implements ValidationData {

    private final List<RestResource<Result>> restResults = new ArrayList<RestResource<Result>>();

    /**
     * Returns the live list, which ValidationResource fills directly.
     */
    public List<RestResource<Result>> getRestResults() {
        return restResults;
    }

    public List<Result> getResults() {
        // A new list on each call, sharing the same Result objects.
        List<Result> results = new ArrayList<Result>(restResults.size());
        for (RestResource<Result> restResult : restResults) {
            results.add(restResult.getResource());
        }
        return results;
    }
}
