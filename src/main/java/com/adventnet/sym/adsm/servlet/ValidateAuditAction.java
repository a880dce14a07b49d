/*
 * Answers a POST from an event-log product by reporting whether that product's event matches an
 * action recorded in the local audit tables. doPost checks the product name and then calls
 * isAuditAvailableForAttribs. That method takes the object, technician and domains from whichever
 * of several alternative parameters is filled in. It finds audit objects in that domain within ten
 * seconds of the given time. It accepts only if one of those rows names the technician, or a
 * technician impersonated by the domain's configured account, under a report id of the named
 * category. The answer is sent back as status 1 or 0 with a Valid or Invalid message.
 */
package com.adventnet.sym.adsm.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ValidateAuditAction extends HttpServlet {

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject resultObj = new JSONObject();
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String productName = request.getParameter("PRODUCT_NAME");
            // Only requests that name the expected product are checked; any other request gets
            // status 0 and the localized not-authorized message.
            if (productName != null && productName.equals("EVENTLOG_ANALYZER")) {
                if (isAuditAvailableForAttribs(request)) {
                    resultObj.put("status", "1");
                    resultObj.put("statusMessage", "Valid");
                } else {
                    resultObj.put("status", "0");
                    resultObj.put("statusMessage", "Invalid");
                }
            } else {
                resultObj.put("status", "0");
                resultObj.put("statusMessage", rb.getString("admp.restapi.error.api_not_authorized"));
            }
            System.out.println("Status : " + resultObj);
            PrintWriter out = response.getWriter();
            response.setContentType("text/html");
            out.println(resultObj);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false instead of throwing when parameters are missing or any step fails, because
     * every exception is caught and logged inside; isValid turns true only on a matching report
     * row.
     */
    private boolean isAuditAvailableForAttribs(HttpServletRequest request) throws Exception {
        boolean isValid = false;
        try {
            // Each list is in priority order: getValidParamValue takes the first parameter with a
            // real value, so SAMACCOUNTNAME wins over TARGETUSER when both are sent.
            ArrayList<String> objectNameAttribs = new ArrayList<>(Arrays.asList("SAMACCOUNTNAME", "MEMBER_NAME", "OBJECTVALUENAME", "TARGETUSER"));
            String objectName = getValidParamValue(request, objectNameAttribs);
            ArrayList<String> techNameAttribs = new ArrayList<>(Arrays.asList("CALLER_USER_NAME","CLIENT_USER_NAME"));
            String technicianName = getValidParamValue(request, techNameAttribs);
            ArrayList<String> techDomainNameAttribs = new ArrayList<>(Arrays.asList("CALLER_USER_DOMAIN","CLIENT_DOMAIN"));
            String technicianDomainName = getValidParamValue(request, techDomainNameAttribs);
            ArrayList<String> objectDomainFlatAttribs = new ArrayList<>(Arrays.asList("TARGETDOMAIN","PRIMARY_DOMAIN"));
            String objectDomainFlatName = getValidParamValue(request, objectDomainFlatAttribs);
            // Converts the flat domain name to the full domain name; this is null when the cache
            // has no entry, and the domain filter below then uses the flat name alone.
            String objectDomainName = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(objectDomainFlatName);
            String category = getDecodedParamValue(request, "ADAP_CATEGORY");
            // TIME is effectively mandatory: a missing or non-numeric value throws here and the
            // method returns false.
            Long genTime = Long.valueOf(request.getParameter("TIME"));
            System.out.println("Request received for object "+objectName+" with properties, objectDomainFlatName="+objectDomainFlatName+", technicianName="+technicianName+", technicianDomainName = "+technicianDomainName+", category = "+category+", Time = "+genTime);
            // objectDomainName is not required here; only these five values must be present.
            if (objectName != null && objectDomainFlatName != null && technicianName != null && technicianDomainName != null && category != null) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAuditObjs"));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                // Joins each audit object to its audit details by AUDIT_ID so that the time,
                // technician and report columns can be filtered with the object.
                Join join = new Join(Table.getTable("ADSMAuditObjs"), Table.getTable("ADSMAuditDetails"), new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 1);
                Criteria cri = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_NAME"), objectName, QueryConstants.EQUAL);
                // Also match the name without the trailing "$" of computer accounts
                if(objectName.endsWith("$")){
                    cri = cri.or(new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_NAME"), objectName.substring(0,objectName.length()-1), QueryConstants.EQUAL));
                }
                if(objectDomainName!=null){
                    // The audit row may hold either form of the domain name, so both the flat name
                    // and the full name are accepted.
                    cri = cri.and(new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_DOMAIN"), objectDomainFlatName, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_DOMAIN"), objectDomainName, QueryConstants.EQUAL)));
                }else{
                    cri = cri.and(new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_DOMAIN"), objectDomainFlatName, QueryConstants.EQUAL));
                }
                // Audit entries within 10 seconds of the given time
                Criteria timeCriteria = new Criteria(Column.getColumn("ADSMAuditDetails", "AUDIT_TIME"), new Long[]{genTime - 10000L, genTime + 10000L}, QueryConstants.BETWEEN);
                // For example, TIME 50000 gives a window from 40000 to 60000.
                cri = cri.and(timeCriteria);
                sq.setCriteria(cri);
                sq.addJoin(join);
                DataObject dataObj = CommonUtil.getPersistence().get(sq);
                // Zero matching audit objects means there is no candidate action, and isValid
                // stays false.
                Integer noOfRecords = dataObj.size("ADSMAuditObjs");
                if (noOfRecords > 0) {
                    Criteria advCrit = null;
                    // A technician who has a product login is matched by name directly; otherwise
                    // the name is looked up as the user configured for a domain in the else
                    // branch.
                    Long loginId = com.calvodex.ads.fw.util.CommonUtil.getLoginId(technicianName, technicianDomainName);
                    if (loginId != null) {
                        // Login ids 1, 2 and 3 are matched against the resource key from
                        // getTechnicanNamekey instead of the login name.
                        technicianName = (loginId == 1 || loginId == 2 || loginId == 3) ? getTechnicanNamekey(loginId) : technicianName;
                        advCrit = new Criteria(Column.getColumn("ADSMAuditDetails", "TECHNICIAN_NAME"), technicianName, QueryConstants.EQUAL);
                    } else {
                        Criteria crit = new Criteria(Column.getColumn("ADSMDomainConfiguration", "USER_NAME"), technicianName, QueryConstants.EQUAL);
                        // The technician domain may arrive as the domain name, the DNS name or the
                        // flat name, so any of the three columns can match.
                        crit = crit.and((new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), technicianDomainName, QueryConstants.EQUAL)).or(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DNS_NAME"), technicianDomainName, QueryConstants.EQUAL)).or(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_FLAT_NAME"), technicianDomainName, QueryConstants.EQUAL)));
                        DataObject dataObject = CommonUtil.getPersistence().get("ADSMDomainConfiguration", crit);
                        if (dataObject.isEmpty()) {
                            return false;
                        }
                        // If several configuration rows match, only the first is used.
                        Row row = dataObject.getFirstRow("ADSMDomainConfiguration");
                        String domain = (String) row.get("DOMAIN_NAME");
                        // Every technician in this domain's impersonated list is accepted, so the
                        // audit row may name any one of them.
                        ArrayList<Hashtable> technicianList = HelpdeskUtil.getImpersonatedTechnicianList(domain);
                        if (technicianList.size() <= 0) {
                            return false;
                        }
                        Hashtable hash;
                        String[] techArray = new String[technicianList.size()];
                        for (int i = 0; i < technicianList.size(); i++) {
                            hash = technicianList.get(i);
                            Long id = (Long) hash.get("LOGIN_ID");
                            // Uses the same key substitution as for direct logins; an id outside 1
                            // to 3 uses LOGIN_NAME.
                            techArray[i] = (id == 1L || id == 2L || id == 3L) ? getTechnicanNamekey(id) : (String) hash.get("LOGIN_NAME");
                        }
                        advCrit = new Criteria(Column.getColumn("ADSMAuditDetails", "TECHNICIAN_NAME"), techArray, QueryConstants.IN);
                    }
                    // Returns null for an unknown category, and then no row can validate.
                    ArrayList reportIds = getReportIds(category);
                    // Filters the rows already fetched, in memory, by technician instead of
                    // querying again.
                    Iterator iterator = dataObj.getRows("ADSMAuditDetails", advCrit);
                    while (iterator.hasNext()) {
                        Row r = (Row) iterator.next();
                        // Matches when REPORT_ID is in the category's list; for example, report
                        // 2007 passes both ObjectCreationReports and ComputerMgmtReports.
                        Integer reportId = (Integer) r.get("REPORT_ID");
                        if (reportIds != null && reportIds.contains(reportId)) {
                            isValid = true;
                            break;
                        }
                    }
                }
            } else {
                // Caught just below, so missing parameters give false and a logged stack trace
                // rather than an error for the caller.
                throw new Exception("Mandatory parameters missing");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValid;
    }

    /**
     * Maps an ADAP_CATEGORY value to the report ids that count for it, and returns null for an
     * unknown name. The lists overlap: 6001 appears under both object creation and user
     * management. The method is reached only after category has been checked for null, which the
     * switch requires.
     */
    private ArrayList getReportIds(String category){
        switch(category){
            case "ObjectCreationReports":
                return new ArrayList<Integer>(Arrays.asList(6001,6002,6007,2011,2006,2010,4011,4007,4001,4101,9000,9001,9004,11003,1032,2007));
            case "UserMgmtReports":
                return new ArrayList<Integer>(Arrays.asList(1014,1001,1002,1003,1005,1006,1007,1008,1009,1010,1011,1037,1012,1050,1013,1030,1034,1035,1015,1016,1017,1018,1039,1019,1020,1021,1022,1023,1024,1025,1033,1038,1026,1027,1028,1029,1032,1031,6008,6006,6001,6002,6007));
            case "GroupMgmtReports":
                return new ArrayList<Integer>(Arrays.asList(1006,2001,4008,4002,4006,4005,4004,4003,4012,4011,4007,4001,4101));
            case "ComputerMgmtReports":
                return new ArrayList<Integer>(Arrays.asList(2013,2007,2005,2004,2003,2002,2001,2012,2011,2006,2010));
            case "OUMgmtReports":
                return new ArrayList<Integer>(Arrays.asList(9007,9006,9008,9005,9000,9001,9004));
            case "GPOMgmtReports":
                return new ArrayList<Integer>(Arrays.asList(11004,11002,11001,11000,6057,6056,11003));
        }
        return null;
    }

    /**
     * Returns the resource key used as the stored technician name for built-in login ids 1 to 3,
     * and an empty string for any other id.
     */
    private String getTechnicanNamekey(Long loginId){
        if(loginId==1){
            return "admp.deleg.hdt_deleg.view_hdt.text.admin";
        }else if(loginId==2){
            return "admp.deleg.hdt_deleg.view_hdt.text.helpdesk";
        }else if(loginId==3){
            return "admp.deleg.hdt_deleg.view_hdt.text.hrassociate";
        }
        return "";
    }

    /**
     * Treats null, the empty string, "-" and the literal text "null" as absent and moves on to the
     * next name; returns null when none has a value.
     */
    private String getValidParamValue(HttpServletRequest request, ArrayList<String> params) throws Exception{
        for(int i=0;i<params.size();i++){
            String param = params.get(i);
            String value = getDecodedParamValue(request, param);
            if(value!=null && !"null".equals(value) && !"-".equals(value) && !"".equals(value)){
                // MEMBER_NAME values are passed through StrUtil.getNameFromDN instead of being
                // returned as sent.
                if(param.equals("MEMBER_NAME")){
                    return StrUtil.getNameFromDN(value);
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the URL-decoded value, or null when the parameter is absent; this decoding runs on
     * top of the container's own parameter decoding, so a literal "+" becomes a space.
     */
    private String getDecodedParamValue(HttpServletRequest request, String param) throws Exception{
        if (request.getParameter(param) != null) {
            return URLDecoder.decode(request.getParameter(param), "UTF-8");
        }
        return null;
    }

}
