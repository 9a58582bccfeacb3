package uk.co.quaveno.repository.dspace.collectionmapping;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dspace.content.Collection;
import org.dspace.content.DSpaceObject;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.Context;

import uk.co.quaveno.repository.dspace.collectionmapping.ldap.LDAPEPerson;

/**
 * An implementation of the CollectionSelection interface.
 * This implementation allows for translation of external RT source style DSpace equivalents to full DSpace Collections.
 * It also provides a method for finding collection mappings for LDAP based EPersons.
 *
 */
public class RTCollectionSelection implements CollectionSelection
{
	/**
	 * This call is nothing more than a thin wrapper around DAO layer code for fetching the collections mapped to a key.
	 * @param context The current DSpace context
	 * @param key The key to search for
	 * @return An array of Collection values mapped to the key
	 * @see CollectionMappingDAO
	 */
    public Collection[] getTargetCollections(Context context, String key) throws CollectionMappingException
    {
    	CollectionMappingDAO dao = new CollectionMappingDAOdsdb();
    	return dao.findCollections(context, key);
    }
    /*
     * Finds the collection mappings for an LDAPEPerson, using the key derived from its configured LDAP property.
     * @see uk.co.quaveno.repository.dspace.collectionmapping.CollectionSelection#getCollectionMappings(org.dspace.core.Context, org.dspace.content.DSpaceObject)
     */
    public CollectionMapping[] getCollectionMappings(Context context, DSpaceObject dso) throws CollectionMappingException
    {
        if (dso instanceof LDAPEPerson)
        {
        	LDAPEPerson lep = (LDAPEPerson)dso;
        	// The key may be null when the person has no value for the configured field, and it is
        	// then passed on to find as it is.
        	String key = getMatchKey(lep);
        	CollectionMappingDAO dao = new CollectionMappingDAOdsdb();
        	return dao.find(context, key);
        }
    	// Only LDAPEPerson objects are supported; any other object, including null, throws.
    	throw new CollectionMappingException("The passed DSpace object is not an LDAPEPerson.  Cannot continue");
    }
    
    /**
     * Method to get the key for collection mapping
     * @param lep The LDAP E Person that acts as the current context for collection mapping
     * @return The string key, or null if the person has no value for the configured field
     * @throws CollectionMappingException An exception thrown due to invalid properties/configuration
     */
    private String getMatchKey(LDAPEPerson lep) throws CollectionMappingException
    {
    	// The configured property names the LDAP attribute whose value is matched against the
    	// regular expression.
    	String orgField = ConfigurationManager.getProperty("cm.unsecured-ldap.key_field");
        String org = lep.getLDAPProperty(orgField);
        
        if (org == null)
        	return null;
        
        String orgRx = ConfigurationManager.getProperty("cm.unsecured-ldap.key_field.rx");
		if (orgRx == null || "".equals(orgRx))
			throw new CollectionMappingException("No configuration or configuration invalid for cm.ldap-org.rx");
        
		// The pattern is compiled again on every call.
		Pattern pattern = Pattern.compile(orgRx);
		Matcher matcher = pattern.matcher(org);
		// matches requires the whole value to match, not just part of it.
		if (!matcher.matches())
			throw new CollectionMappingException("The org string does not match the regular expression supplied");
		
		// The key is the first capture group. With the pattern "ou=([^,]+),.*" and the value
		// "ou=Physics,dc=x", the key is "Physics". A pattern with no group makes this call throw
		// IndexOutOfBoundsException.
		return matcher.group(1);
    }
}
