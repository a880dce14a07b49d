package com.calvodex.ads.fw.common.incident;

/**
 * The incident constants under the package of their callers; the values live in
 * com.calvodex.ads.fw.incident.IncidentManagementConstants.
 */
public interface IncidentManagementConstants extends com.calvodex.ads.fw.incident.IncidentManagementConstants {
}
