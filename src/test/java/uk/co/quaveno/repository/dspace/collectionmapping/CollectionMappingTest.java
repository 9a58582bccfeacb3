/*
 * Tests collection mapping through its admin page, its export and import tools and the rules that
 * turn keys into collections. The class setup creates an administrator, a user who is no
 * administrator, a second collection in the test collection's community, an in-memory LDAP
 * directory holding one person, and a second Jetty instance with JSP support that serves the admin
 * page. The page test drives the form through post(), which carries one session cookie from call
 * to call, so its steps depend on the order they are written in. The import test compares sorted
 * snapshots from tables() before and after a round trip, and the rules test puts back the
 * configuration it changes.
 */
package uk.co.quaveno.repository.dspace.collectionmapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.dspace.content.Collection;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.Context;
import org.dspace.core.PluginManager;
import org.dspace.eperson.EPerson;
import org.dspace.eperson.Group;
import org.dspace.storage.rdbms.DatabaseManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import stubs.LdapDirectoryStub;
import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.WebAppTestBase;
import uk.co.quaveno.repository.dspace.collectionmapping.ldap.LDAPEPerson;

/**
 * Collection mapping: the admin page (with its JSPs and the LDAP look-up), export and import of the
 * mappings, and the rules that pick collections from them.
 */
public class CollectionMappingTest extends WebAppTestBase {

    /**
     * Three entries: the domain root, a people unit, and one person whose ou value is Physics, the
     * key the page test maps so that the LDAP look-up has a mapping to list.
     */
    private static final String LDIF = "dn: dc=example,dc=org\nobjectClass: domain\ndc: example\n\n"
            + "dn: ou=people,dc=example,dc=org\nobjectClass: organizationalUnit\nou: people\n\n"
            + "dn: uid=ada,ou=people,dc=example,dc=org\nobjectClass: inetOrgPerson\nuid: ada\ncn: Ada\nsn: Lovelace\nou: Physics\n";

    /**
     * Shut down with its listeners in stopDirectory, after the provider URL has been put back.
     */
    private static InMemoryDirectoryServer ldap;
    /**
     * The provider URL configured before this class, saved so that stopDirectory can restore it
     * once the directory is gone.
     */
    private static String ldapUrl;
    /**
     * Absolute, so open() uses it as it stands instead of prefixing base, which points at the
     * server without JSP support.
     */
    private static String page;
    /**
     * Session cookie shared by all post() calls; it stays null until the first answer sets one, so
     * the login must come before any other form is posted.
     */
    private static String cookie;
    /** a second collection, for mapped against default */
    private static Collection other;

    @BeforeClass
    public static void startPageAndDirectory() throws Exception {
        // Authorisation is off so that people, the group change and the new collection can be
        // created without a logged-in user.
        Context context = new Context();
        context.turnOffAuthorisationSystem();
        EPerson admin = EPerson.create(context);
        admin.setEmail("cm-admin@example.org");
        admin.setPassword("secret");
        admin.setCanLogIn(true);
        admin.update();
        Group admins = Group.find(context, Group.ADMIN_ID);
        admins.addMember(admin);
        admins.update();
        // Never added to the administrator group; the page test uses this account to show that a
        // valid login alone does not open the admin page.
        EPerson staff = EPerson.create(context);
        staff.setEmail("cm-staff@example.org");
        staff.setPassword("secret");
        staff.setCanLogIn(true);
        staff.update();
        // The new collection sits in the same community as the base's test collection, which gives
        // the mapped-against-default checks a second target.
        other = Collection.find(context, collection.getID()).getCommunities()[0].createCollection();
        other.setMetadata("name", "Other collection");
        other.update();
        // Commits everything, so the web application sees the accounts and the collection through
        // its own database connections.
        context.complete();

        // Written to a temporary file because the stub is started from a file path; the port it
        // really listens on is read back through getListenPort.
        File ldif = File.createTempFile("people", ".ldif");
        ldif.deleteOnExit();
        Files.write(ldif.toPath(), LDIF.getBytes(StandardCharsets.UTF_8));
        ldap = LdapDirectoryStub.start(0, ldif.getPath());
        ldapUrl = ConfigurationManager.getProperty("cm.unsecured-ldap.provider_url");
        setConfig("cm.unsecured-ldap.provider_url", "ldap://127.0.0.1:" + ldap.getListenPort());

        // the web application again, with Jetty's JSP support, on a free port; left running as the
        // base's is, since stopping it shuts DSpace's database pool down for the classes after this
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/rt4ds");
        webapp.setResourceBase("src/main/webapp");
        // Reuses the descriptor that startWebApp wrote with dspace.dir filled in; JUnit runs the
        // superclass's @BeforeClass first, so the file exists by this point.
        webapp.setDescriptor("target/test-web.xml");
        webapp.setParentLoaderPriority(true);
        // The Jasper initializer lets this context compile the admin page's JSPs, which the base's
        // server does not set up.
        webapp.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
        Server jspServer = new Server(0);
        jspServer.setHandler(webapp);
        jspServer.start();
        // Port 0 asks for any free port, so the real one is read from the first connector once the
        // server has started.
        page = "http://localhost:" + ((ServerConnector) jspServer.getConnectors()[0]).getLocalPort() + "/rt4ds/collection-mapping";
    }

