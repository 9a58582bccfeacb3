package uk.co.quaveno.publications.repo.dspace15x.process;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Item;
import org.dspace.content.crosswalk.CrosswalkException;
import org.dspace.content.crosswalk.IngestionCrosswalk;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.PluginInstantiationException;
import org.dspace.core.PluginManager;
import org.dspace.handle.HandleManager;
import org.jdom.Document;
import org.jdom.Element;

import uk.co.quaveno.elements.model.BibliographicData;
import uk.co.quaveno.publications.model.OrgData;
import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.model.PublicationType;
import uk.co.quaveno.publications.model.User;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;
import uk.co.quaveno.repository.dspace.adaptors.Adaptors;
import uk.co.quaveno.repository.dspace.model.Metadata;

/**
 * This class contains code to transfer Quaveno Publications metadata from
 * Quaveno Publications to DSpace.
 */
public class MetadataManager {

    /**
     * Clear out author metadata from the item. This allows us to clear metadata even if no authority value
     * is specified.
     *
     * @param item       the item
     */
    public void clearAuthorityMetadata(Item item) {
        // first grab the list of all metadata properties that may hold authority metadata
        String authMdList = ConfigurationManager.getProperty("publications.metadata.authority-list");
        if (authMdList == null) {
            return;
        }
        // The list is comma-separated with any whitespace around commas ignored, so
        // "dc.contributor.author, dc.creator" yields two fields; each is cleared in every language
        // because createMetadata sets language to "*".
        String[] mds = authMdList.split("\\s*,\\s*");
        for ( String md : mds ) {
            Metadata dcv = createMetadata(md);
            item.clearMetadata(dcv.schema, dcv.element, dcv.qualifier, dcv.language);
        }
    }

    /**
     * Adds the name of the source to which the repository owes its bibliographic metadata.
     * This can be stored in an escaped field and used later where required,
     * for example, to enable the conditional targeting of public views.
     *
     * @param dSpaceSession the DSpace session
     * @param item            the DSpace item
     * @param sourceName      the source name, usually text such as 'SCOPUS', 'WOS' etc.
     */
    public void addSourceName(DSpaceSession dSpaceSession, Item item, String sourceName) {
        // Nothing is written unless both a source name and a target field are configured.
        String field = ConfigurationManager.getProperty("publications.metadata-source.field");
        if (!StringUtils.isEmpty(sourceName) && !StringUtils.isEmpty(field)) {
            Metadata dcvField = createMetadata(field);
            // A per-source mapping such as publications.metadata-source.mapping.SCOPUS can replace
            // the raw source name with display text.
            String humanReadable = ConfigurationManager.getProperty("publications.metadata-source.mapping." + sourceName);
            // if no alternative mapping, then just save out the source name
            if (StringUtils.isEmpty(humanReadable)) {
                humanReadable = sourceName;
            }
            item.addMetadata(dcvField.schema, dcvField.element, dcvField.qualifier, dcvField.language, humanReadable);
        }
    }

