/*
 * Serves an admin page for editing the key-to-Collection mappings and the default Collections.
 * Each GET or POST gets a DSpace Context, restored from the session or the request. If the user is
 * not already an admin, the request is first tried as a login. Admins then have their request
 * dispatched by the name of the submit_ parameter to add, delete, default or username actions.
 * Each action ends in showPage, which reloads all mappings, Collections and defaults for main.jsp.
 * Everyone else is forwarded to login.jsp. Every write through CollectionMappingDAOdsdb is
 * followed by a commit on the same Context before the page is shown.
 */
package uk.co.quaveno.repository.dspace.collectionmapping;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dspace.app.util.Util;
import org.dspace.authenticate.AuthenticationManager;
import org.dspace.authenticate.AuthenticationMethod;
import org.dspace.authorize.AuthorizeManager;
import org.dspace.content.Collection;
import org.dspace.core.Context;
import org.dspace.eperson.EPerson;

import uk.co.quaveno.repository.dspace.collectionmapping.ldap.LDAPAuthenticationException;
import uk.co.quaveno.repository.dspace.collectionmapping.ldap.LDAPEPerson;
import uk.co.quaveno.repository.dspace.collectionmapping.ldap.LDAPException;
import uk.co.quaveno.repository.dspace.collectionmapping.ldap.RemoteUser;

