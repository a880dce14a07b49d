/*
 * Callback invoked after a tool's configuration save, with its success flag.
 */
package com.calvodex.ads.fw.common.incident;

import javax.servlet.http.HttpServletRequest;

public interface IncidentManagementListener
{
  void onSave(HttpServletRequest request, String toolName, boolean status);
}
