/*
 * Reacts to integration changes by switching which product group is marked primary in the
 * ADSProducts table. preRemove and preUpdate always allow the change, and postRemove does nothing.
 * postUpdate checks two product names in turn and treats the group of the first integrated one as
 * primary and the other group as secondary. It clears IS_PRIMARY_PRODUCT and sets IS_CUSTOM_APP on
 * the secondary names, then does the reverse on the primary names. If neither product is
 * integrated, no rows change; exceptions are logged at INFO level and swallowed.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.integration.IntegrationChangeListener;
import com.calvodex.ads.fw.license.LicenseConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegrationChangeListenerImpl implements IntegrationChangeListener, LicenseConstants  {
   private static Logger logger = java.util.logging.Logger.getLogger("FcLogger");  

   public boolean preRemove(){
       return true;
   }

   public void postRemove(){}

   public boolean preUpdate()
   {

      return true;
   }
   public void postUpdate(){

    try{
        String[] ad360Products = {"CalvoDex AD360", "CalvoDex ADSelfService Plus"};
        String[] log360Products = {"CalvoDex Log360", "CalvoDex EventLog Analyzer", "CalvoDex Cloud Security Plus",};
        String[] primaryProducts = null ;
        String[] secondaryProducts = null ;
        
        // If both products are integrated, this first check wins, so its group becomes primary.
        if (CommonUtil.isProductIntegrated("CalvoDex AD360")) {
            primaryProducts = ad360Products;
            secondaryProducts = log360Products;
        } else if(CommonUtil.isProductIntegrated("CalvoDex Log360")) {
            primaryProducts = log360Products;
            secondaryProducts = ad360Products;
        }
        if (primaryProducts != null) {
            // The two name lists share no entries, so the two updates touch different rows.
            UpdateQueryImpl disableQuery = new UpdateQueryImpl("ADSProducts");
        Criteria disablecriteria = new Criteria(Column.getColumn("ADSProducts","PRODUCT_NAME"),
                secondaryProducts,
                8);

        disableQuery.setUpdateColumn("IS_PRIMARY_PRODUCT", false);
        disableQuery.setUpdateColumn("IS_CUSTOM_APP", true);
        disableQuery.setCriteria(disablecriteria);

        // The updates run as separate statements. If the second one throws after the first has
        // succeeded, the secondary group stays demoted and the exception is only logged.
        CommonUtil.getPersistence().update(disableQuery);

        UpdateQueryImpl enableQuery = new UpdateQueryImpl("ADSProducts");
        Criteria criteria = new Criteria(Column.getColumn("ADSProducts","PRODUCT_NAME"),
                primaryProducts,
                8);

        enableQuery.setUpdateColumn("IS_PRIMARY_PRODUCT", true);
        enableQuery.setUpdateColumn("IS_CUSTOM_APP", false);
        enableQuery.setCriteria(criteria);

        CommonUtil.getPersistence().update(enableQuery);
        }

    } catch(Exception e) {
        logger.log(Level.INFO,"Exception in ADSM IntegrationChangeListenerImpl ",e);
    }
   }

}
