package org.hp.symphony.rest.representation;

import java.io.IOException;
import java.io.InputStream;

/**
 * A resource's form in one media type.
 */
public interface Representation {

    void from(InputStream in) throws IOException;
}
