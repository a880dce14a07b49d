/*
 * Looks up Active Directory user attributes through the native handler, searching person-category
 * user objects under the default naming context given in the connection properties, with a direct
 * GUID lookup when matching on objectGUID.
 */
package com.calvodex.ads.fw.ldap.ad;

import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.Properties;

public class ADSADImpl implements ADSADInterface{
    /**
     * Returns one Properties per matching user, or an empty list if the search throws; only
     * loginName is passed through StrUtil.ldapEscape.
     */
    public ArrayList getOjectValueList(Properties properties,String uniqueAttribute,String loginName,ArrayList<String> attrList)
    {
        loginName=StrUtil.ldapEscape(loginName);
        String searchString="(&(objectClass=user)(objectCategory=person)("+uniqueAttribute+"="+loginName+"))";
        ArrayList list=new ArrayList();

        try
        {
            list=ADSNativeHandler.getObjectsWithOutListener(properties,properties.getProperty("DEFAULT_NAMING_CONTEXT"),attrList ,searchString);
        }
         catch(Exception e){
                e.printStackTrace();
        }
      return list;

    }

    /**
     * Returns the first value of ldapName for the first matching user, or null when nothing
     * matches or any step fails.
     */
    public String getObjectValue(Properties properties,String matchLDAP,String matchValue,String ldapName)
    {
        String string=null;
         try {
            ArrayList attrList= new ArrayList();
            attrList.add(ldapName);
            String searchString="(&(objectClass=user)(objectCategory=person)("+matchLDAP+"="+StrUtil.ldapEscape(matchValue)+"))";

            if("objectGUID".equals(matchLDAP)){
                // Keeps the text between the first opening and last closing brace, so {abc} gives
                // abc; without braces substring throws and the method returns null.
                matchValue=matchValue.substring(matchValue.indexOf("{")+1,matchValue.lastIndexOf("}"));
                Properties userDetails=ADSNativeHandler.getObjectFromGUID(properties,matchValue,attrList);
                ArrayList disList= (ArrayList)userDetails.get(ldapName);
                if(disList!=null&&!disList.isEmpty())
                    string=(String)disList.get(0);
                return string;
            }
            ArrayList list=new ArrayList();
            try{
                list=ADSNativeHandler.getObjectsWithOutListener(properties,properties.getProperty("DEFAULT_NAMING_CONTEXT"),attrList ,searchString);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            // Only the first result is read when several users match.
            if(!list.isEmpty())
            {
                Properties userDetails=new Properties();
                userDetails=(Properties)list.get(0);
                ArrayList disList= (ArrayList)userDetails.get(ldapName);
                if(disList!=null&&!disList.isEmpty()){string=(String)disList.get(0);}
            }
        }catch(Exception e){
            e.printStackTrace();
        }
     return string;

    }

}
