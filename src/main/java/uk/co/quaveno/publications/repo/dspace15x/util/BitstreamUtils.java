package uk.co.quaveno.publications.repo.dspace15x.util;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.dspace.authorize.AuthorizeManager;
import org.dspace.authorize.ResourcePolicy;
import org.dspace.content.Bitstream;
import org.dspace.core.Constants;
import org.dspace.core.Context;
import org.dspace.eperson.Group;

import uk.co.quaveno.elements.model.RepositorySession;
import uk.co.quaveno.publications.model.FileDetails;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;

/**
 * Derives a file's public-access details from the DSpace READ policies on a bitstream.
 */
public class BitstreamUtils {

    public static void setAccessDetails(RepositorySession session, Bitstream bitstream, FileDetails fileDetails) throws DSpaceElementsException {

        Date dateMadePublic = null;
        boolean hasAccessPolicy = false;
        boolean hasPublicAccess = false;
        // Only a DSpace session carries a database context; any other session leaves the date null
        // and the access flag unset.
        Context dspaceContext = session instanceof DSpaceSession ? ((DSpaceSession) session).getContext() : null;

        if (dspaceContext != null) {
            boolean useNullDate = false;
            try {
                List<ResourcePolicy> policies = AuthorizeManager.getPoliciesActionFilter(dspaceContext, bitstream, Constants.READ);
                if (policies != null) { //not null, set access policies
                    hasAccessPolicy = true;

                    /*
                    Dates and public/private declaration are generated from DSpace read policies.

                    TODO: We assume, probably too simplistically, that the effective access policy is 'date made public'
                    and that private is the effective policy for something that is not yet publicly visible.
                    */
                    for (ResourcePolicy policy : policies) {
                        // The anonymous group is treated as the public group; policies for any other
                        // group never make the file public.
                        if (policy.getGroupID() == Group.ANONYMOUS_ID) {
                            hasPublicAccess = true; //found public policy
                            if (policy.getStartDate() == null) {
                                //null takes precedence as it means no embargo period
                                dateMadePublic = null;
                                // Once an open-ended public policy is seen, later dated policies
                                // cannot set a date again.
                                useNullDate = true;
                            } else if(!useNullDate && (dateMadePublic == null || dateMadePublic.after(policy.getStartDate()))) {
                                //remember earliest public date
                                dateMadePublic = policy.getStartDate();
                            }
                        }
                    }
                }
            } catch (SQLException ex) {
                throw new DSpaceElementsException("Error accessing authorization policies", ex);
            }
        }

        // The date is always written, so a session without a context or with no public policy
        // clears any earlier value to null.
        fileDetails.setMadePublic(dateMadePublic);
        // The access flag is only touched when the policy list was read, leaving any earlier value
        // in place otherwise.
        if (hasAccessPolicy) {
            fileDetails.setHasPublicAccess(hasPublicAccess);
        }
    }
}
