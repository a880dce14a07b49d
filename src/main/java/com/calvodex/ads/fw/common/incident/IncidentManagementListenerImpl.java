package com.calvodex.ads.fw.common.incident;

import javax.servlet.http.HttpServletRequest;

/**
 * Used when no listener class is set in the product parameter; it takes no action on save.
 */
public class IncidentManagementListenerImpl implements IncidentManagementListener
{

  @Override
  public void onSave(HttpServletRequest request, String toolName, boolean status) 
  {
    // This is a default implementation do nothing.
  }
}
