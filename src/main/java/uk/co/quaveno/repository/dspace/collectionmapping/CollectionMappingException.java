/*
 * Checked exception raised by the mapping DAO, wrapping database failures and data conflicts; its
 * four constructors simply pass through to Exception.
 */
package uk.co.quaveno.repository.dspace.collectionmapping;

class CollectionMappingException extends Exception {
	public CollectionMappingException() {
		super();
	}
	public CollectionMappingException(String message) {
		super(message);
	}
	public CollectionMappingException(String message, Throwable cause) {
		super(message,cause);
	}
	public CollectionMappingException(Throwable cause) {
		super(cause);
	}
}
