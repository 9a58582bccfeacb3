package uk.co.quaveno.repository.dspace.collectionmapping.ldap;

/**
 * Exception thrown by methods if the user has not been authenticated.
 */
public class LDAPAuthenticationException extends Exception
{
    /**
     * Checked exception with the usual four constructor forms, so callers can attach a message, a
     * cause, both or neither.
     */
    public LDAPAuthenticationException()
    {
    }

    public LDAPAuthenticationException( String message )
    {
        super( message );
    }

    public LDAPAuthenticationException( String message, Throwable cause )
    {
        super( message, cause );
    }

    public LDAPAuthenticationException( Throwable cause )
    {
        super( cause );
    }
}
