/*
 * Struts dispatch actions for the mobile app scheduler page: view, editScheduler and saveValues
 * each read the "AgentSchedulerBean" form from the session, call the scheduler service from
 * DeviceEnrollHandler.getMDSInstance(), and forward to "MobileAppScheduler" with the current
 * scheduleList. The bean must already be in the session; if it is missing, the exception is logged
 * and the page is still forwarded without the list. enableDisableScheduler writes its result
 * straight to the response instead of forwarding to a page.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.DeviceEnrollHandler;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.validator.DynaValidatorForm;

/**
 * This class contains all action methods for Scheduler actions
 */
public class MDMSchedulers extends DispatchAction {
    /**
     * Errors in every action are logged here and never shown to the user.
     */
    private static Logger logger = Logger.getLogger(MDMSchedulers.class.getName());

    //handler method for scheduler view
    public ActionForward view(ActionMapping actionmapping, ActionForm actionform,
                              HttpServletRequest request, HttpServletResponse response
    ) throws Exception {
        try {
            HttpSession session = request.getSession();

            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("AgentSchedulerBean");
            // The bean is reset only on an initial visit, meaning no action parameter and init
            // equal to "true"; other visits keep the values already in the session.
            if (request.getParameter("action") == null) {
                String init = request.getParameter("init");

                if (init != null && init.equalsIgnoreCase("true")) {
                    bean.initialize(actionmapping);
                }
            }

            DeviceEnrollHandler.getMDSInstance().viewScheduler(request, bean);
            // scheduleList is set after viewScheduler has filled the bean, so the page shows both
            // together.
            request.setAttribute("scheduleList", DeviceEnrollHandler.getMDSInstance().getTaskSchedulers());
        } catch (Exception e) {
            logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return actionmapping.findForward("MobileAppScheduler");
    }

    public ActionForward editScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("AgentSchedulerBean");
            // Domain selections are cleared before the details load, so values from an earlier
            // edit do not carry over.
            bean.set("domains", new String[]{});
            bean.set("domainOUList", new Hashtable<String, List>());
            DeviceEnrollHandler.getMDSInstance().getAgentSchedulerDetails(request, bean);
            // Exposes whether managed app configuration is enabled, for the edit page to use.
            request.setAttribute("MANAGED_APP_CONFIG", DeviceEnrollHandler.getManagedAppConfigStatus());
            request.setAttribute("scheduleList", DeviceEnrollHandler.getMDSInstance().getTaskSchedulers());
            request.setAttribute("isEdit", "true");

        } catch (Exception e) {
            logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return mapping.findForward("MobileAppScheduler");
    }

    //handler method for schedule save/edit
    public ActionForward saveValues(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                    HttpServletResponse response) throws Exception {
        // The success message is set as an attribute only after saveSchedulers returns; on
        // failure, the page gets no message.
        String message = "adssp.common.text.success_update";
        try {

            HttpSession session = request.getSession();

            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("AgentSchedulerBean");
            Long agentId = (Long) bean.get("AGENT_ID");
            String taskName = (String) bean.get("TASK_NAME");
            Hashtable scheduleProps = new Hashtable();

            // The schedule type comes from the request parameter, not from the bean.
            String schType = request.getParameter("SCHEDULE_TYPE");

            scheduleProps.put("SCHEDULE_ID", bean.get("SCHEDULE_ID"));
            scheduleProps.put("SCHEDULE_NAME", bean.get("SCHEDULE_NAME"));
            scheduleProps.put("DESCRIPTION", bean.get("DESCRIPTION"));

            scheduleProps.put("SCHEDULE_TYPE", schType);
            scheduleProps.put("DAY_OF_WEEK", bean.get("DAY_OF_WEEK"));
            scheduleProps.put("DATE_OF_MONTH", bean.get("DATE_OF_MONTH"));


            scheduleProps.put("domainOUList", bean.get("domainOUList"));
            scheduleProps.put("dnDomainNameMap", bean.get("dnDomainNameMap"));
            scheduleProps.put("domainList", bean.get("domainList"));
            scheduleProps.put("TASK_ID", bean.get("TASK_ID"));

            // Every saved schedule gets a fixed ADMIN_STATUS of 3.
            scheduleProps.put("ADMIN_STATUS", new Integer(3));
            Long timeOfDay = null;
            Long minOfHour = null;

            // The comparison ignores case and a null type falls to the else branch. Hourly
            // schedules store TIME_PERIOD and HOURLY_MINS_OF_HOUR under the same TIME_OF_DAY and
            // MINS_OF_HOUR keys that other types use.
            if ("Hourly".equalsIgnoreCase(schType)) {
                timeOfDay = (Long) bean.get("TIME_PERIOD");
                minOfHour = (Long) bean.get("HOURLY_MINS_OF_HOUR");
            } else {
                timeOfDay = (Long) bean.get("TIME_OF_DAY");
                minOfHour = (Long) bean.get("MINS_OF_HOUR");
            }


            scheduleProps.put("TIME_OF_DAY", timeOfDay);
            scheduleProps.put("MINS_OF_HOUR", minOfHour);


            // The props table, the bean and the request are all handed to the service, which does
            // the save.
            DeviceEnrollHandler.getMDSInstance().saveSchedulers(scheduleProps, bean, request);
            request.setAttribute("scheduleList", DeviceEnrollHandler.getMDSInstance().getTaskSchedulers());
            request.setAttribute("message", message);

        } catch (Exception e) {
            logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return mapping.findForward("MobileAppScheduler");
    }

    //method to enable/disable schedules
    public ActionForward enableDisableScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                                HttpServletResponse response) throws Exception {
        try {
            String schId = request.getParameter("scheduleId");
            // The scheduleId request parameter is passed as is, and the string returned by the
            // status toggle becomes the whole response body.
            String image = DeviceEnrollHandler.getMDSInstance().changeAdminStatus(schId);
            response.getWriter().write(image);
        } catch (Exception e) {
            logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        // No forward name is given, because the response was already written directly.
        return mapping.findForward(null);
    }
}
