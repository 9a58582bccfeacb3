/*
 * Maps the file endpoints onto the adapter's item and file managers, with each handler wrapped in
 * ServletSupport.respond so a failure becomes an error document. A POST parses the multipart body
 * into parts by name and reads the publication entry. It builds an IncomingFile from the file,
 * type and optional version parts. In one session it then gets the deposit representation and
 * deposits into it, and answers with a Location header and an Atom entry. GET and DELETE pass the
 * full request URL to the file manager, each in its own session.
 */
package uk.co.quaveno.elements.servlets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jdom.Element;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.elements.atom.Atom;
import uk.co.quaveno.elements.atom.AtomErrorMarkup;
import uk.co.quaveno.elements.atom.PubsElements;
import uk.co.quaveno.elements.model.ArchiveRepresentation;
import uk.co.quaveno.elements.model.RepositoryAdapter;
import uk.co.quaveno.elements.model.RepositoryFile;
import uk.co.quaveno.elements.model.RepositoryFileManager.DeleteStatus;
import uk.co.quaveno.publications.model.FileDepositResponse;
import uk.co.quaveno.publications.model.FileDetails;
import uk.co.quaveno.publications.model.IncomingFile;
import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.model.UploadInfo;
import uk.co.quaveno.publications.model.User;

/**
 * Deposits, serves and deletes the files of publications:
 * <dl><dt>POST {base}/file</dt>
 * <dd>multipart/form-data with parts entry (the publication entry), file, type (content or
 * licence) and optionally version; answers with the deposit's status and an Atom entry of the
 * stored file, the treatment and the users</dd>
 * <dt>GET {base}/file/{bitstreamId}/{name}</dt><dd>the file's content</dd>
 * <dt>DELETE {base}/file/{pid}/{bitstreamId}</dt><dd>200 when deleted, 404 when not found</dd>
 * </dl>
 */
public abstract class FileServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Called once at the start of each handler, and that adapter's managers are used for the rest
     * of the request.
     */
    protected abstract RepositoryAdapter getRepositoryAdapter();

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final RepositoryAdapter adapter = getRepositoryAdapter();
        ServletSupport.respond(response, adapter, () -> {
            // Parsing happens before the try, so when it fails there are no parts yet to delete.
            Map<String, FileItem> parts = parts(request);
            try {
                // A missing entry part becomes a bad request through part; the entry text is
                // decoded as UTF-8.
                final Publication publication = Publication.parse(part(parts, "entry").getString("UTF-8"));
                FileItem file = part(parts, "file");
                // The version is optional, so it is read with get rather than part, which would
                // reject its absence.
                FileItem version = parts.get("version");
                // The stream stays open until the response has been written, because the deposit
                // reads the content through the IncomingFile.
                try (InputStream content = file.getInputStream()) {
                    // getName drops any directory path the client sends, so "C:\docs\paper.pdf"
                    // becomes "paper.pdf". The type text is trimmed, so "licence " is passed on as
                    // "licence".
                    final IncomingFile incoming = new IncomingFile(FilenameUtils.getName(file.getName()), file.getContentType(),
                            part(parts, "type").getString("UTF-8").trim(), content,
                            version != null ? new UploadInfo(version.getString("UTF-8").trim()) : null);
                    // Getting the representation and depositing share one session, so a failure in
                    // either aborts both.
                    FileDepositResponse deposit = ServletSupport.inSession(adapter,
                            ServletSupport.authDetails(request, publication.getActors()), session -> {
                                ArchiveRepresentation representation = adapter.getItemManager().getDepositRepresentation(session, publication);
                                return adapter.getFileManager().deposit(session, publication, representation, incoming);
                            });
                    // Headers must be set before sendXml writes the body, after which they can no
                    // longer change.
                    response.setHeader("Location", deposit.getFileDetails().getLocation());
                    // The status comes from the deposit response rather than a fixed value.
                    ServletSupport.sendXml(response, deposit.getHttpResponse(), "application/atom+xml", toEntry(deposit));
                }
            } finally {
                // Runs whether the deposit succeeded or not, freeing any temporary disk storage
                // DiskFileItemFactory used for the parts.
                for (FileItem item : parts.values()) {
                    item.delete();
                }
            }
        });
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final RepositoryAdapter adapter = getRepositoryAdapter();
        ServletSupport.respond(response, adapter, () -> ServletSupport.inSession(adapter, ServletSupport.authDetails(request, null), session -> {
            RepositoryFile file = adapter.getFileManager().retrieveByURL(session, ServletSupport.requestUrl(request));
            // The copy runs inside the session's work, so the session stays open until the whole
            // file has been streamed.
            try (InputStream content = file.getContent()) {
                response.setContentType(file.getMimeType() != null ? file.getMimeType() : "application/octet-stream");
                response.setHeader("Content-Length", Long.toString(file.getContentLength()));
                IOUtils.copy(content, response.getOutputStream());
            }
            // Nothing to return: the body has already been written by the copy.
            return null;
        }));
    }

    @Override
    protected void doDelete(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final RepositoryAdapter adapter = getRepositoryAdapter();
        ServletSupport.respond(response, adapter, () -> {
            final String url = ServletSupport.requestUrl(request);
            // The session completes before the status is set, so the 200 means the delete was
            // committed.
            DeleteStatus status = ServletSupport.inSession(adapter, ServletSupport.authDetails(request, null),
                    session -> adapter.getFileManager().deleteByURL(session, url));
            if (status == DeleteStatus.DELETED) {
                response.setStatus(HttpServletResponse.SC_OK);
            } else {
                // Sent without markup, so the error document has no href.
                ServletSupport.sendError(response, HttpServletResponse.SC_NOT_FOUND, null, "No file in the repository for " + url);
            }
        });
    }

    /**
     * @return the parts of a multipart/form-data request by name
     * @throws ElementsException as a bad request when the request is not multipart or not readable
     */
    private static Map<String, FileItem> parts(HttpServletRequest request) throws ElementsException {
        // Checked before parsing so a plain form or other body is rejected as a bad request
        // without being read.
        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new ElementsException("A deposit must be multipart/form-data", AtomErrorMarkup.SWORD_BAD_REQUEST);
        }
        try {
            Map<String, FileItem> parts = new HashMap<String, FileItem>();
            // A later part with the same field name replaces an earlier one in the map.
            for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
                parts.put(item.getFieldName(), item);
            }
            return parts;
        } catch (FileUploadException e) {
            throw new ElementsException(e, AtomErrorMarkup.SWORD_BAD_REQUEST);
        }
    }

    private static FileItem part(Map<String, FileItem> parts, String name) throws ElementsException {
        FileItem part = parts.get(name);
        if (part == null) {
            throw new ElementsException("Missing part: " + name, AtomErrorMarkup.SWORD_BAD_REQUEST);
        }
        return part;
    }

    /**
     * @return the entry of a deposit: the stored file, the treatment and the users
     */
    private static Element toEntry(FileDepositResponse deposit) {
        FileDetails details = deposit.getFileDetails();
        // The entry's id is the stored file's location and its title the filename; updated is the
        // time of the answer.
        Element entry = ServletSupport.entry(details.getLocation(), details.getFilename(), new Date());
        entry.addContent(PubsElements.file(details));
        // The treatment text is written as given by the deposit response.
        entry.addContent(new Element("treatment", Atom.PUBS).setText(deposit.getTreatment()));
        if (deposit.getUsers() != null) {
            for (User user : deposit.getUsers()) {
                entry.addContent(PubsElements.user(user));
            }
        }
        return entry;
    }
}
