/*
 * Supplies test-only operations that drive repository state directly: advancing one or all
 * workflow steps for a publication's item, clearing every workflow and workspace item, running the
 * list-updates and get-record passes with their console output captured as text, and reporting an
 * item's holding and merge-related metadata. Each method accepts only a DSpaceSession and throws
 * IllegalArgumentException for any other session. The per-item methods look up the stored
 * publications record by PID, answer 404 when there is none, attach the working item, and switch
 * DSpace authorisation off around the work, restoring it in a finally block. Checked exceptions
 * are rewrapped as ElementsException.
 */
package uk.co.quaveno.repository.dspace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletResponse;

import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Item;
import org.dspace.content.WorkspaceItem;
import org.dspace.core.ConfigurationManager;
import org.dspace.handle.HandleManager;
import org.dspace.workflow.WorkflowItem;
import org.dspace.workflow.WorkflowManager;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.elements.model.RepositorySession;
import uk.co.quaveno.elements.model.RepositoryTestManager;
import uk.co.quaveno.publications.model.Holding;
import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.repo.dspace15x.PublicationsHooks;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;
import uk.co.quaveno.publications.repo.dspace15x.process.ItemManager;
import uk.co.quaveno.publications.repo.dspace15x.util.WorkflowTools;
import uk.co.quaveno.publications.test.TestResponse;
import uk.co.quaveno.repository.dspace.adaptors.Adaptors;
import uk.co.quaveno.repository.dspace.model.Metadata;
import uk.co.quaveno.repository.dspace.util.DSpaceContextUtil;

public class DSpaceTestManager implements RepositoryTestManager {

    public TestResponse progressWorkflow(RepositorySession session, Publication publication) throws ElementsException {

        if (!(session instanceof DSpaceSession))
            throw new IllegalArgumentException();

        DSpaceSession dSpaceSession = (DSpaceSession) session;

        TestResponse response = new TestResponse();


        try {
            // Authorisation is switched off so the workflow and item calls below run without
            // permission checks; the inner finally restores the previous state on normal exit,
            // early return or error.
            DSpaceContextUtil.turnOffAuthorisationSystem(dSpaceSession.getContext());
            try {
                PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
                PublicationsRecord record = dao.getPublicationsRecord(dSpaceSession, publication.getPid());
                if (record == null) {
                    // Returning here still runs the finally, so authorisation is restored.
                    return notFound(response);
                }
                ItemManager im = new ItemManager();
                // attachMainItem fills the record's working item, so it must run before
                // getWorkingItem is read.
                im.attachMainItem(dSpaceSession, record);

                // Reads the item attached by attachMainItem.
                Item item = record.getWorkingItem();
                response.setRepoId(Integer.toString(item.getID()));

                WorkflowTools wft = new WorkflowTools();
                // An item outside workflow is left untouched and the response carries only its
                // repository id.
                if (wft.isItemInWorkflow(dSpaceSession, item)) {
                    WorkflowItem wfi = (WorkflowItem) wft.getWorkflowItem(dSpaceSession, item);

                    // Claim and advance one workflow step as the current user
                    WorkflowManager.claim(dSpaceSession.getContext(), wfi, dSpaceSession.getContext().getCurrentUser());
                    // Only one claim-and-advance happens, so the item may still be in workflow
                    // afterwards.
                    WorkflowManager.advance(dSpaceSession.getContext(), wfi, dSpaceSession.getContext().getCurrentUser());
                }
            } finally {
                DSpaceContextUtil.restoreAuthSystemState(dSpaceSession.getContext());
            }
        } catch (DSpaceElementsException e) {
            throw new ElementsException(e);
        } catch (AuthorizeException e) {
            throw new ElementsException(e);
        } catch (IOException e) {
            throw new ElementsException(e);
        } catch (SQLException e) {
            throw new ElementsException(e);
        }

        return response;
    }

