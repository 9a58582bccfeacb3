/*
 * Builds an LDAPEPerson for a username by fetching its directory attributes through
 * LDAPConnection, then attaching the DSpace EPerson whose netid matches, if any. Directory
 * failures surface as LDAPAuthenticationException, database failures as LDAPException.
 */
package uk.co.quaveno.repository.dspace.collectionmapping.ldap;

import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dspace.core.Context;
import org.dspace.eperson.EPerson;

public class RemoteUser
{
    private static final Logger log = Logger.getLogger(RemoteUser.class);
    public RemoteUser()
    {
    }

    public LDAPEPerson getFromUsername(Context context, String username) throws LDAPAuthenticationException, LDAPException
    {
        LDAPConnection ldap = new LDAPConnection();
        LDAPEPerson lep = new LDAPEPerson();

        try
        {
            if (!ldap.exists())
            {
                throw new LDAPAuthenticationException("the requested user does not exist in the LDAP directory");
            }

            Map map = ldap.getDetails(context, username);

            // A failed search (null) and a search that matched nothing (empty map) both give null,
            // so callers cannot tell them apart.
            if (map == null || map.size() == 0)
            {
                return null;
            }

            lep.setLDAPProperties(map);

            EPerson ep = EPerson.findByNetid(context, username);

            if (ep != null)
            {
                lep.setEPerson(ep);
            }

            return lep;
        }
        catch (SQLException e)
        {
            log.error("Caught exception: ", e);
            throw new LDAPException(e);
        }
    }
}
