/*
 * The results of one validation; ValidationDataImpl builds a new list per call.
 */
package org.ixretia.policy.client.model;

import java.util.List;

public interface ValidationData {

    List<Result> getResults();
}
