// Stand-in for the maker's usage-statistics library: the per-installation creator (customer) ID
// and single-record uploads, both kept by METrack.
package com.me.tools.zcutil;

import com.me.tools.upload.Response;

import java.util.Properties;

public class ZCUtil {

    public String getCreatorId() {
        return METrack.getCustomerID();
    }

    public Response addRecord(String formName, Properties record, Properties proxy) {
        ApplicationData data = new ApplicationData();
        data.addRecord(formName, record);
        return METrack.pushMultiFormdData(data, proxy);
    }
}
