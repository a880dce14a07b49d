package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsHandler;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.validator.DynaValidatorForm;

/*
 * User Permissions for Mailboxes only
 * */
public class MailboxRightsAction extends DispatchAction
{
	public MailboxRightsAction(){}

	public ActionForward addMailBoxRightAces(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Locale locale =request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		DynaValidatorForm bean = (DynaValidatorForm)form;
		Hashtable<Long,String> folderAccessMaskMap = UserPermissionsHandler.getInstance().getAccessMaskMap("folder");
		Hashtable<Long,String> folderInheritFlagMap = UserPermissionsHandler.getInstance().getInheritFlagMap("folder");
		try
		{
			String domainName = request.getParameter("domainName");
			String selectedSIDs = request.getParameter("selectedSID");
			String selectedPermissions = request.getParameter("selectedPermissions");
			String selectedFlag = request.getParameter("selectedFlag");

			// These replace the folder maps fetched above, so only the mailbox masks and flags are
			// used.
			folderAccessMaskMap = UserPermissionsHandler.getInstance().getAccessMaskMap("mailBox");
			folderInheritFlagMap = UserPermissionsHandler.getInstance().getInheritFlagMap("mailBox");

			BeanMap props =(BeanMap) bean.get("props");

			ArrayList acList = (ArrayList) props.get("MBR_ACL");//retrieve the already existing ace list from the form.
			
			// The first add on a form starts a new list, which is stored back into props below.
			if(acList == null)
			{
				acList = new ArrayList();
			}
			// The delimiter set is ";", so ";;" splits the same way as a single ";" and empty
			// tokens are skipped.
			for(java.util.StringTokenizer sidTokenizer = new java.util.StringTokenizer(selectedSIDs,";;"); //no i18n
				sidTokenizer.hasMoreTokens();)
			{	
				String sidString = sidTokenizer.nextToken();//for each user get all his/her ace values.
				String OBJECT_NAME = "";
				String DN = "";
				String SID = "";
				
				//the user name will be %username%
				if(sidString.equalsIgnoreCase("%userName%")) //no i18n
				{
					OBJECT_NAME = "%userName%";//no i18n
					DN = sidString;//no i18n
				}
				else
				{
					Properties properties = UserMgmtUtil.getObjectPropertiesFromSID(domainName, sidString);
					OBJECT_NAME = ClientUtil.htmlEscape(properties.getProperty("OBJECT_NAME"));//no i18n
					DN = properties.getProperty("DN");//no i18n
					SID = sidString;  //no i18n
				}

				StringTokenizer permissionTokenizer = new StringTokenizer(selectedPermissions,";");
				int permsissionCount = permissionTokenizer.countTokens();
				String permissions[] = new String[permsissionCount];
				int permissionIndex = 0;
				while(permissionTokenizer.hasMoreTokens())
				{
					permissions[permissionIndex] = permissionTokenizer.nextToken();
					permissionIndex++;
				}
				for(int permIdx = 0; permIdx < permissions.length; permIdx++)
				{
					int index = permissions[permIdx].indexOf("x");
					int length = permissions[permIdx].length();
					String accessMask = permissions[permIdx].substring(0,index);
					String aceType = permissions[permIdx].substring(index+1,length);
					Long ACCESS_MASK = Long.valueOf(accessMask);
					Long ACE_TYPE = Long.valueOf(aceType);
					String ACE_TYPE_STRING = rb.getString("admp.mgmt.user_mgmt.mailbox_rights.attribvalue_allow");
					if(ACE_TYPE.equals(1L))
					{
						ACE_TYPE_STRING = rb.getString("admp.mgmt.user_mgmt.mailbox_rights.attribvalue_deny");
					}

					Properties aceTable = new Properties();
					aceTable.put("OBJECT_NAME" , OBJECT_NAME);//no i18n 
					aceTable.put("DN" , DN);//no i18n
					aceTable.put("SID" , SID);//no i18n
					aceTable.put("ACCESS_MASK" , ACCESS_MASK);//no i18n
					// A mask or flag missing from the mailbox maps passes null to getString.
					aceTable.put("ACCESS_MASK_STRING" , rb.getString(folderAccessMaskMap.get(ACCESS_MASK)));//no i18n
					aceTable.put("ACE_TYPE" , ACE_TYPE);//no i18n
					aceTable.put("ACE_TYPE_STRING" , rb.getString(ACE_TYPE_STRING));//no i18n
					// One inherit flag from the request applies to every ACE added in this call.
					Long INHERIT_TYPE_FLAG = Long.parseLong(selectedFlag);
					String APPLIES_TO_STRING = folderInheritFlagMap.get(INHERIT_TYPE_FLAG);
					aceTable.put("INHERIT_TYPE_FLAG" , INHERIT_TYPE_FLAG);//no i18n
					aceTable.put("APPLIES_TO_STRING" , rb.getString(APPLIES_TO_STRING));//no i18n				

					// Every user is paired with every permission, so 2 SIDs with 3 permissions add
					// 6 entries. Duplicates are not checked.
					acList.add(aceTable);//put it in the existing aclist

				}
				//acList now holds one Properties entry per ace, e.g. [{DN=CN...,,SID=S-1,....},{},{},...]
			}
			//put it back
			props.put("MBR_ACL",acList);//no i18n
			// The whole list is written back to the client, so its indexes match the index
			// parameter used by delete and change.
			com.adventnet.sym.adsm.common.webclient.util.ClientUtil.setACLXMLElement(response,acList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	
	public ActionForward deleteMailBoxRightAces(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		DynaValidatorForm bean = (DynaValidatorForm)form;
		try
		{
			String index = request.getParameter("index");//get the index to be deleted

			BeanMap props =(BeanMap) bean.get("props");
			ArrayList acList = (ArrayList) props.get("MBR_ACL");//retrieve the already existing ace list from the form.
			// Removing an entry shifts every later index down by one. The client has to use the
			// list returned in the response for any further index.
			acList.remove(Integer.parseInt(index));//remove the ace at that index.
			com.adventnet.sym.adsm.common.webclient.util.ClientUtil.setACLXMLElement(response,acList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public ActionForward changeMailBoxRightAceType(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		DynaValidatorForm bean = (DynaValidatorForm)form;
		try
		{
			String changeTo = request.getParameter("changeTo");//get to what to change
			String folderType = request.getParameter("folderType");
			String permissionType = request.getParameter("permissionType");

			String index = request.getParameter("index");//get index whose type should be changed.

			BeanMap props =(BeanMap) bean.get("props");
			ArrayList acList = (ArrayList) props.get("MBR_ACL");//retrieve the already existing ace list from the form.

			// The entry is changed in place in the list held by the form.
			Properties properties = (Properties) acList.get(Integer.parseInt(index));

			//currently the int attribs of mailbox permissions are : 0 and 1.
			if (changeTo.equals("0"))
			{
				properties.put("ACE_TYPE",0L);
				properties.put("ACE_TYPE_STRING",rb.getString("admp.mgmt.user_mgmt.mailbox_rights.attribvalue_allow"));
			}
			else if(changeTo.equals("1")){
				properties.put("ACE_TYPE",1L);
				properties.put("ACE_TYPE_STRING",rb.getString("admp.mgmt.user_mgmt.mailbox_rights.attribvalue_deny"));
			}
			//MailboxRights ChangeACE are updated in the mailbox rights list only
			com.adventnet.sym.adsm.common.webclient.util.ClientUtil.setStatusXMLElement(response,"Success", "Changed ACE Type");//no i18n
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
