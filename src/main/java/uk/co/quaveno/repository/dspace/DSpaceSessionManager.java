package uk.co.quaveno.repository.dspace;

import java.sql.SQLException;

import org.dspace.authorize.AuthorizeException;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.Context;
import org.dspace.eperson.EPerson;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.elements.atom.AtomErrorMarkup;
import uk.co.quaveno.elements.model.AuthDetails;
import uk.co.quaveno.elements.model.RepositorySession;
import uk.co.quaveno.elements.model.RepositorySessionManager;

/**
 * DSpace implementation of session creation methods
 */
public class DSpaceSessionManager implements RepositorySessionManager {

    /**
     * @param auth Authentication and authorisation tokens
     * @return Returns a RepositorySession wrapper object which will be interpreted
     * in local implementations
     * @throws ElementsException If anything goes wrong
     */
    public RepositorySession createSession(AuthDetails auth) throws ElementsException {
        return createDSpaceSession(auth);
    }

    /**
     * @param auth Authentication and authorisation tokens
     * @return DSpaceContext with record of authenticated HTTP user, EPerson set and database connection opened
     * @throws ElementsException If anything goes wrong
     */
    public static DSpaceSession createDSpaceSession(AuthDetails auth) throws ElementsException {

        String restrictIp = ConfigurationManager.getProperty("publications.ip");
        // Only applies when the property is set; a null auth causes a NullPointerException here.
        if (restrictIp != null && !restrictIp.equals(auth.getIp())) {
            throw new ElementsException("Requester IP does not match restriction IP", AtomErrorMarkup.SERVICE_AUTHENTICATION_ERROR);
        }

        // The user's session is opened only after the IP check passes, so a rejected request holds
        // no database connection.
        DSpaceSession session = createDSpaceSession();
        session.setAuthDetails(auth);

        try {
            // Any lookup failure, a missing EPerson included, aborts the new session so its
            // connection is not left open.
            if (auth.getOnBehalfOf() != null) {
                session.setOnBehalfOf(getEPerson(session.getContext(), auth.getOnBehalfOf()));
            }
            return session;
        } catch (SQLException e) {
            session.abort();
            throw new ElementsException(e, AtomErrorMarkup.SERVICE_TRANSACTION_ERROR);
        } catch (AuthorizeException e) {
            session.abort();
            throw new ElementsException(e, AtomErrorMarkup.SERVICE_AUTHENTICATION_ERROR);
        } catch (ElementsException e) {
            session.abort();
            throw e;
        }
    }

    /**
     * @return DSpaceContext with EPerson set and database connection opened
     * @throws ElementsException If anything goes wrong
     */
    public static DSpaceSession createDSpaceSession() throws ElementsException {
        Context context = null;

        try {
            // The context always acts as the configured publications user, whatever user asked for
            // the session.
            String user = ConfigurationManager.getProperty("publications.username");
            context = new Context();

            //Find our actual user
            EPerson eperson = getEPerson(context, user);
            context.setCurrentUser(eperson);

            return wrapContext(context);

        } catch (SQLException e) {
            if (context != null && context.isValid()) {
                context.abort();
            }
            throw new ElementsException(e, AtomErrorMarkup.SERVICE_TRANSACTION_ERROR);
        } catch (AuthorizeException e) {
            if (context != null && context.isValid()) {
                context.abort();
            }
            throw new ElementsException(e, AtomErrorMarkup.SERVICE_AUTHENTICATION_ERROR);
        } catch (ElementsException e) {
            // no publications user: the context is not handed on, so its connection is released here
            context.abort();
            throw e;
        }
    }

    /**
     * @param ctx DSpaceContext with record of authenticated HTTP user, EPerson set and database connection opened
     * @return Returns a DSpaceSession wrapping the given context
     */
    public static DSpaceSession wrapContext(Context ctx) {
        return new DSpaceSession(ctx);
    }

    /**
     * Tries the value as a net ID first and then as an email; throws instead of returning null.
     */
    private static EPerson getEPerson(Context context, String user) throws SQLException, AuthorizeException, ElementsException {
        EPerson eperson = EPerson.findByNetid(context, user);
        if (eperson == null) {
            eperson = EPerson.findByEmail(context, user);
        }
        if (eperson == null) {
            throw new ElementsException("Unable to locate publications user: " + user, AtomErrorMarkup.SWORD_TARGET_OWNER_UNKNOWN);
        }
        return eperson;
    }

}
