package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FcExecuteFormAction extends DispatchAction {

	public ActionForward showSpecificCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Boolean isWorkFlowMode = Boolean.valueOf(request.getParameter("isWorkFlowMode"));

		Integer workflowStaus = -1;
		if(isWorkFlowMode){
			String workflowStatusString=(String) request.getParameter("workflowStatus");
			if(workflowStatusString!=null && !workflowStatusString.equals("-1")){
				workflowStaus = Integer.parseInt((String) request.getParameter("workflowStatus"));
			}
		}
		Long taskDetailsId=null;
		if (request.getParameter("taskDetailsId")!=null && (!request.getParameter("taskDetailsId").equals("null"))) {
			taskDetailsId = Long.parseLong((String) request.getParameter("taskDetailsId"));
		}
		try {
			Long groupCategoryId = 1L;

			if (request.getParameter("groupCategoryId") != null) {
				groupCategoryId = Long.parseLong(request.getParameter("groupCategoryId"));
			}
			String domainName ="";
			if(request.getParameter("domainName")!=null){
				domainName=(String) request.getParameter("domainName");
			}
			Long templateCategoryId = Long.parseLong(request.getParameter("templateCategoryId"));
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			int range = 10;
			int totalTemplateCount;
			if(isWorkFlowMode){
				totalTemplateCount = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, templateCategoryId,
						domainName, Boolean.FALSE.booleanValue(), -1, "", workflowStaus, taskDetailsId).size();
			}else{
				totalTemplateCount = FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId, domainName, -1, "").size();
			}

			String searchText = "";
			ArrayList<Properties> templateList = FcLayoutViewHandler.getLayoutNamesForTemplateGroupCategory(groupCategoryId, domainName, searchText, false);
			int searchTemplateCount = templateList.size();
			int totalPages = searchTemplateCount / range;
			if(searchTemplateCount % range != 0){
				totalPages += 1;
			}
			ByteArrayOutputStream outNode = searchTemplateXMLElement(templateList, rb, totalPages, totalTemplateCount, searchTemplateCount);

			response.setContentType("text/xml; charset=UTF-8");
			PrintWriter writer = response.getWriter();
			writer.print(outNode);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ActionForward searchTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			Long loginId = ClientUtil.getSessionLoginId(request);
			String domainName = request.getParameter("domainName");
			Long templateCategoryId = new Long(request.getParameter("templateCategoryId"));

			if (!isAuthorizedForSearchTemplate(request)) {
				ClientUtil.writeAsUnauthorizedRequest(response);
				return null;
			}

			boolean isWorkFlowMode = Boolean.parseBoolean(request.getParameter("isWorkFlowMode"));
			boolean isSelfRequest = Boolean.parseBoolean(request.getParameter("isSelfRequest"));

			Integer workflowStaus = -1;
			if(isWorkFlowMode){
				String workflowStatusString=(String) request.getParameter("workflowStatus");
				if(workflowStatusString!=null && !workflowStatusString.equals("-1")){
					workflowStaus = Integer.parseInt((String) request.getParameter("workflowStatus"));
				}
			}
			Long taskDetailsId=null;
			if (request.getParameter("taskDetailsId")!=null && !request.getParameter("taskDetailsId").equals("null")) {
				taskDetailsId = Long.parseLong((String) request.getParameter("taskDetailsId"));
			}
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			int range = 10;
			int pageNumber = 1;
			if (request.getParameter("pageNumber") != null) {
				pageNumber = Integer.parseInt(request.getParameter("pageNumber"));
			}
			int totalTemplateCount = 0;
			int searchTemplateCount = 0;
			int startIndex = (pageNumber - 1) * range + 1;
			Long templateGroupCategoryId = 0L;
			if (request.getParameter("templateGroupCategoryId") != null) {
				templateGroupCategoryId = Long.parseLong(request.getParameter("templateGroupCategoryId"));
			}
			if(isWorkFlowMode){
				totalTemplateCount = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, templateCategoryId,
						domainName, isSelfRequest, -1, "", workflowStaus, taskDetailsId, templateGroupCategoryId).size();
			}else{
				if(templateGroupCategoryId != 0L) {
					totalTemplateCount = FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId, domainName, -1, "", templateGroupCategoryId).size();
				} else {
					totalTemplateCount = FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId, domainName, -1, "").size();
				}
			}
			String searchText = request.getParameter("searchText");
			if (searchText != null && !searchText.trim().isEmpty()) {
				searchText = request.getParameter("searchText");

				if(isWorkFlowMode){

					searchTemplateCount = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, templateCategoryId,
							domainName, isSelfRequest, -1, searchText, workflowStaus,taskDetailsId, templateGroupCategoryId).size();
				}else{
					if(templateGroupCategoryId != 0L) {
						searchTemplateCount = FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId, domainName, -1, searchText, templateGroupCategoryId).size();
					} else {
						searchTemplateCount = FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId, domainName, -1, searchText).size();
					}

				}

			}
			else {
				searchTemplateCount = totalTemplateCount;
			}

			int totalPages = searchTemplateCount / range;
			if (searchTemplateCount % range != 0) {
				totalPages += 1;
			}
			if(searchText == null) {
				searchText = "";
			}
			ArrayList<Properties> templateList;
			if(isWorkFlowMode){
				templateList =  FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, templateCategoryId,
						domainName, isSelfRequest, startIndex, searchText,
						workflowStaus, taskDetailsId, templateGroupCategoryId);
			}else{
				if(templateGroupCategoryId != 0L) {
					templateList =  FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId,
							domainName, startIndex, searchText, templateGroupCategoryId);
				} else {
					templateList =  FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId,
							domainName, startIndex, searchText);
				}
			}
			ByteArrayOutputStream outNode = searchTemplateXMLElement(templateList, rb, totalPages, totalTemplateCount, searchTemplateCount);
			response.setContentType("text/xml; charset=UTF-8");
			PrintWriter writer = response.getWriter();
			writer.print(outNode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isAuthorizedForSearchTemplate(HttpServletRequest request) {
		Long templateCategoryId = new Long(request.getParameter("templateCategoryId"));
		Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
		Long viewActionId = (Long) templateActionDetails.get("VIEW_TEMPLATE_ACTION_ID");

		boolean isWorkFlowMode = Boolean.parseBoolean(request.getParameter("isWorkFlowMode"));
		if (isWorkFlowMode) {
			boolean isSelfRequest = Boolean.parseBoolean(request.getParameter("isSelfRequest"));
			if (isSelfRequest) {
				return ClientAuthorizationUtil.isSelfModifyAuthorized(ClientUtil.getSessionLoginId(request));
			}
			else {
				String domainName = request.getParameter("domainName");
				Long actionIdWfTemplate = FcLayoutViewHandler.getActionIdForChangingWorkflowTemplate(templateCategoryId);
				return (ClientAuthorizationUtil.isAuthorizedForChooseTemplate(request, domainName, actionIdWfTemplate)
						|| (templateCategoryId.equals(FcExecuteActionConstants.contactCreationTemplateCategoryId))
						|| (templateCategoryId.equals(FcExecuteActionConstants.contactModificationTemplateCategoryId)));
			}
		}
		else {
			if (ClientAuthorizationUtil.isAuthorized(request, viewActionId)) {
				return true;
			}
			else if ((templateCategoryId.equals(FcExecuteActionConstants.userCreationTemplateCategoryId) &&
					ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CREATE_USER_ACTION_ID))
					|| (templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId)
							&& ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MODIFY_USER_ACTION_ID))) {
				return true;
			}
			else if ((templateCategoryId.equals(FcExecuteActionConstants.computerCreationTemplateCategoryId) &&
					ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CREATE_COMPUTER_ACTION_ID))
					|| (templateCategoryId.equals(FcExecuteActionConstants.computerModificationTemplateCategoryId)
							&& ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MODIFY_COMPUTER_ACTION_ID))) {
				return true;
			}
			else if ((templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId) &&
					ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CREATE_GROUP_ACTION_ID))
					|| (templateCategoryId.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId)
							&& ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MODIFY_GROUP_ACTION_ID))) {
				return true;
			}
			else if ((templateCategoryId.equals(FcExecuteActionConstants.contactCreationTemplateCategoryId) &&
					ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CREATE_CONTACT_ACTION_ID))
					|| (templateCategoryId.equals(FcExecuteActionConstants.contactModificationTemplateCategoryId)
							&& ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MODIFY_CONTACT_ACTION_ID))) {
				return true;
			}
			else if ((templateCategoryId.equals(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) &&
					ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CREATE_SHARED_MAILBOX_ACTION_ID))
					|| (templateCategoryId.equals(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId)
							&& ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MODIFY_SHARED_MAILBOX_ACTION_ID))) {
				return true;
			}
			else if ((templateCategoryId.equals(FcExecuteActionConstants.ouCreationTemplateCategoryId) &&
					ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CREATE_OU_ACTION_ID))
					|| (templateCategoryId.equals(FcExecuteActionConstants.ouModificationTemplateCategoryId)
							&& ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MODIFY_OU_ACTION_ID))) {
				return true;
			}
			return false;
		}
	}

	/*
	 * Builds the XML reply for the template chooser: templates grouped by their
	 * template group category, plus the result count, page count and total count.
	 */
	private ByteArrayOutputStream searchTemplateXMLElement(ArrayList<Properties> templateList, AdventNetResourceBundle rb,
			int totalPages, int totalRecordsCount, int searchRecordsCount) {
		ByteArrayOutputStream outNode = null;

		try {
			DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			Document document = builder.newDocument();
			Element data = document.createElement("data");
			document.appendChild(data);

			String searchTemplateResult = "";
			Long templateGrpCategoryId = null;
			String templateGrpCategoryName = "";
			Properties templateDetailProp;
			ArrayList<String> displayOrder = new ArrayList<String>();
			HashMap<String, ArrayList<String>> layoutGroupList = new HashMap<String, ArrayList<String>>();
			HashMap<String, Long> templateGroupCatDetails = new HashMap<String, Long>();
			HashMap<String,Long> layoutIds = new HashMap<String,Long>();
			for (Properties templateDet : templateList) {
				Map.Entry<Long, String> entry;
				HashMap<Long, String> templateGrpDetails = FcLayoutViewHandler.getTemplateGroupCategoryIds(-1L, (Long) templateDet.get("LAYOUT_ID"));
				entry = (Map.Entry<Long, String>) templateGrpDetails.entrySet().iterator().next();
				templateGrpCategoryId =  entry.getKey();
				templateGrpCategoryName = entry.getValue();
				layoutIds.put(ClientUtil.htmlEscape(rb.getString((String)templateDet.get("LAYOUT_NAME"))),(Long)templateDet.get("LAYOUT_ID"));

				if(!layoutGroupList.containsKey(templateGrpCategoryName)){
					displayOrder.add(templateGrpCategoryName);
					ArrayList<String>layoutName = new ArrayList<String>();
					String ln=ClientUtil.htmlEscape(rb.getString((String)templateDet.get("LAYOUT_NAME")));
					layoutName.add(ln);
					layoutGroupList.put(templateGrpCategoryName, layoutName);
					templateGroupCatDetails.put(templateGrpCategoryName,templateGrpCategoryId);
				}
				else{
					ArrayList<String>layoutNames =layoutGroupList.get(templateGrpCategoryName);
					layoutNames.add(ClientUtil.htmlEscape(rb.getString((String)templateDet.get("LAYOUT_NAME"))));
				}
			}
			String htmlBlock ="";
			String alterHtmlBlock =" <div class=\"search\" id=\"searchDiv\" style=\"\">"+ "<input type=\"text\" id=\"templateSearchText\" name=\"templateSearchText\" value=\"Search Template Name\" " +
					"onclick=\"clearSearchTemplateText();\" onblur=\"showDefaultValue();\" onkeyup=\"doTemplateSearch(1, '<%=ADMPEncoder.encodeForJavaScript(selectedDomainName)%>', '<%=templateCategoryId%>');\">"
					+"<ul id=\"navigateDiv\" style=\"\" class=\"table-navigation admp-mt-2\">" +
					"<li class=\"bdr-none\"><a href=\"#\" id=\"prevDisabledNavigator\"><i class=\"admp-icon icn-prev icn-disable admp-mr-0\"></i></a>"+
					"<a href=\"#\" id=\"prevEnabledNavigator\" style=\"display:none\"><i class=\"admp-icon icn-prev admp-mr-0\"></i></a></li>"+
					"<li class=\"bdr-none\"><a href=\"javascript:doTemplateSearch(2, '<%=ADMPEncoder.encodeForJavaScript(selectedDomainName)%>', '<%=templateCategoryId%>');\" id=\"nextEnabledNavigator\"><i class=\"admp-icon icn-next admp-mr-0\"></i></a>"
					+"<a href=\"#\" id=\"nextDisabledNavigator\" style=\"display:none\"><i class=\"admp-icon icn-next icn-disable admp-mr-0\"></i></a></li></ul></div>";
			if (!layoutGroupList.isEmpty()) {
				for (int i = 0; i < displayOrder.size(); i++) {
					Long templateGroupCategoryId = templateGroupCatDetails.get(displayOrder.get(i));
					ArrayList<String> layoutNames = layoutGroupList.get(displayOrder.get(i));
					htmlBlock=htmlBlock+"<li class=\"options-group\"><ul><li class=\"dropdown-header\" title=\""+ADMPEncoder.encodeHTML(rb.getString(displayOrder.get(i)))+
							"\" id=\"list_grpCatId_"+templateGroupCategoryId+"\"><b class=\"admp-make-block\">"+ADMPEncoder.encodeHTML(rb.getString(displayOrder.get(i)))+"</b>";
					for (int j = 0; j < layoutNames.size(); j++) {
						String lName = layoutNames.get(j);
						Long layoutID = layoutIds.get(lName);
						htmlBlock=htmlBlock+"<li style=\"overflow:hidden\" title=\""+lName+"\"><label class=\"radio-inline\" style=\"cursor:pointer;\"><input type='radio' name='templates' value="+layoutID+">"+lName+"</label></li>";
					}
					htmlBlock += "</ul>";
				}
			}
			if (templateList != null && !templateList.isEmpty()) {
				for (Iterator iterator = templateList.iterator(); iterator.hasNext();) {
					templateDetailProp = (Properties) iterator.next();
					Long tempID = (Long) templateDetailProp.get("LAYOUT_ID");
					String tempName = ClientUtil.htmlEscape(rb.getString((String) templateDetailProp.get("LAYOUT_NAME")));

					searchTemplateResult = searchTemplateResult + " <li><label class=\"radio-inline\"><input type='radio' name='templates' value='"+tempID+"'/>"+tempName+"</label></li>";
				}
			}

			searchTemplateResult = htmlBlock;
			Element templateResultElt = document.createElement("templateResultElt");
			templateResultElt.setAttribute("searchTemplateResult", searchTemplateResult);
			data.appendChild(templateResultElt);

			Element templateSizeElt = document.createElement("templateSizeElt");
			templateSizeElt.setAttribute("templateListSize", Integer.toString(searchRecordsCount));
			data.appendChild(templateSizeElt);

			Element totalPagesElt = document.createElement("totalPagesElt");
			totalPagesElt.setAttribute("totalPages", Integer.toString(totalPages));
			data.appendChild(totalPagesElt);

			Element totalRecordsCountElt = document.createElement("totalRecordsCountElt");
			totalRecordsCountElt.setAttribute("totalRecordsCount", Integer.toString(totalRecordsCount));
			data.appendChild(totalRecordsCountElt);

			DOMSource source = new DOMSource(data);

			Transformer transformer = TransformerFactory.newInstance().newTransformer();

			transformer.setOutputProperty(OutputKeys.ENCODING, System.getProperty("file.encoding"));

			outNode = new ByteArrayOutputStream();

			StreamResult result = new StreamResult(outNode);

			transformer.transform(source, result);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return outNode;
	}
}