    /**
     * Chooses which bibliographic record to ingest: with preferences configured, the record whose
     * source has the lowest rank number wins; without them, the publication's own document is
     * crosswalked and no source name or URL fields are written.
     */
    public void addBibliographicMetadata(DSpaceSession dSpaceSession, Item item, Publication publication)
            throws DSpaceElementsException {
        // see if we have a preferred record set
        Map<Integer, String> prefs = getPreferredRecordSet();

        if (prefs != null && prefs.size() > 0) {
            // get the highest priority source.
            BibliographicData preferred = null;
            // Starts one past the worst rank so any listed source beats it; with three
            // preferences, prefRank starts at 4.
            int prefRank = prefs.size() + 1;

            // for each bib data record, find the highest priority record.
            for (BibliographicData bd : publication.getBibData()) {

                // see if the bib data source appears in our preferred list
                for (Map.Entry<Integer, String> pref : prefs.entrySet()) {
                    // if the record is from a higher preference source, record it as the one to ingest.
                    if (pref.getKey() < prefRank && bd.getSource().equals(pref.getValue())) {
                        prefRank = pref.getKey();
                        preferred = bd;
                    }
                }

                // stop processing if we've found a top-priority source
                if (prefRank == 1) {
                    break;
                }

            }

            // if we didn't find a preferred record, then default to the first available one
            if (preferred == null) {
                List<BibliographicData> bds = publication.getBibData();
                if (bds.size() == 0) {
                    throw new DSpaceElementsException("No bibliographic metadata record available for publication " + publication.getPid());
                }
                preferred = bds.get(0);
            }

            List<PublicationType> types = publication.getTypes();
            if (preferred != null) {
                addBibliographicMetadata(dSpaceSession, item, preferred.getRecord(), types);
                addSourceName(dSpaceSession, item, preferred.getSource());
            }

            // Only reached on the preferred-record path, where preferred is never null at this
            // point.
            addUrlMetadata(item, preferred);

        } else {
            // just pick up the SPN record.
            List<PublicationType> types = publication.getTypes();
            Document publicationDoc = publication.getDocument();
            if (publicationDoc != null) {
                addBibliographicMetadata(dSpaceSession, item, publicationDoc.getRootElement(), types);
            }
        }
    }

