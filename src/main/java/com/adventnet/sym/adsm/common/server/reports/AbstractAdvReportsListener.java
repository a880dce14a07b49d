/*
 * Abstract base for advanced report listeners that is both a NativeListener receiving rows and a
 * multi-DC task; every method, from starting a native or DataObject-driven report through status
 * tracking to stopping, is left to subclasses.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.multidc.AbstractMultiDCTask;

import java.util.Properties;

public abstract class AbstractAdvReportsListener implements NativeListener, AbstractMultiDCTask {

	public abstract void startNative(String reportName, NativeListener listener, boolean fileflag);
	
	@Override
	public abstract void addRow(Properties row);
	
	@Override
    public abstract boolean isCompleted();
    
	public abstract void setGenerationId(Long generationId);

	public abstract void start(DataObject repObj, StatusUpdater statusUpdater);

	public abstract StatusUpdater getStatusController();

	public abstract void stopReport();

}
