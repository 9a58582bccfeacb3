/*
 * Keeps only incoming publications whose stored copy is older than the incoming one, comparing
 * millisecond timestamps.
 */
package uk.co.quaveno.repository.dspace.filters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;

public class DefaultUpdatesFilter implements UpdatesFilter {

    public List<Publication> filter(DSpaceSession session, List<Publication> incoming) throws DSpaceElementsException {
        List<Publication> filtered = new ArrayList<Publication>();
        PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
        for(Publication pub : incoming){
            Date lm = dao.getLastModified(session, pub.getPid());
            // Publications with no stored last-modified date are dropped, and so are equal times:
            // stored 1000 ms against incoming 1000 ms fails the strict less-than.
            if (lm != null)
                if (lm.getTime() < pub.getLastModified().getTime())
                    filtered.add(pub);
        }
        return filtered;
    }
}