    public TestResponse doArchive(RepositorySession session, Publication publication) throws ElementsException {

        if (!(session instanceof DSpaceSession))
            throw new IllegalArgumentException();

        DSpaceSession dSpaceSession = (DSpaceSession) session;

        TestResponse response = new TestResponse();


        try {
            DSpaceContextUtil.turnOffAuthorisationSystem(dSpaceSession.getContext());
            try {
                PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
                PublicationsRecord record = dao.getPublicationsRecord(dSpaceSession, publication.getPid());
                if (record == null) {
                    return notFound(response);
                }
                ItemManager im = new ItemManager();
                im.attachMainItem(dSpaceSession, record);

                Item item = record.getWorkingItem();
                response.setRepoId(Integer.toString(item.getID()));

                WorkflowTools wft = new WorkflowTools();
                // Stays null when the item was never in workflow, in which case the hooks and
                // public URL are skipped.
                Item leftOver = null;
                // Advance through every workflow step until the item is archived
                while (wft.isItemInWorkflow(dSpaceSession, item)) {
                    WorkflowItem wfi = (WorkflowItem) wft.getWorkflowItem(dSpaceSession, item);

                    WorkflowManager.claim(dSpaceSession.getContext(), wfi, dSpaceSession.getContext().getCurrentUser());
                    WorkflowManager.advance(dSpaceSession.getContext(), wfi, dSpaceSession.getContext().getCurrentUser());
                    // Each step is written and committed before the loop checks again, so the next
                    // isItemInWorkflow call sees the stored state after this step.
                    wfi.update();
                    dSpaceSession.getContext().commit();
                    // The item from the last workflow item handled is the one post-processed and
                    // given a public URL.
                    leftOver = wfi.getItem();
                }

                if (leftOver != null) {
                    PublicationsHooks hooks = new PublicationsHooks();
                    // Post-deposit hooks run once, after the final step, and the canonical form of
                    // the item's handle becomes the public URL.
                    hooks.postProcessDeposit(dSpaceSession, leftOver);
                    response.setPublicUrl(HandleManager.getCanonicalForm(leftOver.getHandle()));
                }

            } finally {
                DSpaceContextUtil.restoreAuthSystemState(dSpaceSession.getContext());
            }
        } catch (DSpaceElementsException e) {
            throw new ElementsException(e);
        } catch (AuthorizeException e) {
            throw new ElementsException(e);
        } catch (IOException e) {
            throw new ElementsException(e);
        } catch (SQLException e) {
            throw new ElementsException(e);
        }


        return response;
    }

    public TestResponse emptyWorkspace(RepositorySession session) throws ElementsException {
        if (!(session instanceof DSpaceSession))
            throw new IllegalArgumentException();

        DSpaceSession dSpaceSession = (DSpaceSession) session;

        try {
            DSpaceContextUtil.turnOffAuthorisationSystem(dSpaceSession.getContext());
            try {
                // Every workflow item is aborted as the current user and committed first, so the
                // workspace query that follows runs against the state after the aborts.
                WorkflowItem[] wfis = WorkflowItem.findAll(dSpaceSession.getContext());
                for (WorkflowItem wfi : wfis) {
                    WorkflowManager.abort(dSpaceSession.getContext(), wfi, dSpaceSession.getContext().getCurrentUser());
                }
                dSpaceSession.getContext().commit();

                WorkspaceItem[] wsis = WorkspaceItem.findAll(dSpaceSession.getContext());
                for (WorkspaceItem wsi : wsis) {
                    // Each workspace item is removed with deleteAll, and a single commit follows
                    // the whole loop.
                    wsi.deleteAll();
                }
                dSpaceSession.getContext().commit();
            } finally {
                DSpaceContextUtil.restoreAuthSystemState(dSpaceSession.getContext());
            }
        } catch (SQLException e) {
            throw new ElementsException(e);
        } catch (AuthorizeException e) {
            throw new ElementsException(e);
        } catch (IOException e) {
            throw new ElementsException(e);
        }

        // Success returns an empty response with no status, text or id set.
        return new TestResponse();
    }

    public TestResponse listUpdates(RepositorySession session) throws ElementsException {

        if (!(session instanceof DSpaceSession))
            throw new IllegalArgumentException();

        DSpaceSession dSpaceSession = (DSpaceSession) session;

        // Runs a full list-updates pass with null arguments, so the stored parameters are used and
        // storeLastRun stays true, updating the stored last-run date as a normal run would.
        DSpaceListUpdatesRequest me = new DSpaceListUpdatesRequest();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps;
        try {
            // Output is written to memory as UTF-8 and decoded with the same charset, so the
            // printed progress messages become the response text.
            ps = new PrintStream(baos, false, "UTF-8");
            me.execute(dSpaceSession, ps, null);
            TestResponse tr = new TestResponse();
            tr.setText(baos.toString("UTF-8"));
            return tr;
        } catch (DSpaceElementsException e) {
            throw new ElementsException(e);
        } catch (UnsupportedEncodingException e) {
            throw new ElementsException(e);
        }
    }

