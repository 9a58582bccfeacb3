/*
 * Keeps every incoming publication that already has a stored last-modified date, whatever its age,
 * so updates are applied again to records the repository holds.
 */
package uk.co.quaveno.repository.dspace.filters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;

public class RedoUpdatesFilter implements UpdatesFilter{

    public List<Publication> filter(DSpaceSession session, List<Publication> incoming) throws DSpaceElementsException {

        List<Publication> filtered = new ArrayList<Publication>();
        PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
        for(Publication pub : incoming){
            Date lm = dao.getLastModified(session, pub.getPid());
            // Unlike the default filter, no timestamp comparison is made; only publications with
            // no stored date are dropped.
            if (lm != null)
                filtered.add(pub);
        }
        return filtered;
    }
}
