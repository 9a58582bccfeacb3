/*
 * Binds the generic file servlet to DSpace by supplying a DSpaceRepositoryAdapter, creating a new
 * adapter on every call.
 */
package uk.co.quaveno.repository.dspace.servlets;

import uk.co.quaveno.elements.model.RepositoryAdapter;
import uk.co.quaveno.elements.servlets.FileServlet;
import uk.co.quaveno.repository.dspace.DSpaceRepositoryAdapter;

public class DSpaceFileServlet extends FileServlet {
    
    private static final long serialVersionUID = 1L;
    
    protected RepositoryAdapter getRepositoryAdapter() {
        return new DSpaceRepositoryAdapter();
    }
    
}