    public TestResponse getRecords(RepositorySession session) throws ElementsException {

        if (!(session instanceof DSpaceSession))
            throw new IllegalArgumentException();

        DSpaceSession dSpaceSession = (DSpaceSession) session;

        // Same capture pattern as listUpdates, running processAll of the get-record request
        // against this session.
        DSpaceGetRecordRequest me = new DSpaceGetRecordRequest();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps;
        try {
            ps = new PrintStream(baos, false, "UTF-8");
            me.processAll(dSpaceSession, ps);
            TestResponse tr = new TestResponse();
            tr.setText(baos.toString("UTF-8"));
            return tr;
        } catch (DSpaceElementsException e) {
            throw new ElementsException(e);
        } catch (UnsupportedEncodingException e) {
            throw new ElementsException(e);
        }
    }

    public TestResponse getState(RepositorySession session, Publication publication) throws ElementsException {

        if (!(session instanceof DSpaceSession))
            throw new IllegalArgumentException("");

        DSpaceSession dSpaceSession = (DSpaceSession) session;

        TestResponse response = new TestResponse();


        try {
            DSpaceContextUtil.turnOffAuthorisationSystem(dSpaceSession.getContext());
            try {
                PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
                PublicationsRecord record = dao.getPublicationsRecord(dSpaceSession, publication.getPid());

                if (record == null) {
                    return notFound(response);
                }

                ItemManager im = new ItemManager();
                im.attachMainItem(dSpaceSession, record);

                Item item = record.getWorkingItem();
                response.setRepoId(Integer.toString(item.getID()));

                //Get Holdings
                ListHoldings lh = new ListHoldings();
                // ListHoldings builds the holding from the record, and its public URL is also
                // copied to the top level of the response.
                Holding holding = lh.getHolding(dSpaceSession, record);
                response.setHolding(holding);
                response.setPublicUrl(holding.getPublicUrl());

                //Get merge fields
                Map<String, List<String>> md = new TreeMap<String, List<String>>();
                // Merge field names come from configuration; each of the four fields maps to its
                // values in the order returned, and a field with no values maps to an empty list.
                String mergeFrom = ConfigurationManager.getProperty("publications.merge.merge-from.field");
                String mergeTo = ConfigurationManager.getProperty("publications.merge.merge-to.field");
                Metadata[] mfs = Adaptors.Metadata.get(item, mergeFrom);
                Metadata[] mts = Adaptors.Metadata.get(item, mergeTo);
                Metadata[] irb = Adaptors.Metadata.get(item, "dc.relation.isreplacedby");
                Metadata[] rs = Adaptors.Metadata.get(item, "dc.relation.replaces");
                List<String> mfList = new ArrayList<String>();
                for (Metadata mf : mfs) {
                    mfList.add(mf.value);
                }
                md.put(mergeFrom, mfList);

                List<String> mtList = new ArrayList<String>();
                for (Metadata mt : mts) {
                    mtList.add(mt.value);
                }
                md.put(mergeTo, mtList);

                List<String> irbList = new ArrayList<String>();
                for (Metadata rb : irb) {
                    irbList.add(rb.value);
                }
                md.put("dc.relation.isreplacedby", irbList);

                List<String> rsList = new ArrayList<String>();
                for (Metadata r : rs) {
                    rsList.add(r.value);
                }
                md.put("dc.relation.replaces", rsList);

                response.setMetadata(md);

            } finally {
                DSpaceContextUtil.restoreAuthSystemState(dSpaceSession.getContext());
            }
        } catch (DSpaceElementsException e) {
            throw new ElementsException(e);
        }

        return response;
    }

    /** The answer for a PID that has no record in the repository. */
    private static TestResponse notFound(TestResponse response) {
        // Reuses the caller's response, so any field already set on it is kept.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        response.setText("No item exists in the repository with that PID");
        return response;
    }

}
