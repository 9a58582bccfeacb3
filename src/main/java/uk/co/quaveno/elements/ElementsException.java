package uk.co.quaveno.elements;

import uk.co.quaveno.elements.atom.AtomErrorMarkup;

/**
 * Failure of a repository operation. The markup, when given, chooses the error document and
 * HTTP status the servlets answer with; without it the answer is an operational error.
 */
public class ElementsException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Null makes the servlets answer with an operational error, status 500.
     */
    private final AtomErrorMarkup markup;

    public ElementsException(String message) {
        // The cast is needed because a bare null fits both the Throwable and the markup
        // constructor; this one keeps no cause.
        this(message, (AtomErrorMarkup) null);
    }

    public ElementsException(Throwable cause) {
        this(cause, null);
    }

    public ElementsException(String message, Throwable cause) {
        super(message, cause);
        this.markup = null;
    }

    public ElementsException(String message, AtomErrorMarkup markup) {
        super(message);
        this.markup = markup;
    }

    public ElementsException(Throwable cause, AtomErrorMarkup markup) {
        super(cause);
        this.markup = markup;
    }

    /**
     * @return the error markup, or null when none was given
     */
    public AtomErrorMarkup getMarkup() {
        return markup;
    }
}
