package uk.co.quaveno.repository.dspace;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.dspace.content.Item;
import org.dspace.core.Constants;
import org.dspace.core.Context;
import org.dspace.event.Consumer;
import org.dspace.event.Event;

import uk.co.quaveno.publications.repo.dspace15x.PublicationsHooks;
import uk.co.quaveno.repository.dspace.util.DSpaceContextUtil;

/**
 * Event consumer that runs deposit post processing for modified items in a separate session, while
 * keeping that session's own changes from starting another round.
 */
public class ElementsConsumer implements Consumer {

    /**
     * Holds identityToString values, so two contexts that compare equal are still tracked apart.
     * Synchronized, since the dispatchers of concurrent requests share it.
     */
    private final static Set<String> inflight = Collections.synchronizedSet(new HashSet<String>());

    public void initialize() throws Exception {

    }

    public void consume(Context ctx, Event event) throws Exception {
        // The order of these checks matters. inflight.add runs only for an item that needs post
        // processing, so modify events of other items do not mark the context. Once marked, the
        // context stays in the set until end(), so later modify events on it are skipped until then.
        if ((event.getSubjectType() == Constants.ITEM) && (event.getEventType() == Event.MODIFY) && itemNeedsPostProcessing(ctx, event.getSubjectID()) && (inflight.add(ObjectUtils.identityToString(ctx)))) {
            /*
             * Trigger is a modify event on an item that needs post processing.
             *
             * The identity of the context is recorded as in flight, so that the changes made by the
             * post processing in its own session do not trigger another round of post processing.
             */
            DSpaceSession session = DSpaceSessionManager.createDSpaceSession();
            /*
             * NOTE: small chance of clash on identity hash code, this isn't a critical failure
             */
            String sessionIdentity = ObjectUtils.identityToString(session.getContext());
            try {
                // Marks the new session's context so the modify events produced by post processing
                // are ignored.
                inflight.add(sessionIdentity);
                DSpaceContextUtil.turnOffAuthorisationSystem(session.getContext());
                try {
                    Item item = Item.find(session.getContext(), event.getSubjectID());
                    /*
                     * recheck that the item still exists in the new session
                     */
                    if (item != null) {
                        PublicationsHooks hooks = new PublicationsHooks();
                        hooks.postProcessDeposit(session, item);
                    }
                }
                finally {
                    // Authorisation is restored before complete(), even when post processing
                    // throws.
                    DSpaceContextUtil.restoreAuthSystemState(session.getContext());
                }
                session.complete();
                /*
                 * done with the session, prevent the finally code from running abort (commit has already
                 * been run!)
                 */
                session = null;
            }
            finally {
                // The marker is cleared whether or not post processing succeeded. abort() runs
                // only when complete() was not reached.
                inflight.remove(sessionIdentity);
                if (session != null) {
                    session.abort();
                }
            }
        }
    }

    /**
     * True only when the item exists in this context and the hooks report it finalized and still
     * needing post processing.
     */
    private boolean itemNeedsPostProcessing(Context ctx, int itemId) throws SQLException {
        Item item = Item.find(ctx, itemId);
        if (item != null) {
            if (PublicationsHooks.isFinalizedAndNeedsPostProcess(DSpaceSessionManager.wrapContext(ctx), item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the marker added in consume, so the next dispatch on this context can trigger post
     * processing again.
     */
    public void end(Context ctx) throws Exception {
        inflight.remove(ObjectUtils.identityToString(ctx));
    }

    public void finish(Context ctx) throws Exception {

    }
}
