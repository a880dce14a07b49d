package com.adventnet.sym.adsm.adviewer.webclient;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.adviewer.server.util.ADViewerUtil;
import com.adventnet.sym.adsm.adviewer.webclient.util.ADClientUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.security.server.TemplateHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.util.SecurityClientUtil;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.validator.DynaValidatorForm;

public class ObjectPropertiesAction extends DispatchAction
{

	protected String sessionID1="0"; // No I18N
	static Logger reportLogger = Logger.getLogger("ReportLogger");
	private static volatile ObjectPropertiesAction	instance	= null;

	public static ObjectPropertiesAction getInstance(){
		if(instance == null){
			synchronized(ObjectPropertiesAction.class){
				if(instance == null){
					instance = new ObjectPropertiesAction();
				}
			}
		}
		return instance;
	}

	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
		if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AD_EXPLORER_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.NTFS_REPORT_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.SECURITY_REPORT_SUB_ACCESS_OVER_OBJECTS_REPORTS_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.SECURITY_REPORT_SUB_PERMISSION_REPORTS_ACTION_ID)) {
			return new ActionForward("/403Error.do");
		}
		String forwardPage = "object";
		try{

			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"); // No I18N
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			String domainName = request.getParameter("domainName"); // No I18N
			if(domainName == null)
			{
				Properties selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
				domainName = selectedDomain.getProperty("DOMAIN_NAME"); // No I18N
			}

			String[] days = {"sunday","monday","Tuesday","wednesday","thursday","friday","saturday"}; // No I18N
			String[] time = {"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24"}; // No I18N

			try{
				String selectedObjectTab = request.getParameter("selectedObjectTab"); // No I18N
				String guid     = request.getParameter("guid"); // No I18N
				String objectClass      = request.getParameter("objectClass"); // No I18N
				String nodeClicked      = request.getParameter("nodeClicked"); // No I18N
				String objectName      = request.getParameter("objectName"); // No I18N
				String sid      =  request.getParameter("sid"); // No I18N
				if(selectedObjectTab.equalsIgnoreCase("sidProperties")){ // No I18N
					DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("ReportBean"); // No I18N
					if(domainName == null){
					String domainList[] = (String[])(String[]) bean.get("domains"); // No I18N
					if(domainList.length > 0 && domainList[0] != null){
						domainName = DomainUtil.getDomainNamefromDN(domainList[0]);
					}else{
						domainName = request.getParameter("domainName"); // No I18N
					}
					}
					sid = sid.substring(sid.indexOf("{")+1,sid.indexOf("}")); // No I18N
					Properties prop = ADHandler.getObjectPropertiesFromSid(domainName,loginId,sid);
					ArrayList classList = (ArrayList) prop.get("objectClass"); // No I18N
					ArrayList guidList = (ArrayList) prop.get("objectGUID"); // No I18N
					ArrayList nameList=(ArrayList)prop.get("name");
					guid = (String) guidList.get(0);
					objectName=(String)nameList.get(0);
					objectClass = (String)classList.get(classList.size()-1);
					selectedObjectTab = "activeDirectory"; // No I18N
				}

				// Workaround: objects of class "container" are looked up as organizationalUnit
				final String objClass = objectClass.equalsIgnoreCase("container") ?
				          "organizationalUnit" : objectClass;
				
				Row r = DirectoryObjectAPI.getInstance().getObject(guid, objClass);
				
				if(r != null)
				{
					nodeClicked = (String)r.get("DISTINGUISHED_NAME");

					String columnName = DirectoryObjectAPI.getInstance().getColumnName(objClass, "name");

					if( columnName != null && r.get(columnName)!=null)
						objectName = (String)r.get(columnName);
					
					if(objectName==null)
					{
						columnName = DirectoryObjectAPI.getInstance().getColumnName(objClass, "cn");
						objectName = (String)r.get(columnName);
					}
				}

				if(guid != null && !guid.equalsIgnoreCase("") && objectClass != null){ // No I18N

					// guid without the surrounding braces
					String guidStr = guid.substring(guid.indexOf("{")+1,guid.indexOf("}")); // No I18N

					if(selectedObjectTab.equalsIgnoreCase("activeDirectory")) // No I18N
					{
						reportLogger.log(Level.INFO, "The objectclass : "+objectClass+" - for the domain : "+domainName);
						Properties p = getObjectPropertiesFromAD(domainName,loginId,objectClass,guidStr);
						if(objectClass.equalsIgnoreCase("computer")){ // No I18N
							Properties p1 = (Properties) p.get("General"); // No I18N
							ArrayList bitlokcerInfo = getBitlockerInfo((String)p1.get("name"),domainName); // No I18N
							p.put("bitlockerDetails",bitlokcerInfo); // No I18N

							if(bitlokcerInfo.size() == 0)
								p.put("status",checkStatus((String)p1.get("name"),domainName,rb)); // No I18N

							Properties prop = (Properties) p.get("Object"); // No I18N
							if(HelpdeskUtil.isSettingsEnabledForHDT(loginId, "LAPS_SETTINGS") && prop != null)
							{
								p.put("LAPSEnabled", true); // No I18N
									String localAdminPwd =  (String) prop.get("ms-Mcs-AdmPwd");
									if(localAdminPwd !=  null)
									{
										p.put("LocalAdminPwd", localAdminPwd); // No I18N
									}
									String localAdminPwdExpireDate = (String)prop.get("ms-Mcs-AdmPwdExpirationTime");
									if(localAdminPwdExpireDate != null)
									{
										p.put("LocalAdminPwdExpiresAt", DateTimeUtil.getDateFromFileTime(new Long(localAdminPwdExpireDate) ,loginId)); // No I18N
									}

							}
							else
							{
								p.put("LAPSEnabled", false);
							}
						}
						Properties p1 = (Properties) p.remove("Object"); // No I18N
						if(p1 != null){
							String dateCreated = (String) p1.remove("whenCreated"); // No I18N
							if(dateCreated != null){
								p1.setProperty("whenCreated", DateTimeUtil.getDateFromFileTime(new Long(dateCreated), loginId));
								p.put("Object",p1); // No I18N
							}

							String dateModified = (String) p1.remove("whenChanged"); // No I18N
							if(dateModified != null){
								p1.setProperty("whenChanged", DateTimeUtil.getDateFromFileTime(new Long(dateModified), loginId)); // No I18N
								p.put("Object",p1); // No I18N
							}
							if(guid != null){
								p1.setProperty("guid", guid); // No I18N
								p.put("Object",p1); // No I18N
							}
							if(objectClass.equalsIgnoreCase("group")){ // No I18N
								Properties genProp = (Properties) p.remove("General"); // No I18N
								if(genProp != null){
									String groupScope = (String) genProp.remove("groupType"); // No I18N
									if(groupScope != null)
									{
										genProp.setProperty("groupScope",rb.getString(getGroupScope(groupScope))); // No I18N
										p.put("General",genProp); // No I18N
									}
								}
							}
							if(objectClass.equalsIgnoreCase("organizationalUnit")){
								p.put("name",objectName);
							}

							getAcls(request,"ADSMADExplorerACLs",domainName,guid,nodeClicked );// No I18N
							DomainInfoCache.getInstance().setObjectProperties(request.getSession().getId(), p); // No I18N
							request.setAttribute("objectProp",p); // No I18N

							if(objectClass.equalsIgnoreCase("user") || objectClass.equalsIgnoreCase("computer") || objectClass.equalsIgnoreCase("group") || objectClass.equalsIgnoreCase("organizationalUnit") || objectClass.equalsIgnoreCase("contact") || objectClass.equalsIgnoreCase("volume") || objectClass.equalsIgnoreCase("printQueue") || objectClass.equalsIgnoreCase("domainDNS")) // No I18N
							{
								forwardPage = objectClass;
							}
							if(request.getParameter("reportProperties") != null && !objectClass.equalsIgnoreCase("msExchDynamicDistributionList") && !objectClass.equalsIgnoreCase("container") && !objectClass.equalsIgnoreCase("dnsZone")) // No I18N
							{
								forwardPage = objectClass + "Properties"; // No I18N
							}
							request.setAttribute("days",days); // No I18N
							request.setAttribute("time",time); // No I18N
							request.setAttribute("object",objectClass); // No I18N
						}
					}
					else if(selectedObjectTab.equalsIgnoreCase("sidProperties")) // No I18N
					{
						Properties p = getObjectPropertiesFromAD(domainName,loginId,objectClass,guidStr);
						Properties p1 = (Properties) p.remove("Object"); // No I18N
						if(p1 != null){
							String dateCreated = (String) p1.remove("whenCreated"); // No I18N
							if(dateCreated != null){
								p1.setProperty("whenCreated", DateTimeUtil.getDateFromFileTime(new Long(dateCreated), loginId));
								p.put("Object",p1); // No I18N
							}

							String dateModified = (String) p1.remove("whenChanged"); // No I18N
							if(dateModified != null){
								p1.setProperty("whenChanged", DateTimeUtil.getDateFromFileTime(new Long(dateModified), loginId));
								p.put("Object",p1); // No I18N
							}


							request.setAttribute("objectProp",p); // No I18N
							if(objectClass.equalsIgnoreCase("user") || objectClass.equalsIgnoreCase("computer") || objectClass.equalsIgnoreCase("group") || objectClass.equalsIgnoreCase("organizationalUnit") || objectClass.equalsIgnoreCase("contact") || objectClass.equalsIgnoreCase("volume") || objectClass.equalsIgnoreCase("printQueue") || objectClass.equalsIgnoreCase("domainDNS")) // No I18N
							{
								forwardPage = objectClass;
							}
							if(request.getParameter("reportProperties") != null) // No I18N
							{
								forwardPage =  objectClass + "Properties"; // No I18N
							}
							request.setAttribute("days",days); // No I18N
							request.setAttribute("time",time); // No I18N
							request.setAttribute("object",objectClass); // No I18N
						}
					}
					else if(selectedObjectTab.equalsIgnoreCase("acls")) // No I18N
					{
						String columnName = "ACE_TYPE"; // No I18N
						if(request.getParameter("columnName") != null) // No I18N
							columnName = request.getParameter("columnName"); // No I18N

						request.setAttribute("columnName",columnName); // No I18N

						String ascending = "true"; // No I18N
						if(request.getParameter("ascending") != null) // No I18N
							ascending = request.getParameter("ascending"); // No I18N

						request.setAttribute("ascending",ascending); // No I18N
						String isNodeClicked = request.getParameter("isNodeClicked"); // No I18N
						if(isNodeClicked != null && isNodeClicked.equalsIgnoreCase("true"))
							setObjectPropertiesToCache(objectClass,domainName,loginId,guidStr,request,guid, nodeClicked);
						getAcls(request,"ADSMADExplorerACLs",domainName,guid, nodeClicked );// No I18N
						ArrayList sidList = ADViewerUtil.getSIDs(nodeClicked);
						DynaActionForm objectPropBean = (DynaActionForm) form;
						objectPropBean.set("sidListForFilter",sidList); // No I18N
						objectPropBean.set("sidForFilter",(String)sidList.get(0)); // No I18N
						reportLogger.log(Level.INFO,"The Props that are set are sidForFilter :"+objectPropBean.get("sidForFilter")+"\nsidListForFilter is "+objectPropBean.get("sidListForFilter")); // No I18N

						String[] sortColumns = {"ACE_TYPE","SECURITY_PRINCIPAL","PERMISSION","APPLIES_TO"}; // No I18N
						for(int i=0;i<sortColumns.length;i++)
						{
							if(columnName.equals(sortColumns[i]))
							{
								request.setAttribute("sortColumnIndex",new Integer(i)); // No I18N
							}
						}

						if(ascending.equals("true")) // No I18N
						{
							request.setAttribute("sortImage","icn-wite-up"); // No I18N
						}
						else
						{
							request.setAttribute("sortImage","icn-wite-down"); // No I18N
						}
						forwardPage = "acls"; // No I18N
					}
					else if(selectedObjectTab.equalsIgnoreCase("role")) // No I18N
					{
						ArrayList list = TemplateHandler.checkForDelegation(nodeClicked);
						int size = 0;
						if(list.isEmpty())
						{
							request.setAttribute("size",new Integer(0)); // No I18N
						}
						else
						{
							size = list.size();
							request.setAttribute("size",new Integer(size)); // No I18N
							request.setAttribute("delegationList",list); // No I18N
						}
						forwardPage = "role";
					}
					else if(selectedObjectTab.equalsIgnoreCase("mailboxRights")) // No I18N
					{
						ArrayList objectList = null;
						boolean isMailBox = false;
						objectList = ExchangeHandler.getMailBoxUsers(null ,domainName,-1,-1);
						for(int i=0;i<objectList.size();i++)
						{
							Properties object = (Properties) objectList.get(i);
							String dn = object.getProperty("DISTINGUISHED_NAME");
							if(dn.equalsIgnoreCase(nodeClicked))
							{
								isMailBox = true;
								break;
							}
						}
						if(isMailBox) // No I18N
						{

							String columnName = "ACE_TYPE"; // No I18N
							if(request.getParameter("columnName") != null) // No I18N
								columnName = request.getParameter("columnName"); // No I18N

							request.setAttribute("columnName",columnName); // No I18N

							String ascending = "true"; // No I18N
							if(request.getParameter("ascending") != null) // No I18N
								ascending = request.getParameter("ascending"); // No I18N

							request.setAttribute("ascending",ascending); // No I18N

							getAcls(request,"ADSMMailBoxACLs",domainName,guid, nodeClicked );// No I18N
							ArrayList sidList = ADViewerUtil.getSIDs(nodeClicked);
							DynaActionForm objectPropBean = (DynaActionForm) form;
							objectPropBean.set("sidListForFilter",sidList); // No I18N
							objectPropBean.set("sidForFilter",(String)sidList.get(0)); // No I18N
							reportLogger.log(Level.INFO,"The Props that are set are sidForFilter :"+objectPropBean.get("sidForFilter")+"\nsidListForFilter is "+objectPropBean.get("sidListForFilter")); // No I18N

							String[] sortColumns = {"ACE_TYPE","SECURITY_PRINCIPAL","PERMISSION","APPLIES_TO"}; // No I18N
							for(int i=0;i<sortColumns.length;i++)
							{
								if(columnName.equals(sortColumns[i]))
								{
									request.setAttribute("sortColumnIndex",new Integer(i)); // No I18N
								}
							}

							if(ascending.equals("true")) // No I18N
							{
								request.setAttribute("sortImage","images/sortdown.gif"); // No I18N
							}
							else
							{
								request.setAttribute("sortImage","images/sortup.gif"); // No I18N
							}
							request.setAttribute("Acltype","mailbox"); // No I18N
							forwardPage = "acls";
						}
						else
						{
							String columnName = "ACE_TYPE";
							if(request.getParameter("columnName") != null)
								columnName = request.getParameter("columnName");

							request.setAttribute("columnName",columnName);

							String ascending = "true";
							if(request.getParameter("ascending") != null)
								ascending = request.getParameter("ascending");

							request.setAttribute("ascending",ascending);

							getAcls(request,"ADSMADExplorerACLs",domainName,guid, nodeClicked );// No I18N
							ArrayList sidList = ADViewerUtil.getSIDs(nodeClicked);
							DynaActionForm objectPropBean = (DynaActionForm) form;
							objectPropBean.set("sidListForFilter",sidList); // No I18N
							objectPropBean.set("sidForFilter",(String)sidList.get(0)); // No I18N
							reportLogger.log(Level.INFO,"The Props that are set are sidForFilter :"+objectPropBean.get("sidForFilter")+"\nsidListForFilter is "+objectPropBean.get("sidListForFilter")); // No I18N

							String[] sortColumns = {"ACE_TYPE","SECURITY_PRINCIPAL","PERMISSION","APPLIES_TO"};
							for(int i=0;i<sortColumns.length;i++)
							{
								if(columnName.equals(sortColumns[i]))
								{
									request.setAttribute("sortColumnIndex",new Integer(i));
								}
							}

							if(ascending.equals("true"))
							{
								request.setAttribute("sortImage","images/sortdown.gif");
							}
							else
							{
								request.setAttribute("sortImage","images/sortup.gif");
							}
							forwardPage = "acls";
							request.setAttribute(selectedObjectTab,"acls");
						}
					}
					ArrayList templateList = SecurityClientUtil.getTemplates(loginId);
					request.setAttribute("templateList",templateList);
					request.setAttribute("icon",ADClientUtil.getIcon(objectClass));
					request.setAttribute("objectName",objectName); // No I18N
					request.setAttribute("guid",guid); // No I18N
					request.setAttribute("domainName",domainName); // No I18N
					request.setAttribute("objectClass",objectClass); // No I18N
					request.setAttribute("selectedObjectTab",selectedObjectTab); // No I18N
					fillTabProperties(request, guid, nodeClicked, objectName);
					reportLogger.log(Level.INFO,"********ObjectPropertiesAction*********"); // No I18N
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return mapping.findForward(forwardPage);

	}
}
