<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%--
  The answer that an action (global forward "result") or the REST filter (action /RestAPIResponse) leaves in the
  request attribute RESPONSE, written as the body: JSON (a JSONObject, a JSONArray or their text) as
  application/json, other text as the product's text answers (CommonUtil.setResponseText).
--%>
<%
    Object answer = request.getAttribute("RESPONSE");
    String text = answer == null ? "" : answer.toString();
    if (text.trim().startsWith("{") || text.trim().startsWith("[")) {
        response.setContentType("application/json;charset=UTF-8");
    }
    out.print(text);
%>
