/*
 * Builds the text of one PowerShell command line and keeps an audit record of the named parameters
 * passed to it. Callers set the command name, then append switches and values in the order they
 * should appear. Each add call concatenates onto params, so call order is output order. The
 * named-parameter overloads also push a Properties entry onto auditList, which getAuditList
 * exposes. toString joins the command, the params, a semicolon and any chained commands held in
 * multiQuery.
 */
package com.adventnet.sym.adsm.common.server.powershell;

import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;

public class PowerShellCommand {

    String command = "";
    /**
     * Every append starts with a space, so params is empty only until the first add call;
     * hasParams relies on this.
     */
    String params = "";
    String multiQuery = "";
    /**
     * One Properties per audited parameter, in call order; getAuditList hands out this same list
     * object.
     */
    ArrayList<Hashtable> auditList = new ArrayList<Hashtable>();

    public PowerShellCommand() {
    }

    public PowerShellCommand(String command) {
        this.command = command;
    }

    public void addCommand(String command) {
        this.command = command;
    }

    public void addString(String string) {
        // Appends the text raw, with no quoting, no escaping and no audit entry.
        this.params = this.params + " " + string;
    }

    public void addParameter(String param) {
        // Writes only the dashed switch name; any value must be appended by the next call.
        this.params = this.params + " -" + param;
    }

    private String getEscaped(String value) {
        // Doubles single quotes, the PowerShell rule for a literal inside '...'; "O'Neil" becomes
        // "O''Neil". The typographic quotes U+2018 to U+201B also end such a string and are
        // doubled too. Only the ArrayList path uses this; other values go through EscapeUtil.
        value = value.replaceAll("(['\\u2018\\u2019\\u201A\\u201B])", "$1$1");
        return value;
    }

    private void addValue(String value) {
        // Wraps the value in single quotes after EscapeUtil.powershellEscape has processed it.
        this.params = this.params + " '" + EscapeUtil.powershellEscape(value) + "'";
    }

    private void addValue(JSONArray list) {
        this.params = this.params + " " + getMultivalue(list);
    }

    private void addValue(ArrayList<String> list) {
        this.params = this.params + " " + getMultivalue(list);
    }

    /**
     * Joins quoted, escaped items with commas, so ["a","b"] gives 'a','b', and an empty array
     * gives @(). If reading an element throws, the stack trace is printed and the items built so
     * far are returned.
     */
    private String getMultivalue(JSONArray list) {
        String multiValue = "";
        try
        {
        if (list.length() == 0) {
            return "@()";
        }

        for (int indx = 0; indx < list.length(); indx++) {
            if (!multiValue.equals("")) {
                multiValue = multiValue + ",";
            }
            multiValue = multiValue + "'" + EscapeUtil.powershellEscape(list.getString(indx)) + "'";
        }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return multiValue;
    }

    /**
     * Same output shape as the JSONArray version, but each item is escaped with getEscaped, and
     * elements are cast to String.
     */
    private String getMultivalue(ArrayList<String> list) {
        String multiValue = "";
        if (list.size() == 0) {
            return "@()";
        }
        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            String value = (String) itr.next();
            if (!multiValue.equals("")) {
                multiValue = multiValue + ",";
            }
            multiValue = multiValue + "'" + getEscaped(value) + "'";
        }

        return multiValue;
    }

    public void addValue(boolean value) {
        // Writes $true or $false unquoted, as PowerShell boolean variables.
        this.params = this.params + " $" + Boolean.toString(value);
    }

    public void addParameterNull(String param) {
        // The audit entry records this literal text, including its leading space.
        String value = " $null";
        addParameter(param);
        this.params = this.params + value;
        addAuditData(param, value, false);

    }

    public void addParameter(String param, String value) {
        this.addParameter(param);
        this.addValue(value);
        this.addAuditData(param, value, false);
    }

    public void addParameter(String param, boolean value) {
        this.addParameter(param);
        this.addValue(value);
        this.addAuditData(param, value, false);
    }

    public void addParameter(String param, ArrayList<String> values) {
        this.addParameter(param);
        this.addValue(values);
        // An empty list still writes -Param @(), but it is audited as a single "-" value rather
        // than as an empty list; the JSONArray overload below does the same.
        if (values.size() > 0) {
            this.addAuditData(param, values, true);
        } else {
            this.addAuditData(param, "-", false);
        }
    }

    public void addParameter(String param, JSONArray values) {
        this.addParameter(param);
        this.addValue(values);
        if (values.length() > 0) {
            this.addAuditData(param, values, true);
        } else {
            this.addAuditData(param, "-", false);
        }
    }

    public void addEscapedParameter(String param, String value) {
        this.params = this.params + " -" + param;
        // Double-quoted and escaped by CommonUtil.getPowerShellEscapedValue, while the audit keeps
        // the value unescaped.
        this.params = this.params + " \"" + CommonUtil.getPowerShellEscapedValue(value) + "\"";
        this.addAuditData(param, value, false);
    }

    public void setIdentity(String identity) {
        // Unlike the two-argument addParameter, this writes -Identity with a quoted value but
        // records no audit entry; setDomainController behaves the same way.
        this.addParameter("Identity");
        this.addValue(identity);
    }

    public void setDomainController(String dcName) {
        this.addParameter("DomainController");
        this.addValue(dcName);
    }

    public void setMultiQuery(PowerShellCommand multiQuery) {
        // Appends the other command's full text, including its trailing semicolon, so repeated
        // calls chain: this then renders as, for example, Get-A -X 'a';Set-B -Y 'b';.
        this.multiQuery = this.multiQuery + multiQuery.toString();
    }

    public void setMultiQuery(String multiQuery) {
        // Replaces any chained text instead of appending to it.
        this.multiQuery = multiQuery;
    }

    @Override
    public String toString() {
        // A command with no params still ends in a semicolon, e.g. Get-Date;.
        return this.command + this.params + ";" + this.multiQuery;
    }

    public boolean hasParams() {
        if (!this.params.equals(""))
            return true;
        return false;
    }

    private void addAuditData(String param, Object value, boolean isMultivalue) {
        // ATTRIB_VALUE holds the raw value object (String, Boolean, list or JSONArray).
        // ATTRIB_VALUE_COUNT is set to 2 for multivalued entries and left absent for all others.
        Properties auditProps = new Properties();
        auditProps.put("ATTRIB_LDAP_NAME", param);
        if (isMultivalue) {
            auditProps.put("ATTRIB_VALUE_COUNT", 2L);
        }
        auditProps.put("ATTRIB_VALUE", value);
        auditList.add(auditProps);
    }

    public ArrayList getAuditList() {
        return auditList;
    }
}
