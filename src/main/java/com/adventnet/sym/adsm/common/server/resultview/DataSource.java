/*
 * Contract for report data sources: initDataSource receives a resource bundle, request parameters,
 * a data object and scheduler/REST flags; implementations share the "ReportLogger" logger.
 */
package com.adventnet.sym.adsm.common.server.resultview;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.logging.Logger;

public interface DataSource {

    Logger logger = Logger.getLogger("ReportLogger");

    void initDataSource(AdventNetResourceBundle rb, RVReqParams param, DataObject dataObject,boolean advancedScheduler,boolean isRestApi);

}
