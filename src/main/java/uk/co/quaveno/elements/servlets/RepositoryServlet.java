package uk.co.quaveno.elements.servlets;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.elements.atom.AtomErrorMarkup;
import uk.co.quaveno.elements.model.RepositoryAdapter;
import uk.co.quaveno.publications.model.HoldingsList;

/**
 * Serves the repository's holdings feed: GET the whole list, or GET with ?page=N one page of it.
 */
public abstract class RepositoryServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected abstract RepositoryAdapter getRepositoryAdapter();

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final RepositoryAdapter adapter = getRepositoryAdapter();
        ServletSupport.respond(response, adapter, () -> {
            // The holdings body is copied byte for byte. It must already be a UTF-8 Atom document
            // to match the headers set here.
            HoldingsList list = adapter.getItemManager().listHoldings(page(request));
            // The body stream is closed after the copy, even when the copy fails.
            try (InputStream body = list.getBody()) {
                response.setContentType("application/atom+xml");
                response.setCharacterEncoding("UTF-8");
                IOUtils.copy(body, response.getOutputStream());
            }
        });
    }

    /**
     * @return the page asked for, or null for the whole list
     * @throws ElementsException as a bad request when the page is not a number
     */
    private static Integer page(HttpServletRequest request) throws ElementsException {
        // Without the parameter the whole list is asked for. An empty page= fails below as not a
        // number and answers 400.
        String page = request.getParameter("page");
        if (page == null) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed, so " 2 " asks for page 2. Zero and negative numbers
            // go to listHoldings as they are.
            return Integer.valueOf(page.trim());
        } catch (NumberFormatException e) {
            // Text such as "two", or a number beyond the int range, answers 400.
            throw new ElementsException("Invalid page: " + page, AtomErrorMarkup.SWORD_BAD_REQUEST);
        }
    }
}
