/*
 * Holds a person's directory attributes alongside an optional DSpace EPerson, so callers can
 * describe a user who may have no local account; name and id come from the EPerson when one is
 * set, otherwise null and -1.
 */
package uk.co.quaveno.repository.dspace.collectionmapping.ldap;

import java.sql.SQLException;
import java.util.Map;

import org.dspace.authorize.AuthorizeException;
import org.dspace.content.DSpaceObject;
import org.dspace.eperson.EPerson;

/**
 * A class to represent a user without relying on it having an EPerson or being logged in
 */
public class LDAPEPerson extends DSpaceObject
{
    /**
     * Attribute values keyed by attribute id; while unset, every getLDAPProperty lookup returns
     * null.
     */
    private Map ldapProperties;
    private EPerson eperson;

    public String getName()
    {
        return eperson == null ? null : eperson.getName();
    }

    public void update() throws SQLException, AuthorizeException
    {
    }

    public void updateLastModified()
    {
    }

    public String getLDAPProperty(String key)
    {
        return ldapProperties == null ? null : (String)ldapProperties.get(key);
    }

    public void setLDAPProperties(Map ldapProperties)
    {
        this.ldapProperties = ldapProperties;
    }

    public void setEPerson(EPerson eperson)
    {
        this.eperson = eperson;
    }

    public EPerson getEPerson()
    {
        return eperson;
    }

    public int getType()
    {
        return -1;
    }

    public String getHandle()
    {
        return null;
    }

    public int getID()
    {
        return eperson == null ? -1 : eperson.getID();
    }
}
