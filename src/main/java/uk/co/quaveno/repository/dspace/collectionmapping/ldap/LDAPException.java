package uk.co.quaveno.repository.dspace.collectionmapping.ldap;

/**
 * Exception thrown when the directory cannot be searched.
 */
public class LDAPException extends Exception
{
    /**
     * With only a cause, the message is the cause's toString().
     */
    public LDAPException( Throwable cause )
    {
        super( cause );
    }
}
