/*
 * Hooks a schema migration's ALTER TABLE steps for the ADSSmartCardVsDomain table. Before an alter
 * runs, a column drop on that table is refused and an added DOMAIN_DNS_NAME column is made
 * nullable. After the add, the new column is filled from ADSDomainConfiguration, matched on
 * domain_id, using SQL written for the configured database. All other alters pass straight to the
 * inherited listener.
 */
package com.calvodex.ads.patchupdate;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.migration.DefaultDDChangeListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSDDChangeListener extends DefaultDDChangeListener {

    private static Logger out = Logger.getLogger(ADSDDChangeListener.class.getName());

    @Override
    public boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception {
        String tableName = atq.getTableName();
        // Only the first alter operation in the query is inspected; any later ones are not checked
        // here.
        AlterOperation alterOperation = atq.getAlterOperations().get(0);
        // operation type 3: delete column, 1: add column
        if (alterOperation.getOperationType() == 3 && tableName.equalsIgnoreCase("ADSSmartCardVsDomain")) {
            out.log(Level.INFO, "ADSSmartCardVsDomain Delete Column skiped ");
            // Returns false without calling super, which the log reports as skipping the column
            // delete.
            return false;
        } else if (alterOperation.getOperationType() == 1 && tableName.equalsIgnoreCase("ADSSmartCardVsDomain")) {
            ColumnDefinition columnDef = (ColumnDefinition) alterOperation.getAlterObject();
            if(columnDef.getColumnName().equalsIgnoreCase("DOMAIN_DNS_NAME")) {
                out.log(Level.INFO, "ADSSmartCardVsDomain setting Nullable to True for DOMAIN_DNS_NAME");
                // Made nullable so the column can be added to rows that already exist;
                // postInvokeForAlterTable fills it in afterwards.
                columnDef.setNullable(true);
            }
        }
        return super.preInvokeForAlterTable(atq);
    }

    @Override
    public void postInvokeForAlterTable(AlterTableQuery atq) throws Exception {
        String tableName = atq.getTableName();
        try {
            AlterOperation alterOperation = atq.getAlterOperations().get(0);
            // operation type 1: add column
            if (alterOperation.getOperationType() == 1 && tableName.equalsIgnoreCase("ADSSmartCardVsDomain")) {
                ColumnDefinition columnDef = (ColumnDefinition) alterOperation.getAlterObject();
                if(columnDef.getColumnName().equalsIgnoreCase("DOMAIN_DNS_NAME")) {
                    String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
                    if (dbServerName.equalsIgnoreCase("mysql")) {
                        // MySQL takes the UPDATE ... JOIN form. Any other DBName value uses the
                        // UPDATE ... FROM form below. Both copy domain_dns_name across rows with
                        // equal domain_id.
                        RelationalAPI.getInstance().execute("update adssmartcardvsdomain JOIN adsdomainconfiguration on adssmartcardvsdomain.domain_id=adsdomainconfiguration.domain_id set adssmartcardvsdomain.domain_dns_name=adsdomainconfiguration.domain_dns_name;");                    } else {
                        RelationalAPI.getInstance().execute("update adssmartcardvsdomain set domain_dns_name = adsdomainconfiguration.domain_dns_name from adsdomainconfiguration where adsdomainconfiguration.domain_id=adssmartcardvsdomain.domain_id;");
                    }                }
            }
        }catch(Exception e) {
            // The backfill error is only printed, so super.postInvokeForAlterTable still runs
            // afterwards.
            e.printStackTrace();
        }
        super.postInvokeForAlterTable(atq);
    }

}
