package uk.co.quaveno.repository.dspace.filters;

import java.util.List;

import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;

/**
 * A filter interface for the ability to filter the collection of incoming update etc publications prior to performing the actions.
 * These filters allow for example the check the DS database to see when they were last modified in the database and not performing action if that's later than the incoming record modification time.
 * Interface allows users to develop their own custom filters.
 */
public interface UpdatesFilter {

    /**
     * Returns the publications to act on; implementations may return a new list or the input
     * itself.
     */
    public List<Publication> filter(DSpaceSession session, List<Publication> incoming) throws DSpaceElementsException;

}
