package uk.co.quaveno.repository.dspace.collectionmapping;

/**
 * Thrown if a mapping is being ingested but a record for it already exists
 *
 */
class DuplicateMappingException
    extends Exception
{
    /**
     * Default constructor
     */
    public DuplicateMappingException()
    {
    }

    /**
     * @param msg
     */
    public DuplicateMappingException(String msg)
    {
        // The message should name the mapping that already exists.
        super(msg);
    }

    /**
     * @param throwable
     */
    public DuplicateMappingException(Throwable throwable)
    {
        super(throwable);
    }
	    
    /**
     * Carries both a message and the underlying cause.
     */
    public DuplicateMappingException(String msg,Throwable throwable)
    {
    	super(msg,throwable);
    }
}
