/*
 * Adds embedded dashboard and widget hooks to the default layout adapter, covering request
 * preprocessing, response filling, URL regeneration and per-item details, and each one is a no-op
 * or returns a fixed value. The class is abstract but declares no abstract methods, so a subclass
 * overrides only what it needs.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class EmbedDashboardAdapter extends DefaultLayoutAdapterImpl{
    public void preProcess(HttpServletRequest request,JSONObject embedDetails) throws BaseStatusCode{}
    public void fillResponse(JSONObject responseObj) throws BaseStatusCode {}
    /**
     * Defaults: a creation limit of 0 and isTokenRequired true. checkEmbedDashboard returns a new
     * empty JSONObject, while regenerateUrl returns null.
     */
    public int getCreationLimit(){
        return 0;
    };
    public JSONObject checkEmbedDashboard(HttpServletRequest request,boolean isCollectionCall) throws BaseStatusCode{
        return new JSONObject();
    }
    public boolean isTokenRequired(){
        return true;
    };

    public JSONObject regenerateUrl(Row embedRow,boolean isWidget) throws BaseStatusCode{
        return null;
    };

     public void setResponse(HttpServletRequest request, HttpServletResponse response) throws BaseStatusCode{
     }

      public void postProcess(JSONObject eachObject) throws BaseStatusCode{
      }

    public boolean checkForDomainFilter(JSONObject eachObject) throws DataAccessException {
        return false;
    }

    public void setEmbedDetails(JSONObject eachItem,boolean isWidget) throws BaseStatusCode{};

    public void setParams (JSONObject eachItem) throws BaseStatusCode{
    };
}
