<%--
  Login of the collection-mapping page: a DSpace administrator's email and password, posted back to
  CollectionMappingServlet (login_name, login_password).
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head><title>Collection mapping: log in</title></head>
<body>
<h1>Collection mapping</h1>
<p>Log in as a DSpace administrator.</p>
<form method="post" action="<%= request.getContextPath() %>/collection-mapping">
    <p><label>Email <input type="text" name="login_name"></label></p>
    <p><label>Password <input type="password" name="login_password"></label></p>
    <p><input type="submit" name="login_submit" value="Log in"></p>
</form>
</body>
</html>
