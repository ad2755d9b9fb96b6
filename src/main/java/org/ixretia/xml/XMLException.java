/*
 * Checked XML error; getElement and getAttribute pass a null cause.
 */
package org.ixretia.xml;

public class XMLException extends Exception {

    public XMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
