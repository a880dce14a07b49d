<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true"
    import="com.adventnet.iam.xss.IAMEncoder,com.adventnet.persistence.DataObject,com.adventnet.persistence.Row,java.lang.reflect.Array,java.util.Collection,java.util.Collections,java.util.Iterator,java.util.Map,java.util.TreeSet,org.apache.struts.Globals,org.apache.struts.action.ActionMapping" %>
<%--
  The page of the forwards that the actions look up by name (struts-config.xml) and of the single-page client's
  outlet that GetURIResponse serves: what the action left for its page, the request attributes it set (not the
  container's and Struts' own: javax.*, org.apache.*, the form bean), each under its name. JSON and other text as
  they are, lists, arrays and maps as rows, a DataObject or Row as its columns; every value escaped for HTML.
--%>
<%!
    private static void write(JspWriter out, Object value) throws Exception {
        if (value instanceof DataObject) {
            for (String table : ((DataObject) value).getTableNames()) {
                out.print("<table><caption>" + IAMEncoder.encodeHTML(table) + "</caption>");
                for (Iterator<?> rows = ((DataObject) value).getRows(table); rows.hasNext();) {
                    writeRow(out, (Row) rows.next());
                }
                out.print("</table>");
            }
        } else if (value instanceof Row) {
            out.print("<table>");
            writeRow(out, (Row) value);
            out.print("</table>");
        } else if (value instanceof Map) {
            out.print("<table>");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.print("<tr><th>" + IAMEncoder.encodeHTML(String.valueOf(entry.getKey())) + "</th><td>");
                write(out, entry.getValue());
                out.print("</td></tr>");
            }
            out.print("</table>");
        } else if (value instanceof Collection) {
            write(out, ((Collection<?>) value).toArray());
        } else if (value != null && value.getClass().isArray()) {
            out.print("<table>");
            for (int i = 0; i < Array.getLength(value); i++) {
                out.print("<tr><td>");
                write(out, Array.get(value, i));
                out.print("</td></tr>");
            }
            out.print("</table>");
        } else if (value != null) {
            out.print(IAMEncoder.encodeHTML(value.toString()));
        }
    }

    /** The row's columns: their names, then their values. */
    private static void writeRow(JspWriter out, Row row) throws Exception {
        out.print("<tr>");
        for (String column : row.getColumns()) {
            out.print("<th>" + IAMEncoder.encodeHTML(column) + "</th>");
        }
        out.print("</tr><tr>");
        for (String column : row.getColumns()) {
            out.print("<td>");
            write(out, row.get(column));
            out.print("</td>");
        }
        out.print("</tr>");
    }
%>
<!DOCTYPE html>
<html><body>
<%
    ActionMapping mapping = (ActionMapping) request.getAttribute(Globals.MAPPING_KEY);
    for (String name : new TreeSet<String>(Collections.list(request.getAttributeNames()))) {
        if (name.startsWith("javax.") || name.startsWith("org.apache.") || (mapping != null && name.equals(mapping.getAttribute()))) {
            continue;
        }
        out.print("<h2>" + IAMEncoder.encodeHTML(name) + "</h2>");
        write(out, request.getAttribute(name));
    }
%>
</body></html>