    @AfterClass
    public static void stopDirectory() throws Exception {
        // The configuration is restored before the directory stops, so no look-up is sent to a
        // port that has just closed.
        setConfig("cm.unsecured-ldap.provider_url", ldapUrl);
        ldap.shutDown(true);
    }

    /** Posts the form (name, value, ...) to the page in this test's session, and answers the page. */
    private static String post(String... form) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The arguments are name and value pairs; an odd count throws at form[i + 1], and no
        // arguments posts an empty body, which only fetches the page.
        for (int i = 0; i < form.length; i += 2) {
            // Only the values are URL-encoded, so names must already be safe to send; an empty
            // value still sends the field, as "key_text=".
            sb.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = open("POST", page);
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        conn.setDoOutput(true);
        conn.getOutputStream().write(sb.toString().getBytes(StandardCharsets.UTF_8));
        // Reading a header sends the request; only the name=value part before the first semicolon
        // is kept, which drops attributes such as the cookie's path.
        String setCookie = conn.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            cookie = setCookie.split(";")[0];
        }
        // The body is read before the status is checked, so a failed check prints the page, or the
        // error page when the status is 400 or more.
        String body = body(conn);
        assertEquals(body, 200, conn.getResponseCode());
        return body;
    }

    private static int mappingId(String key) throws Exception {
        Context context = new Context();
        try {
            // Takes the first mapping found for the key; a key with no mapping makes find return
            // null, so this throws instead of returning an id.
            return new CollectionMappingDAOdsdb().find(context, key)[0].getID();
        } finally {
            // Aborted because the look-up only reads.
            context.abort();
        }
    }

    private static void assertContains(String text, String body) {
        assertTrue(text + " not in:\n" + body, body.contains(text));
    }

    @Test
    public void adminLogsInAndManagesMappingsDefaultsAndLooksUpLdapUser() throws Exception {
        String id = String.valueOf(collection.getID());
        String otherId = String.valueOf(other.getID());
        // Before any login, even an empty post answers the login form.
        assertContains("name=\"login_password\"", post());
        assertContains("name=\"login_password\"", post("login_name", "cm-admin@example.org", "login_password", "wrong"));
        // a user who is no administrator is logged in, but kept on the login page
        assertContains("name=\"login_password\"", post("login_name", "cm-staff@example.org", "login_password", "secret"));
        // Only the administrator gets past the login, to the form whose add button is checked
        // here.
        assertContains("name=\"submit_add\"", post("login_name", "cm-admin@example.org", "login_password", "secret"));

        // Checks are made in this order: the key text is checked first, then whether a collection
        // was chosen, then whether it exists; 999999 is an id expected to name no collection.
        assertContains("Please enter a key text.", post("submit_add", "Add", "key_text", "", "collection", id));
        assertContains("Please choose a collection.", post("submit_add", "Add", "key_text", "Page key"));
        assertContains("The chosen collection does not exist.", post("submit_add", "Add", "key_text", "Page key", "collection", "999999"));
        String main = post("submit_add", "Add", "key_text", "Page key", "collection", id);
        assertContains("The mapping was added.", main);
        assertContains("<td>Page key</td>", main);
        // The same key mapped to the same collection a second time is refused, with the page
        // saying why.
        assertContains("This key text is already mapped to that collection.", post("submit_add", "Add", "key_text", "Page key", "collection", id));
        // Maps the LDAP person's ou value, so the look-up below finds a mapping to list.
        post("submit_add", "Add", "key_text", "Physics", "collection", id);

        // The look-up lists each of the user's keys as key, collection name and handle; a user
        // unknown to the directory gives a message instead.
        assertContains("<li>Physics: Test collection (" + collection.getHandle() + ")</li>", post("submit_username", "Look up", "username", "ada"));
        assertContains("No such user in the LDAP directory.", post("submit_username", "Look up", "username", "nobody"));

        // The page takes database ids, so the id is looked up through the DAO rather than read
        // from the page's HTML.
        main = post("submit_delete", "Delete", "mapping_id", String.valueOf(mappingId("Page key")));
        assertContains("The mapping was deleted.", main);
        assertFalse(main.contains("<td>Page key</td>"));
        // Removes the Physics mapping too, so the other tests start without it.
        post("submit_delete", "Delete", "mapping_id", String.valueOf(mappingId("Physics")));
        assertContains("The mapping does not exist.", post("submit_delete", "Delete", "mapping_id", "999999"));

        // A default collection is recognised by the hidden collection_id input in its row, which
        // carries that collection's id.
        String defaultRow = "<input type=\"hidden\" name=\"collection_id\" value=\"" + otherId + "\">";
        assertContains(defaultRow, post("submit_default_add", "Add", "collection", otherId));
        assertFalse(post("submit_default_delete", "Delete", "collection_id", otherId).contains(defaultRow));
    }

    /** @return the mappings (key and handle) and the default collections, sorted */
    private static String tables() throws Exception {
        // Builds an id-free, order-free picture of both tables: for one mapping and one default
        // that both point at handle H it gives "[Export key -> H, default H]", since sorting puts
        // the capital E before the lower-case d.
        Context context = new Context();
        try {
            CollectionMappingDAO dao = new CollectionMappingDAOdsdb();
            java.util.List<String> rows = new java.util.ArrayList<String>();
            CollectionMapping[] mappings = dao.findAll(context);
            // A null answer from the DAO counts as an empty table, so empty tables give "[]".
            for (int i = 0; mappings != null && i < mappings.length; i++) {
                rows.add(mappings[i].getKeyText() + " -> " + mappings[i].getCollection().getHandle());
            }
            Collection[] defaults = dao.getDefault(context);
            for (int i = 0; defaults != null && i < defaults.length; i++) {
                rows.add("default " + defaults[i].getHandle());
            }
            java.util.Collections.sort(rows);
            return rows.toString();
        } finally {
            // Aborted because the snapshot only reads.
            context.abort();
        }
    }

    @Test
    public void exportThenImportIntoEmptyTablesGivesTheSameMappingsAndSkipsDuplicates() throws Exception {
        Context context = new Context();
        CollectionMappingDAO dao = new CollectionMappingDAOdsdb();
        CollectionMapping mapping = new CollectionMapping();
        mapping.setKeyText("Export key");
        mapping.setCollection(Collection.find(context, other.getID()));
        // The mapping and its collection as a default are committed before the snapshot, so the
        // export has one of each to write.
        dao.commit(context, mapping);
        dao.commitDefault(context, mapping.getCollection());
        context.complete();
        String before = tables();
        // Saved because the test later sends standard output to a buffer to read the tool's
        // messages; the finally block puts it back.
        PrintStream out = System.out;
        try {
            File file = File.createTempFile("mappings", ".xml");
            file.deleteOnExit();
            ExportMapping.main(new String[] { "-o", file.getPath() });
            String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            assertContains("<mapping><key-text>Export key</key-text><target>" + other.getHandle() + "</target></mapping>", xml);
            assertContains("<default>" + other.getHandle() + "</default>", xml);

            context = new Context();
            // Both tables are emptied with plain SQL, so the import has to rebuild everything from
            // the file alone.
            DatabaseManager.updateQuery(context, "DELETE FROM quaveno_collection_mapping");
            DatabaseManager.updateQuery(context, "DELETE FROM quaveno_collection_default");
            context.complete();
            assertEquals("[]", tables());
            IngestMapping.main(new String[] { "-f", file.getPath() });
            // The import must give back exactly the snapshot taken before the export.
            assertEquals(before, tables());

            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // Auto-flushing UTF-8 stream, so the tool's messages can be read back from the buffer
            // straight after main returns.
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            // A second import of the same file finds each entry already there, prints that it
            // skips it, and leaves the tables unchanged.
            IngestMapping.main(new String[] { "-f", file.getPath() });
            assertContains("Mapping already exists ... skipping", printed.toString("UTF-8"));
            assertEquals(before, tables());

            // handles that name no collection are skipped, the rest is imported
            context = new Context();
            // The community's handle is real but names no collection, which tests a different case
            // from a handle that names nothing.
            String community = Collection.find(context, other.getID()).getCommunities()[0].getHandle();
            // The file is replaced with a mapping to an unknown handle, a mapping to the
            // community, one good mapping and an unknown default; only the good mapping should be
            // imported.
            Files.write(file.toPath(), ("<collection-mappings><mapping><key-text>Lost key</key-text><target>123456789/999999</target></mapping>"
                    + "<mapping><key-text>Community key</key-text><target>" + community + "</target></mapping>"
                    + "<mapping><key-text>Import key</key-text><target>" + other.getHandle() + "</target></mapping>"
                    + "<default>123456789/999998</default></collection-mappings>").getBytes(StandardCharsets.UTF_8));
            printed.reset();
            IngestMapping.main(new String[] { "-f", file.getPath() });
            assertContains("Target: 123456789/999999 ... target is not a collection ... skipping", printed.toString("UTF-8"));
            assertContains("Default 123456789/999998 is not a collection ... skipping", printed.toString("UTF-8"));
            assertEquals("Import key", dao.find(context, "Import key")[0].getKeyText());
            assertNull(dao.find(context, "Lost key"));
            assertNull(dao.find(context, "Community key"));
            // The imported mapping is removed again, so the finally block and the other tests only
            // deal with the export key.
            dao.delete(context, dao.find(context, "Import key")[0]);
            context.complete();

            // a failed import ends the tool with its error
            try {
                // A missing file ends the tool with FileNotFoundException, which reaches the
                // caller instead of being printed.
                IngestMapping.main(new String[] { "-f", file.getPath() + ".missing" });
                fail("no such file");
            } catch (java.io.FileNotFoundException e) {
                // expected
            }
        } finally {
            System.setOut(out);
            context = new Context();
            // Removes the mapping and the default this test added, whatever failed above, so the
            // other tests see the tables as they were.
            dao.delete(context, dao.find(context, "Export key")[0]);
            dao.deleteDefault(context, other.getID());
            context.complete();
        }
    }

    /**
     * Minimal Atom entry with pid cm-1 and one group; the group text is put in unescaped, so it
     * must be valid XML text.
     */
    private static Publication publication(String group) throws Exception {
        return Publication.parse("<entry xmlns='http://www.w3.org/2005/Atom' xmlns:pubs='http://quaveno.co.uk/publications/atom'>"
                + "<pubs:publication pid='cm-1'><pubs:group>" + group + "</pubs:group></pubs:publication></entry>");
    }

    @Test
    public void keysPickMappingsThenDefaultsAndTheConfiguredMapperDecides() throws Exception {
        // These three values are saved before anything changes, so the finally block can put them
        // back.
        String rx = ConfigurationManager.getProperty("cm.unsecured-ldap.key_field.rx");
        String mapperKey = "plugin.single." + CollectionMapper.class.getName();
        String mapperClass = ConfigurationManager.getProperty(mapperKey);
        Context context = new Context();
        try {
            Collection mapped = Collection.find(context, collection.getID());
            Collection fallback = Collection.find(context, other.getID());
            CollectionMappingDAO dao = new CollectionMappingDAOdsdb();
            // The same key and collection are committed twice: the first commit must succeed, the
            // second must throw DuplicateMappingException, and a second commit that succeeded
            // would fail the check for i being 0.
            for (int i = 0; i < 2; i++) {
                CollectionMapping mapping = new CollectionMapping();
                mapping.setKeyText("Rules key");
                mapping.setCollection(mapped);
                try {
                    dao.commit(context, mapping);
                    assertEquals(0, i);
                } catch (DuplicateMappingException e) {
                    assertEquals(1, i);
                }
            }

            // the key is the first group of key_field.rx over the user's key_field attribute
            RTCollectionSelection selection = new RTCollectionSelection();
            LDAPEPerson person = new LDAPEPerson();
            Map<String, String> attributes = new HashMap<String, String>();
            // With the pattern ([^/]+)/.* the first group of "Rules key/Optics" is "Rules key",
            // the key just mapped.
            attributes.put("ou", "Rules key/Optics");
            person.setLDAPProperties(attributes);
            setConfig("cm.unsecured-ldap.key_field.rx", "([^/]+)/.*");
            assertEquals("Rules key", selection.getCollectionMappings(context, person)[0].getKeyText());
            // "Rules key" has no slash, so the pattern does not match and the selection must throw
            // instead of using the whole value.
            attributes.put("ou", "Rules key");
            try {
                selection.getCollectionMappings(context, person);
                fail("a value the pattern does not match");
            } catch (CollectionMappingException e) {
                // expected
            }
            // A collection is passed where a person is expected; anything that is no LDAP person
            // is refused with the same exception.
            try {
                selection.getCollectionMappings(context, mapped);
                fail("not an LDAP person");
            } catch (CollectionMappingException e) {
                // expected
            }

            // defaults only when no group maps, and an error when there are none either
            dao.commitDefault(context, fallback);
            // A group that is mapped gives exactly its collection, and a group that is not gives
            // the default collections, which include the fallback.
            OrgDataMapper mapper = new OrgDataMapper();
            assertEquals(Arrays.asList(mapped), mapper.mapToCollections(context, publication("Rules key")).getAllCollections());
            assertTrue(mapper.mapToCollections(context, publication("Unmapped")).getAllCollections().contains(fallback));
            // With the defaults gone, an unmapped group leaves no target at all, and the mapper
            // throws instead of returning an empty result.
            DatabaseManager.updateQuery(context, "DELETE FROM quaveno_collection_default");
            try {
                mapper.mapToCollections(context, publication("Unmapped"));
                fail("no mapping and no default");
            } catch (DSpaceElementsException e) {
                // expected
            }

            // SpecifiedCollectionMapper as the configured plugin: the one configured handle
            setConfig(mapperKey, SpecifiedCollectionMapper.class.getName());
            // The handle is padded with spaces; the check below shows that the mapper still finds
            // the collection, so the surrounding spaces do not matter.
            setConfig("publications.specifiedcollectionmapper.collection", " " + fallback.getHandle() + " ");
            // PluginManager reads the class from the configuration set just above, so this
            // instance is the specified-collection mapper; it ignores the mapped group and returns
            // the one configured collection.
            TargetCollections targets = ((CollectionMapper) PluginManager.getSinglePlugin(CollectionMapper.class))
                    .mapToCollections(context, publication("Rules key"));
            assertEquals(Arrays.asList(fallback), targets.getAllCollections());
        } finally {
            context.abort();
            setConfig("cm.unsecured-ldap.key_field.rx", rx);
            setConfig(mapperKey, mapperClass);
            setConfig("publications.specifiedcollectionmapper.collection", ConfigurationManager.getProperty("publications.specifiedcollectionmapper.collection").trim());
        }
    }
}
