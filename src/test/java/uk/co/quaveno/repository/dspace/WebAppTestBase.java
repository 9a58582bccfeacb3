package uk.co.quaveno.repository.dspace;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dspace.core.ConfigurationManager;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/**
 * Base of the tests that use the web application as its users do: the real web.xml in an embedded
 * Jetty, on the port of publications.url.base in the test home.
 */
public abstract class WebAppTestBase extends DSpaceTestBase {

    private static Server server;

    /** publications.url.base, where the web application is reached */
    protected static String base;

    @BeforeClass
    public static void startWebApp() throws Exception {
        // The server is static and started once per JVM. Every later test class finds it running
        // and reuses it, which also keeps the port from being bound twice.
        if (server != null) {
            return;
        }
        base = ConfigurationManager.getProperty("publications.url.base");
        URL url = new URL(base);
        String dspaceDir = ConfigurationManager.getProperty("dspace.dir");
        File descriptor = new File("target/test-web.xml");
        // The source web.xml holds the placeholder ${dspace.dir}. A copy under target gets the
        // test home's value, and the source file is left as it is.
        String webXml = new String(Files.readAllBytes(new File("src/main/webapp/WEB-INF/web.xml").toPath()), StandardCharsets.UTF_8);
        Files.write(descriptor.toPath(), webXml.replace("${dspace.dir}", dspaceDir).getBytes(StandardCharsets.UTF_8));

        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath(url.getPath());
        webapp.setResourceBase("src/main/webapp");
        webapp.setDescriptor(descriptor.getPath());
        // Parent-first loading makes the web app share the test classpath's DSpace classes, so
        // values set through setConfig in a test are seen by the servlets.
        webapp.setParentLoaderPriority(true);
        server = new Server(url.getPort());
        server.setHandler(webapp);
        server.start();
    }

    /**
     * @return a connection to base + path with the given method
     */
    protected static HttpURLConnection open(String method, String path) throws Exception {
        // A path starting with "http" is used as it is, so a Location or delete URL taken from an
        // answer can be passed straight back.
        HttpURLConnection conn = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
        conn.setRequestMethod(method);
        return conn;
    }

    /**
     * POSTs a deposit to {base}/file as the publications system does: multipart/form-data with the
     * entry, the type and a text/plain file.
     */
    protected static HttpURLConnection deposit(String entry, String type, String filename, String content) throws Exception {
        // The boundary must not occur in any part's content. The tests only send fixed text that
        // does not contain it.
        String boundary = "rt4ds-test-boundary";
        String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=";
        String body = part + "\"entry\"\r\n\r\n" + entry + "\r\n" + part + "\"type\"\r\n\r\n" + type + "\r\n"
                + part + "\"file\"; filename=\"" + filename + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n"
                + "--" + boundary + "--\r\n";
        HttpURLConnection conn = open("POST", "/file");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (java.io.OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }

    /**
     * @return the body of the answer, the error body when the status is 400 or more
     */
    protected static String body(HttpURLConnection conn) throws Exception {
        // getInputStream throws for a status of 400 or more, so the error stream is read then.
        // That stream can be null when there is no body.
        java.io.InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return "";
        }
        try {
            return new String(org.apache.commons.io.IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
