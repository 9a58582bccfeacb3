/*
 * Binds the generic item servlet to DSpace by supplying a DSpaceRepositoryAdapter, creating a new
 * adapter on every call.
 */
package uk.co.quaveno.repository.dspace.servlets;

import uk.co.quaveno.elements.model.RepositoryAdapter;
import uk.co.quaveno.elements.servlets.ItemServlet;
import uk.co.quaveno.repository.dspace.DSpaceRepositoryAdapter;

public class DSpaceItemServlet extends ItemServlet {
    
    private static final long serialVersionUID = 1L;
    
    protected RepositoryAdapter getRepositoryAdapter() {
        return new DSpaceRepositoryAdapter();
    }
    
}
