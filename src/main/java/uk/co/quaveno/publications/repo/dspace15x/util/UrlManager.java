package uk.co.quaveno.publications.repo.dspace15x.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dspace.content.Bitstream;
import org.dspace.content.Bundle;
import org.dspace.content.Item;
import org.dspace.core.ConfigurationManager;

import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;

/**
 * Helper class to manage all URLs used in the Publications repository call back contract. Constructs URls and extracts
 * additional information from URLs to translate to DSpace items and bitstreams.
 */
public class UrlManager {


    /**
     * Get delete url for a bitstream in a record.
     *
     * @param bs The bitstream that will be deleted.
     * @param record The record containing the bitstream.
     * @return The delete url for the bitstream and record.
     */
    public String getDeleteUrl(Bitstream bs, PublicationsRecord record) {

        // Produces base + "/file/" + pid + "/" + bitstream ID, the form extractDeleteBitstream
        // parses back.
        return getBase() + "/file/" + record.getPid() + "/" + bs.getID();
    }


    /**
     * Get the url to view a bitstream.
     * 
     * @param bitstream The bitstream to be viewed.
     * @return The url to view the bitstream.
     * @throws DSpaceElementsException If an encoding exception occurs.
     */
    public String getViewUrl(Bitstream bitstream) throws DSpaceElementsException {
        try {
            // The name is form-encoded, so a space becomes "+"; for ID 7 and name "a b.pdf" the
            // path ends "/file/7/a+b.pdf".
            return getBase() + "/file/" + bitstream.getID() + "/" + URLEncoder.encode(bitstream.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * Get the repository url to be included in callback submissions.
     *
     * @return The repository url.
     */
    public String getRepositoryUrl() {
        String url = ConfigurationManager.getProperty("publications.url.repository");
        // An empty property is treated the same as an unset one.
        if (url == null || "".equals(url)) {
            url = getBase() + "/repository";
        }
        return url;
    }

    /**
     * Get the media link to be included in record callback submissions.
     *
     * @param record The record for which the media link will be created.
     * @return The media link to be supplied to the application.
     */
    public String getMediaLink(PublicationsRecord record) {
        String url = ConfigurationManager.getProperty("publications.url.media-link.base");
        if (url == null || "".equals(url)) {
            url = getBase() + "/publication/";
        }
        // The pid is appended directly, so a configured base must already end with its separator.
        url = url + record.getPid();
        return url;
    }


    /**
     * Get the configured list updates url for the Publications application.
     *
     * @return The list updates url, or null if not configured.
     */
    public String getListUpdatesUrl() {
        return ConfigurationManager.getProperty("publications.url.list-updates");
    }

    /**
     * Extract the deleted bitstream and record pid from the passed url.
     * 
     * @param dSpaceSession The current session.
     * @param url The bitstream url.
     * @return The wrapped delete bitstream infrmation.
     * @throws DSpaceElementsException If any exceptions occur.
     */
    public Map<String, Bitstream> extractDeleteBitstream(DSpaceSession dSpaceSession, String url) throws DSpaceElementsException {
        try {
            HashMap<String, Bitstream> tuple = new HashMap<String, Bitstream>();

            String extractedSuffix = extractUrlSuffix(url, "/file/");
            if (extractedSuffix == null) {
                throw new DSpaceElementsException("Invalid file delete url (" + url + "), should start (" + getBase() + ")");
            }
            // The greedy first group takes everything up to the last slash as the pid, so pids may
            // themselves contain slashes; for "123/45/6" the pid is "123/45" and the file ID "6".
            String rx = "(.+)/(\\w+)$";
            Pattern pattern = Pattern.compile(rx);
            Matcher matcher = pattern.matcher(extractedSuffix);
            if (!matcher.matches()) {
                throw new DSpaceElementsException("Invalid file delete url");
            }

            String pid = matcher.group(1);
            String fid = matcher.group(2);
            // The file ID matches \w+, so letters or underscores there make parseInt throw
            // NumberFormatException, which is not wrapped.
            Bitstream bs = Bitstream.find(dSpaceSession.getContext(), Integer.parseInt(fid));
            if (bs == null) {
                // An unknown bitstream gives null rather than an exception, so callers must check
                // for null.
                return null;
            }

            // The map holds exactly one entry, keyed by pid.
            tuple.put(pid, bs);
            return tuple;
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        }
    }


    /**
     * Extract the bitstream from the serve url.
     *
     * @param dSpaceSession The current session.
     * @param url The bitstream serve url.
     * @return The found bitstream.
     * @throws DSpaceElementsException If any exceptions occur.
     */
    public Bitstream extractRetrieveBitstream(DSpaceSession dSpaceSession, String url) throws DSpaceElementsException {
        try {
	        String bid = extractUrlSuffix(url, "/file/");
	        if (bid == null) {
	            throw new DSpaceElementsException("Invalid file retrieveByURL url (" + url + "), should start (" + getBase() + ")");
	        }
	
	        // Expects "<id>/<name>" after "/file/"; without a slash indexOf returns -1 and
	        // substring throws.
	        int idx = bid.indexOf('/');
	        bid = bid.substring(0, idx);
	        return Bitstream.find(dSpaceSession.getContext(), Integer.parseInt(bid));
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		}
    }

    /**
     * Extract a pid from the url supplied by Publications.
     *
     * @param url The media-link url.
     * @return The item's pid. Equivalent to a handle.
     */
    public String getPidFromUrl(String url) {
        // A link built by getMediaLink on a configured base is read back by that base.
        String base = ConfigurationManager.getProperty("publications.url.media-link.base");
        if (base != null && !"".equals(base) && url.startsWith(base)) {
            return url.substring(base.length());
        }
        String substr = "/publication/";
        // If "/publication/" is absent, index is -1 and the result is the url minus its first 12
        // characters.
        int index = url.indexOf(substr);
        int pidStart = index + substr.length();
        return url.substring(pidStart);
    }

    /**
     * Return the dspace url for the bitstream
     * @param bitstream The bitstream to link to.
     * @return The DSpace url of the bitstream.
     * @throws DSpaceElementsException If the bitstream is orphaned or a database or encoding error occurs.
     */
    public String getDSpaceUrl(Bitstream bitstream) throws DSpaceElementsException {
        try {
	        Bundle[] bundles = bitstream.getBundles();
	        if (bundles.length <=0) { throw new DSpaceElementsException("Encountered orphaned bitstream"); }
	        // Only the first bundle and, below, its first item are used to build the link.
	        Bundle parent = bundles[0];
	
	        Item[] items = parent.getItems();
	        if (items.length <=0) { throw new DSpaceElementsException("Encountered orphaned bundle"); }
	        Item item = items[0];
	
	        String handle = item.getHandle();
	
	        String bsLink=  ConfigurationManager.getProperty("dspace.url");
	        // Items without a handle, such as those still in a workspace, fall back to an ID-based
	        // link.
	        if ( handle != null && !"".equals(handle)) {
	            //...attempt to use clean url
	            bsLink += "/bitstream/" + handle +"/"+ bitstream.getSequenceID() + "/" + URLEncoder.encode(bitstream.getName(),"UTF-8");
	        }
	        else {
	            //...use less friendly workspace url
	            bsLink += "/retrieve/" + bitstream.getID();
	        }
	
	        return bsLink;
		} catch (SQLException e) {
	        throw new DSpaceElementsException(e);
		} catch (UnsupportedEncodingException e) {
	        throw new DSpaceElementsException(e);
		}
    }

    /**
     * Get the configured base url.
     *
     * @return The base url.
     */
    private String getBase() {
        String pubsBase = ConfigurationManager.getProperty("publications.url.base");
        // Only a missing property falls back; an empty one is used as an empty base.
        if (pubsBase == null) {
            pubsBase = ConfigurationManager.getProperty("dspace.url") + "/rt4ds";
        }
        return pubsBase;
    }


    private String extractUrlSuffix(String url, String subPath) {
        // Validation is on by default; when off, any url containing the sub-path anywhere is
        // accepted.
        if (ConfigurationManager.getBooleanProperty("publications.validate.retrieve.base.url", true) ) {
            String extractBase = getBase() + subPath;
            if (!url.startsWith(extractBase)) {
                //url does not start with the configured base
                return null;
            }
            return url.substring(extractBase.length());
        } else {
            if (url.contains(subPath)) {
                // Takes the text after the first occurrence of the sub-path.
                return url.substring(url.indexOf(subPath) + subPath.length());
            }
            return null;
        }
    }

}
