/*
 * Picks the page to forward to from the selectedField request parameter. For drop-down, check-box
 * and radio-button fields it also stores the list option values in the request as pickListValues.
 * It always copies actionId into the ACTION_ID attribute.
 */
package com.adventnet.sym.adsm.common.webclient.admin.layout;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FieldsAction extends Action
{
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
  HttpServletResponse response){
    String selField = "";
    try{
      selField = request.getParameter("selectedField");
      String operation = request.getParameter("operation");
      String preSelField = "";
      if(request.getParameter("preSelField")!=null){
        preSelField = request.getParameter("preSelField");
      }
      System.out.println("Selected Field :: "+selField);
      // Only these three list-type fields carry option values; any other field type forwards with
      // no pickListValues attribute.
      if(selField.equals("dropDown") || selField.equals("checkBox") || selField.equals("radioButton")){
        String[] pLVals = null;
        // When editing without changing the field type, the values come from the repeated
        // pickListVal parameters. An operation that is neither add nor edit, with the type
        // unchanged, leaves pLVals null. Otherwise the pickListValues text is split per line, so
        // "a\r\nb" becomes {"a","b"}.
        if(!operation.equals("add") && preSelField.equals(selField)){
          if(operation.equals("edit")) {
            pLVals = request.getParameterValues("pickListVal");
          }
        }
        else{
          pLVals = request.getParameter("pickListValues").split("\r?\n");
        }
        request.setAttribute("pickListValues",pLVals);
      }
      String actionId = request.getParameter("actionId");
      request.setAttribute("ACTION_ID",actionId);
    }
    catch(Exception e){
      e.printStackTrace();
    }
    // The forward name is the field type itself. If selectedField is absent, the equals call above
    // throws, the exception is printed, and findForward receives null.
    return mapping.findForward(selField);
  }
}
