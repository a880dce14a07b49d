/*
 * Extends the PostgreSQL adapter with two hooks. getTableNamesForBackUp lists every non-template
 * table from the metadata except those in the backup exclusion list. setUpDB defers to the parent.
 * If that fails with an IOException, it opens a help page through rundll32 and shows a localized
 * dialog naming the expected pg_ctl.exe path. It then rethrows the failure as a new IOException.
 */
package com.calvodex.ads.fw.db.adapter;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class ADSPostgresDBAdapter extends PostgresDBAdapter {
    /**
     * Instance logger shared by both methods, writing to the same "ADSLogger" as the dashboard
     * provider.
     */
    Logger logger = Logger.getLogger("ADSLogger");
    protected List<String> getTableNamesForBackUp()
    {
        List<String> tableList = new ArrayList<String>();
        // A null exclusion list means every non-template table is included.
        List<String> excludedTableList = BackupDBUtil.getExcludedTableList();
        logger.log(Level.INFO,"PostgresDBAdapter : getTableNamesForBackUp method");

        List tableDefinitions;
        try {
            tableDefinitions = MetaDataUtil.getTableDefinitions();
            for(Object tdObj:tableDefinitions)
            {
                TableDefinition tDef = (TableDefinition) tdObj;
                // Template table definitions are skipped before the exclusion check is applied.
                if (tDef.isTemplate()) {
                    continue;
                }
                String tableName = tDef.getTableName();
                {
                    // The match uses List.contains, so it is exact and case-sensitive against the
                    // metadata table name.
                    if((excludedTableList!=null) && !(excludedTableList==null) && excludedTableList.contains(tableName)){
                        continue;
                    }
                    tableList.add(tDef.getTableName());
                }
            }
        } catch (MetaDataException e) {
            logger.log(Level.INFO," ",e);
            // A metadata read failure aborts the listing rather than returning a partial table
            // list.
            throw new IllegalStateException("Unable to read table definitions for backup", e);
        }
        logger.log(Level.INFO,"No of tables going to be backed up is : "+tableList.size());
        return tableList;
    }
    @Override
    public void setUpDB(String connectionURL, String userName, String password) throws IOException {
        // db.home wins when set; otherwise, for server.home C:\app the path becomes
        // C:\app\pgsql\bin\pg_ctl.exe.
        String dbHome = System.getProperty("db.home", System.getProperty("server.home") + File.separator + "pgsql");
        // This path only appears in the error message; it is never checked or run here.
        String pgctlPath = dbHome + File.separator + "bin" + File.separator + "pg_ctl.exe";

        try {
            super.setUpDB(connectionURL,userName,password);
        } catch (IOException ex) {
            // The inner try keeps a failure in the help page or dialog from replacing the original
            // exception, which is still logged and rethrown.
            try {
                String baseName = System.getProperty("java.i18n.resource.baseName");
                Locale locale = I18NUtil.getDefaultLocale();
                ADSResourceBundle rb = I18N.getInstance().getBundle(baseName,locale);

                String url = rb.getString("ads.startup.startup_failed_url_link");
                // rundll32 exists only on Windows; elsewhere start throws, the inner catch logs it
                // and the dialog is skipped.
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();

                String message=rb.getString("ads.startup.startup_failed_antivirus_quarantined_this_file");
                // When getString hands back the key itself, the missing translation is replaced by
                // built-in English text that has a {0} placeholder.
                if(message.equalsIgnoreCase("ads.startup.startup_failed_antivirus_quarantined_this_file")) {
                    message = "{0} file does not exist or is being used by some other program. Please check if your antivirus software has quarantined this file or close any other program that might be using it.";
                }
                // {0} is filled with the pg_ctl.exe path built above.
                String errorMessage=MessageFormat.format(message,pgctlPath);
                // The dialog is modal, so startup blocks here until the user dismisses it.
                JOptionPane.showMessageDialog(null,errorMessage,"Information",JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception e) {
                logger.log(Level.INFO," ",e);
            }
           logger.log(Level.INFO," ",ex);
           logger.log(Level.INFO,"Some Problem occurred in setting up the DB");
            // The new IOException carries only the message, not the cause; the full original was
            // logged just above.
            throw new IOException(ex.getMessage());
        }
    }
}
