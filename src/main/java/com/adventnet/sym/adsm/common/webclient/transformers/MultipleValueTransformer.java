/*
 * Turns a multi-valued report cell into one string: HTML for the on-screen view, or plain text
 * when isExport is true. The branch is chosen first by table name (three Exchange Online
 * permission tables), then by column name, with any table whose name starts with "CMA" sharing the
 * member-list branch. In view mode, a list longer than its trim size is cut down to one shortened
 * value. For two tables and the LICENSES/SERVICES columns, a "more" link is added whose onclick
 * passes the object id, column and table to a page script. Values placed in HTML go through
 * escapeHtml, while export text is joined without escaping.
 */
package com.adventnet.sym.adsm.common.webclient.transformers;

import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Transformers for the columns with multiple values</br>
 * Example: MEMBER_OF of groups
 */

public class MultipleValueTransformer implements Transformers {

    
    /**
     * Rendering the columns which contains multiple values
     * @param rb instance of the resource bundle
     * @param value Cell value
     * @param attributeProperties Properties of the column
     * @param inputValues Value for requesting for all columns of this value is only available for few columns
     * @param isExport Whether the file is exported or not
     * @return Rendered Cell value
     */
    @Override
    public Object renderCell(AdventNetResourceBundle rb, String columnName, Object value, HashMap attributeProperties, HashMap inputValues, boolean isExport){

        // The builder collects the whole cell; when no branch below matches, it stays empty and an
        // empty string is returned.
        StringBuilder tdCellValue=new StringBuilder();
        if(isExport){
            tdCellValue = new StringBuilder();
        }

        // TABLE_NAME must be present in attributeProperties, because it is dereferenced at once;
        // inputValues must also be non-null.
        String tableName=(String) attributeProperties.get("TABLE_NAME");
        String objectGuid=(String) inputValues.get("OBJECT_GUID");
        boolean isCMA = tableName.toUpperCase().startsWith("CMA");
        // Rows keyed by OBJECT_ID rather than OBJECT_GUID fall back to that key, so the "more"
        // link ids below still get an object identifier.
        if(objectGuid==null) {
            objectGuid=(String) inputValues.get("OBJECT_ID");
        }
        if(tableName.equalsIgnoreCase("ADSMExchOnlineFullPermission") || tableName.equalsIgnoreCase("ADSMExchOnlineSendAs") || tableName.equalsIgnoreCase("ADSMExchOnlineSendOnBehalf")){
                ArrayList<String> valuesList = (ArrayList<String>) value;
                if(valuesList != null && !valuesList.isEmpty()){
                    // With no TRIM_SIZE the limit is 1, so any list of two or more values is
                    // shortened in view mode. For example, ["A","B"] has size 2, which is greater
                    // than 1, so only "A" (trimmed) is shown.
                    int trimSize = 1;
                    if(attributeProperties.get("TRIM_SIZE")!=null){
                        // TRIM_SIZE must be stored as an Integer, or this cast throws.
                        trimSize = (Integer) attributeProperties.get("TRIM_SIZE");
                    }
                    if(!isExport){
                        if(valuesList.size()>trimSize){
                            rb.getString("admp.report.common.text.view_full_list");
                            // Only the first entry is shown, trimmed to
                            // RVC_MEMBER_OF_VALUE_TRIM_SIZE characters and then escaped; no "more"
                            // link is added for these tables.
                            tdCellValue.append(escapeHtml(ClientUtil.getTrimedString(valuesList.get(0),RVCConstants.RVC_MEMBER_OF_VALUE_TRIM_SIZE)));
                        }else{
                            String resultString = ClientUtil.getSemicolonSepString(valuesList);
                            tdCellValue.append(escapeHtml(resultString));
                        }
                    }else{
                        // Export output gets the full list joined by
                        // ClientUtil.getSemicolonSepString, with no HTML escaping and no trimming.
                        tdCellValue.append(ClientUtil.getSemicolonSepString(valuesList));
                    }
                }else{
                    if(!isExport){
                        tdCellValue.append("-");
                    }else{
                        tdCellValue.append("-");
                    }
                }
        }else{
            // The isCMA flag sends every column of a CMA-prefixed table here, whatever the column
            // name is.
            if(columnName.equalsIgnoreCase("MEMBER_OF") || columnName.equalsIgnoreCase("GROUP_MEMBEROF_OBJECTGUID") || columnName.equalsIgnoreCase("MEMBERS") || columnName.equalsIgnoreCase("DISPLAY_MEMBERS") ||
                    columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID") || columnName.equalsIgnoreCase("MEMBEROF_LOCATION") || columnName.equalsIgnoreCase("GPO_LINK_OBJECT") ||
                    columnName.equalsIgnoreCase("REJECT_MESSAGES_FROM") || columnName.equalsIgnoreCase("ACCEPT_MESSAGES_FROM") || columnName.equalsIgnoreCase("SEND_ON_BEHALF") ||
                    columnName.equalsIgnoreCase("EMAIL_PROXY_ADDRESSES") || columnName.equalsIgnoreCase("PROXY_ADDRESSES")  || columnName.equalsIgnoreCase("SEND_AS") ||
                    columnName.equalsIgnoreCase("FULL_PERMISSION") || columnName.equalsIgnoreCase("LOG_ON") || columnName.equalsIgnoreCase("LOG_OFF") || columnName.equalsIgnoreCase("START_UP") || columnName.equalsIgnoreCase("SHUT_DOWN") || columnName.equalsIgnoreCase("MEMBEROF_DN") || isCMA) {
                ArrayList<String> valuesList = (ArrayList<String>) value;
                if(valuesList != null && !valuesList.isEmpty()){
                    int trimSize = 1;
                    if(attributeProperties.get("TRIM_SIZE")!=null){
                        trimSize = (Integer) attributeProperties.get("TRIM_SIZE");
                    }
                    if(!isExport){
                        if(valuesList.size()>trimSize){
                            // "-" is kept when every entry in the list is null.
                            String clientValue = "-";
                            // The loop picks the first non-null value rather than index 0. For
                            // example, [null,"G1","G2"] renders "G1".
                            for(int i=0; i<valuesList.size(); i++){
                                if(valuesList.get(i)!=null){
                                    clientValue = ClientUtil.getTrimedString(valuesList.get(i),RVCConstants.RVC_MEMBER_OF_VALUE_TRIM_SIZE);
                                    break;
                                }
                            }
                            tdCellValue.append(escapeHtml(clientValue));
                            // The match is case-sensitive, and it is the only table in this branch
                            // that gets the "more" link.
                            if(tableName.equals("O365UserProxyAddressesMapping")){
                                String moreToolTipText = rb.getString("admp.report.common.text.view_full_list");
                                tdCellValue.append("<a id=\"more_"+columnName+"_"+objectGuid+"\" class=\"greenlinktxt\" href=\"javascript:void(0)\" alt=\""+moreToolTipText+"\" title=\""+moreToolTipText+"\" onclick=\"showMore('"+objectGuid+"','"+columnName+"','"+tableName+"')\">");
                                // The count is the full list size, not the number hidden, so a
                                // 5-item list shows "more...(5)".
                                tdCellValue.append("more...("+valuesList.size()+")");
                                tdCellValue.append("</a>");
                            }
                        }else{
                            String resultString = ClientUtil.getSemicolonSepString(valuesList);
                            tdCellValue.append(escapeHtml(resultString));
                        }
                    }else{
                        tdCellValue.append(ClientUtil.getSemicolonSepString(valuesList));
                    }
                }else{
                    if(!isExport){
                        tdCellValue.append("-");
                    }else{
                        tdCellValue.append("-");
                    }
                }
            }else if(columnName.equalsIgnoreCase("EMAIL_Address") || columnName.equalsIgnoreCase("DOMAIN_NAME")){
                if (columnName.equalsIgnoreCase("DOMAIN_NAME")) {

                    // The value must be a non-null list of Strings. The output starts with ">" and
                    // ends with "</span>" rather than being a complete element.
                    ArrayList domainList = (ArrayList) value;
                    tdCellValue.append(">");
                    // An empty domain list means no restriction, so the localized "all domains"
                    // text is shown.
                    if(domainList.isEmpty()){
                        tdCellValue.append(rb.getString("admp.reports.schedule_reports.scheduler.all_domains"));
                    }else{
                        for(int index=0;index<domainList.size();index++){
                            String domainName = (String)domainList.get(index);
                            if(index!=0){
                                tdCellValue.append(", ");
                            }
                            tdCellValue.append(escapeHtml(domainName));
                        }
                    }
                    tdCellValue.append("</span>");
                }else{
                    ArrayList notificationIds = (ArrayList) value;
                    // Zero or one address is written out as-is; with zero, only ">" is emitted.
                    if(notificationIds.size()<2){
                        tdCellValue.append(">");
                        for(int k=0;k<notificationIds.size();k++){
                            String mail_id = (String)notificationIds.get(k);
                            if(k!=0){
                                tdCellValue.append(", ");
                            }
                            tdCellValue.append(escapeHtml(mail_id));
                        }
                    }else{
                        // With two or more addresses, the full list from StrUtil.getString goes
                        // into both alt and title, and the visible text is the first address plus
                        // "...". For example, ["a@x","b@x"] displays "a@x...".
                        tdCellValue.append(" alt=\""+escapeHtml(StrUtil.getString(notificationIds).toString())+"\" title=\""+escapeHtml(StrUtil.getString(notificationIds).toString())+"\">");
                        tdCellValue.append(escapeHtml(notificationIds.get(0))+"...");
                    }

                }
            }else if(columnName.equalsIgnoreCase("LICENSES") || columnName.equalsIgnoreCase("SERVICES")){
                ArrayList<String> valuesList = (ArrayList) value;
                // In this branch the link id always uses OBJECT_ID, even when OBJECT_GUID was
                // found above.
                objectGuid=(String) inputValues.get("OBJECT_ID");
                int trimSize = 1;
                if(attributeProperties.get("TRIM_SIZE")!=null){
                    trimSize = (Integer) attributeProperties.get("TRIM_SIZE");
                }
                if(valuesList != null && !valuesList.isEmpty()){
                    if(columnName.equalsIgnoreCase("LICENSES")){
                        // Duplicate licenses are removed while keeping first-seen order, and the
                        // caller's list is changed in place. For example, [E3,E5,E3] becomes
                        // [E3,E5].
                        Set<String> s = new LinkedHashSet<String>(valuesList);
                        valuesList.clear();
                        valuesList.addAll(s);
                    }
                    // Everything after this call reads valuesList, so any in-place change made by
                    // getUserFriendlyValues is what gets rendered and counted.
                    O365MgmtHandler.getUserFriendlyValues(valuesList, columnName, rb);
                    if(!isExport){
                        if(valuesList.size()>trimSize){
                            // Unlike the member branch, the whole semicolon-joined string is
                            // trimmed here, not just the first value.
                            tdCellValue.append(escapeHtml(ClientUtil.getTrimedString(ClientUtil.getSemicolonSepString(valuesList),RVCConstants.RVC_MEMBER_OF_VALUE_TRIM_SIZE)));
                            String moreToolTipText = rb.getString("admp.report.common.text.view_full_list");
                            tdCellValue.append("<a id=\"more_"+columnName+"_"+objectGuid+"\" class=\"greenlinktxt\" href=\"javascript:void(0)\" alt=\""+moreToolTipText+"\" title=\""+moreToolTipText+"\" onclick=\"showDetailedServices('"+objectGuid+"','"+columnName+"','"+tableName+"')\">");
                            tdCellValue.append(rb.getString("admp.reports.common.text.more")+"..."+"("+valuesList.size()+")");
                            tdCellValue.append("</a>");
                        }else{
                            tdCellValue.append(escapeHtml(ClientUtil.getSemicolonSepString(valuesList)));
                        }
                    }else{
                        tdCellValue.append(ClientUtil.getSemicolonSepString(valuesList));
                    }
                }else{
                    // An empty or null list renders "-" in both view and export modes.
                    tdCellValue.append("-");
                }
            } else if(columnName.equalsIgnoreCase("OBJECT_PROPERTIES")){
            	 // The builder is replaced, so this branch's output stands alone.
            	 tdCellValue = new StringBuilder();
            	 String taskId = (String) inputValues.get("DELAYED_TASK_ID");
            	 if(!isExport){
	            	 // The view shows only a link; showDetails receives DELAYED_TASK_ID so the
	            	 // page can fetch the properties on demand.
	            	 tdCellValue.append("<a id=\"" + "show_prop" + taskId	+ "\" class='greenlinktxt' onclick=\"javascript:showDetails('"	+ taskId + "')\" href=\"javascript:void(0)\">" + rb.getString("admp.deleg.hdt_deleg.hdt_reports.view_properties") + "</a>");
            	 }
            	 else{
            		// Export writes the raw value's toString, so the value must be non-null here.
            		String objProps = value.toString() ; 
            		tdCellValue.append(objProps);
            	 }
            }
        }
        return (tdCellValue.toString());

    }

    /**
     * String.valueOf turns null into "null" instead of throwing. Five characters are replaced by
     * entities, so "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
