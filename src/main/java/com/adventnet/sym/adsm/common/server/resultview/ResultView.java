package com.adventnet.sym.adsm.common.server.resultview;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

/**
 * Builds the data model for one result view request.
 */
public interface ResultView {
    /**
	 * This method will return an instance of  the IDataModel for the respective results.
	 * @param registry {@link AdventNetResourceBundle} Resource Bundle associated with the user
	 * @param params {@link RVReqParams} It holds the necessary values to construct a DataModel.
	 * @param vcObj Dataobject holding the attributes for viewing the result
	 * @param isEmber whether the page views in Ember
	 * @return IDataModel data model of the DataObject
	 */
    public IDataModel getDataModel(AdventNetResourceBundle registry, RVReqParams params, DataObject vcObj, boolean isEmber);
}