public class CollectionMappingServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(CollectionMappingServlet.class);
	
	/**
	 * GET and POST share one handler, so a form can use either method.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req,resp);
	}
	
	
	/**
	 * Runs a request in this order: get the context, try a login if the user is not already an
	 * admin, then check admin rights again. That second check is needed because the login may have
	 * just set the current user.
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		try {
			Context context = null;
			try {
				context = obtainContext(request);
				/* try to authenticate when there is no current user or the current user is not an admin */
				if(context.getCurrentUser() == null || !AuthorizeManager.isAdmin(context)) {
					// On a successful login this sets the context's current user, which the admin
					// check on the next step then sees.
					processAuthentication(request, response, context);
				}
				
				// Only DSpace administrators reach the mapping actions; a failed or missing login
				// falls through to the login page.
				if(AuthorizeManager.isAdmin(context)) {
					processMappingForm(request, response, context);
				} else {
					request.getRequestDispatcher("/collection-mapping/login.jsp").forward(request, response);
				}
			} finally {
				// processMappingForm completes the context when it succeeds, which leaves it no
				// longer valid, so this abort only undoes work on the login path or after an
				// exception.
				if (context != null && context.isValid()) {
					context.abort();
				}

			}
		} catch (Exception e) {
			logExceptionAndRethrow(e);
		} catch (Error e) {
			log.fatal(e);
			throw e;
		}

		
	}
	
	/**
	 * Reads login_name and login_password and asks DSpace to authenticate them. On success it
	 * records the user in the request and session so later requests are restored by obtainContext;
	 * on any other status it does nothing, and the caller's admin check decides the outcome.
	 */
	private void processAuthentication(HttpServletRequest request, HttpServletResponse response, Context context)throws ServletException, IOException {
	    /* 
	        Get the submitted details
	    */
	    String username = request.getParameter("login_name");
	    String password = request.getParameter("login_password");
	    /*
	        authenticate the user with dspace
	    */
	    int status = AuthenticationManager.authenticate(context, username, password, null, request);
	    
	    /*
	        Check if status returned from dspace shows successfull login
	    */
	    if (status == AuthenticationMethod.SUCCESS)
	    {
    		setHttpAttributes(request,context,context.getCurrentUser());
	    } 
	}

	/**
	 * Picks the action from the first request parameter whose name starts with submit_, defaulting
	 * to submit_none, then completes the context, committing any remaining changes.
	 */
	private void processMappingForm(HttpServletRequest request, HttpServletResponse response, Context context)throws ServletException, IOException, SQLException {
		/* now we have established the request is legit and from an admin, we identify
		 * the action we need to process */
		String button = getSubmitButton(request,"submit_none");
		// A submit_ name that matches none of these branches sends no page, but the context is
		// still completed.
		if("submit_delete".equals(button)) {
			processDelete(context, request, response);
			
		} else if("submit_add".equals(button)) {
			processAdd(context, request, response);
			
		} else if("submit_default_delete".equals(button)) {
			processDefaultDelete(context, request, response);
			
		} else if("submit_default_add".equals(button)) {
			processDefaultAdd(context, request, response);
			
		} else if("submit_username".equals(button)) {
			processUsername(context, request, response);
			
		} else if("submit_none".equals(button)) {
			showPage(context, request, response);
			
		}
		context.complete();
		
	}
	
	/**
	 * Looks up the entered username through RemoteUser and, if found, puts the mappings that
	 * RTCollectionSelection returns for that user into the matches attribute. Otherwise it sets a
	 * user-not-found message; the username is echoed back either way.
	 */
	private void processUsername(Context c, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SQLException {

		try {
			String username = request.getParameter("username");
			RemoteUser ru = new RemoteUser();
			LDAPEPerson lep = ru.getFromUsername(c, username);
			if(lep!=null) {
				CollectionSelection cs = new RTCollectionSelection();
				CollectionMapping[] maps = cs.getCollectionMappings(c, lep);
				request.setAttribute("matches", maps);
			} else {
				request.setAttribute("user_message", "cm.jsp.collection-mapping.error.no-such-ldap-user");
			}
			request.setAttribute("username", username);

			showPage(c, request, response);
		} catch (LDAPAuthenticationException e) {
			throw new ServletException(e);
		} catch (LDAPException e) {
			throw new ServletException(e);
		} catch (CollectionMappingException e) {
			throw new ServletException(e);
		}
		
		
	}

	/**
	 * Deletes the mapping named by mapping_id after checking that it exists, then commits and
	 * shows a success message.
	 */
	private void processDelete(Context c, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SQLException {
		int mappingID = Util.getIntParameter(request, "mapping_id");
		// -1 is the value treated here as a missing mapping_id, so no lookup is tried.
		if(mappingID == -1) {
			request.setAttribute("collection_mapping_message", "cm.jsp.collection-mapping.error.no-map-id");
			showPage(c, request, response);
			return;
		} else {
			try {
				CollectionMappingDAO dao = new CollectionMappingDAOdsdb();
				CollectionMapping cm = dao.find(c, mappingID);
				if(cm == null) {
					request.setAttribute("collection_mapping_message", "cm.jsp.collection-mapping.error.no-map-record");
					showPage(c, request, response);
					return;					
				}
				// The commit right after the delete makes the removal durable before the page is
				// rebuilt from the database.
				dao.delete(c, cm);
				c.commit();
			} catch (CollectionMappingException e) {
				log.error("caught exception: ",e);
				throw new ServletException(e);
			}
		}
		request.setAttribute("collection_mapping_message", "cm.jsp.collection-mapping.delete-success");
		showPage(c, request, response);	
		
	}

	/**
	 * Adds a mapping from key_text to the Collection id in the collection parameter. It checks in
	 * order for a non-blank key, a given Collection id and an existing Collection, and a duplicate
	 * pair gets its own message instead of an error page.
	 */
	private void processAdd(Context c, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SQLException {
		
		String keyText = request.getParameter("key_text");
		int collectionID = Util.getIntParameter(request, "collection");
		CollectionMapping cm = new CollectionMapping();
		if( keyText != null && !"".equals(keyText.trim())) {
			// The key is stored trimmed; a key of only spaces counts as empty.
			cm.setKeyText(keyText.trim());
			if(collectionID == -1) {
				request.setAttribute("collection_mapping_add_message", "cm.jsp.collection-mapping.error.no-collection");
				// The untrimmed key is echoed back so the form shows what was typed, while the
				// stored value is the trimmed one.
				request.setAttribute("key_text", keyText);
				showPage(c, request, response);
				return;
			}
			
			Collection collection = Collection.find(c, collectionID);
			
			if(collection == null) {
				/* we couldn't find the collection requested */
				request.setAttribute("collection_mapping_add_message", "cm.jsp.collection-mapping.error.invalid-collection");
				request.setAttribute("key_text", keyText);
				showPage(c, request, response);
				return;
			}
			
			cm.setCollection(collection);
			
			
			CollectionMappingDAO dao = new CollectionMappingDAOdsdb();
			try {
				// A new CollectionMapping has id -1, so this always inserts; a
				// DuplicateMappingException means the same key and Collection pair already exists.
				dao.commit(c, cm);
			} catch (DuplicateMappingException e) {
				request.setAttribute("collection_mapping_add_message", "cm.jsp.collection-mapping.error.mapping-exists");
				request.setAttribute("key_text", keyText);
				request.setAttribute("collection_id", collectionID);
				showPage(c, request, response);	
				return;
			} catch (CollectionMappingException e) {
				log.error("caught exception: ",e);
				throw new ServletException(e);
			}
			/* now we know that the commit was successful */
			c.commit();
			request.setAttribute("collection_mapping_message", "cm.jsp.collection-mapping.add-success");
			showPage(c, request, response);
			return;
		} else {
			request.setAttribute("collection_mapping_add_message", "cm.jsp.collection-mapping.error.no-key-text");
			showPage(c, request, response);
			return;
		}
	}

	/**
	 * Removes the default entry for collection_id; no row for that id is not an error, so the page
	 * is simply shown again.
	 */
	private void processDefaultDelete(Context c, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SQLException {
		int cid = Util.getIntParameter(request, "collection_id");
		try {
			CollectionMappingDAO dao = new CollectionMappingDAOdsdb();
			dao.deleteDefault(c,cid);
		} catch (CollectionMappingException e) {
			log.error("Caught Exception: ", e);
			throw new ServletException(e);
		}
		c.commit();
		showPage(c, request, response);
		
	}

	/**
	 * Adds the Collection in the collection parameter as a default. A negative id stops early with
	 * a message; adding one that is already a default leaves the table unchanged.
	 */
	private void processDefaultAdd(Context c, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SQLException {
		int cid = Util.getIntParameter(request, "collection");
		if (cid < 0) {
		    request.setAttribute("default-error","cm.jsp.collection-mapping.default.error.no-collection");
		    showPage(c, request, response);
            return;
        }
		try {
		    Collection collection = Collection.find(c, cid);
		    CollectionMappingDAO dao = new CollectionMappingDAOdsdb();
		    dao.commitDefault(c,collection);
		} catch (CollectionMappingException e) {
		    log.error("Caught exception: ",e);
		    throw new ServletException(e);
		}
		c.commit();
		showPage(c, request, response);
	}
	
	/**
	 * Builds everything main.jsp displays: all mappings sorted by key, all Collections and the
	 * defaults. The mappings and defaults attributes are null rather than empty when their tables
	 * have no rows.
	 */
	private void showPage(Context c, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SQLException {
		try {
			CollectionMappingDAO dao = new CollectionMappingDAOdsdb();
			CollectionMapping[] cms = dao.findAll(c);
			request.setAttribute("mappings", cms);
			Collection[] collections = Collection.findAll(c);
			request.setAttribute("collections", collections);
			Collection[] defaults = dao.getDefault(c);
			request.setAttribute("defaults", defaults);
			request.getRequestDispatcher("/collection-mapping/main.jsp").forward(request, response);
		} catch (CollectionMappingException e) {
			log.error("caught exception: ",e);
			throw new ServletException(e);
		}
	}
	
	/**
	 * Returns the first parameter name starting with submit_, as given by the container's
	 * enumeration order, so a form should send only one such button.
	 */
	private String getSubmitButton(HttpServletRequest request, String defaultName) {
		// Look for the "submit_*" button
        Enumeration e = request.getParameterNames();

        while (e.hasMoreElements())
        {
            String parameterName = (String) e.nextElement();

            if (parameterName.startsWith("submit_"))
            {
                return parameterName;
            }
        }

        return defaultName;
	}
	
	/**
	 * Returns the Context for this request, building it only once and caching it in the
	 * dspace.context attribute. A new one gets the session's user, any special groups and log
	 * details.
	 */
	private Context obtainContext(HttpServletRequest request) throws SQLException {
		
		try {
            // The encoding must be set before any parameter is read, or non-ASCII form input could
            // be decoded with the container's default.
            if (request.getCharacterEncoding() == null)
                request.setCharacterEncoding("UTF-8");
        }
        catch (Exception e)
        {
            log.error("Unable to set encoding to UTF-8.", e);
        }
        
        Context c = (Context) request.getAttribute("dspace.context");

        if (c == null)
        {
            c = new Context();

            HttpSession session = request.getSession();
            Integer userID = (Integer) session.getAttribute("dspace.current.user.id");

            if (userID != null)
            {
                // lookup previous authentication & set group information
                String remAddr = (String) session.getAttribute("dspace.current.remote.addr");
                // The stored user is only restored when the request comes from the same address
                // recorded at login; otherwise the context stays anonymous and a warning is
                // logged.
                if (remAddr != null && remAddr.equals(request.getRemoteAddr()))
                {
                    EPerson e = EPerson.find(c, userID.intValue());
                    c.setCurrentUser(e);
                    setHttpAttributes(request,c,e);
                }
                else
                {
                    log.warn("POSSIBLE HIJACKED SESSION: request from " + request.getRemoteAddr()
                            + " does not match original session address: " + remAddr
                            + ". Authentication rejected.");
                }
            }


            // Special groups are added even for anonymous requests, so group-based rights that the
            // authentication methods grant from the request itself still apply.
            int[] groupIDs = AuthenticationManager.getSpecialGroups(c, request);
            for (int i = 0; i < groupIDs.length; i++)
            {
                c.setSpecialGroup(groupIDs[i]);
                log.debug("Adding Special Group id=" + groupIDs[i]);
            }

            // add log info information
            c.setExtraLogInfo("session_id=" + request.getSession().getId() + ":ip_addr=" + request.getRemoteAddr());

            // Caching the context here lets later calls in the same request, such as a second
            // obtainContext, reuse it instead of opening another.
            request.setAttribute("dspace.context", c);
        }
        return c;
	}
	
	/**
	 * Stores the user on the request and the user id and client address in the session;
	 * obtainContext compares that address on later requests before trusting the id.
	 */
	private void setHttpAttributes(HttpServletRequest request, Context c, EPerson ePerson) {
		HttpSession session = request.getSession();
        request.setAttribute("dspace.current.user", ePerson);

        // Make sure the session information lists current user
        session.setAttribute("dspace.current.user.id", ePerson.getID());

        // Remember the client address for the session check
        session.setAttribute("dspace.current.remote.addr", request.getRemoteAddr());

	}
	
	/**
	 * Logs and rethrows the exception, keeping ServletException, IOException and unchecked
	 * exceptions as they are so the container sees their real type.
	 */
	private void logExceptionAndRethrow(Exception e) throws ServletException, IOException {
		log.error("Caught "+e.getClass().getSimpleName(), e);
		if (e instanceof ServletException) {
			throw (ServletException) e;
		} else if (e instanceof IOException) {
			throw (IOException) e;
		} else if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		} else {
			// Other checked exceptions, such as SQLException from the context or DAO calls, are
			// wrapped because doGet and doPost may only throw ServletException and IOException.
			throw new IllegalStateException("Throwing unknown exception", e);
		}
	}
}
