<%--
  The collection-mapping page, shown by CollectionMappingServlet to an administrator: the mappings
  (key text to collection) with add and delete, the default collections with add and delete, and the
  look-up of an LDAP user's mappings. Message keys set by the servlet are shown from
  CollectionMappingMessages.properties.
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ page import="java.util.ResourceBundle" %>
<%@ page import="org.dspace.content.Collection" %>
<%@ page import="org.apache.commons.lang.StringEscapeUtils" %>
<%@ page import="uk.co.quaveno.repository.dspace.collectionmapping.CollectionMapping" %>
<%
    ResourceBundle messages = ResourceBundle.getBundle("CollectionMappingMessages");
    String action = request.getContextPath() + "/collection-mapping";
    CollectionMapping[] mappings = (CollectionMapping[]) request.getAttribute("mappings");
    Collection[] collections = (Collection[]) request.getAttribute("collections");
    Collection[] defaults = (Collection[]) request.getAttribute("defaults");
    CollectionMapping[] matches = (CollectionMapping[]) request.getAttribute("matches");
    String username = (String) request.getAttribute("username");
    String keyText = (String) request.getAttribute("key_text");
    Integer collectionId = (Integer) request.getAttribute("collection_id");
    String[] messageNames = { "collection_mapping_message", "collection_mapping_add_message", "default-error", "user_message" };
%>
<!DOCTYPE html>
<html>
<head><title>Collection mapping</title></head>
<body>
<h1>Collection mapping</h1>
<%  for (String name : messageNames) {
        String key = (String) request.getAttribute(name);
        if (key != null) { %>
<p class="message"><%= StringEscapeUtils.escapeHtml(messages.getString(key)) %></p>
<%      }
    } %>

<h2>Mappings</h2>
<table border="1">
<tr><th>Key text</th><th>Collection</th><th></th></tr>
<%  if (mappings != null) {
        for (CollectionMapping mapping : mappings) {
            Collection c = mapping.getCollection(); %>
<tr>
    <td><%= StringEscapeUtils.escapeHtml(mapping.getKeyText()) %></td>
    <td><%= c == null ? "" : StringEscapeUtils.escapeHtml(c.getName()) + " (" + c.getHandle() + ")" %></td>
    <td><form method="post" action="<%= action %>">
        <input type="hidden" name="mapping_id" value="<%= mapping.getID() %>">
        <input type="submit" name="submit_delete" value="Delete">
    </form></td>
</tr>
<%      }
    } %>
</table>

<h3>Add a mapping</h3>
<form method="post" action="<%= action %>">
    <label>Key text <input type="text" name="key_text" value="<%= keyText == null ? "" : StringEscapeUtils.escapeHtml(keyText) %>"></label>
    <label>Collection <select name="collection">
        <option value="">(choose)</option>
<%  for (Collection c : collections) { %>
        <option value="<%= c.getID() %>"<%= collectionId != null && collectionId == c.getID() ? " selected" : "" %>><%= StringEscapeUtils.escapeHtml(c.getName()) %> (<%= c.getHandle() %>)</option>
<%  } %>
    </select></label>
    <input type="submit" name="submit_add" value="Add">
</form>

<h2>Default collections</h2>
<p>Used when no mapping applies.</p>
<table border="1">
<%  if (defaults != null) {
        for (Collection c : defaults) { %>
<tr>
    <td><%= StringEscapeUtils.escapeHtml(c.getName()) %> (<%= c.getHandle() %>)</td>
    <td><form method="post" action="<%= action %>">
        <input type="hidden" name="collection_id" value="<%= c.getID() %>">
        <input type="submit" name="submit_default_delete" value="Delete">
    </form></td>
</tr>
<%      }
    } %>
</table>
<form method="post" action="<%= action %>">
    <label>Collection <select name="collection">
        <option value="">(choose)</option>
<%  for (Collection c : collections) { %>
        <option value="<%= c.getID() %>"><%= StringEscapeUtils.escapeHtml(c.getName()) %> (<%= c.getHandle() %>)</option>
<%  } %>
    </select></label>
    <input type="submit" name="submit_default_add" value="Add default">
</form>

<h2>Look up an LDAP user</h2>
<form method="post" action="<%= action %>">
    <label>Username <input type="text" name="username" value="<%= username == null ? "" : StringEscapeUtils.escapeHtml(username) %>"></label>
    <input type="submit" name="submit_username" value="Look up">
</form>
<%  if (username != null && request.getAttribute("user_message") == null) { %>
<p>Mappings for <%= StringEscapeUtils.escapeHtml(username) %>:</p>
<ul>
<%      if (matches != null) {
            for (CollectionMapping mapping : matches) {
                Collection c = mapping.getCollection(); %>
    <li><%= StringEscapeUtils.escapeHtml(mapping.getKeyText()) %>: <%= c == null ? "" : StringEscapeUtils.escapeHtml(c.getName()) + " (" + c.getHandle() + ")" %></li>
<%          }
        } else { %>
    <li>none</li>
<%      } %>
</ul>
<%  } %>
</body>
</html>
