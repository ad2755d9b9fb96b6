package com.hp.ixretia.policy.rest;

import java.io.IOException;
import java.io.InputStream;

import org.hp.symphony.rest.mime.MediaType;
import org.hp.symphony.rest.representation.Representation;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A resource whose data is read from its Atom entry.
 */
public abstract class AtomResource {

    private static final MediaType APPLICATION_ATOM_XML = MediaType.valueOf("application/atom+xml");

    private Object data;

    /**
     * The representation that reads the data from an Atom entry; null for any other media type.
     */
    public Representation getRepresentation(MediaType mediaType) {
        if (!APPLICATION_ATOM_XML.equals(mediaType)) {
            return null;
        }
        return new Representation() {
            @Override
            public void from(InputStream in) throws IOException {
                try {
                    data = read(DOMHelper.parse(new InputSource(in), null));
                } catch (XMLException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    public Object getData() {
        return data;
    }

    protected abstract Object read(Element entry);
}
