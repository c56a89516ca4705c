/*
 * Checked exception whose only content is the error text handed to its constructor.
 */
package uk.org.galrivio.error;

public class XmdsException extends Exception {
    public XmdsException(String error) {
        super(error);
    }
}
