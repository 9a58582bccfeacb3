package uk.co.quaveno.repository.dspace;

/**
 * DSpaceElementsException is a class specific to the DSpace implementation that extends Exception and
 * is used as the basis of error management. Providing this common exception ensures that the model API
 * is not directly linked to a particular class. It also allows the mechanism to be used for passing around
 * more general error capturing capability via the initCause() methods of Throwable
 *******************************************************************************
 */
public class DSpaceElementsException extends Exception {
    /**
     * Default constructor
     */
    public DSpaceElementsException() {
		// With neither message nor cause, getMessage() returns null, so only the exception type
		// tells callers what failed.
		super();
	}

    /**
     * Constructor that initialises the exception with a message
     * @param message Custom message
     */
    public DSpaceElementsException(String message) {
		super(message);
	}

    /**
     * Constructor that initialises the exception with a message and cause
     * @param message Custom message
     * @param cause Throwable cause of the exception
     */
    public DSpaceElementsException(String message, Throwable cause) {
		super(message, cause);
	}

    /**
     * Constructor that initialises the exception with a cause
     * @param cause Throwable cause of the exception
     */
    public DSpaceElementsException(Throwable cause) {
		// Wrapping only a cause leaves the message as the cause's toString(), as Throwable does,
		// so the delete helpers in DSpaceFileManager pass on the SQL error text without adding
		// wording of their own.
		super(cause);
	}
}
