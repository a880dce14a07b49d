// Stand-in for the maker's usage-statistics library: what a product hands the tracker.
package com.me.tools.zcutil;

import com.me.tools.upload.Response;

import java.util.Properties;

public interface ZCDataHandler {

    ApplicationData uploadData();

    Response getRecentResponse();

    void setResponse(Response response);

    Properties getInstallationDetails();

    void uploadODData(long value);

    int getProductVersion();

    String getMultiQueryFile();
}
