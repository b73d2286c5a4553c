/*
 * Carries the message and cause of any issue metadata parsing failure.
 */
package fi.selbenix.editions.reader.model;

public class XMLParsingException extends Exception {
    public XMLParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
