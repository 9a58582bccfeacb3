package uk.co.quaveno.publications.process;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import uk.co.quaveno.elements.ElementsException;

/**
 * Reads Atom documents (a publication entry or a page of the list-updates feed) from the
 * publications system over HTTP.
 */
final class AtomReader {

    /**
     * Only static methods, so no instances.
     */
    private AtomReader() {
    }

    /**
     * GETs the document at the URL and parses it.
     *
     * @param url the address of the document
     * @return the document's root element, or null when the server answers 404
     * @throws ElementsException when the request fails, the server answers any other status than
     *             200, or the answer is not well-formed XML
     */
    static Element get(String url) throws ElementsException {
        HttpURLConnection connection = null;
        try {
            URLConnection opened = new URL(url).openConnection();
            // Schemes such as file: or jar: give other connection types. They are refused because
            // the status checks below need HTTP.
            if (!(opened instanceof HttpURLConnection)) {
                throw new ElementsException("Not an HTTP URL: " + url);
            }
            connection = (HttpURLConnection) opened;
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/atom+xml, application/xml");
            int status = connection.getResponseCode();
            // A 404 is not an error here. Callers decide whether a missing document matters.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ElementsException("GET " + url + " answered " + status + " " + connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            try {
                // The URL is passed as the system id so that relative references in the document
                // resolve against it.
                return new SAXBuilder().build(in, url).getRootElement();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ElementsException("Unable to GET " + url, e);
        } catch (JDOMException e) {
            throw new ElementsException("Unable to parse the answer of " + url, e);
        } finally {
            // Runs on every path, including errors, so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
