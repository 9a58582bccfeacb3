package uk.co.quaveno.elements.servlets;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.XMLOutputter;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.elements.atom.Atom;
import uk.co.quaveno.elements.atom.AtomErrorMarkup;
import uk.co.quaveno.elements.model.AuthDetails;
import uk.co.quaveno.elements.model.RepositoryAdapter;
import uk.co.quaveno.elements.model.RepositorySession;
import uk.co.quaveno.publications.model.User;

/**
 * What the servlets share: the requester's details, running work in a repository session, and
 * answering with XML or with the error document.
 */
public final class ServletSupport {

    private static final Logger log = Logger.getLogger(ServletSupport.class);

    private static final Namespace SWORD = Namespace.getNamespace("sword", "http://purl.org/net/sword/");

    /**
     * The handling of one request.
     */
    public interface Action {
        /**
         * Declared to throw Exception so every failure of a handler reaches respond's catch.
         */
        void run() throws Exception;
    }

    /**
     * Work done inside a repository session.
     */
    public interface Work<T> {
        T run(RepositorySession session) throws ElementsException, IOException;
    }

    private ServletSupport() {
    }

    /**
     * Runs the handling of a request. An ElementsException is answered with the error document of
     * its markup (an operational error, 500, when it has none), any other failure with a 500
     * error document; no stack trace reaches the client.
     */
    public static void respond(HttpServletResponse response, RepositoryAdapter adapter, Action action) throws IOException {
        // Read once so the same choice is applied again after an error resets the response.
        boolean close = adapter.forceClosedConnections();
        if (close) {
            response.setHeader("Connection", "close");
        }
        try {
            action.run();
        } catch (Exception e) {
            AtomErrorMarkup markup = AtomErrorMarkup.IMPLEMENTATION_OPERATIONAL_ERROR;
            if (e instanceof ElementsException) {
                // Expected failures are logged at warn and anything else at error. The stack trace
                // goes only to the log.
                log.warn("Request failed", e);
                if (((ElementsException) e).getMarkup() != null) {
                    markup = ((ElementsException) e).getMarkup();
                }
            } else {
                log.error("Request failed", e);
            }
            // Once committed, the status and headers are already sent and nothing more can be set,
            // so only the log records the failure.
            if (response.isCommitted()) {
                return;
            }
            // reset clears the status, the headers (Connection among them) and any buffered body,
            // which is why the header is set again.
            response.reset();
            if (close) {
                response.setHeader("Connection", "close");
            }
            // The message falls back to toString, so a NullPointerException without a message
            // still reports its class name.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            sendError(response, markup.getStatus(), markup, message);
        }
    }

    /**
     * Opens a session, runs the work and completes the session; aborts it when anything fails.
     */
    public static <T> T inSession(RepositoryAdapter adapter, AuthDetails auth, Work<T> work) throws ElementsException, IOException {
        // The session is created outside the try: when creation fails there is nothing to abort.
        RepositorySession session = adapter.getSessionManager().createSession(auth);
        boolean completed = false;
        try {
            T result = work.run(session);
            session.complete();
            // Set only after complete returns, so a failure inside complete still leads to abort.
            completed = true;
            return result;
        } finally {
            if (!completed) {
                try {
                    // A failed abort is logged and swallowed, so the work's own exception is the
                    // one that propagates.
                    session.abort();
                } catch (Exception e) {
                    log.warn("Unable to abort the session", e);
                }
            }
        }
    }

    /**
     * @param actors the actors of a deposit, or null when it names none
     */
    public static AuthDetails authDetails(HttpServletRequest request, List<User> actors) {
        // The header value is null when absent. getRemoteAddr gives the immediate peer, which is a
        // proxy when one sits in front.
        return new AuthDetails(request.getRemoteAddr(), request.getHeader("X-On-Behalf-Of"), actors);
    }

    /**
     * @return the URL the request was made to, with its query
     */
    public static String requestUrl(HttpServletRequest request) {
        // getRequestURL returns a new buffer on every call, so appending the query leaves the
        // request untouched.
        StringBuffer url = request.getRequestURL();
        if (request.getQueryString() != null) {
            url.append('?').append(request.getQueryString());
        }
        return url.toString();
    }

    /**
     * @return an Atom entry with id, title and updated
     */
    public static Element entry(String id, String title, Date updated) {
        Element entry = new Element("entry", Atom.ATOM);
        // The pubs prefix is declared once on the root rather than on each pubs element.
        entry.addNamespaceDeclaration(Atom.PUBS);
        entry.addContent(new Element("id", Atom.ATOM).setText(id));
        entry.addContent(new Element("title", Atom.ATOM).setText(title));
        entry.addContent(new Element("updated", Atom.ATOM).setText(Atom.formatDate(updated)));
        return entry;
    }

    /**
     * Answers with the error document.
     * @param markup the kind of error, or null for none (the document then has no href)
     */
    public static void sendError(HttpServletResponse response, int status, AtomErrorMarkup markup, String message) throws IOException {
        Element error = new Element("error", SWORD);
        // The root is in the sword namespace, and declaring Atom here keeps the children from each
        // redeclaring it.
        error.addNamespaceDeclaration(Atom.ATOM);
        if (markup != null) {
            error.setAttribute("href", markup.getUri());
        }
        error.addContent(new Element("title", Atom.ATOM).setText("ERROR"));
        error.addContent(new Element("updated", Atom.ATOM).setText(Atom.formatDate(new Date())));
        error.addContent(new Element("summary", Atom.ATOM).setText(message));
        // Error documents go out as application/xml, not atom+xml.
        sendXml(response, status, "application/xml", error);
    }

    /**
     * Answers with the element as a UTF-8 XML document.
     */
    public static void sendXml(HttpServletResponse response, int status, String contentType, Element root) throws IOException {
        response.setStatus(status);
        response.setContentType(contentType);
        response.setCharacterEncoding("UTF-8");
        // XMLOutputter's default format writes a UTF-8 declaration and bytes, matching the charset
        // set above.
        new XMLOutputter().output(new Document(root), response.getOutputStream());
    }
}