    /**
     * Adds the bibliographic metadata to the item.
     *
     * @param dSpaceSession the DSpace session
     * @param item            the item to add the metadata to
     * @param rawRecord       the Elements raw publication record
     * @param types           list of publication types
     * @throws DSpaceElementsException if metadata cannot be added
     */
    private void addBibliographicMetadata(DSpaceSession dSpaceSession, Item item, Element rawRecord, List<PublicationType> types) throws
            DSpaceElementsException {
        // Every checked failure from plugin lookup or ingestion is rethrown as
        // DSpaceElementsException so callers handle one type.
        try {
            //attempt to locate an ingestion crosswalk suitable for the item's publication types.
            IngestionCrosswalk xwalk = null;
            // Types are tried in list order and the first one with a named crosswalk plugin wins;
            // a type whose plugin fails to instantiate is skipped rather than aborting the ingest.
            for (PublicationType type : types) {
                try {
                    xwalk = (IngestionCrosswalk) PluginManager.getNamedPlugin(IngestionCrosswalk.class, type.getTerm());
                } catch (PluginInstantiationException e) {
                    continue;
                }
                if (xwalk != null) {
                    break;
                }
            }

            // if we didn't find an appropriate crosswalk, just use the default crosswalk
            if (xwalk == null) {
                // Fallback used when no type has its own crosswalk, including when the types list
                // is empty.
                xwalk = (IngestionCrosswalk) PluginManager.getNamedPlugin(IngestionCrosswalk.class, "QUAVENO_PUBLICATIONS_NATIVE_BASIC");
            }
            if (xwalk == null)
                throw new DSpaceElementsException("Mis-configuration: could not find appropriate crosswalk");

            xwalk.ingest(dSpaceSession.getContext(), item, rawRecord);
        } catch (CrosswalkException e) {
            throw new DSpaceElementsException(e);
        } catch (IOException e) {
            throw new DSpaceElementsException(e);
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        } catch (AuthorizeException e) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * Adds a provenance record of the deposit to the item
     *
     * @param item    the dspace item to add to
     * @param users   a list of users; nothing is recorded if null
     * @param actors  a list of users who are the act of deposit
     * @throws DSpaceElementsException if no owner is among the actors
     */
    public void addUserMetadata(Item item, List<User> users, List<User> actors) throws DSpaceElementsException {
        // Both lists must be present; if either is null no provenance is written and no owner
        // check happens.
        if (users != null && actors != null) {
            // build up stringbuilder to record deposit
            StringBuilder sb = new StringBuilder();
            // Local time with milliseconds and no zone, for example "[2000-01-31T09:05:07.123] ".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            sb.append("[")
                    .append(sdf.format(new Date()))
                    .append("] ");

            // find the owner and impersonator
            User owner = null;
            User impersonator = null;
            // If several actors share a type, the last one in the list is the one recorded.
            for (User actor : actors) {
                if ("owner".equals(actor.getType())) {
                    owner = actor;
                } else if ("impersonator".equals(actor.getType())) {
                    impersonator = actor;
                }
            }

            // sanity check
            if (owner == null) {
                throw new DSpaceElementsException("No owner for the deposit was specified");
            }
            // Without an impersonator only the owner is named; otherwise the impersonator's name
            // is recorded without an email address.
            if (impersonator == null) {
                // add in detail of owner only
                sb.append("File was deposited via Quaveno Publications by owning user ")
                        .append(owner.getLastName())
                        .append(", ")
                        .append(owner.getFirstName())
                        .append(" <")
                        .append(owner.getEmailAddress()).append(">");
            } else {
                // add both
                sb.append("File was deposited via Quaveno Publications by impersonating user ")
                        .append(impersonator.getLastName())
                        .append(", ")
                        .append(impersonator.getFirstName())
                        .append(" on behalf of owning user ")
                        .append(owner.getLastName())
                        .append(", ")
                        .append(owner.getFirstName())
                        .append(" <")
                        .append(owner.getEmailAddress()).append(">");

            }

            item.addMetadata("dc", "description", "provenance", null, sb.toString());
        }
    }

    /**
     * If the system is configured, record the metadata of who initiated the deposit, who owned the deposit and who
     * impersonated on behalf of whom (if appropriate).
     *
     * @param item   the item to add the metadata to
     * @param users  the users to be recorded in the owner field (visible ones only)
     * @param actors users relevant to the deposit (if different from the display one)
     */
    public void addEmailMetadata(Item item, List<User> users, List<User> actors) {
        // see if we're recording any names / emails at all
        if (users == null && actors == null) {
            // no users
            return;
        }
        // see if we are writing out names at all (and if so, what)
        String depositingOwnerField = ConfigurationManager.getProperty("publications.metadata.depositingowner.field");
        // Each of the three fields is optional; a null property disables that field, and with all
        // three null nothing is written.
        String ownerField = ConfigurationManager.getProperty("publications.metadata.owner.field");
        String impersonatorField = ConfigurationManager.getProperty("publications.metadata.impersonator.field");
        if (depositingOwnerField == null && ownerField == null && impersonatorField == null) {
            return;
        }
        Metadata dcvDepositingOwner = depositingOwnerField == null ? null: createMetadata(depositingOwnerField);
        Metadata dcvOwner = ownerField == null ? null: createMetadata(ownerField);
        Metadata dcvImpersonator = impersonatorField == null ? null: createMetadata(impersonatorField);
        // clear old values if required
        if (dcvDepositingOwner != null) {
            // With mostrecentonly set, earlier values are cleared so the field holds only this
            // deposit's people; by default values accumulate across deposits.
            if (ConfigurationManager.getBooleanProperty("publications.metadata.depositingowner.mostrecentonly",
                    false)) {
                item.clearMetadata(dcvDepositingOwner.schema, dcvDepositingOwner.element, dcvDepositingOwner.qualifier,
                        dcvDepositingOwner.language);
            }
        }
        if (dcvOwner != null) {
            if (ConfigurationManager.getBooleanProperty("publications.metadata.owner.mostrecentonly",
                    false)) {
                item.clearMetadata(dcvOwner.schema, dcvOwner.element, dcvOwner.qualifier,
                        dcvOwner.language);
            }
        }
        if (dcvImpersonator != null) {
            if (ConfigurationManager.getBooleanProperty("publications.metadata.impersonator.mostrecentonly",
                    false)) {
                item.clearMetadata(dcvImpersonator.schema, dcvImpersonator.element, dcvImpersonator.qualifier,
                        dcvImpersonator.language);
            }
        }

        if (actors != null) {
            // add this users to the appropriate place
            for (User actor :actors) {
                StringBuilder email = new StringBuilder();
                email.append(actor.getLastName())
                        .append(", ").append(actor.getFirstName())
                        .append(" <").append(actor.getEmailAddress()).append(">");

                // The depositing-owner and impersonator fields come from actors, while the owner
                // field below comes from users; actors of any other type are ignored.
                if (dcvDepositingOwner != null && "owner".equals(actor.getType())) {
                    // we have an owner
                    item.addMetadata(dcvDepositingOwner.schema, dcvDepositingOwner.element, dcvDepositingOwner.qualifier, null, email.toString());
                } else if (dcvImpersonator != null && "impersonator".equals(actor.getType())) {
                    item.addMetadata(dcvImpersonator.schema, dcvImpersonator.element, dcvImpersonator.qualifier, null, email.toString());
                }
            }
        }

        if (users != null) {
            // ...and any users
            for (User user : users) {
                if (dcvOwner != null) {
                    // only save out visible users
                    if (user.isVisible()) {
                        StringBuilder email = new StringBuilder();
                        email.append(user.getLastName())
                                .append(", ").append(user.getFirstName())
                                .append(" <").append(user.getEmailAddress()).append(">");
                        item.addMetadata(dcvOwner.schema, dcvOwner.element, dcvOwner.qualifier, null, email.toString());
                    }
                }
            }
        }


    }

    /**
     * Add publication type metadata to the item
     * @param item    the item to add to
     * @param types   the types list
     */
    public void addTypeMetadata(Item item, List<PublicationType> types) throws DSpaceElementsException {
        // determine where publication types go
        String field = ConfigurationManager.getProperty("publications.metadata.pub-type.field");
        if (field == null) {
            return;
        }
        Metadata dcv = createMetadata(field);
        // Cleared before adding so the field reflects only the current types; types without a
        // publications.metadata.map.<term> entry add nothing, which can leave the field empty.
        item.clearMetadata( dcv.schema, dcv.element, dcv.qualifier, dcv.language);
        for (PublicationType type : types) {
            String key = "publications.metadata.map.";
            key += type.getTerm();

            String mapped = ConfigurationManager.getProperty(key);
            if (mapped != null) {
                item.addMetadata(dcv.schema, dcv.element, dcv.qualifier, null, mapped);
            }
        }
    }

    public void addPublicationIDMetadata(Item item, String pid) throws DSpaceElementsException {
        // determine where PID goes goes
        String field = ConfigurationManager.getProperty("publications.metadata.pub-id.field");
        if (field == null) {
            return;
        }
        Metadata dcv = createMetadata(field);
        // Cleared even when pid is null, so a null pid removes any previous ID.
        item.clearMetadata( dcv.schema, dcv.element, dcv.qualifier, dcv.language);
        if (pid != null) {
            item.addMetadata(dcv.schema, dcv.element, dcv.qualifier, null, pid);
        }

    }

    public void addOrgMetadata(Item item, OrgData orgData) {
        String field = ConfigurationManager.getProperty("publications.metadata.org-data.field");
        if (field == null) {
            return;
        }
        // With null org data the old values are kept; with org data but null groups the field ends
        // up empty.
        if (orgData == null) {
            // no org data
            return;
        }
        // clear off old data first
        Metadata dcv = createMetadata(field);
        item.clearMetadata( dcv.schema, dcv.element, dcv.qualifier, dcv.language);

        List<String> groups = orgData.getGroups();
        if (groups != null) {
            for (String group : groups) {
                item.addMetadata(dcv.schema, dcv.element, dcv.qualifier, null, group);
            }

        }
    }

    /**
     * Evaluate the presence of author / publisher URL metadata in the bibliographic data and record it
     * if appropriate.
     *
     * @param item the DSPace item
     * @param bd   the publication bibliographic data
     */
    private void addUrlMetadata(Item item, BibliographicData bd) {
        String aurlf = ConfigurationManager.getProperty("publications.metadata.author-url.field");
        String purlf = ConfigurationManager.getProperty("publications.metadata.publisher-url.field");

        if (aurlf != null) {
            Metadata dcv = createMetadata(aurlf);
            // Each URL field is cleared whenever configured, so a record without that URL removes
            // the value left by an earlier ingest.
            item.clearMetadata(dcv.schema, dcv.element, dcv.qualifier, dcv.language);
            String aurl = bd.getAuthorUrl();
            if (aurl != null) {
                item.addMetadata(dcv.schema, dcv.element, dcv.qualifier, null, aurl);
            }
        }

        if (purlf != null) {
            Metadata dcv = createMetadata(purlf);
            item.clearMetadata(dcv.schema, dcv.element, dcv.qualifier, dcv.language);
            String purl = bd.getPublisherUrl();
            if (purl != null) {
                item.addMetadata(dcv.schema, dcv.element, dcv.qualifier, null, purl);
            }
        }
    }

    /**
     * Adds the information about the version to the old (replaced) item.
     *
     * @param oldItem        the old item
     * @param newItem        the new item
     */
    public void addVersionProvenance(Item oldItem, Item newItem) throws DSpaceElementsException {
        try {
            // Both the plain handle and its canonical form are recorded so the replacement can be
            // found by either.
            String canonicalHandle = HandleManager.getCanonicalForm(newItem.getHandle());
            oldItem.addMetadata( "dc", "relation", "isreplacedby", null, newItem.getHandle());
            oldItem.addMetadata( "dc", "relation", "isreplacedby", null, canonicalHandle);

            StringBuilder sb = new StringBuilder();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            sb.append("[")
                    .append(sdf.format(new Date()))
                    .append("] ");

            sb.append("a new version of this item was made available with handle ").append(newItem.getHandle());
            oldItem.addMetadata("dc", "description", "provenance", null, sb.toString());
            // Writes the old item's changes to the database here; the added values are not saved
            // without this call.
            oldItem.update();

        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        } catch (AuthorizeException e) {
            throw new DSpaceElementsException(e);
        }

    }

    /**
     * Write metadata to the item, but
     * only if the value does not already exist (regardless of
     * the configured setting for language.suppor in DSpace.cfg).
     *
     * @param item       The item to add the metadata to.
     * @param dcv        The DCValue holding the value to add.
     */
    public void addUnique(Item item, Metadata dcv) {
        // no metadata for that DC key, so just add
        // and not update
        Metadata[] existing = Adaptors.Metadata.get(item, dcv.schema, dcv.element, dcv.qualifier, null);
        // Existing values are looked up without a language, and the new value is also added
        // without one.
        if (existing == null || existing.length == 0) {
            item.addMetadata(dcv.schema, dcv.element, dcv.qualifier, null, dcv.value);
            return;
        }

        for (Metadata exist : existing) {
            // Comparison is exact and case-sensitive; a value differing only in case is added
            // again.
            if (exist.value.equals(dcv.value)) {
                return;
            }
        }
        item.addMetadata( dcv.schema, dcv.element, dcv.qualifier, null, dcv.value);

    }

	/**
	 * Get the members of the preferred set. This will be a Map where
	 * elements are keyed by preference. Lower numbers represent higher preferences.
	 * For example, 1 might be Scopus, 2 WOS etc.
	 *
	 * @return the preferred sources keyed by rank
	 */
	private Map<Integer, String> getPreferredRecordSet() {
		HashMap<Integer, String> map = new HashMap<>();
		Properties props = ConfigurationManager.getProperties();
		int i = 1;

		// Ranks are read from 1 upward and stop at the first missing number, so with keys 1, 2 and
		// 4, rank 4 is never read.
		while (props.containsKey("publications.metadata.preferred." + i)) {
			map.put(i, (String) props.get("publications.metadata.preferred." + i));
			i++;
		}

		return map;

	}

    /**
     * Create a metadata object from the supplied string, assumes that schema and element are specified. Qualificaiton
     * is optional.
     *
     * @param md the string metadata.
     * @return the corresponding metdata.
     */
    public static Metadata createMetadata(String md) {
        // create a DC Value
        String[] bits = md.split("\\.");

        // Expects "schema.element" or "schema.element.qualifier"; "dc.title" gives qualifier null,
        // a string without a dot fails on bits[1], and parts after a third are dropped.
        Metadata dcv = new Metadata();
        dcv.schema = bits[0];
        dcv.element = bits[1];
        dcv.qualifier = (bits.length == 3 ? bits[2] : null);
        // The "*" language makes the clearMetadata calls above match values in every language.
        dcv.language = "*";
        return dcv;
    }
}
