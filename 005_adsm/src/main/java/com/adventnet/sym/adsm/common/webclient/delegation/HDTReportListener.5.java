package com.adventnet.sym.adsm.common.webclient.delegation;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import org.json.JSONObject;

public class HDTReportListener {
    
    private static String productHome = null;
    private static String basepath = null;
    AdventNetResourceBundle rb = null;

    /**
     * Flattens resultList into one Hashtable per report row, keyed by ATTRIB_ID, for OU based
     * delegation. Rows are added per technician, per app id, per domain and per role or OU entry.
     * Any exception stops the walk and leaves the rows gathered so far in dataSourceList.
     */
    private void updateDataSource(ArrayList attributeList, JSONObject resultList, ArrayList dataSourceList){
        try {
            Iterator ite = resultList.keys();
            while(ite.hasNext()){
                String hdtLoginId = (String)ite.next();
                JSONObject resultRow = (JSONObject)resultList.get(hdtLoginId);
                Hashtable iamAppIdVsDomainNames = (Hashtable)resultRow.get(Integer.toString(19008));
                Enumeration iamAppIds = iamAppIdVsDomainNames.keys();
                while(iamAppIds.hasMoreElements()){
                    int iamAppId = (Integer) iamAppIds.nextElement();
                    ArrayList<String> domains = (ArrayList<String>)iamAppIdVsDomainNames.get(iamAppId);
                    // Apps with no domains are skipped, so a technician whose domain lists are all
                    // empty adds no rows at all.
                    if(domains.size() == 0){continue;}
                    String iamAppName = "";
                    if(iamAppId == 3){
                        iamAppName = rb.getString("admp.mgmt.fc_layout.common.text_o365");
                    }else if(iamAppId == 2){
                        iamAppName = rb.getString("admp.mgmt.fc_layout.common.gsuite");
                    }

                    for(int j = 0;j<domains.size();j++){
                        // This starts empty, so without a driving attribute the do-while runs
                        // once.
                        ArrayList roleOrOUSet = new ArrayList();
                        Integer roleOrOUAttribId = 0;
                        // The loop stops at the first match, so when both 19009 and 19010 are
                        // present the one earlier in attributeList drives the expansion.
                        for(int k=0; k<attributeList.size(); k++)
                        {
                            Properties prop = (Properties) attributeList.get(k);
                            Integer attribId = (Integer) prop.get("ATTRIB_ID");
                            if(attribId.equals(19009) || attribId.equals(19010)){
                                roleOrOUAttribId = attribId;
                                break;
                            }
                        }
                        // The first attribute found, 19009 or 19010, decides how many rows a
                        // domain expands into. If neither is selected, roleOrOUAttribId stays 0
                        // and every domain yields exactly one row.
                        if(roleOrOUAttribId != 0){
                            Hashtable domainHash = (Hashtable)resultRow.get(roleOrOUAttribId.toString());
                            roleOrOUSet = (ArrayList)domainHash.get(domains.get(j));
                            // For app ids 3 and 2, a domain missing from the role or OU table
                            // falls back to an empty list. That still gives one row through the
                            // do-while.
                            if(roleOrOUSet==null && (iamAppId == 3 || iamAppId == 2)){
                                roleOrOUSet = new ArrayList();
                            }
                        }
                        int roleIndx = 0;
                        // This is a do-while, so each domain emits at least one row even when
                        // roleOrOUSet is empty. With a non-empty set it emits one row per entry,
                        // and roleIndx picks that entry for attributes 19009 and 19010.
                        do{
                            Hashtable dataRow = new Hashtable();
                            for(int k=0; k<attributeList.size(); k++) 
                            {
                                Properties prop = (Properties) attributeList.get(k);
                                Integer attribId = (Integer) prop.get("ATTRIB_ID");
                                String value = "";
                                if(attribId.equals(19006)){
                                    value = (String)resultRow.get(attribId.toString());
                                }else if(!attribId.equals(19006)){
                                    if(attribId.equals(19008)){
                                        value = domains.get(j);
                                        // App ids with a label get it appended in parentheses, for
                                        // example "corp.com (label)". Other ids leave the domain
                                        // bare.
                                        if(iamAppName.length()>0){
                                            value = value+" ("+iamAppName+")";
                                        }
                                    }else if(attribId.intValue()==19026 && (iamAppId == 3 || iamAppId == 2)){
                                        Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                        ArrayList delegatedDomains = (ArrayList)hash.get(domains.get(j));
                                        value = "";
                                        if(delegatedDomains != null){
                                            // Delegated domains are joined with ", " in list
                                            // order. An empty or missing list shows "-", so the
                                            // cell is never blank.
                                            for(String domain : (ArrayList<String>)delegatedDomains) {
                                                if(value.length()>0){
                                                    value = value+", ";
                                                }
                                                value = value+domain;
                                            }
                                        }
                                        if(value.equals("")){
                                            value = "-";
                                        }
                                    }else{
                                        int attribIamAppId = (Integer) prop.get("IAMAPP_ID");
                                        // Per-domain values are filled only when the row holds the
                                        // attribute and the attribute's IAMAPP_ID matches the
                                        // current app id. Otherwise the cell stays "", so columns
                                        // of another app come out blank.
                                        if(resultRow.has(attribId.toString()) && resultRow.get(attribId.toString()) != null && iamAppId == attribIamAppId){
                                            if(attribId.intValue()==19007 || attribId.intValue()==19021){
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                value = (String) hash.get(domains.get(j));
                                                // The lookup tries the exact domain first, then the
                                                // "All Domains" entry, then "-". The order matters,
                                                // because a per-domain setting overrides the
                                                // catch-all.
                                                if(value == null){
                                                    value = (String) hash.get("All Domains");
                                                    if(value == null){
                                                        value = "-";
                                                    }
                                                }
                                                // Boolean strings are compared without regard to
                                                // case and swapped for localized labels. Any other
                                                // text passes through unchanged.
                                                if(value.equalsIgnoreCase("true")){
                                                    value = rb.getString("admp.mgmt.common.text.enabled");
                                                }else if(value.equalsIgnoreCase("false")){
                                                    value = rb.getString("admp.deleg.hdd_reports.hdt_reports.impersonate_admin_no");
                                                }
                                            }else if(attribId.intValue()==19023 || attribId.intValue()==19022 || attribId.intValue()==19024 || attribId.intValue()==19099){
                                                value =  (String)resultRow.get(attribId.toString());
                                            }else if(attribId.intValue()==19025){
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                ArrayList valuesList = (ArrayList)hash.get(domains.get(j));
                                                if(valuesList != null && !valuesList.isEmpty()){
                                                    JSONObject skuIdDet = (JSONObject)valuesList.get(0);
                                                    // When the first entry carries
                                                    // ALL_LICENSES_SELECTED, that value alone is shown
                                                    // and the rest of the list is ignored. Otherwise
                                                    // every entry joins as sku id followed by services,
                                                    // separated by "; ".
                                                    if(skuIdDet.has("ALL_LICENSES_SELECTED")){
                                                        value =  (String)skuIdDet.getString("ALL_LICENSES_SELECTED");
                                                    }else{
                                                        Iterator valuesIterator = valuesList.iterator();
                                                        while(valuesIterator.hasNext()){
                                                            JSONObject jsonObj = (JSONObject)valuesIterator.next();
                                                            if(value.length()>0){
                                                                value = value+"; ";
                                                            }
                                                            value = value+jsonObj.getString("ACCOUNT_SKU_ID")+jsonObj.getString("SERVICES");
                                                        }
                                                    }
                                                }else{                                                    
                                                        value = "-";
                                                }
                                            }else if(attribId.equals(19009) || attribId.equals(19010)){
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                ArrayList valueSet = (ArrayList)hash.get(domains.get(j));
                                                // This indexes by roleIndx with no fallback. It
                                                // relies on the list having at least as many entries
                                                // as the set that drives the loop.
                                                value =  (String)valueSet.get(roleIndx);
                                            }else if(attribId.equals(19018) || attribId.equals(19011)  || attribId.equals(19012) || attribId.equals(19013) ){
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                Hashtable hashValue = (Hashtable)hash.get(domains.get(j));
                                                if(hashValue== null){
                                                    hashValue = (Hashtable)hash.get("All Domains");
                                                }
                                                if (hashValue != null) {
                                                    // Each category is rendered as underlined HTML
                                                    // markup followed by a line break, so the report
                                                    // cell must interpret markup. Hashtable gives no
                                                    // fixed order for categories.
                                                    for(Object tempCategory : hashValue.keySet()){
                                                        String hValue = (String)hashValue.get(tempCategory.toString()); 
                                                        value = value+"<U>"+tempCategory.toString()+"</U>:"+hValue+"<br/>";
                                                    }
                                                }else{  
                                                    // With no per-domain or "All Domains" table, 19018
                                                    // shows the all-templates label, while 19011 to
                                                    // 19013 show empty text.
                                                    if(hashValue == null && attribId.equals(19018)){
                                                        value = rb.getString("admp.deleg.hdt_deleg.hdt_export.all_templates");
                                                    }else{
                                                        value = "";
                                                    }
                                                }
                                            }else{
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                value = (String) hash.get(domains.get(j));
                                                // An empty string is treated like a missing value
                                                // and falls back to "All Domains". A domain shown as
                                                // "-" forces "-" even when "All Domains" has a
                                                // value.
                                                if(value == null || value.equals("")){
                                                    value = (String) hash.get("All Domains");
                                                    if(domains.get(j).equalsIgnoreCase("-")){
                                                        value = "-";
                                                    }
                                                }
                                                // A value still empty after the fallbacks becomes
                                                // the localized "all" text for 19010 and stays empty
                                                // for every other attribute.
                                                if(value == null || value.equals("")){
                                                    if(attribId.equals(19010)){
                                                        value = rb.getString("admp.common.text.all");
                                                    }else{
                                                        value="";
                                                    } 
                                                }
                                            }
                                        }
                                    }
                                }
                                // Every selected attribute gets a key in the row, even when its
                                // value is empty.
                                dataRow.put(attribId, value);
                            }
                            roleIndx++;
                            dataSourceList.add(dataRow);
                        }while(roleIndx < roleOrOUSet.size());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and exports the helpdesk technician report. Nothing is exported when no rows result.
     * Every exception is caught and printed, so callers get no error signal.
     */
    public void exportReportForHDTReport(String reportFileName, String reportName, Integer reportId, String format,  Long loginId, AdventNetResourceBundle rb, HttpServletResponse response,HttpServletRequest request,HashMap inputs) {
        try {
            Locale locale = I18NUtil.getDefaultLocale(request);
            boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
            inputs.put("date", DateTimeUtil.getDateFormat(loginId).format(System.currentTimeMillis()));
            inputs.put("Description", rb.getString("admp.reports_export.pageheader.description"));
            inputs.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
            inputs.put("title",rb.getString("admp.deleg.hdd_reports.hdt_reports.hdt_reports"));
            inputs.put("Page", rb.getString("admp.reports_export.pagefooter.page")); 
            // The field is set before updateDataSource runs, which reads labels through it.
            this.rb = rb;
            // product.home is preferred, with server.home as the fallback. The report template
            // path is built under webapps/adsm/jasperreports/jrxml.
            productHome = System.getProperty("product.home");
            if(productHome==null)
            {
                productHome = System.getProperty("server.home");
            }
            basepath = productHome + File.separator + "webapps" + File.separator + "adsm" + File.separator;
            reportFileName = basepath+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
            ArrayList attributeList = new ArrayList();
            // Attribute 19006 is always the first column, ahead of the user's chosen view columns.
            attributeList.add(ReportAttributeHandler.getInstance().getAttributeProps(Integer.toString(19006)));
            attributeList.addAll(ReportAttributeHandler.getInstance().getViewColumn(reportId,loginId));
            // This call is expected to place resultList on the request, and that is read just
            // below.
            setReportRows(request,attributeList,false,true);
            JSONObject resultList = (JSONObject)request.getAttribute("resultList");
            ArrayList dataSourceList = new ArrayList();
            ArrayList printList = new ArrayList();
            // The OU based path may emit several rows per domain. The inline path below emits
            // exactly one row per domain and has no role or OU expansion.
            Boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            if(isOUBasedDelegation){
                updateDataSource(attributeList, resultList, dataSourceList);
            }else{
                // This mirrors updateDataSource with roleIndx fixed, so there is one row per
                // domain. Changes to value rules must be made in both places.
                Iterator ite = resultList.keys();
                while(ite.hasNext()){
                    String hdtLoginId = (String)ite.next();
                    JSONObject resultRow = (JSONObject)resultList.get(hdtLoginId);
                    Hashtable iamAppIdVsDomainNames = (Hashtable)resultRow.get(Integer.toString(19008));
                    Enumeration iamAppIds = iamAppIdVsDomainNames.keys();
                    while(iamAppIds.hasMoreElements()){
                        int iamAppId = (Integer) iamAppIds.nextElement();
                        ArrayList<String> domains = (ArrayList<String>)iamAppIdVsDomainNames.get(iamAppId);
                        if(domains.size() == 0){continue;}
                        String iamAppName = "";
                        if(iamAppId == 3){
                            iamAppName = rb.getString("admp.mgmt.fc_layout.common.text_o365");
                        }else if(iamAppId == 2){
                            iamAppName = rb.getString("admp.mgmt.fc_layout.common.gsuite");
                        }
                        for(int j = 0;j<domains.size();j++){
                            Hashtable dataRow = new Hashtable();
                            for(int k=0; k<attributeList.size(); k++) 
                            {
                                Properties prop = (Properties) attributeList.get(k);
                                Integer attribId = (Integer) prop.get("ATTRIB_ID");
                                String value = "";
                                if(attribId.equals(19006)){
                                    value = (String)resultRow.get(attribId.toString());
                                }else if(!attribId.equals(19006)){
                                    if(attribId.equals(19008)){
                                        value = domains.get(j);
                                        if(iamAppName.length()>0){
                                            value = value+" ("+iamAppName+")";
                                        }
                                    }else if(attribId.intValue()==19026 && (iamAppId == 3 || iamAppId == 2)){
                                        Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                        ArrayList delegatedDomains = (ArrayList)hash.get(domains.get(j));
                                        value = "";
                                        if(delegatedDomains != null){
                                            for(String domain : (ArrayList<String>)delegatedDomains) {
                                                if(value.length()>0){
                                                    value = value+", ";
                                                }
                                                value = value+domain;
                                            }
                                        }
                                        if(value.equals("")){
                                            value = "-";
                                        }
                                    }else{
                                        int attribIamAppId = (Integer) prop.get("IAMAPP_ID");
                                        if(resultRow.has(attribId.toString()) && resultRow.get(attribId.toString()) != null && iamAppId == attribIamAppId){
                                            if(attribId.intValue()==19007 || attribId.intValue()==19021){
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                value = (String) hash.get(domains.get(j));
                                                if(value == null){
                                                    value = (String) hash.get("All Domains");
                                                    if(value == null){
                                                        value = "-";
                                                    }
                                                }
                                                if(value.equalsIgnoreCase("true")){
                                                    value = rb.getString("admp.mgmt.common.text.enabled");
                                                }else if(value.equalsIgnoreCase("false")){
                                                    value = rb.getString("admp.deleg.hdd_reports.hdt_reports.impersonate_admin_no");
                                                }
                                            }else if(attribId.intValue()==19023 || attribId.intValue()==19022 || attribId.intValue()==19024 || attribId.intValue()==19099){
                                                value =  (String)resultRow.get(attribId.toString());
                                            }else if(attribId.intValue()==19025){
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                ArrayList valuesList = (ArrayList)hash.get(domains.get(j));
                                                if(valuesList != null && !valuesList.isEmpty()){
                                                    JSONObject skuIdDet = (JSONObject)valuesList.get(0);
                                                    if(skuIdDet.has("ALL_LICENSES_SELECTED")){
                                                        // This path uses toString, so a non-string
                                                        // ALL_LICENSES_SELECTED value is still shown. The OU
                                                        // path uses getString instead.
                                                        value =  skuIdDet.get("ALL_LICENSES_SELECTED").toString();
                                                    }else{
                                                        Iterator valuesIterator = valuesList.iterator();
                                                        while(valuesIterator.hasNext()){
                                                            JSONObject jsonObj = (JSONObject)valuesIterator.next();
                                                            if(value.length()>0){
                                                                value = value+"; ";
                                                            }
                                                            value = value+jsonObj.getString("ACCOUNT_SKU_ID")+jsonObj.getString("SERVICES");
                                                        }
                                                    }
                                                }else{                                                    
                                                        value = "-";
                                                }
                                            }else if(attribId.equals(19018) || attribId.equals(19011)  || attribId.equals(19012) || attribId.equals(19013) ){
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                Hashtable hashValue = (Hashtable)hash.get(domains.get(j));
                                                if(hashValue== null){
                                                    hashValue = (Hashtable)hash.get("All Domains");
                                                }
                                                if (hashValue != null) {
                                                    for(Object tempCategory : hashValue.keySet()){
                                                        String hValue = (String)hashValue.get(tempCategory.toString()); 
                                                        value = value+"<U>"+tempCategory.toString()+"</U>:"+hValue+"<br/>";
                                                    }
                                                }else{  
                                                    if(hashValue == null && attribId.equals(19018)){
                                                        value = rb.getString("admp.deleg.hdt_deleg.hdt_export.all_templates");
                                                    }else{
                                                        value = "";
                                                    }
                                                }
                                            }else{
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                value = (String) hash.get(domains.get(j));
                                                if(value == null || value.equals("")){
                                                    value = (String) hash.get("All Domains");
                                                    if(domains.get(j).equalsIgnoreCase("-")){
                                                        value = "-";
                                                    }
                                                }
                                                if(value == null || value.equals("")){
                                                    if(attribId.equals(19010)){
                                                        value = rb.getString("admp.common.text.all");
                                                    }else{
                                                        value="";
                                                    } 
                                                }
                                            }
                                        }
                                    }
                                }
                                dataRow.put(attribId, value);
                            }
                            dataSourceList.add(dataRow);
                        }
                    }
                }
            }
            // The row count is recorded before the empty check, so a count of 0 is still set when
            // nothing is exported.
            setExportRowCount(dataSourceList.size());
            if(!dataSourceList.isEmpty())
            {
                ReportJRDataSource dataSource = new ReportJRDataSource(dataSourceList,new Hashtable(),showSerialNo,ReportExportUtil.STARTING_SERIAL_NUMBER);
                JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
                reportName = JRFieldDesignUtil.getReportName(reportName, rb);
                jasperDesign.setName(reportName);
                setPDFFontForTitleBand(format,jasperDesign,locale,loginId);
                // Only pdf and html keep pagination. Every other format is filled as one
                // continuous page.
                if(format.toLowerCase().indexOf("pdf")!=-1 || format.toLowerCase().indexOf("html")!=-1){
                    inputs.put("IS_IGNORE_PAGINATION",Boolean.FALSE);
                }else{
                    inputs.put("IS_IGNORE_PAGINATION",Boolean.TRUE);
                }
                JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
                JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
                Hashtable columnWidths = JRDesignUtil.calculateWidth(attributeList,dataSourceList,new Hashtable(),format,null,new Hashtable(),-1,true,showSerialNo,false,rb);
                // maxColumnWidth is removed before the emptiness check, so only real column
                // entries decide whether the data bands or the no-data band are built.
                Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");
                if(widthValue!=null){
                	// The page column width is the widest total plus 2 per column for padding,
                	// counting one extra column. For example, a total of 500 with 6 columns gives
                	// 500 + 7 * 2 = 514.
                	int pageColumnWidth = widthValue.intValue()+(columnWidths.size()+1)*2;	//adding 2 per column for the padding
                	jasperDesign.setColumnWidth(pageColumnWidth);
                	// The page width adds 60 to the column width for the margins, so a column
                	// width of 514 gives a page of 574.
                	jasperDesign.setPageWidth(pageColumnWidth+60);							//page width includes the margins
                }
                if(!columnWidths.isEmpty()){
                    JRDesignUtil.fillBandForHDTReport(columnWidths,jasperDesign,headerBand,detailBand,attributeList,format,null,0,rb,loginId,showSerialNo,locale);
                }else{  //when width is empty  fill bands with no data found information
                    JRDesignUtil.fillNoDataBand(jasperDesign,detailBand,format,rb,locale);
                }
                boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx(); //whether the title and page header bands are left out of xlsx files
                // For csv, and for xlsx when the setting says so, the title and page header
                // elements are cleared. The page footer is cleared for both formats.
                if(format.toLowerCase().indexOf("xlsx")!=-1 || format.toLowerCase().indexOf("csv")!=-1 ){   //in xlsx and csv formats removing title header band,page footer band
                    if(format.toLowerCase().indexOf("csv")!=-1 || exportDisableTitleHeaderBandXlsx){
                        JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
                        JRElement[] elements = titleBand.getElements();
                        // Elements are taken from a copied array first, so removing them while
                        // looping does not skip any.
                        for(int i = 0;i<elements.length;i++){
                            titleBand.removeElement((JRDesignElement)elements[i]);
                        }
                        JRDesignBand pageHeaderBand = (JRDesignBand) jasperDesign.getPageHeader();
                        elements = pageHeaderBand.getElements();
                        for(int i = 0;i<elements.length;i++){
                            pageHeaderBand.removeElement((JRDesignElement)elements[i]);
                        }
                    }
                    JRDesignBand pageFooterBand = (JRDesignBand) jasperDesign.getPageFooter();
                    JRElement[] elements = pageFooterBand.getElements();
                    for(int i = 0;i<elements.length;i++){
                        pageFooterBand.removeElement((JRDesignElement)elements[i]);
                    }
                }
                JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
                DateTimeUtil.getFormatPatternsMap(loginId);
                JasperPrint print = null;
                // With no columns the report is filled without the data source, so only the
                // no-data band renders.
                if(!columnWidths.isEmpty()){
                    print = JasperFillManager.fillReport(jasperReport,inputs,dataSource);
                }else{
                    print = JasperFillManager.fillReport(jasperReport,inputs);
                }
                printList.add(print);
                // The export file name is built fresh, replacing the template path held in
                // reportFileName.
                reportFileName = getFormattedFileName("HelpdeskTechniciansReports");
                ReportExportUtil.exportReporter(format, printList, reportFileName, response, request, locale, null, loginId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
