package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.DynaValidatorForm;

/**
 * <p>An <strong>ActionForm</strong> bean provides a convenient mechanism
 * to represent a Java object that is constructed based on the input
 * fields of an HTML form.  Like any JavaBean, each property to be managed
 * and exposed needs to have standard getter, setter and/or reset methods.</p>
 */
public class ReportBean

    extends DynaValidatorForm {
	private AbstractListener listener = null;
	public AbstractListener getListener() {
		return listener;
	}

	public void setListener(AbstractListener listener) {
		this.listener = listener;
	}
	private String []cks=null;

	public void setResetValues(String []ck)
	{
		this.cks=ck;
	}
	/**
	 * Listed checkbox fields are set to FALSE before the parent reset, because unchecked boxes are
	 * not submitted. With no list set, the parent reset is skipped too.
	 */
	public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest)
    {
        if (cks==null)
            return;
        Map map = getMap();
       
        for (String ck:cks)  {
            if (map.containsKey(ck))  {
                map.put(ck,Boolean.FALSE);
            }
        }
        
        super.reset(actionMapping,httpServletRequest);
		
    }
    /*
     * Stores the chosen range as the default when not navigating; otherwise optionally loads the stored default range.
     */
    protected void setRange(HttpServletRequest request,boolean setDefaultValue)
    {
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Integer range = (Integer)this.get("RANGE");
        String isNavigate=request.getParameter("isNavigate");
        if(isNavigate != null && isNavigate.equals("false")) 
        {
          // Only the exact string "false" saves the current range; a missing parameter falls
          // through to loading the default.
          NavigateRangeUtil.setDefaultRange("ReportResult",range,loginId);
        }
        else if(setDefaultValue)
        {
            this.set("RANGE",NavigateRangeUtil.getDefaultRange("ReportResult",loginId));
        }
       
    }
}
