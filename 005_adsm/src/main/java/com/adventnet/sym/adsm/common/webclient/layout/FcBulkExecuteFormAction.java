package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Struts dispatch action that builds the bulk layout page; per-page form state lives in the
 * session map "objIdVsBeans", keyed by a random id.
 */
public class FcBulkExecuteFormAction extends DispatchAction {

	private Logger log = Logger.getLogger("FcLogger");

	private static volatile FcBulkExecuteFormAction instance = null;
	
	public static FcBulkExecuteFormAction getInstance(){
		// Double-checked locking; the volatile field makes the published instance fully visible to
		// other threads.
		if(instance == null){
			synchronized(FcBulkExecuteFormAction.class){
				if(instance == null){
					instance = new FcBulkExecuteFormAction();
				}
			}
		}
		return instance;
	}

	// Prepares the bulk layout page and keeps its form bean in the session under a fresh id.
	public ActionForward init(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		HttpSession session = request.getSession();

		ADMPAuthObject admpAuthObj = ClientUtil.getAuthObject(request);
		// With no templateCategoryId parameter, the default category id is what gets checked.
		String templateCategoryId = request.getParameter("templateCategoryId") != null ? request.getParameter("templateCategoryId") : FcExecuteActionConstants.defaultTemplateCategoryId.toString();
		// The authorization check runs only when mode is "workflow" (case-insensitive); other
		// modes reach the page without it.
		if ((request.getParameter("mode") != null) && (request.getParameter("mode").equalsIgnoreCase("workflow")) && (!FcExecuteFormAction.isWFActionAuthorized(templateCategoryId, true, admpAuthObj))) {
			return new ActionForward("/403Error.do");
		}

		Long loginId=ClientUtil.getSessionLoginId(request);
		String previousBeanId=request.getParameter("previousId");
		
		FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();
		fcBulkExecuteFormBean.initBean(request);

		ArrayList<Properties> list = null;
		if(fcBulkExecuteFormBean.getIsWorkFlowMode()) {
			list = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName());
		} else {
			list = FcLayoutViewHandler.getTemplateNames(loginId, fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(), -1, "");
		}

		// One session-wide map holds an entry per open page id; each entry maps a bean name to its
		// bean.
		JSONObject beanDetails= (JSONObject) session.getAttribute("objIdVsBeans");
		JSONObject beans= new JSONObject();
		if(beanDetails == null){
			beanDetails = new JSONObject();
			session.setAttribute("objIdVsBeans", beanDetails);
		}
		String uid=UUID.randomUUID().toString();
		beanDetails.put(uid, beans);
		// The entry is stored before the previous one is dropped, so a previousId equal to the new
		// uid would remove it; random UUIDs make that collision practically impossible.
		if(previousBeanId != null && !previousBeanId.isEmpty()){
			// Dropping the previous page's entry keeps the session map from growing with each
			// reload of the page.
			beanDetails.remove(previousBeanId);
		}
		beans.put("FcBulkExecuteFormBean", fcBulkExecuteFormBean);

		// The page must send this uid back so later requests find their bean.
		request.setAttribute("uid", uid);
		request.setAttribute("selectedDomainName", fcBulkExecuteFormBean.getDomainName());		
		request.setAttribute("selectedTemplateId", fcBulkExecuteFormBean.getDefaultLayoutId().toString());
		request.setAttribute("selectedTemplateName", FcLayoutViewHandler.getLayoutName(fcBulkExecuteFormBean.getDefaultLayoutId(),rb));
		request.setAttribute("templateListSize", list.size());
		request.setAttribute("templateCategoryId", fcBulkExecuteFormBean.getTemplateCategoryId().toString());
		return mapping.findForward("bulkLayoutPage");
	}

}
