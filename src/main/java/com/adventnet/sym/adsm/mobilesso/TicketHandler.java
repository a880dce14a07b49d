/*
 * Issues authentication tickets, holds the live ticket objects in an in-memory cache and mirrors
 * each one as a row of the AdmpMobileAuthTokens table. getInstance must run before any instance
 * method, because it creates the static cache and generator those methods use. Issuing, access
 * updates and removal all change the cache first and the table second, so a failed database step
 * leaves the cache ahead of the table. Static helpers look up, page, count and delete table rows
 * by login id or UNIQUE_ID.
 */
package com.adventnet.sym.adsm.mobilesso;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticatorForMobile;
import com.adventnet.sym.adsm.common.server.admin.authentication.APIAuthenticationProcessor;
import com.adventnet.sym.adsm.common.server.util.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketHandler implements CustomSSOConstants {
    /**
     * Logs through the "MobileApiFilter" logger, so warnings from ticket issuing appear under that
     * logger's name.
     */
    private static Logger out = Logger.getLogger("MobileApiFilter");

    /**
     * The single shared instance, created lazily by getInstance under the class lock.
     */
    private static TicketHandler ticketHandler = null;

    /**
     * Shared by every instance method and set up only inside getInstance, so calling instance
     * methods on an object built another way would hit a null cache.
     */
    private static TicketCache ticketCache = null;

    /**
     * Shared generator whose generateTicket and getTicketObject calls the setTicket methods pair
     * up under the class lock.
     */
    private static TicketGenerator ticketGenerator = null;

    /**
     * One SecureRandom reused for all generateTicket calls rather than seeded again for each call.
     */
    private static final SecureRandom TICKET_RANDOM = new SecureRandom();



    /**
     * Creation and the cache's init call happen inside the class lock, so concurrent first callers
     * get one handler and one initialized cache. Later calls still take the lock only to read the
     * field.
     */
    public static TicketHandler getInstance() {
        synchronized (TicketHandler.class) {
            if (ticketHandler == null) {
                ticketHandler = new TicketHandler();
                ticketCache = new TicketCacheImpl();
                ticketCache.init();
                ticketGenerator = new TicketGenerator();
            }
        }
        return ticketHandler;
    }

    public  String generateTicket() {
        // Masking with Long.MAX_VALUE clears the sign bit, so the text is never negative. For
        // example, a raw value of -5 becomes 9223372036854775803, and the result is 1 to 19
        // decimal digits.
        Long cT = TICKET_RANDOM.nextLong() & Long.MAX_VALUE;
        return cT.toString() ;


    }

    public Ticket getTicketFrmCache(String ticket)
    {
        // Plain cache lookup with no database fallback, so a ticket that has a table row but is
        // missing from the cache is not found here.
        return ticketCache.get(ticket);
    }

  /**
   * Fills a Ticket in key order and expects roles as JSON text that is parsed again into an array.
   * The two flags go through toString, so both true and "true" are accepted. The first missing or
   * mistyped key stops the filling, and the partly filled ticket is still returned with its later
   * fields left at their defaults.
   */
  private Ticket getJSONToTicket(JSONObject obj)
  {
      Ticket ticketObj = new Ticket();

      try {

          ticketObj.userId = obj.getLong("userId");
          ticketObj.loginId = obj.getLong("loginId");
          ticketObj.loginName = obj.getString("loginName");
          ticketObj.domainName = obj.getString("domainName");
          ticketObj.roles = new JSONArray(obj.getString("roles"));
          ticketObj.localeId = obj.getLong("localeId");
          ticketObj.localeLanguage = obj.getString("localeLanguage");
          ticketObj.localeCountry=obj.getString("localeCountry");
          ticketObj.ticket = obj.getString("ticket");
          ticketObj.applicationName = obj.getString("applicationName");
          ticketObj.serviceName = obj.getString("serviceName");
          ticketObj.hostName = obj.getString("hostName");
          ticketObj.ipAddress = obj.getString("ipAddress");
          ticketObj.isValidTicket = Boolean.parseBoolean(obj.get("isValidTicket").toString());
          ticketObj.isDomainAuthentication=Boolean.parseBoolean(obj.get("isDomainAuthentication").toString());



      }catch (Exception e){
          e.printStackTrace();
      }
      return ticketObj;


  }

  /**
   * Writes the identity, locale, origin and flag fields under the same key names that
   * getJSONToTicket reads, with roles stored as the array itself. Validity date, scopes and access
   * times are not included. If an exception occurs, the object is returned holding only the keys
   * put so far.
   */
  public JSONObject getTicketToJSON(Ticket ticketObj)
  {

      JSONObject jsonObj = new JSONObject();

      try {

          jsonObj.put("userId", ticketObj.userId);
          jsonObj.put("loginId",ticketObj.loginId);
          jsonObj.put("loginName",ticketObj.loginName);
          jsonObj.put("domainName",ticketObj.domainName);
          jsonObj.put("roles",ticketObj.roles);
          jsonObj.put("localeId",ticketObj.localeId);
          jsonObj.put("localeLanguage",ticketObj.localeLanguage);
          jsonObj.put("localeCountry",ticketObj.localeCountry);
          jsonObj.put("ticket",ticketObj.ticket);
          jsonObj.put("applicationName",ticketObj.applicationName);
          jsonObj.put("hostName",ticketObj.hostName);
          jsonObj.put("ipAddress",ticketObj.ipAddress);
          jsonObj.put("serviceName",ticketObj.serviceName);
          jsonObj.put("isValidTicket",ticketObj.isValidTicket);
          jsonObj.put("isDomainAuthentication", ticketObj.isDomainAuthentication);

      }catch (Exception e){
          e.printStackTrace();
      }
      return jsonObj;
  }




    public Ticket setTicket(HttpServletRequest request, HttpServletResponse response,ADMPADAuthenticatorForMobile adAuthenticator) {
        Ticket ticketObj = null;
        try {
            // The generate-then-fetch pair on the shared generator runs under the class lock, so
            // that two requests cannot interleave between generateTicket and the argument-less
            // getTicketObject.
            synchronized (TicketHandler.class) {

                StringBuilder sb=new StringBuilder();
                String authToken = ticketGenerator.generateTicket(request,adAuthenticator);
                ticketObj = ticketGenerator.getTicketObject();

                // The ticket is cached before the row is written. If persistence then throws, the
                // warning is logged and the cached ticket is still returned with no row behind it.
                // If generation throws, the method returns null.
                ticketCache.add(ticketObj);


                WritableDataObject d = new WritableDataObject();
                Row r = new Row("AdmpMobileAuthTokens");
                r.set("AuthToken", authToken);
                r.set("LoginId", ticketObj.getLoginId());
                r.set("LoginName", ticketObj.getLoginName());
                r.set("MobileType", ticketObj.getMobileType());
                r.set("ValidDate", ticketObj.getValidDate());
                r.set("SERVER_NAME", request.getServerName());
                r.set("TIME_GENERATED", ticketObj.getTimeGenerated());
                // Both last-accessed columns start equal to the generation time and address, so a
                // fresh row reads as accessed at creation.
                r.set("TIME_LAST_ACCESSED", ticketObj.getTimeGenerated());
                r.set("IP_ADDRESS_GENERATED", ticketObj.getIpAddress());
                r.set("IP_ADDRESS_LAST_ACCESSED", ticketObj.getIpAddress());
                r.set("GENERATED_FROM_PRODUCT", ticketObj.getGeneratedFromProduct());
                r.set("GENERATOR_LOGIN_ID", ticketObj.getGeneratorLoginId());
                r.set("GENERATOR_NAME", ticketObj.getGeneratorName());
                r.set("AUTHTOKEN_NAME", ticketObj.getAuthTokenName());
                ArrayList<Long> scopesList = ticketObj.getScopes();

                // Joins scope ids with commas and no spaces, so [3, 7, 12] becomes "3,7,12" and an
                // empty list stores "".
                for(int i = 0; i < scopesList.size(); i ++) {
                    if(i != 0)
                        sb.append(",");
                    sb.append(scopesList.get(i));
                }
                r.set("SCOPES", sb.toString());

                d.addRow(r);
                CommonUtil.getPersistence().update(d);

            }
        } catch (Exception e) {
            out.log(Level.WARNING, "", e);
        }
        return ticketObj;

    }

    public void updateTicket(Ticket ticketObj) {

        // Touches only the cache. Callers that need the table changed write it themselves, as the
        // overload below does.
        ticketCache.update(ticketObj);

    }

    public void updateTicket(HttpServletRequest request, Ticket ticketObj) {
        try {
            ticketObj.setTimeLastAccessed(System.currentTimeMillis());
            ticketObj.setUserAgentLastAccessed(request.getHeader("user-agent"));
            String ipAddress = request.getHeader("X-Forwarded-For");
            // Takes the first entry of X-Forwarded-For, so "first, second" yields "first". The
            // socket's remote address is used only when the header is absent.
            ipAddress = ipAddress !=null?(ipAddress.contains(",") ? ipAddress.split(",")[0] : ipAddress):request.getRemoteAddr();
            ticketObj.setIpAddressLastAccessed(ipAddress);
            // The cache is refreshed before the UpdateQuery, so if the database update fails the
            // cache holds newer access data than the row, and the exception is only printed.
            updateTicket(ticketObj);
            UpdateQuery uq = new UpdateQueryImpl("AdmpMobileAuthTokens");
            Criteria c = new Criteria(new Column("AdmpMobileAuthTokens", "AuthToken"), ticketObj.getTicket(), QueryConstants.EQUAL);
            uq.setCriteria(c);
            uq.setUpdateColumn("TIME_LAST_ACCESSED", ticketObj.getTimeLastAccessed());
            uq.setUpdateColumn("IP_ADDRESS_LAST_ACCESSED", ticketObj.getIpAddressLastAccessed());
            uq.setUpdateColumn("USER_AGENT_LAST_ACCESSED", ticketObj.getUserAgentLastAccessed());
            DataAccess.update(uq);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void removeTicket(String ticket) {
        // A null ticket is ignored entirely. Otherwise the cache entry goes first, and a failed
        // delete of the row by AuthToken is printed while the cache stays cleared.
        if (ticket != null) {
            ticketCache.delete(ticket);

            try {
                Criteria cri = new Criteria(Column.getColumn("AdmpMobileAuthTokens", "AuthToken"), ticket, QueryConstants.EQUAL);
                CommonUtil.getPersistence().delete(cri);
            }catch(DataAccessException e)
            {
                e.printStackTrace();
            }

        }
    }

    // remove all the tickets of the user
    public void removeTickets(Long loginId) {
        // Loads every row for the login and sends each AuthToken through removeTicket, so each
        // ticket leaves both the cache and the table one at a time. An empty result does nothing.
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("AdmpMobileAuthTokens", new Criteria(Column.getColumn("AdmpMobileAuthTokens", "LoginId"),
                    loginId, QueryConstants.EQUAL));
            if (dataObj != null && !dataObj.isEmpty()) {

                Iterator itr = dataObj.getRows("AdmpMobileAuthTokens");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    String authToken = (String)r.get("AuthToken");
                    removeTicket(authToken);


                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Same issue-cache-persist sequence as the authenticator overload, but it takes the login id
     * and name from the ticket's fields instead of its getters. It has the same lock reason and
     * the same failure behavior.
     */
    public Ticket setTicket(HttpServletRequest request, HttpServletResponse response, APIAuthenticationProcessor authUtil) {
        Ticket ticketObj = null;
        try {
            synchronized (TicketHandler.class) {

                StringBuilder sb=new StringBuilder();
                String authToken = ticketGenerator.generateTicket(request, authUtil);
                ticketObj = ticketGenerator.getTicketObject();

                ticketCache.add(ticketObj);


                WritableDataObject d = new WritableDataObject();
                Row r = new Row("AdmpMobileAuthTokens");
                r.set("AuthToken", authToken);
                r.set("LoginId", ticketObj.loginId);
                r.set("LoginName", ticketObj.loginName);
                r.set("MobileType", ticketObj.getMobileType());
                r.set("ValidDate", ticketObj.getValidDate());
                r.set("SERVER_NAME", request.getServerName());
                r.set("TIME_GENERATED", ticketObj.getTimeGenerated());
                r.set("TIME_LAST_ACCESSED", ticketObj.getTimeGenerated());
                r.set("IP_ADDRESS_GENERATED", ticketObj.getIpAddress());
                r.set("IP_ADDRESS_LAST_ACCESSED", ticketObj.getIpAddress());
                r.set("GENERATED_FROM_PRODUCT", ticketObj.getGeneratedFromProduct());
                r.set("GENERATOR_LOGIN_ID", ticketObj.getGeneratorLoginId());
                r.set("GENERATOR_NAME", ticketObj.getGeneratorName());
                r.set("AUTHTOKEN_NAME", ticketObj.getAuthTokenName());
                ArrayList<Long> scopesList = ticketObj.getScopes();

                // Same comma join as the other overload. A null scope list throws inside the try,
                // after the ticket has already been cached.
                for(int i = 0; i < scopesList.size(); i ++) {
                    if(i != 0)
                        sb.append(",");
                    sb.append(scopesList.get(i));
                }
                r.set("SCOPES", sb.toString());

                d.addRow(r);
                CommonUtil.getPersistence().update(d);

            }
        } catch (Exception e) {
            out.log(Level.WARNING, "", e);
        }
        return ticketObj;

    }

    /**
     * Static entry point that finds the token by UNIQUE_ID, drops it from the cache through
     * getInstance, then deletes by UNIQUE_ID. If several rows match, the token of the last row
     * iterated is the one removed from the cache.
     */
    public static void removeAuthToken(String uniqueId) {
        try {
            String authToken = null;
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AdmpMobileAuthTokens"));
            Criteria crit = new Criteria(Column.getColumn("AdmpMobileAuthTokens", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("AdmpMobileAuthTokens", "*"));
            DataObject dataObj = DataAccess.get(sq);
            if (dataObj != null && !dataObj.isEmpty()) {
                Iterator rowIterator = dataObj.getRows("AdmpMobileAuthTokens");
                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    authToken = row.get("AuthToken").toString();
                }
            }
            TicketHandler ticketHandler = TicketHandler.getInstance();
            ticketHandler.removeTicketFromCache(authToken);
            Criteria criteria = new Criteria(Column.getColumn("AdmpMobileAuthTokens", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
            // The delete runs on UNIQUE_ID whether or not a token was found above.
            DataAccess.delete(criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The login-id condition is always added, alone or ANDed to the caller's criteria, so results
     * never span other logins. sortCol must name a column of the table, and startIndex and range
     * become the query's Range. Any failure is printed and null is returned.
     */
    public static DataObject getAuthTicketRows(Criteria criteria, Long loginId, Integer startIndex, Integer range, String sortCol, Boolean isAscending) {

        DataObject dataObj = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AdmpMobileAuthTokens"));
            if (criteria == null) {
                criteria = new Criteria(Column.getColumn("AdmpMobileAuthTokens", "LoginId"), loginId, QueryConstants.EQUAL);
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("AdmpMobileAuthTokens", "LoginId"), loginId, QueryConstants.EQUAL));
            }

            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn("AdmpMobileAuthTokens", "*"));
            sq.addSortColumn(new SortColumn(Column.getColumn("AdmpMobileAuthTokens", sortCol), isAscending));
            sq.setRange(new Range(startIndex, range));
            dataObj = DataAccess.get(sq);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;

    }

    public static DataObject getAllAuthTicketRows(Criteria criteria, Long loginId, String sortCol, Boolean isAscending) {
        // Delegates fully to ADMPAuthUtil with the same arguments.
        return ADMPAuthUtil.getAllAuthTicketRows(criteria,loginId,sortCol,isAscending);
    }


    /**
     * Builds the same login-scoped criteria as getAuthTicketRows and counts on UNIQUE_ID, so the
     * count covers the rows that paging would walk. It returns null, not zero, when the count
     * fails.
     */
    public static Integer getAuthTicketCount(Criteria criteria, Long loginId) {
        Integer count = null;
        try {
            if (criteria == null) {
                criteria = new Criteria(Column.getColumn("AdmpMobileAuthTokens", "LoginId"), loginId, QueryConstants.EQUAL);
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("AdmpMobileAuthTokens", "LoginId"), loginId, QueryConstants.EQUAL));
            }
            count = DBUtil.getCount(criteria, "AdmpMobileAuthTokens", "UNIQUE_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }


    public void removeTicketFromCache(String ticket) {
        // The null check covers the case where getInstance has not yet created the cache.
        if (ticketCache != null) {
            ticketCache.delete(ticket);
        }
    }
    /**
     * Ends a login's tickets by setting ValidDate to the current time in both the cache and the
     * table, without deleting the rows. Rows come from the table, but each Ticket object is taken
     * from the cache.
     */
    public void invalidateTickets(Long loginId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("AdmpMobileAuthTokens", "LoginId"), loginId, QueryConstants.EQUAL);
            Long currentTime=System.currentTimeMillis();
            // only tokens that are still valid
            crit=crit.and(new Criteria(Column.getColumn("AdmpMobileAuthTokens","ValidDate"),currentTime,4));

            DataObject dataObj = CommonUtil.getPersistence().get("AdmpMobileAuthTokens", crit);

            if (dataObj != null && !dataObj.isEmpty()) {

                Iterator itr = dataObj.getRows("AdmpMobileAuthTokens");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();

                    String ticket = (String) r.get("AuthToken");
                    Ticket ticketObj = getTicketFrmCache(ticket);
                    // Each row gets its own fresh timestamp, which is written to the cache through
                    // updateTicket and then to the matching row through an UpdateQuery keyed on
                    // AuthToken.
                    ticketObj.setValidDate(System.currentTimeMillis());
                    updateTicket(ticketObj);
                    UpdateQuery uq = new UpdateQueryImpl("AdmpMobileAuthTokens");
                    Criteria c = new Criteria(new Column("AdmpMobileAuthTokens", "AuthToken"), ticketObj.getTicket(), QueryConstants.EQUAL);
                    uq.setCriteria(c);
                    uq.setUpdateColumn("ValidDate", ticketObj.getValidDate());
                    DataAccess.update(uq);

                }
            }
        } catch (Exception e) {
            // One failing row prints the exception and stops the loop, so rows after it keep their
            // earlier ValidDate.
            e.printStackTrace();
        }
    }

}
