/*
 * Returns the incoming list itself, neither filtered nor copied, so every publication goes on to
 * the action.
 */
package uk.co.quaveno.repository.dspace.filters;

import java.util.List;

import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;

public class NullUpdatesFilter implements UpdatesFilter{

    public List<Publication> filter(DSpaceSession session, List<Publication> incoming) throws DSpaceElementsException {
        /* default. Pass-thru */
        return incoming;
    }
}
