/*
 * Reads a validation's Atom entry into a ValidationDataImpl with one RestResource per Atom link
 * found anywhere below the entry, pairing its href with a new, empty Result that this class never
 * fills.
 */
package com.hp.ixretia.policy.rest.validation;

import com.hp.ixretia.policy.rest.AtomResource;
import com.hp.ixretia.policy.rest.RestResource;
import com.ixretia.policy.client.model.ValidationDataImpl;

import org.ixretia.policy.PolicyConstants;
import org.ixretia.policy.client.model.Result;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A validation: one result, still empty, for each link of its entry.
 */
public class ValidationResource extends AtomResource {

    @Override
    protected Object read(Element entry) {
        ValidationDataImpl data = new ValidationDataImpl();
        NodeList links = entry.getElementsByTagNameNS(PolicyConstants.Element.ATOM_LINK.getNamespaceURI(),
                PolicyConstants.Element.ATOM_LINK.getLocalPart());
        for (int i = 0; i < links.getLength(); i++) {
            // A link without href gives the DOM's empty string, not null, and still adds a result.
            String href = ((Element) links.item(i)).getAttribute("href");
            data.getRestResults().add(new RestResource<Result>(href, new Result()));
        }
        return data;
    }
}
