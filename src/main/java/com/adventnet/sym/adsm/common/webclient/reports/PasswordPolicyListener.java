package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Report that gives a domain's password policy as a single result row.
 */
public class PasswordPolicyListener extends SingleContainerListener{

    @Override
    public Long getCategoryId(){
        Long categoryId = new Long(-1);
        return categoryId;
    }
    
    @Override
    protected void checkAttributeList(ArrayList attributeList){
        return;
    }
    
    //The password policy is returned as properties, which are added to the result table as a row.
    @Override
    protected void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener) throws Exception{
        Properties properties=ADHandler.getPasswordPolicyReport(domainName,loginId);
        addRow(properties);
        return;
    }
}
