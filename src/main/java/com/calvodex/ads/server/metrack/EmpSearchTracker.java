/*
 * Counts employee searches in one row of two counters, one for the default search and one for any
 * other search. accept picks requests under /EmployeeSearch with mTCall fetchEmployeeSearchResult,
 * and updateDo increments the matching counter in the inherited dataObject.
 */
package com.calvodex.ads.server.metrack;

import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

class EmpSearchTracker extends UsageTracker {

    private static Logger out = Logger.getLogger(EmpSearchTracker.class.getName());

    // table name
    private static final String EMP_SEARCH_TRACK_TABLE   = "ADSEmpSearchTracking";

    // fields
    private static final String DEFAULT_SEARCH      = "DEFAULT_SEARCH";

    private static final String CUSTOM_SEARCH        = "CUSTOM_SEARCH";

    /**
     * Creates EmpSearchTracker Object
     * @param capacity Initial capacity
     */

    EmpSearchTracker(int capacity) {
        super(capacity, EMP_SEARCH_TRACK_TABLE);
    }

    @Override
    void updateDo(HttpServletRequest request) {
        String searchType =request.getParameter("searchType");
        String searchBy = request.getParameter("searchBy");
        try{
            Row row = dataObject.getRow(EMP_SEARCH_TRACK_TABLE);
            // The default counter is chosen only when searchType is contains and searchBy is
            // ALL_FIELDS; a missing parameter throws here and the exception is logged without
            // counting.
            String col = (searchType.equals("contains") && (searchBy.equals("ALL_FIELDS")))?DEFAULT_SEARCH:CUSTOM_SEARCH;
            if(row!=null){
                row.set(col,(Long) row.get(col) + 1);
                dataObject.updateRow(row);
            }else{
                row = new Row(EMP_SEARCH_TRACK_TABLE);
                // The other counter starts at 0 so a later increment of it has a value to add to.
                // Example: the first default search stores DEFAULT_SEARCH 1 and CUSTOM_SEARCH 0.
                row.set(col.equals(DEFAULT_SEARCH)?CUSTOM_SEARCH:DEFAULT_SEARCH,0L);
                row.set(col,1L);
                dataObject.addRow(row);
            }
        }catch(Exception e){
            out.log(Level.INFO, "Exception while processing tracking data for " +
                    getClass().getSimpleName() + " with Error : " + e.getMessage());
        }
    }

    @Override
    boolean accept(HttpServletRequest request) {
        return  (request.getRequestURI().startsWith("/EmployeeSearch") && "fetchEmployeeSearchResult".equals(request.getParameter("mTCall")));
    }
}
