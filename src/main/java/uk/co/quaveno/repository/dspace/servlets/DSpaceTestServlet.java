/*
 * Serves the shared test servlet against DSpace, but only when the configuration allows it.
 */
package uk.co.quaveno.repository.dspace.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dspace.core.ConfigurationManager;

import uk.co.quaveno.elements.model.RepositoryAdapter;
import uk.co.quaveno.publications.test.TestServlet;
import uk.co.quaveno.repository.dspace.DSpaceRepositoryAdapter;

public class DSpaceTestServlet extends TestServlet {
    
    private static final long serialVersionUID = 1L;
    
    protected RepositoryAdapter getRepositoryAdapter() {
        return new DSpaceRepositoryAdapter();
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The flag defaults to false, so with the property absent every GET answers 501 without
        // calling the superclass handler; only GET is gated here.
        if (ConfigurationManager.getBooleanProperty("publications.enable.test.servlet", false))
            super.doGet(request, response);
        else
            response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }
    
}
