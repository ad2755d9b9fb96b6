package com.ixretia.policy.util;

import java.io.StringReader;

import org.hp.ixretia.http.HTTPException;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.xml.sax.InputSource;

/**
 * An error that the server reported; the message is the text of its error document.
 */
public class RestException extends Exception {

    public RestException(HTTPException cause) throws XMLException {
        super(DOMHelper.getText(DOMHelper.parse(new InputSource(new StringReader(cause.getBody())), null)), cause);
    }
}
