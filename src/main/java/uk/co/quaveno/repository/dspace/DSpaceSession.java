package uk.co.quaveno.repository.dspace;

import java.sql.Connection;
import java.sql.SQLException;

import org.dspace.core.ConfigurationManager;
import org.dspace.core.Context;
import org.dspace.eperson.EPerson;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.elements.atom.AtomErrorMarkup;
import uk.co.quaveno.elements.model.AuthDetails;
import uk.co.quaveno.elements.model.RepositorySession;

/**
 * DSpaceContext based session wrapping
 */
public class DSpaceSession implements RepositorySession {

    private final Context context;
    private EPerson onBehalfOf;
    private AuthDetails authDetails;

    /**
     * @param context DSpaceContext with EPerson set and database connection opened
     */
    public DSpaceSession(Context context) {
        // The context is never replaced, but it may be null; every method below checks for null
        // and validity before using it.
        this.context = context;
    }

    /**
     * @return Returns internal DSpace context
     */
    public Context getContext() { return context; }

    /**
     * @return authentication details of the Service User
     */
    public AuthDetails getAuthDetails() { return authDetails; }

    /**
     * @param authDetails authentication details of the Service User
     */
    public void setAuthDetails(AuthDetails authDetails) {
        this.authDetails = authDetails;
    }

    /**
     * @return the eperson that actions are on behalf of
     */
    public EPerson getOnBehalfOf() {
        return onBehalfOf;
    }

    /**
     * @param onBehalfOf the eperson that actions are on behalf of
     */
    public void setOnBehalfOf(EPerson onBehalfOf) {
        this.onBehalfOf = onBehalfOf;
    }

    /**
     * Does nothing on a null or already closed context instead of failing.
     */
    public void commit() throws ElementsException {
        try {
            if (context != null && context.isValid()) {
                context.commit();
            }
        } catch (SQLException e) {
            throw new ElementsException(e, AtomErrorMarkup.SERVICE_TRANSACTION_ERROR);
        }
    }

    /**
     * Closes the context, so later commit, rollback or clearCache calls on this session do
     * nothing.
     */
    public void complete() throws ElementsException {
        try {
            if (context != null && context.isValid()) {
                context.complete();
            }
        } catch (SQLException e) {
            throw new ElementsException(e, AtomErrorMarkup.SERVICE_TRANSACTION_ERROR);
        }
    }

    /**
     * Unlike the other methods, this never throws; it is used on error paths.
     */
    public void abort() throws ElementsException {
        //Abort is a valid action, so does not throw an error if object is in invalid state
        if (context != null && context.isValid()) {
            context.abort();
        }
    }

    /**
     * Rolls back the underlying connection directly and leaves the context open.
     */
    public void rollback() throws ElementsException {
        try {
            if (context != null && context.isValid()) {
                Connection conn = context.getDBConnection();
                if (conn != null) {
                    conn.rollback();
                }
            }
        } catch (SQLException e) {
            throw new ElementsException(e, AtomErrorMarkup.SERVICE_TRANSACTION_ERROR);
        }
    }

    public boolean validate() throws ElementsException {
        // A missing property reads as false.
        return ConfigurationManager.getBooleanProperty("publications.atom.validate");
    }

    public void clearCache() {
        if (context != null && context.isValid()) {
            context.clearCache();
        }
    }
}
