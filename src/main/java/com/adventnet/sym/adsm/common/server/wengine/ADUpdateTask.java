/*
 * Asks the domain handler to schedule an update for every configured domain. It times that pass
 * and, when the pass took over ten minutes, increments a stored counter row named
 * ad_sync_time_exceeds_count. Each domain is handled in its own try block, so one failing domain
 * does not stop the rest. Any other exception is printed and swallowed.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADUpdateTask implements Task {
    private static Logger reportLogger = Logger.getLogger("ReportLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        reportLogger.log(Level.INFO, "Scheduling the Domain Updating Task.....");
        try {
            Long startTime = System.currentTimeMillis();
            // Each key of this table maps to a Properties entry, and that entry's DOMAIN_NAME
            // value is what gets scheduled; the key is used only for the lookup.
            Hashtable domains = DomainUtil.getConfiguredDomains();
            Enumeration e = domains.keys();

            while (e.hasMoreElements()) {
                try {
                    String dn = (String) e.nextElement();
                    Properties p = (Properties) domains.get(dn);
                    String domainName = p.getProperty("DOMAIN_NAME");
                    DomainHandler.scheduleUpdate(domainName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            Long endTime = System.currentTimeMillis();
            // The elapsed time covers only the scheduling loop above. For example, a pass of
            // 650000 ms exceeds 600000 and raises a stored count of 3 to 4, while 590000 ms leaves
            // the count alone.
            if ((endTime - startTime) > 600000) {
                Criteria c = new Criteria(Column.getColumn("ADSMConfigurationQueries", "CONFIG_NAME"),
                        "ad_sync_time_exceeds_count", 0);
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMConfigurationQueries", c);
                if (!dataObj.isEmpty()) {
                    Row r = dataObj.getFirstRow("ADSMConfigurationQueries");
                    // CONFIG_VALUE is cast to Integer, so a value stored as another type throws
                    // here and ends up in the outer catch.
                    int value = (Integer) r.get("CONFIG_VALUE");
                    r.set("CONFIG_VALUE", value + 1);
                    dataObj.updateRow(r);
                }
                CommonUtil.getPersistence().update(dataObj);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        // No implementation required
    }

    public String toString() {
        return "ADUpdateTask";
    }
}
