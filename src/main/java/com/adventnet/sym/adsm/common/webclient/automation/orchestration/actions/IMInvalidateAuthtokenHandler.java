/*
 * Invalidates the authentication tickets of the login accounts tied to the directory object that
 * this orchestration action runs on. After the shared init, a user object (objectType 1) is looked
 * up as a help desk technician login by account name and domain flat name, and that one login's
 * tickets are invalidated. Any other object type is resolved to every login id mapped to the
 * object's GUID, and each of those logins has its tickets invalidated. Each outcome sets a status
 * message key. Caught exceptions become messages, and windUp(status) runs after either outcome of
 * the try.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class IMInvalidateAuthtokenHandler extends ADMPIMBlockAction {

   public void execute(HashMap input, Properties status) 
   {
      // Delegation audit is switched off for this action, and this happens before init runs.
      delegationAuditEnabled = false;

      try 
      {
         // The inherited fields read below (dn, sAMAccountName, domainName, objectType,
         // objectGUID) are read only after this call.
         init(input, status, this.getClass().getName()); 

         // A null dn ends the action through the LocalizedException catch below, with the
         // localized object-not-found text.
         if (dn == null) 
         {
            throw new LocalizedException(rb.getString("admp.mgmt.gpo_mgmt.error_object_not_found"));
         }

         blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);

         String domainFlatName = "";
         // Logins are matched on the domain flat name from the domain properties, not on
         // domainName; getProperty gives null if the key is absent.
         Properties properties = DomainUtil.getDomainProperties(domainName);
         domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");
         // object type 1 is a user
         if(objectType == 1)
         {
            //Criteria to check if the user is technician
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"),sAMAccountName,0);
            // The name and domain conditions are combined with the two role-name conditions into
            // one criteria set.
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainFlatName,0));
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"),"DomainUser",1));
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"),"Requester",1));

            // The HelpDeskTechnician personality query is used only as the base; its criteria are
            // replaced by the filter built above.
            SelectQuery query = QueryConstructor.getForPersonality("HelpDeskTechnician",(Criteria)null);
            query.setCriteria(criteria);

            DataObject dataObj = CommonUtil.getPersistence().get(query);
            // If nothing matches, executionStatus is left as it was and only the no-technician
            // message is set.
            if(!dataObj.isEmpty())
            {
               // The login id is fetched again by name and flat domain rather than read from
               // dataObj.
               Long techloginId = ADMPAPIUtil.getLoginId(sAMAccountName,domainFlatName);

               TicketHandler ticketHandler = TicketHandler.getInstance();
               ticketHandler.invalidateTickets(techloginId);
               executionStatus = 2;
               executionStatusMsg = "admp.orchestration.action.status_invalidated_authtoken";
            }
            else
            {
               executionStatusMsg = "admp.admin.notification_profile.profile_criteria.no_tech_available";
            }
         }
         else{
            // For non-user objects, LOGIN_ID values come from AaaLogin joined to
            // LoginIDvsADMPGroupMapping on LOGIN_ID and filtered by the object's GUID.
            Table aaaLoginTable = Table.getTable("AaaLogin");
            Table loginIDvsADMPGroupMapping = Table.getTable("LoginIDvsADMPGroupMapping");
            SelectQuery query=new SelectQueryImpl(aaaLoginTable);
            query.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
            Join join = new Join(aaaLoginTable,loginIDvsADMPGroupMapping,new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},1);
            query.addJoin(join);
            Criteria crit = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping","OBJECT_GUID"),objectGUID,0);
            query.setCriteria(crit);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
               Iterator it = dataObject.getRows("AaaLogin");
               // Tickets are invalidated one login at a time. An exception partway through goes to
               // the generic catch, so the later logins are skipped and executionStatus is not set
               // to 2.
               while (it.hasNext()){
                  Row row = (Row)it.next();
                  Long login_id = (Long)row.get("LOGIN_ID");
                  System.out.println(login_id);
                  TicketHandler ticketHandler = TicketHandler.getInstance();
                  ticketHandler.invalidateTickets(login_id);
               }
               executionStatus = 2;
               executionStatusMsg = "admp.orchestration.action.status_invalidated_authtoken";

            }

            else{
               executionStatusMsg = "admp.admin.notification_profile.profile_criteria.no_tech_available";
               System.out.println("no HDT");
            }

         }

      } catch (LocalizedException ex) {
         ex.printStackTrace();
         sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
         // A LocalizedException's localized message is placed into the unable-to-modify template.
         executionStatusMsg = MessageFormat.format(rb.getString("admp.auto.orches.unable_to_modify_user_error"),ex.getMessage(rb));
      } catch (Exception ex) {
         ex.printStackTrace();
         sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
         // Any other exception gets a fixed message key, whatever its cause.
         executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
      }

      windUp(status);

   }

}
