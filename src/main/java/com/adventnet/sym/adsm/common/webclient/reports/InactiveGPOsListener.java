/*
 * Builds a report of disabled Group Policy objects that still hold settings in a part their flags
 * turn off. It fetches the domain's disabled GPOs and narrows them to delegated ones when a
 * delegation map exists. For each remaining GPO it writes an HTML GPO report to a per-generation
 * temp folder and parses it with Jsoup to see whether the computer and user sections are empty.
 * GPOs that match become rows on the listener, and the folder is deleted at the end.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class InactiveGPOsListener extends GPOListener{ 
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
	
		reportLogger.log(Level.INFO, "InactiveGPOsListener.doAction start");
		// The product.home system property wins, and server.home is the fallback when it is unset.
		String productHome=System.getProperty("product.home");
		if (productHome==null){
			productHome = System.getProperty("server.home");
		}
		
		if ( statusController != null ) {
			
			statusController.setProgressTask(StatusUpdater.TASKCODE.GETTING_DISABLED_GPOS.getValue());
		}
		String filePath = productHome+File.separator+"temp"+File.separator+"result_data"+File.separator+generationId;
		reportLogger.log(Level.INFO, "Fetching disabled GPOs of domain :: "+domainName);
		ArrayList disabledGPOs =  GPOMgmtUtil.getDisabledGPOs(domainName);
		ArrayList delegatedDisabledGPOs = new ArrayList();
		// With a non-empty delegation map for the domain, only disabled GPOs whose DN matches a
		// delegated GPO_DN, ignoring case, are kept; otherwise every disabled GPO is checked.
		if(delegatedDomainOUMap.get(domainName) != null && ((HashMap)delegatedDomainOUMap.get(domainName)).size() >0) {
			
			 ArrayList colList =  new ArrayList();
			 colList.add("GPO_DN");
			 ArrayList delegatedGPOs = GPOMgmtHandler.getDelegatedGPOs(this.domainName, this.loginId, 3726L, colList, false,null,true,null,delegatedDomainOUMap);
			 Iterator disableGPOProps = disabledGPOs.iterator();
			 while(disableGPOProps.hasNext()) {
				
				 Properties htGPOProp = (Properties)disableGPOProps.next();
				 String disabledGPODN = htGPOProp.getProperty("distinguishedName");
				 Iterator delegatedGPOProps = delegatedGPOs.iterator();
				 while(delegatedGPOProps.hasNext()) {
					 
					String gpoDN = ((Properties)delegatedGPOProps.next()).getProperty("GPO_DN");
					// The break stops at the first match, so each disabled GPO is added at most
					// once even if the delegated list repeats it.
					if(disabledGPODN.equalsIgnoreCase(gpoDN)) {
						
						delegatedDisabledGPOs.add(htGPOProp);
						break;
					}
				 }
			 }
		}  else {
			
			delegatedDisabledGPOs.addAll(disabledGPOs);
		}
		
		reportLogger.log(Level.INFO, "Disabled GPOs size :: "+delegatedDisabledGPOs.size()+"...Finding Inactive GPOs");
		Iterator iterator = delegatedDisabledGPOs.iterator();
		while(iterator.hasNext()) {
			
			// Cancellation is checked before each GPO and again after its report is generated.
			if(listener.isCompleted()) {
				break;
			}
			Properties htGPOProp = (Properties)iterator.next();
			String gpoDN = htGPOProp.getProperty("distinguishedName");
			// The GUID is the text between the first pair of braces in the DN, e.g.
			// CN={A1B2},CN=Policies,... gives A1B2; it is used for both the report request and the
			// file name.
			String gpoGuid = gpoDN.substring(gpoDN.indexOf("{")+1, gpoDN.indexOf("}"));
			int flag = Integer.parseInt(htGPOProp.getProperty("flags"));
			String reportPath = filePath+File.separator+gpoGuid+".html";
			
			if ( statusController != null ) {
				
				statusController.setTaskObject(htGPOProp.getProperty("displayName"));
				statusController.setProgressTask(StatusUpdater.TASKCODE.CHECKING_GPO.getValue());
			}
			
			Properties returnProps = ADHandlerGPO.getGPOReport(domainName, loginId, gpoGuid, "html", reportPath,listener);
			String message = returnProps.getProperty("error");
			// A failed report is shown as a localized error in the status, and the GPO is skipped
			// without a row.
			if(!message.isEmpty()) {
				// Error occurred while generating report... Need to display in the status page
				Hashtable errors = new Hashtable();
				errors.put("ERROR_MESSAGE",rb.getString(message));
				updateErrorStatus(errors);
				continue;
			}
			if(listener.isCompleted()) {
				break;
			}
			try {
				File gpoReport = new File(reportPath);
				Document document = Jsoup.parse(gpoReport, "UTF-8");
				Element bodyElement = document.body();
				Elements he0Elements = bodyElement.getElementsByClass("he0_expanded");
				Iterator<Element> he0ElementsItr = he0Elements.iterator();
				boolean isComputerSection = true;
				boolean isComputerSectionEmpty = false;
				boolean isUserSectionEmpty = false;
				// Only top-level he0_expanded headers whose two child nodes are a sectionTitle
				// span and an expando link count as section headers; the first one is taken as the
				// computer section and any later one as the user section.
				while(he0ElementsItr.hasNext()) {
					Element he0Element = he0ElementsItr.next();
					if(he0Element.parent().nodeName().equals("body")) {
						if(he0Element.childNodeSize() == 2) {
							Element spanElement = he0Element.child(0);
							Element anchorElement = he0Element.child(1);
							if(spanElement.nodeName().equals("span") && spanElement.hasClass("sectionTitle") && anchorElement.nodeName().equals("a") && anchorElement.hasClass("expando")) {
								Element container = he0Element.nextElementSibling();
								// A section counts as empty when its next sibling container holds
								// one he4i node that itself has one child node; childNodeSize
								// counts text nodes too, so whitespace changes the result.
								if(container.hasClass("container") && container.childNodeSize() == 1) {
									Element he4iElement = container.child(0);
									if(he4iElement.hasClass("he4i") && he4iElement.childNodeSize() == 1) {
										if(isComputerSection) {
											isComputerSectionEmpty = true;
										} else {
											isUserSectionEmpty = true;
										}
									}
								}
								
								// This is set after the first header whether or not that section
								// was empty.
								isComputerSection = false;
							}
						}
					}
				}
				// A section that holds settings while disabled by the GPO flags marks the GPO as inactive
				if(!isComputerSectionEmpty && (flag == 3 || flag == 2) || (!isUserSectionEmpty && (flag == 3 || flag ==1))) {
					// The GPO is looked up again by its DN to fetch the attributeList columns;
					// only the first result becomes a row, and none is added if the search finds
					// nothing.
					String searchQuery = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)(distinguishedName="+gpoDN+"))";
					ArrayList inactiveGPO =  ADHandlerGPO.getGPOsWithoutListener(domainName, loginId, searchQuery, attributeList);
					if(!inactiveGPO.isEmpty()) {
						htGPOProp = (Properties)inactiveGPO.get(0);
						listener.addRow(htGPOProp);
					}
				}
			} catch (Exception e) {
				// A parse or lookup failure for one GPO is printed, and the loop moves on to the
				// next.
				e.printStackTrace();
			}
						
		}
		// The temp report folder is removed after the loop, also when the loop ended early on
		// cancellation.
		File inactiveGPOsDir =  new File(filePath);
		if(inactiveGPOsDir.exists()) {
			FileUtils.deleteDirectory(inactiveGPOsDir);
		}
		reportLogger.log(Level.INFO, "InactiveGPOsListener.doAction finished");
		
	}
}
