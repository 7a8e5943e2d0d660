<%@ page contentType="text/plain" %>
Example JSP page
Time: <%= new java.util.Date() %>
