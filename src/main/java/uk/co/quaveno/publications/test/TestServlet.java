/*
 * Routes GET requests under the test path to the repository's test manager and writes the
 * manager's TestResponse back as XML. doGet gets the adapter from the subclass and matches the
 * path info against PATH; anything that does not match gets a 404. A matched path runs one
 * operation inside a session opened with the request's auth details, and toXml then serializes the
 * result. The status used for the HTTP answer is also written as the root's status attribute, so
 * the two always agree.
 */
package uk.co.quaveno.publications.test;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.jdom.Namespace;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.elements.atom.PubsElements;
import uk.co.quaveno.elements.model.RepositoryAdapter;
import uk.co.quaveno.elements.model.RepositorySession;
import uk.co.quaveno.elements.model.RepositoryTestManager;
import uk.co.quaveno.elements.servlets.ServletSupport;
import uk.co.quaveno.publications.model.Publication;

/**
 * Runs the test operations: GET {base}/test/state/{pid}, /progress/{pid}, /archive/{pid},
 * /empty-workspace, /list-updates and /get-records, each answered with a test-response document
 * whose HTTP status is the response's own status when it sets one, else 200.
 */
public abstract class TestServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * The first alternative puts the operation in group 1 and the pid in group 2, and ".+" takes
     * the whole rest of the path, so "/progress/abc/1" gives "progress" and "abc/1". The second
     * alternative puts a pid-less operation in group 3. Because matches() needs the whole path to
     * fit, "/state/" with no pid or "/list-updates/x" is rejected.
     */
    private static final Pattern PATH = Pattern.compile("/(state|progress|archive)/(.+)|/(empty-workspace|list-updates|get-records)");

    /**
     * The adapter is fetched once per request and serves both the response wrapper and the session
     * the operation runs in.
     */
    protected abstract RepositoryAdapter getRepositoryAdapter();

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        final RepositoryAdapter adapter = getRepositoryAdapter();
        ServletSupport.respond(response, adapter, () -> {
            // A null path info, meaning a request to the servlet root, is matched as the empty
            // string; that fails the pattern and ends in the 404 below.
            final Matcher path = PATH.matcher(request.getPathInfo() != null ? request.getPathInfo() : "");
            if (!path.matches()) {
                ServletSupport.sendError(response, HttpServletResponse.SC_NOT_FOUND, null, "Unknown test operation: " + request.getPathInfo());
                return;
            }
            // The matcher is captured only after matches() has succeeded, which is what makes its
            // groups readable inside run.
            TestResponse result = ServletSupport.inSession(adapter, ServletSupport.authDetails(request, null),
                    session -> run(adapter.getTestManager(), session, path));
            // A status of 0 means the manager set none. For example, a getState result with status
            // 0 is sent as 200, while one that set 404 is sent as 404 and carries status="404" in
            // the XML.
            int status = result.getStatus() != 0 ? result.getStatus() : HttpServletResponse.SC_OK;
            ServletSupport.sendXml(response, status, "application/xml", toXml(result, status));
        });
    }

    /**
     * The branch taken depends on which alternative matched. A non-null group 2 means a pid
     * operation, so group 1 can only be state, progress or archive, and archive is the fallback.
     * Otherwise group 3 holds one of the three pid-less names, and get-records is the fallback.
     */
    private static TestResponse run(RepositoryTestManager manager, RepositorySession session, Matcher path) throws ElementsException {
        if (path.group(2) != null) {
            Publication publication = new Publication(path.group(2));
            if ("state".equals(path.group(1))) {
                return manager.getState(session, publication);
            } else if ("progress".equals(path.group(1))) {
                return manager.progressWorkflow(session, publication);
            }
            return manager.doArchive(session, publication);
        } else if ("empty-workspace".equals(path.group(3))) {
            return manager.emptyWorkspace(session);
        } else if ("list-updates".equals(path.group(3))) {
            return manager.listUpdates(session);
        }
        return manager.getRecords(session);
    }

    /**
     * @return the test-response element: status, repo-id and public-url attributes, then text,
     * holding and metadata as far as they are set
     */
    private static Element toXml(TestResponse result, int status) {
        Element root = new Element("test-response").setAttribute("status", Integer.toString(status));
        if (result.getRepoId() != null) {
            root.setAttribute("repo-id", result.getRepoId());
        }
        if (result.getPublicUrl() != null) {
            root.setAttribute("public-url", result.getPublicUrl());
        }
        if (result.getText() != null) {
            root.addContent(new Element("text").setText(result.getText()));
        }
        if (result.getHolding() != null) {
            // Only the holding element itself is moved to no namespace, so that it sits
            // unqualified like the elements built here.
            root.addContent(PubsElements.holding(result.getHolding()).setNamespace(Namespace.NO_NAMESPACE));
        }
        if (result.getMetadata() != null) {
            Element metadata = new Element("metadata");
            // Each map entry becomes one field element with one value child per list item, in the
            // map's iteration order; an empty list gives a field element with no values.
            for (Map.Entry<String, List<String>> field : result.getMetadata().entrySet()) {
                Element element = new Element("field").setAttribute("name", field.getKey());
                for (String value : field.getValue()) {
                    element.addContent(new Element("value").setText(value));
                }
                metadata.addContent(element);
            }
            root.addContent(metadata);
        }
        return root;
    }
}
