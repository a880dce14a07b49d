/*
 * Contract for an advanced report job that takes rows through NativeListener callbacks and runs as
 * a multi-DC task. Its lifecycle calls start a report from a DataObject or a filter configuration,
 * stop it, and track progress through a StatusUpdater that can also be swapped in afterwards.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.multidc.AbstractMultiDCTask;

import java.util.ArrayList;
import java.util.Properties;

public interface AdvancedReportsInterface extends
		NativeListener, AbstractMultiDCTask {
	@SuppressWarnings("unchecked")
	@Override
	void startNative(String reportName, NativeListener listener, boolean fileflag);

	@Override
	void addRow(Properties row);

	@Override
	boolean isCompleted();

	void setGenerationId(Long generationId);

	void start(DataObject repObj,
			StatusUpdater statusUpdater);

	StatusUpdater getStatusController();

	void setStatusController(StatusUpdater statusUpdater);

	void modifyAction(Integer actionId, Integer filterPropsId, Long packageId, AdmpInput admpInput, String reportHeading,
			Long groupId, String resourceIdMapString, AdventNetResourceBundle iRB);

	void stopReport();

	ArrayList getObjectIds();

	/**
	 * Second start overload, taking a saved filter configuration plus OU GUID and DN strings
	 * instead of a report DataObject; progress still goes to the given StatusUpdater.
	 */
	void start(ReportFilterConfig filterConfig, String p_OUGUIDs, String p_OUDNs, StatusUpdater p_statusUpdater);

	void setErrorMessageKeys(String p_keys);

	String getErrorMessageKeys();

	void setAuthObject(ADMPAuthObject authObj);

	void executeTask(String p_taskName, Long p_packageId);
}
