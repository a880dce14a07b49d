package com.calvodex.o365.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.o365.server.db.DBUtil;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects per-tenant object counts for usage tracking. Every query groups by the tenant name
 * O365_ACCOUNT, and the results are merged into one Properties object per tenant.
 */
public class METrackHandler
    {
   
      private static Logger out = Logger.getLogger("O365Logger");

      /**
       * Gathers per-tenant counts of mailboxes, users, groups, contacts, sites, teams,
       * recipients and domains from the database, and returns them as a list of property sets.
       * A failing query is logged and skipped; the other counts are still collected.
       */
      public Vector<Properties> getEnvironmentUsage ()
        { 
          Vector<Properties> environmentUsage = new Vector<Properties>();
          try
          {
            Connection connection = null;
            DataSet dataSet = null;
            Column column = null;
            
            // Keyed by tenant name, so rows from every query below land on the same Properties
            // object for that tenant. The map is a HashMap, so the order of the returned list does
            // not follow any query's sort order.
            Map<String,Properties> tenantPropertiesMap = new HashMap<String, Properties>();

            RelationalAPI relapi = RelationalAPI.getInstance();
            // One connection is shared by all eight queries. It is closed only in the finally of
            // the last (domain) block, so that block must stay last, or the close must move with
            // it.
            connection = relapi.getConnection();
            
            try{
                /* Get collect Exchange Mailbox data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
                // join type 2: inner join
                Join join = new Join(Table.getTable("O365Mailboxes"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                // COUNT(*) after the inner join and the DELETED filter counts every non-deleted
                // mailbox of the tenant, whatever its type.
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("TOTAL_MAILBOX");
                selectQuery.addSelectColumn(column);

                //managed Mailbox 
                CaseExpression managedMailbox = new CaseExpression("ManagedMailbox");
                // Each CaseExpression has a WHEN but no ELSE, so non-matching rows yield NULL, and
                // COUNT skips NULLs. For example, 5 mailboxes of which 2 have MANAGED true give
                // MANAGED_MAILBOX 2 and TOTAL_MAILBOX 5.
                managedMailbox.addWhen(new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"),true,0),Column.getColumn("O365Mailboxes", "OBJECT_ID"));
                column = managedMailbox.count();
                column.setColumnAlias("MANAGED_MAILBOX");
                selectQuery.addSelectColumn(column);

                //user Mailbox
                CaseExpression userMailbox = new CaseExpression("UserMailbox");
                userMailbox.addWhen(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"),"UserMailbox",0),Column.getColumn("O365Mailboxes", "OBJECT_ID"));
                column = userMailbox.count();
                column.setColumnAlias("USER_MAILBOX");
                selectQuery.addSelectColumn(column);

                //Room Mailbox
                CaseExpression roomMailbox = new CaseExpression("RoomMailbox");
                roomMailbox.addWhen(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"),"RoomMailbox",0),Column.getColumn("O365Mailboxes", "OBJECT_ID"));
                column = roomMailbox.count();
                column.setColumnAlias("ROOM_MAILBOX");
                selectQuery.addSelectColumn(column);

                //Shared Mailbox
                CaseExpression sharedMailbox = new CaseExpression("SharedMailbox");
                sharedMailbox.addWhen(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"),"SharedMailbox",0),Column.getColumn("O365Mailboxes", "OBJECT_ID"));
                column = sharedMailbox.count();
                column.setColumnAlias("SHARED_MAILBOX");
                selectQuery.addSelectColumn(column);

                //Equipment Mailbox
                CaseExpression equipmentMailbox = new CaseExpression("EquipmentMailbox");
                equipmentMailbox.addWhen(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"),"EquipmentMailbox",0),Column.getColumn("O365Mailboxes", "OBJECT_ID"));
                column = equipmentMailbox.count();
                column.setColumnAlias("EQUIPMENT_MAILBOX");
                selectQuery.addSelectColumn(column);


                // Only rows with DELETED exactly false are counted. Unlike the group and contact
                // queries, a NULL DELETED value excludes the mailbox here.
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365Mailboxes","DELETED") , false, 0));
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                out.log(Level.INFO,"Environmental Statistics query for Mailbox : "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                
                // A tenant with no matching rows returns no row at all, so its Properties object
                // gets no mailbox keys rather than zeros. The same holds for every later query.
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    // This is the first query to fill the map, so TENANT_NAME is set
                    // unconditionally here. Later blocks set it only for tenants seen for the
                    // first time.
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    // Properties rejects null values. A null tenant name or count would throw
                    // here, and the catch below would then drop the rest of this query's rows.
                    tenantProperties.setProperty("TENANT_NAME",tenantName);
                    tenantProperties.setProperty("MAILBOXES",dataSet.getAsString("TOTAL_MAILBOX"));
                    tenantProperties.setProperty("MANAGED_MAILBOXES",dataSet.getAsString("MANAGED_MAILBOX"));
                    tenantProperties.setProperty("USER_MAILBOXES",dataSet.getAsString("USER_MAILBOX"));
                    tenantProperties.setProperty("SHARED_MAILBOXES",dataSet.getAsString("SHARED_MAILBOX"));
                    tenantProperties.setProperty("EQUIPMENT_MAILBOXES",dataSet.getAsString("EQUIPMENT_MAILBOX"));
                    tenantProperties.setProperty("ROOM_MAILBOXES",dataSet.getAsString("ROOM_MAILBOX"));
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the Mailbox query -> "+e.getMessage(),e);
            }finally{
                // dataSet is reused by every block, so each one closes its own result set before
                // the next query reassigns it.
                DBUtil.safeClose(dataSet);
            }
            
            try{
                /* Get collect Exchange User data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                Join join = new Join(Table.getTable("O365Users"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                // Counts all non-deleted users, guests included. MANAGED_USERS below excludes
                // guests, so it can be lower than USERS even when every user is managed.
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("TOTAL_USERS");
                selectQuery.addSelectColumn(column);

                //managed users that are not guests (comparator 1: not equal)
                CaseExpression managedUsers = new CaseExpression("ManagedUsers");
                // The explicit NULL test on O365_USER_TYPE is needed because in SQL a NULL never
                // satisfies "not equal to Guest". Without it, managed users with no type would be
                // left out.
                managedUsers.addWhen(new Criteria(Column.getColumn("O365Users", "MANAGED"),true,0).and(new Criteria(Column.getColumn("O365Users", "O365_USER_TYPE"),null,0).or(new Criteria(Column.getColumn("O365Users", "O365_USER_TYPE"),"Guest",1))),Column.getColumn("O365Users", "OBJECT_ID"));
                column = managedUsers.count();
                column.setColumnAlias("MANAGED_USERS");
                selectQuery.addSelectColumn(column);

                //cloud users
                CaseExpression cloudUsers = new CaseExpression("CloudUsers");
                // Cloud means sync is false or NULL, and synced means sync is true. Each
                // non-deleted user therefore falls into exactly one bucket, so CLOUD_USERS +
                // SYNCED_USERS = USERS. For example, 10 users with 3 synced and 7 either false or
                // NULL give 7 + 3.
                cloudUsers.addWhen(new Criteria(Column.getColumn("O365Users", "ONPREMISES_SYNC_ENABLED"),false,0).or(new Criteria(Column.getColumn("O365Users", "ONPREMISES_SYNC_ENABLED"),null,0)),Column.getColumn("O365Users", "OBJECT_ID"));
                column = cloudUsers.count();
                column.setColumnAlias("CLOUD_USERS");
                selectQuery.addSelectColumn(column);

                //synced users
                CaseExpression syncedUsers = new CaseExpression("SyncedUsers");
                syncedUsers.addWhen(new Criteria(Column.getColumn("O365Users", "ONPREMISES_SYNC_ENABLED"),true,0),Column.getColumn("O365Users", "OBJECT_ID"));
                column = syncedUsers.count();
                column.setColumnAlias("SYNCED_USERS");
                selectQuery.addSelectColumn(column);

                // Users are filtered on IS_DELETED = false only, so users whose IS_DELETED is NULL
                // are not counted.
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365Users","IS_DELETED") , false, 0));
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                out.log(Level.INFO,"Environmental Statistics query for Users : "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    // The lookup runs before the put at the end of the loop. For a tenant first
                    // seen in this query, containsKey is still false here, so its name is
                    // recorded.
                    if(!tenantPropertiesMap.containsKey(tenantName))
                      tenantProperties.setProperty("TENANT_NAME",tenantName);
                    
                    tenantProperties.setProperty("USERS",dataSet.getAsString("TOTAL_USERS"));
                    tenantProperties.setProperty("MANAGED_USERS",dataSet.getAsString("MANAGED_USERS"));
                    tenantProperties.setProperty("CLOUD_USERS",dataSet.getAsString("CLOUD_USERS"));
                    tenantProperties.setProperty("SYNCED_USERS",dataSet.getAsString("SYNCED_USERS"));
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the User query -> "+e.getMessage(),e);
            }finally{
                DBUtil.safeClose(dataSet);
            }
            
            
            try{
                /* Get collect Exchange Group data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Groups"));
                Join join = new Join(Table.getTable("O365Groups"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("TOTAL_GROUPS");
                selectQuery.addSelectColumn(column);

                //unified 
                CaseExpression unifiedGroups = new CaseExpression("Microsoft 365 Group");
                // GROUP_TYPE is compared as an exact string, so the count only picks up rows
                // stored with this exact text. Each group type bucket matches one literal value.
                unifiedGroups.addWhen(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"Microsoft 365 Group",0),Column.getColumn("O365Groups", "GROUP_ID"));
                column = unifiedGroups.count();
                column.setColumnAlias("UNIFIED_GROUP");
                selectQuery.addSelectColumn(column);

                //distributionList 
                CaseExpression distributionList = new CaseExpression("DistributionList");
                distributionList.addWhen(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"DistributionList",0),Column.getColumn("O365Groups", "GROUP_ID"));
                column = distributionList.count();
                column.setColumnAlias("DISTRIBUTION_GROUP");
                selectQuery.addSelectColumn(column);

                //security 
                CaseExpression security = new CaseExpression("Security");
                security.addWhen(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"Security",0),Column.getColumn("O365Groups", "GROUP_ID"));
                column = security.count();
                column.setColumnAlias("SECURITY");
                selectQuery.addSelectColumn(column);

                //m-security 
                CaseExpression mSecurity = new CaseExpression("MailEnabledSecurity");
                mSecurity.addWhen(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"MailEnabledSecurity",0),Column.getColumn("O365Groups", "GROUP_ID"));
                column = mSecurity.count();
                column.setColumnAlias("MAIL_ENABLE_SECURITY");
                selectQuery.addSelectColumn(column);

                //dynamic distribution 
                CaseExpression dDistribution = new CaseExpression("DynamicDistributionGroups");
                dDistribution.addWhen(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"DynamicDistributionGroup",0),Column.getColumn("O365Groups", "GROUP_ID"));
                column = dDistribution.count();
                column.setColumnAlias("DYNAMIC_DISTRIBUTION_GROUPS");
                selectQuery.addSelectColumn(column);


                // Groups whose IS_DELETED is NULL count as not deleted. This matters because in
                // SQL, "= false" alone would drop them.
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365Groups","IS_DELETED") , false, 0).or(new Criteria(Column.getColumn("O365Groups","IS_DELETED") , null, 0)));
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                // The descending count sort only orders the result set. It has no effect on the
                // output, because the rows are merged into a HashMap.
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(null, "*").count(),false));
                out.log(Level.INFO,"Environmental Statistics query for Groups : "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    if(!tenantPropertiesMap.containsKey(tenantName))
                      tenantProperties.setProperty("TENANT_NAME",tenantName);
                    
                    tenantProperties.setProperty("GROUPS",dataSet.getAsString("TOTAL_GROUPS"));
                    tenantProperties.setProperty("MICROSOFT_365_GROUPS",dataSet.getAsString("UNIFIED_GROUP"));
                    tenantProperties.setProperty("DISTRIBUTION_LISTS",dataSet.getAsString("DISTRIBUTION_GROUP"));
                    tenantProperties.setProperty("SECURITY_GROUPS",dataSet.getAsString("SECURITY"));
                    tenantProperties.setProperty("MAIL_ENABLED_SECURITY_GROUPS",dataSet.getAsString("MAIL_ENABLE_SECURITY"));
                    tenantProperties.setProperty("DYNAMIC_DISTRIBUTION_LISTS",dataSet.getAsString("DYNAMIC_DISTRIBUTION_GROUPS"));
                  
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the Group query -> "+e.getMessage(),e);
            }finally{
                DBUtil.safeClose(dataSet);
            }
            
            try{
                /* Get collect Exchange Contact data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Contacts"));
                Join join = new Join(Table.getTable("O365Contacts"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("CONTACTS");
                selectQuery.addSelectColumn(column);

                // Contacts use the same false-or-NULL deletion rule as groups.
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365Contacts","IS_DELETED") , false, 0).or(new Criteria(Column.getColumn("O365Contacts","IS_DELETED") , null, 0)));
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(null, "*").count(),false));
                out.log(Level.INFO,"Environmental Statistics query for Contact : "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    if(!tenantPropertiesMap.containsKey(tenantName))
                      tenantProperties.setProperty("TENANT_NAME",tenantName);
                    
                    tenantProperties.setProperty("CONTACTS",dataSet.getAsString("CONTACTS"));
                    
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the Contact query -> "+e.getMessage(),e);
            }finally{
                DBUtil.safeClose(dataSet);
            }
            
            
            try{
                /* Get collect SharePoint Site data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365SPSites"));
                Join join = new Join(Table.getTable("O365SPSites"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("SITES");
                selectQuery.addSelectColumn(column);
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(null, "*").count(),false));
                out.log(Level.INFO,"Environmental Statistics query for Sites : "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    if(!tenantPropertiesMap.containsKey(tenantName))
                      tenantProperties.setProperty("TENANT_NAME",tenantName);
                    
                    tenantProperties.setProperty("SITES",dataSet.getAsString("SITES"));
                    
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the Sites query -> "+e.getMessage(),e);
            }finally{
                DBUtil.safeClose(dataSet);
            }

            try{
                /* Get collect Teams data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Teams"));
                // join type 1: left join
                Join joinTeam = new Join(Table.getTable("O365Teams"), Table.getTable("O365Groups"), new String[]{"OBJECT_ID"}, new String[]{"GROUP_ID"}, 1);
                Join join = new Join(Table.getTable("O365Groups"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(joinTeam);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                // Groups are not filtered on IS_DELETED here, so a team whose group is marked
                // deleted is still counted.
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("TEAMS");
                selectQuery.addSelectColumn(column);
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(null, "*").count(),false));
                out.log(Level.INFO,"Environmental Statistics query for Teams : "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    if(!tenantPropertiesMap.containsKey(tenantName))
                      tenantProperties.setProperty("TENANT_NAME",tenantName);
                    
                    tenantProperties.setProperty("TEAMS",dataSet.getAsString("TEAMS"));
                    
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the Teams query -> "+e.getMessage(),e);
            }finally{
                DBUtil.safeClose(dataSet);
            }
            
            try{
                /* Get collect Recipient data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Recipients"));
                Join join = new Join(Table.getTable("O365Recipients"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("RECIPIENTS");
                selectQuery.addSelectColumn(column);
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(null, "*").count(),false));
                out.log(Level.INFO,"Environmental Statistics query for Recipients: "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    if(!tenantPropertiesMap.containsKey(tenantName))
                      tenantProperties.setProperty("TENANT_NAME",tenantName);
                    
                    tenantProperties.setProperty("RECIPIENTS",dataSet.getAsString("RECIPIENTS"));
                    
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the Recipients query -> "+e.getMessage(),e);
            }finally{
                DBUtil.safeClose(dataSet);
            }
            try{
                /* Get collect Domain data*/
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Domains"));
                Join join = new Join(Table.getTable("O365Domains"), Table.getTable("O365AccountConfiguration"), new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
                selectQuery.addJoin(join);
                selectQuery.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                column = Column.getColumn(null, "*").count();
                column.setColumnAlias("DOMAINS");
                selectQuery.addSelectColumn(column);

                //managed 
                CaseExpression managed = new CaseExpression("Managed");
                // The per-authentication counts use O365_DOMAIN_ID, which is never NULL for a
                // joined domain row. This keeps each CASE count exact.
                managed.addWhen(new Criteria(Column.getColumn("O365Domains", "AUTHENTICATION"),"Managed",0),Column.getColumn("O365Domains", "O365_DOMAIN_ID"));
                column = managed.count();
                column.setColumnAlias("MANAGED");
                selectQuery.addSelectColumn(column);

                //federated 
                CaseExpression federated = new CaseExpression("Federated");
                federated.addWhen(new Criteria(Column.getColumn("O365Domains", "AUTHENTICATION"),"Federated",0),Column.getColumn("O365Domains", "O365_DOMAIN_ID"));
                column = federated.count();
                column.setColumnAlias("FEDERATED");
                selectQuery.addSelectColumn(column);
                // Only domains with STATUS "Verified" are counted, in total and in both
                // authentication buckets.
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365Domains","STATUS") , "Verified", 0));
                selectQuery.addGroupByColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(null, "*").count(),false));
                out.log(Level.INFO,"Environmental Statistics query for Domain : "+relapi.getSelectSQL(selectQuery));
                dataSet = relapi.executeQuery(selectQuery,connection);
                while(dataSet.next()){
                    String tenantName  = dataSet.getAsString("O365_ACCOUNT");
                    Properties tenantProperties = tenantPropertiesMap.containsKey(tenantName) ? tenantPropertiesMap.get(tenantName) : new Properties();
                    if(!tenantPropertiesMap.containsKey(tenantName))
                      tenantProperties.setProperty("TENANT_NAME",tenantName);
                    
                    // Only the managed and federated counts are stored for domains. A verified
                    // domain with any other AUTHENTICATION value appears in neither key.
                    tenantProperties.setProperty("MANAGED_DOMAINS",dataSet.getAsString("MANAGED"));
                    tenantProperties.setProperty("FEDERATED_DOMAINS",dataSet.getAsString("FEDERATED"));
                    tenantPropertiesMap.put(tenantName,tenantProperties);
                }
            }
            catch(Exception e){
                    out.log(Level.INFO,"Exception while collecting data count in the Domain query -> "+e.getMessage(),e);
            }finally{
                // This finally releases the shared connection as well as the last result set. A
                // failure in any earlier block still reaches this point, because each block
                // catches its own exception.
                DBUtil.safeClose(connection,dataSet);
            }

          // Each tenant contributes exactly one Properties object. Its keys are the union of
          // whatever the successful queries returned for that tenant.
          for(Map.Entry<String,Properties> entry  : tenantPropertiesMap.entrySet()){
            environmentUsage.add(entry.getValue());
            out.log(Level.INFO, "Environmental Statistics properties : "+entry.getValue());
          }
      }catch(Exception e){
            // Only failures outside the per-query blocks reach here. The Vector is returned with
            // whatever entries had been added before the failure.
            out.log(Level.INFO,e.getMessage(), e);
      }
        return environmentUsage;
    }
}
