/*
 * Enumerates three dashboard widget modules. The enum constructor looks up each one's
 * ADSLayoutModules row to read MODULE_ID and GENERATOR_CLASS, which happens once when the enum
 * class is initialized. Static helpers map a module id back to its constant and name the client
 * component each module renders with.
 */
package com.calvodex.ads.fw.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dashboard.constants.ChartConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

public enum DashboardWidgetTypes {

    CHART("CHART"), SUMMARY("SUMMARY"), RECENT_ALERTS("RECENT_ALERTS");

    String moduleName;
    Long moduleId;
    String generatorClass;

    public String getModuleName() {
        return moduleName;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public String getGeneratorClass() {
        return generatorClass;
    }

    /**
     * Queries ADSLayoutModules on the NAME column with this constant's name. With no row, moduleId
     * and generatorClass stay null, and a failed lookup is printed and swallowed so the enum still
     * loads.
     */
    DashboardWidgetTypes(String moduleName) {
        try {
            this.moduleName = moduleName;
            Criteria criteria = new Criteria(Column.getColumn("ADSLayoutModules", "NAME"), moduleName, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutModules", criteria);
            if (!dataObject.isEmpty()) {
                Row moduleRow = dataObject.getFirstRow("ADSLayoutModules");
                this.moduleId = (Long) moduleRow.get("MODULE_ID");
                this.generatorClass = (String) moduleRow.get("GENERATOR_CLASS");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getDefaultClientComponentName() {
        switch (this) {
            case CHART:
                return "chart-component";
            case SUMMARY:
                return "dashboard/summary-component";
            case RECENT_ALERTS:
                return "dashboard/recent-alerts";
            default:
                throw new IllegalArgumentException("Invalid module");
        }
    }

    public static String getChartModuleName() {
        return DashboardWidgetTypes.CHART.getModuleName();
    }

    public static String getSummaryModuleName() {
        return SUMMARY.getModuleName();
    }

    public static String getMultiChartComponentName() {
        return "dashboard/multi-component";
    }

    /**
     * A linear scan comparing stored ids, which needs every constant's moduleId loaded. An id
     * matching none throws IllegalArgumentException.
     */
    public static DashboardWidgetTypes getModule(Long moduleId) {
        for (DashboardWidgetTypes module : DashboardWidgetTypes.class.getEnumConstants()) {
            if (module.moduleId.equals(moduleId)) {
                return module;
            }
        }
        throw new IllegalArgumentException("Invalid module name");
    }

    /**
     * Checks chartType only against ChartConstants.CHART_TYPES, not against the enum constants.
     */
    public static boolean isChartModule(String chartType) {
        return ChartConstants.CHART_TYPES.contains(chartType);
    }
}
