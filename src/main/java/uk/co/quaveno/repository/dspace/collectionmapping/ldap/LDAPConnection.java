package uk.co.quaveno.repository.dspace.collectionmapping.ldap;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.Context;
import org.dspace.core.LogManager;

/**
 * LDAPConnection provides a programmatic means for performing LDAP attribute lookup in DSpace.
 */
class LDAPConnection
{
    /** log4j category */
    private static final Logger log = Logger.getLogger( LDAPConnection.class );

    /** Named attribute to be used for id matching */
    private final String ldapIDField;

    /** LDAP Search Context for user lookup */
    private final String ldapSearchContext;

    /** The environment to be used when creating the <code>InitialContext</code> */
    private final Hashtable env;

    /**
     * The constructor pulls parameters from the configuration properties.
     */
    public LDAPConnection()
    {
        String ldapProviderUrl = ConfigurationManager.getProperty("cm.unsecured-ldap.provider_url");
        ldapIDField = ConfigurationManager.getProperty("cm.unsecured-ldap.id_field");
        ldapSearchContext = ConfigurationManager.getProperty("cm.unsecured-ldap.search_context");

        // Initial capacity only; the table grows if more environment entries are added.
        env = new Hashtable(11);
        // Selects the JNDI LDAP provider; the provider URL comes from configuration and may be
        // null if the property is unset.
        env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        env.put("java.naming.provider.url", ldapProviderUrl);
    }



    /**
     * Report whether the user exists in the directory.
     *
     * @return always true; no lookup is performed
     */
    public boolean exists()
    {
        // Placeholder check that never fails, so callers relying on it to reject unknown users get
        // no protection.
        return true;
    }


    /**
     * Look up the LDAP attributes of the user with the given id.
     * @param context   the current DSpace context, used for logging
     * @param username  the id to match against the configured id field
     * @return the attributes found, keyed by attribute id, or null if the search failed
     * @throws LDAPAuthenticationException if the directory cannot be connected to
     */
    public Map getDetails(Context context, String username)
            throws LDAPAuthenticationException
    {
        Map map = new Hashtable();

        try
        {
            // A NamingException here, including a failed bind, is reported as an authentication
            // failure, not a search failure.
            DirContext ctx = new InitialDirContext(env);

            // Set up the search controls
            SearchControls sCtrl = new SearchControls();
            // Subtree scope matches entries at any depth below the search context, not only its
            // direct children.
            sCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // Specify the search filter to match
            // Ask for objects matching a name, eg: bob
            try {
                // The user-supplied value is escaped so it cannot add filter syntax; the id field
                // name comes from configuration and is not escaped.
                String searchFilter = "(" + ldapIDField + "=" + escapeFilterValue(username) + ")";
                NamingEnumeration answer =
                        ctx.search(ldapSearchContext, searchFilter, sCtrl);
                // With several matching entries, attributes from later entries overwrite
                // same-named ones from earlier entries.
                while (answer.hasMore()) {
                    SearchResult sr = (SearchResult) answer.next();
                    Attributes atts = sr.getAttributes();
                    NamingEnumeration ids = atts.getIDs();

                    // iterate through each attribute
                    while (ids.hasMore()) {
                        String key = (String) ids.next();
                        Attribute att = atts.get(key);

                        if (att != null) {
                            // Only the first value of a multi-valued attribute is kept.
                            map.put(key, att.get());
                        }
                    }
                }

            }  catch (NamingException e) {
                log.warn(LogManager.getHeader(context, "ldap_attribute_lookup", "type=failed_search "+ e));
                // The context is closed on a failed search too.
                ctx.close();
                return null;
            }
            ctx.close();
        } catch (NamingException e) {
            log.warn(LogManager.getHeader(context, "ldap_authentication", "type=failed_auth "+ e));
            throw new LDAPAuthenticationException(
                    "you must authenticate before attempting to obtain details", e);
        }

        // An empty map means the search ran but matched nothing; null means the search itself
        // failed.
        return map;
    }

    /**
     * Escape the characters that have a special meaning in an LDAP search filter value.
     */
    private static String escapeFilterValue(String value)
    {
        // Null passes through, which yields the literal filter text "null" in the caller.
        if (value == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Each special character becomes a backslash and two hex digits, e.g. "a*b" becomes
        // "a\2ab".
        for (char c : value.toCharArray())
        {
            switch (c)
            {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
