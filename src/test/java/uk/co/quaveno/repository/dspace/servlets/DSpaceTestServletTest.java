/*
 * The class setup builds a collection with workflow groups for steps 1 and 2, each holding the
 * configured publications user, and maps the key GROUP to it through CollectionMapping. A deposit
 * carrying that group therefore goes into workflow. The test then calls the /test state, progress,
 * archive and empty-workspace operations, parses each XML reply with JDOM, and checks the outcome
 * directly in DSpace through its own Context. Because the test switches the test servlet off at
 * its end, @After switches it back on.
 */
package uk.co.quaveno.repository.dspace.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.HttpURLConnection;

import org.dspace.content.Collection;
import org.dspace.content.Community;
import org.dspace.content.Item;
import org.dspace.content.WorkspaceItem;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.Context;
import org.dspace.eperson.EPerson;
import org.dspace.eperson.Group;
import org.dspace.handle.HandleManager;
import org.dspace.workflow.WorkflowItem;
import org.dspace.workflow.WorkflowManager;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.quaveno.repository.dspace.WebAppTestBase;
import uk.co.quaveno.repository.dspace.collectionmapping.CollectionMapping;
import uk.co.quaveno.repository.dspace.collectionmapping.CollectionMappingDAOdsdb;

/**
 * The test operations through the web application, on a publication deposited into a
 * collection with two workflow steps.
 */
public class DSpaceTestServletTest extends WebAppTestBase {

    private static final String GROUP = "test-servlet-workflow";

    @BeforeClass
    public static void workflowCollection() throws Exception {
        Context c = new Context();
        // Authorisation is turned off so that this setup context can create the community, the
        // collection and the groups without a logged-in administrator.
        c.turnOffAuthorisationSystem();
        EPerson user = EPerson.findByEmail(c, ConfigurationManager.getProperty("publications.username"));
        Collection col = Community.create(null, c).createCollection();
        for (int step = 1; step <= 2; step++) {
            Group reviewers = col.createWorkflowGroup(step);
            reviewers.addMember(user);
            // Each group is saved on its own, so that the publications user is a reviewer at both
            // steps.
            reviewers.update();
        }
        col.update();
        CollectionMapping mapping = new CollectionMapping();
        mapping.setKeyText(GROUP);
        mapping.setCollection(col);
        new CollectionMappingDAOdsdb().commit(c, mapping);
        // complete() commits the collection and the mapping so the web application can see them.
        c.complete();
    }

    @After
    public void enableServlet() throws Exception {
        setConfig("publications.enable.test.servlet", "true");
    }

    private static void deposit(String pid) throws Exception {
        // The fragment goes into the entry markup built by DSpaceFileServletTest.entry. Its
        // pubs:group text equals the mapping key, which sends the deposit to the workflow
        // collection.
        HttpURLConnection conn = deposit(DSpaceFileServletTest.entry(pid, "><pubs:group>" + GROUP + "</pubs:group"),
                "content", "paper.txt", "hello");
        assertEquals(body(conn), 201, conn.getResponseCode());
    }

    /** @return the test-response of GET {base}/test/{path}, checking its HTTP status */
    private static Element get(String path, int status) throws Exception {
        HttpURLConnection conn = open("GET", "/test/" + path);
        String body = body(conn);
        assertEquals(body, status, conn.getResponseCode());
        // Every reply is parsed as XML, the 404 case included, so errors must come back as a
        // test-response document.
        return new SAXBuilder().build(new StringReader(body)).getRootElement();
    }

    /** @return the workflow state of the item, -1 when it is in no workflow */
    private static int workflowState(int itemId) throws Exception {
        Context c = new Context();
        try {
            WorkflowItem wfi = WorkflowItem.findByItem(c, Item.find(c, itemId));
            return wfi == null ? -1 : wfi.getState();
        } finally {
            // This context only reads, so it is aborted.
            c.abort();
        }
    }

    @Test
    public void stateProgressArchiveAndEmptyWorkspace() throws Exception {
        deposit("ts-1");

        Element state = get("state/ts-1", 200);
        // repo-id is the DSpace item id, used below for direct lookups and for workflowState.
        int itemId = Integer.parseInt(state.getAttributeValue("repo-id"));
        assertEquals("IN_WORKFLOW", state.getChild("holding").getAttributeValue("status"));
        // A public-url appears only after archiving.
        assertNull(state.getAttributeValue("public-url"));
        assertEquals(4, state.getChild("metadata").getChildren("field").size());
        // Step 1 has a reviewer group, so a new deposit first waits in the step 1 pool.
        assertEquals(WorkflowManager.WFSTATE_STEP1POOL, workflowState(itemId));

        // one step: claimed and approved at step 1, waiting in the pool of step 2
        assertEquals(Integer.toString(itemId), get("progress/ts-1", 200).getAttributeValue("repo-id"));
        // progress moves the item by exactly one step, from the step 1 pool to the step 2 pool.
        assertEquals(WorkflowManager.WFSTATE_STEP2POOL, workflowState(itemId));

        Element archive = get("archive/ts-1", 200);
        // archive runs the remaining step, so the item has no workflow item left.
        assertEquals(-1, workflowState(itemId));
        Context c = new Context();
        try {
            Item item = Item.find(c, itemId);
            assertTrue(item.isArchived());
            // public-url is the canonical form of the item's handle, and the next state call
            // reports the same value.
            assertEquals(HandleManager.getCanonicalForm(item.getHandle()), archive.getAttributeValue("public-url"));
            // post-processed: the private bundle of the publication's data
            assertNotNull(item.getBundles("PUBS_DATA")[0]);
        } finally {
            c.abort();
        }
        state = get("state/ts-1", 200);
        assertEquals("IN_ARCHIVE", state.getChild("holding").getAttributeValue("status"));
        assertEquals(archive.getAttributeValue("public-url"), state.getAttributeValue("public-url"));

        // a second deposit waits in workflow until the workspace is emptied
        deposit("ts-2");
        // ts-2 is left in workflow on purpose, so that empty-workspace has something to delete.
        int second = Integer.parseInt(get("state/ts-2", 200).getAttributeValue("repo-id"));
        get("empty-workspace", 200);
        c = new Context();
        try {
            // The count covers the whole repository: empty-workspace deleted every workflow and
            // workspace item, including ts-2's item, while the archived ts-1 remains.
            assertEquals(0, WorkflowItem.findAll(c).length + WorkspaceItem.findAll(c).length);
            assertNull(Item.find(c, second));
            assertNotNull(Item.find(c, itemId));
        } finally {
            c.abort();
        }

        assertEquals("No item exists in the repository with that PID", get("state/ts-unknown", 404).getChildText("text"));

        // With the switch off, every /test call answers 501; the @After method turns it back on
        // for other tests.
        setConfig("publications.enable.test.servlet", "false");
        assertEquals(501, open("GET", "/test/state/ts-1").getResponseCode());
    }
}
