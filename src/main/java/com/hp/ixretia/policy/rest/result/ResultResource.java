/*
 * Reads a result's Atom entry into a Result holding the text of each policy-namespace assertion
 * element found anywhere below the entry, in document order.
 */
package com.hp.ixretia.policy.rest.result;

import com.hp.ixretia.policy.rest.AtomResource;

import org.ixretia.policy.PolicyConstants;
import org.ixretia.policy.client.model.Result;
import org.ixretia.xml.DOMHelper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A validation result: the text of each assertion of its entry.
 */
public class ResultResource extends AtomResource {

    @Override
    protected Object read(Element entry) {
        Result result = new Result();
        NodeList assertions = entry.getElementsByTagNameNS(PolicyConstants.Element.PM_ASSERTION.getNamespaceURI(),
                PolicyConstants.Element.PM_ASSERTION.getLocalPart());
        for (int i = 0; i < assertions.getLength(); i++) {
            // getTextContent concatenates all descendant text, so any markup inside an assertion
            // is flattened.
            result.getAssertions().add(DOMHelper.getText((Element) assertions.item(i)));
        }
        return result;
    }
}
