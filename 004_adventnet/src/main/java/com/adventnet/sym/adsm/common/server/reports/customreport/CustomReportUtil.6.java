package com.adventnet.sym.adsm.common.server.reports.customreport;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.DashboardReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.util.ArrayList;
import java.util.Iterator;

// Builds the LDAP filter query string for each custom report id.
public class CustomReportUtil {

    public static String getReportQuery(Integer reportId, ArrayList inputList, Long reportMappingID, Boolean isPreviewQuery, final AdventNetResourceBundle rb) throws Exception{
        String query = null;
        String isLLTSBasedReports = null;
            isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
        Row row;
        String prop;
        Long valLong;
        long t1;
        
        switch (reportId) {
            case 1:
                boolean excludeNeverLogon = false, excludeDisabled = false;
                // defaults to 30 days back
                String startDate = DateTimeUtil.getFileTime(System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)).toString();
                StringBuilder attrQuery = new StringBuilder();
                Criteria crit = new Criteria(Column.getColumn("ADSMCRReportInputVals", "REPORT_MAPPING_ID"), reportMappingID, 0);
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMCRReportInputVals", crit);
                Iterator itr = dataObj.getRows("ADSMCRReportInputVals");
                while(itr.hasNext()) {
                    row = (Row) itr.next();
                    prop = (String) row.get("PROPERTY");
                    if (prop.equalsIgnoreCase("excludeNeverLogon")) {
                        excludeNeverLogon = Boolean.parseBoolean((String) row.get("VALUE"));
                    } else if (prop.equalsIgnoreCase("excludeDisabled")) {
                        excludeDisabled = Boolean.parseBoolean((String) row.get("VALUE"));
                    } else if (prop.equalsIgnoreCase("VALUE")) {
                        valLong = ((String) row.get("VALUE")) != null ? (Long.parseLong((String) row.get("VALUE"))) : 30;
                        t1 = System.currentTimeMillis() - (valLong * 24 * 60 * 60 * 1000);
                        startDate = DateTimeUtil.getFileTime(t1).toString();
                    }
                }
                if (excludeNeverLogon) {
                    if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                        attrQuery.append("(|(&(lastlogon=*)(!lastlogon=0))(&(lastlogontimestamp=*)(!lastlogontimestamp=0)))");
                    } else {
                        attrQuery.append("(&(lastlogon=*)(!lastlogon=0))");
                    }
                } 
                if (excludeDisabled) {
                    attrQuery.append("(!(userAccountControl:1.2.840.113556.1.4.803:=2))");
                }
                if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                    query = "(&(objectClass=user)(objectCategory=person)(!(sAMAccountType=805306370))"+attrQuery+"(&(|(!lastlogon=*)(lastlogon<=" + startDate + "))(|(!lastlogontimestamp=*)(lastlogontimestamp<=" + startDate + "))))";
                } else {
                    query = "(&(objectClass=user)(objectCategory=person)(!(sAMAccountType=805306370))" + attrQuery + "(|(!lastlogon=*)(lastlogon<=" + startDate + ")))";
                }
                break;
            case 2:
                query = "(&(objectCategory=person)(objectClass=user)(userAccountControl:1.2.840.113556.1.4.803:=2))";
                break;
            case 4:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(accountExpires=0))(!(accountExpires=9223372036854775807))(accountExpires<=" + DashboardReportUtil.getCurrentLDAPTimeStamp() + "))";
                break;
            case 5:
                boolean excludeDisabled_pwd = false;
                attrQuery = new StringBuilder();
                String valStr;
                if(isPreviewQuery) {
                    valStr = ((AdmpInput) inputList.get(0)).getValue();
                } else {
                    valStr = getReportInputValue(reportMappingID);
                }
                if (valStr != null) {
                    excludeDisabled_pwd = Boolean.parseBoolean(valStr);
                }
                if (excludeDisabled_pwd) {
                    attrQuery.append("(!(userAccountControl:1.2.840.113556.1.4.803:=2))");
                }
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!userAccountControl:1.2.840.113556.1.4.803:=65536)(!(pwdLastSet=0))" + attrQuery + ")";
                break;
            case 6:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(accountExpires=0))(!(accountExpires=9223372036854775807))" + getTimePeriodString(reportMappingID,inputList,"accountExpires",isPreviewQuery,rb) + ")";
                break;
            case 7:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(accountExpires=0))(!(accountExpires=9223372036854775807))" + getTimePeriodString(reportMappingID,inputList,"accountExpires",reportId,isPreviewQuery,rb) + ")";
                break;
            case 9:
                String timeStampVal = getLastLDAPTimeStamp(reportMappingID, inputList, isPreviewQuery, rb);
                if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                    query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(|(lastLogon>=" + timeStampVal + ")(&(lastlogontimestamp=*)(lastlogontimestamp>=" + timeStampVal + "))))";
                } else {
                    query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(lastLogon>=" + timeStampVal + "))";
                }
                break;
            case 12:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))"+getTimePeriodString(reportMappingID,inputList,"whenCreated",isPreviewQuery,rb) +")";
                break;
            case 13:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))"+getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) +")";
                break;
            case 14:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!userAccountControl:1.2.840.113556.1.4.803:=65536)" +getTimePeriodString(reportMappingID,inputList,"pwdLastSet",isPreviewQuery,rb)+")";
                break;
            case 15:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370)))";
                break;
            case 16:
                boolean isMatchAnyAttributes=true;
                attrQuery = new StringBuilder();
                if(isPreviewQuery){
                    for (int i = 0; i < inputList.size(); i++) {
                        AdmpInput input = (AdmpInput) inputList.get(i);
                        if(input.getName().equalsIgnoreCase("isMatchAnyAttributes")) {
                            isMatchAnyAttributes=Boolean.parseBoolean(input.getValue());
                        }else if(input.getName().equalsIgnoreCase("EmptyAttributes")){
                            ArrayList multiInputs = input.getMultipleInput();
                            for (int j = 0; j < multiInputs.size(); j++) {
                                String rowName = ((FcOption) multiInputs.get(j)).getLabel();
                                    attrQuery.append("(!");
                                    attrQuery.append(rowName);
                                    attrQuery.append("=*)");
                                }
                        }
                    }
                } else{
                    crit = new Criteria(Column.getColumn("ADSMCRReportInputVals", "REPORT_MAPPING_ID"), reportMappingID, 0);
                    dataObj = CommonUtil.getPersistence().get("ADSMCRReportInputVals", crit);
                    itr = dataObj.getRows("ADSMCRReportInputVals");
                while(itr.hasNext()) {
                    row = (Row) itr.next();
                    prop = (String) row.get("PROPERTY");
                    if (prop.equalsIgnoreCase("isMatchAnyAttributes")) {
                            isMatchAnyAttributes= Boolean.parseBoolean((String) row.get("VALUE"));
                        } else if (prop.equalsIgnoreCase("EmptyAttributes")) {
                            Criteria multiCri= new Criteria(Column.getColumn("ADSMCRReportInputMultiVals", "INPUT_ID"), row.get("INPUT_ID"), 0);
                            DataObject multiValDO = CommonUtil.getPersistence().get("ADSMCRReportInputMultiVals", multiCri);
                            Iterator multiItr = multiValDO.getRows("ADSMCRReportInputMultiVals");
                            Row mRow,attribRow;
                            while(multiItr.hasNext()) {
                                mRow = (Row) multiItr.next();
                                if (!"INPUT_VALUE".equalsIgnoreCase((String)mRow.get("CLIENT_VALUE"))) {
                                    
                                        attribRow = ReportAttributesUtil.getAttributeDetailsRow(Integer.parseInt((String)mRow.get("SERVER_VALUE")));
                                        if(attribRow != null){
                                        attrQuery.append("(!");
                                        attrQuery.append(attribRow.get("ATTRIB_LDAP_NAME"));
                                        attrQuery.append("=*)");
                                    }
                                }
                            }
                        }
                    }
                }
                if (isMatchAnyAttributes) {
                    attrQuery.insert(0, "(|");
                    attrQuery.append(")");
                }
                query = "(&(objectCategory=person)(objectclass=user)(!(sAMAccountType=805306370))"+ attrQuery + ")";
                break;
            case 17:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!manager=*))";
                break;
            case 19:
                if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                    query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(&(|(!lastlogon=*)(lastlogon=0))(|(!lastlogontimestamp=*)(lastlogontimestamp=0))))";
                } else {
                    query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(|(!lastlogon=*)(lastlogon=0)))";
                }
                break;
            case 20:
               query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(userAccountControl:1.2.840.113556.1.4.803:=65536))";
                break;
            case 21:
                query = "(&(isDeleted=TRUE)(objectClass=user)" + getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) + ")";
                break;
            case 24:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))"+ getTimePeriodString(reportMappingID,inputList,"badPasswordTime",isPreviewQuery,rb) +")";
                break;
            case 25:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))"+ getTimePeriodString(reportMappingID,inputList,"pwdLastSet",isPreviewQuery,rb) +")";
                break;
            case 26:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(pwdLastSet=0))(!"+getTimePeriodString(reportMappingID,inputList,"pwdLastSet",isPreviewQuery,rb)+"))";
                break;
            case 27:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(msNPAllowDialin=TRUE))";
                break;
            case 28:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(msNPAllowDialin=FALSE))";
                break;
            case 29:
                query = "(&(objectCategory=person)(objectClass=user)(!(userAccountControl:1.2.840.113556.1.4.803:=2)))"; 
                break;
            case 30:
               query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(|(accountExpires=0)(accountExpires=9223372036854775807)))";
                break;
            case 31:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(scriptPath=*))";
                break;
            case 32:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(scriptPath=*)))";
                break;
            case 34:
                query = "(&(objectCategory=person)(objectClass=user)(userAccountControl:1.2.840.113556.1.4.803:=262144))";
                break;
            case 37:
                query = "(&(objectCategory=person)(objectClass=user)(pwdLastSet=0))";
                break;
            case 39:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(primaryGroupID=513)(!(memberOf=*)))";
                break;
            case 41:
                query = "(&(objectCategory=person)(objectClass=user)(msRTCSIP-UserEnabled=TRUE))";
                break;
            case 42:
                boolean excludeNotConfiguredUsers = false;
                if(isPreviewQuery) {
                    valStr = ((AdmpInput) inputList.get(0)).getValue();
                } else {
                    valStr = getReportInputValue(reportMappingID);
                }
                if (valStr != null) {
                    excludeNotConfiguredUsers = Boolean.parseBoolean(valStr);
                }
                if (excludeNotConfiguredUsers) {
                    query = "(&(objectCategory=person)(objectClass=user)((msRTCSIP-UserEnabled=FALSE)))";
                } else {
                    query = "(&(objectCategory=person)(objectClass=user)(!(msRTCSIP-UserEnabled=TRUE)))";
                }
                break;
            //GROUP REPORTS
            case 101:
                query = "(&(objectcategory=group)(objectClass=group)(groupType:1.2.840.113556.1.4.803:=2147483648))";
                break;
            case 102:
                query = "(&(objectCategory=group)(objectClass=group)(!(groupType:1.2.840.113556.1.4.803:=2147483648)))";
                break;
            case 103:
                String type="", scope="";
                if(isPreviewQuery) {
                    for (int i = 0; i < inputList.size(); i++) {
                        AdmpInput input = (AdmpInput) inputList.get(i);
                        if(input.getName().equalsIgnoreCase("type")) {
                            type = input.getValue();
                        } else if(input.getName().equalsIgnoreCase("scope")){
                            scope = input.getValue();
                        } 
                    }
                } else {
                crit = new Criteria(Column.getColumn("ADSMCRReportInputVals", "REPORT_MAPPING_ID"), reportMappingID, 0);
                dataObj = CommonUtil.getPersistence().get("ADSMCRReportInputVals", crit);
                itr = dataObj.getRows("ADSMCRReportInputVals");
                while(itr.hasNext()) {
                    row = (Row) itr.next();
                    prop = (String) row.get("PROPERTY");
                    if (prop.equalsIgnoreCase("type")) {
                        type = (String) row.get("VALUE");
                    } else if (prop.equalsIgnoreCase("scope")) {
                        scope = (String) row.get("VALUE");
                    } 
                }
                }
                String filter = "";
                byte scopeFilter = 0;
                if (scope.equalsIgnoreCase("Global")) {
                    scopeFilter = 2;
                } else if (scope.equalsIgnoreCase("Domain Local")) {
                    scopeFilter = 4;
                } else if (scope.equalsIgnoreCase("Universal")) {
                    scopeFilter = 8;
                }
                if (type.equalsIgnoreCase("Security")) {
                    long securityScopeFilter = 2147483648l + scopeFilter;
                    filter = "(groupType:1.2.840.113556.1.4.803:=" + securityScopeFilter + ")";
                } else {
                    filter = "(!(groupType:1.2.840.113556.1.4.803:=2147483648))(groupType:1.2.840.113556.1.4.803:=" + scopeFilter + ")";
                }
                query = "(&(objectCategory=group)(objectClass=group)"+filter+")";
                break;
            
            case 106:
                query = "(&(objectcategory=group)(managedBy=*))";
                break;
            case 107:
                query = "(&(objectcategory=group)(!managedBy=*))";
                break;
            case 109:
                query = "(objectcategory=group)";
                break;
            case 111:
                query = "(&(objectCategory=group)(objectClass=group)"+ getTimePeriodString(reportMappingID,inputList,"whenCreated",isPreviewQuery,rb)+")";
                break;
            case 112:
                query = "(&(isDeleted=TRUE)(objectClass=group)" + getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) + ")";
                break;
            case 113:
                query = "(&(objectCategory=group)(objectClass=group)"+ getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb)+")";
                break;
            //COMPUTER REPORTS
            case 201:
                String timeStampValue = getLastLDAPTimeStamp(reportMappingID, inputList, isPreviewQuery, rb);
                if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                    query = "(&(objectClass=computer)(objectCategory=computer)(&(|(!lastlogon=*)(lastlogon<=" + timeStampValue + "))(|(!lastlogontimestamp=*)(lastlogontimestamp<=" + timeStampValue + "))))";
                } else {
                    query = "(&(objectClass=computer)(objectCategory=computer)(|(!lastlogon=*)(lastlogon<=" + timeStampValue + ")))";
                }
                break;
            case 202:
                query = "(&(objectCategory=computer)(objectClass=computer)(userAccountControl:1.2.840.113556.1.4.803:=4096))";
                break;
            case 203:
                query = "(&(objectCategory=computer)(objectClass=computer)(userAccountControl:1.2.840.113556.1.4.803:=2))";
                break;
            case 204:
                query = "(&(objectCategory=computer)(objectClass=computer)(userAccountControl:1.2.840.113556.1.4.803:=8192))";
                break;
            case 205:
                query = "(&(objectCategory=computer)(objectClass=computer)(userAccountControl:1.2.840.113556.1.4.803:=524288))";
                break;
            case 207:
                query = "(&(objectCategory=computer)(objectClass=computer)"+ getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb)+")";
                break;
            case 208:
                query = "(&(objectCategory=computer)(objectClass=computer)(managedBy=*))";
                break;
            case 209:
                query = "(&(objectCategory=computer)(objectClass=computer)(!(managedBy=*)))";
                break;
            case 210:
                query = "(&(objectCategory=computer)(objectClass=computer))";
                break;
            case 211:
                query = "(&(objectCategory=computer)(objectClass=computer)"+ getTimePeriodString(reportMappingID,inputList,"whenCreated",isPreviewQuery,rb)+")";
                break;
            case 212:
                query = "(&(isDeleted=TRUE)(objectClass=computer)" + getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) + ")";
                break;
            case 213:
                timeStampValue = getLastLDAPTimeStamp(reportMappingID, inputList, isPreviewQuery, rb);
                if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                    query = "(&(objectCategory=computer)(objectClass=computer)(|(lastLogon>=" + timeStampValue + ")(&(lastlogontimestamp=*)(lastlogontimestamp>=" + timeStampValue + "))))";
                } else {
                    query = "(&(objectCategory=computer)(objectClass=computer)(lastLogon>=" + timeStampValue + "))";
                }
                break;
            case 214:
                query = "(&(objectCategory=msFVE-RecoveryInformation))";
                break;
            case 216:
                query = "(&(objectCategory=msFVE-RecoveryInformation))";
                break;
            case 217:
                query = "(&(objectCategory=computer)(objectClass=computer)(!(userAccountControl:1.2.840.113556.1.4.803:=2)))";
                break;
            //EXCHANGE REPORTS
            case 403:
                query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(!(msExchVersion=*))(|(homeMDB=*)(msExchHomeServerName=*))(|(!(msExchOmaAdminWirelessEnable=*))(!(msExchOmaAdminWirelessEnable:1.2.840.113556.1.4.803:=2))))";
                break;
            case 404:
                query = "";
                break;
            case 405:
                query = "(&(objectCategory=Group)(mailNickname=*))";
                break;
            case 410:
                query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(|(homeMDB=*)(msExchHomeServerName=*)(targetAddress=*))(!(authOrig=*))(!(unauthOrig=*)))";
               break;
            case 411:
                query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(|(homeMDB=*)(msExchHomeServerName=*)(targetAddress=*))(|(authOrig=*)(unauthOrig=*)(dLMemSubmitPerms=*)(dLMemRejectPerms=*)))";
                break;
            case 413 :
                query="";
                break;
            case 414 :
                query="";
                break;
            case 415:
                query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(|(homeMDB=*)(msExchHomeServerName=*)(targetAddress=*))(msExchHideFromAddressLists=TRUE))";
                break;
            case 420:
                String domainname;
                if(isPreviewQuery) {
                    domainname = ((AdmpInput) inputList.get(0)).getValue();
                } else {
                    domainname = getReportInputValue(reportMappingID);
                }
                query = "(&(objectcategory=person)(objectClass=user)(proxyAddresses=*"+escapeLDAPFilterValue(domainname)+"*))";
                break;
            case 421:
                if(isPreviewQuery) {
                    domainname = ((AdmpInput) inputList.get(0)).getValue();
                } else {
                    domainname = getReportInputValue(reportMappingID);
                }
                query = "(&(objectcategory=group)(objectClass=group)(proxyAddresses=*"+escapeLDAPFilterValue(domainname)+"*))";
                break;
            case 423:
                query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(targetAddress=*))";
                break;
            case 424:
                query = "";
                break;
            case 425:
                query = "";
                break;
            case 426:
                query = "";
                break;
            case 427:
                query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(|(homeMDB=*)(msExchHomeServerName=*))(msExchOmaAdminWirelessEnable:1.2.840.113556.1.4.803:=2))";
                break;
            case 428:
                query = "(objectCategory=person)(objectClass=user)(|(!mailnickname=*)(&(!homeMDB=*)(!msExchHomeServerName=*)))";
                break;
            case 429:
                query = "(&(objectCategory=person)(objectClass=user)(!cn=SystemMailbox{*)(mailnickname=*)(msExchVersion=*)(|(homeMDB=*)(msExchHomeServerName=*))(!(msExchOmaAdminWirelessEnable:1.2.840.113556.1.4.803:=4)))";
                break;
            case 430:
                query = "(&(objectCategory=person)(objectClass=user)(!cn=SystemMailbox{*)(mailnickname=*)(msExchVersion=*)(|(homeMDB=*)(msExchHomeServerName=*))(msExchOmaAdminWirelessEnable:1.2.840.113556.1.4.803:=4))";
                break;
            //GROUP POLICY REPORTS
            case 503:
                query = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer))";
                break;
            case 504:
                query = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)" + getTimePeriodString(reportMappingID,inputList,"whenCreated",isPreviewQuery,rb) + ")";
                break;
            case 505:
                query = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)" + getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) +")";
                break;
            case 506:
                query = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)(flags=3))";
                break;
            //MISCELLANEOUS REPORTS
            case 601:
                query = "(&(objectClass=printQueue)(objectCategory=printQueue))";
                break;   
            //OU REPORTS   
            case 701:
                query = "(&(objectCategory=OrganizationalUnit)(objectClass=organizationalUnit))";
                break;
            case 702:
                query = "(&(objectCategory=OrganizationalUnit)(objectClass=OrganizationalUnit)" + getTimePeriodString(reportMappingID,inputList,"whenCreated",isPreviewQuery,rb) + ")";
                break;
            case 703:
                query = "(&(objectCategory=OrganizationalUnit)(objectClass=OrganizationalUnit)" + getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) + ")";
                break;
            case 705:
                query = "(&(objectCategory=OrganizationalUnit)(objectClass=organizationalUnit)(gPLink=*LDAP*))";
                break;
            case 706:
                query = "(&(objectClass=OrganizationalUnit)(objectCategory=OrganizationalUnit)(gPOptions=1))";
               break;
            //CONTACT REPORTS
            case 901:
                query = "(&(objectCategory=person)(objectClass=contact))";
                break;
            case 902:
                query = "(&(objectCategory=person)(objectClass=contact)(mailnickname=*)(targetAddress=*))";
                break;
            case 903:
                query = "(&(isDeleted=TRUE)(objectClass=contact)" + getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) + ")";
                break;
            case 904:
                query = "(&(objectCategory=person)(objectClass=contact)" + getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) +")";
               break;
            case 905:
               query = "(&(objectCategory=person)(objectClass=contact)" + getTimePeriodString(reportMappingID,inputList,"whenCreated",isPreviewQuery,rb) +")";
               break;
        }
        return query;
    }

    private static String escapeLDAPFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
