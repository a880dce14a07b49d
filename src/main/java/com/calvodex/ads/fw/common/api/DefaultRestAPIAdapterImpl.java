/*
 * Default RestAPIAdapter. It loads the API mapping from the persistence layer through RestAPIUtil
 * and reports no valid path resources, no help links and no annotation resolver.
 */
package com.calvodex.ads.fw.common.api;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.api.rest.annotation.RestAnnotationResolver;
import com.calvodex.ads.fw.common.exception.ADSErrorInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DefaultRestAPIAdapterImpl implements RestAPIAdapter{

    private static final Logger LOGGER = Logger.getLogger(DefaultRestAPIAdapterImpl.class.getName());

    @Override
    public JSONObject getServletAPIClass() {
        JSONObject apiMapping = new JSONObject();
        try {
            SelectQuery selectQuery = RestAPIUtil.getADSProductAPIQuery();
            if(selectQuery != null) {
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    apiMapping = RestAPIUtil.initializeAPIsFromDO(dataObject);
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE,"DefaultRestAPIAdapterImpl :: getADSProductAPIs : exception - ",exception);
        }
        return apiMapping;
    }

    @Override
    public boolean isValidPathResource(String resource) {
        // Returns false for every path, so this adapter accepts no path as a resource.
        return false;
    }

    @Override
    public URL getHelpLink(ADSErrorInterface error) {
        return null;
    }

    @Override
    public RestAnnotationResolver getRestAnnotationResolver(){
        return null;
    }
}
