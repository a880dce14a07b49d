/*
 * Applies a patch's post-install steps to an installed server. preInstall first swaps in the
 * 64-bit whitelist config when the build is 64-bit, then calls the base class. installPatch reads
 * the pre-patch build number before anything is rewritten, then asks canMakeDBChange whether this
 * node may touch the database. If it may, it runs the base install, the database changes and the
 * file changes; if not, it records status 7, applies only the file changes and drops a column on
 * an HA standby. Most steps catch and log their own exceptions so one failure does not stop the
 * rest, and cluster post-handling runs after either branch.
 */
package com.calvodex.ads.patchupdate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.ads.fw.clustering.ClusterPPMUtil;
import com.calvodex.ads.fw.clustering.ppmupdate.ClusterPPMUpdateHandler;
import com.calvodex.ads.fw.ha.HAClusterUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.zoho.mickey.tools.ChangePassword;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Overrides the base post-processor's install hooks: preInstall, installPatch, updateConfigProps,
 * initMickeyAndApplyMedataDDChanges and skipStateValidation.
 */
public class ADSDefaultPostProcessor extends ADSBaseDefaultPostProcessor
{
    /**
     * The build number after patch is applied
     */
    public static final int                           NEW_BUILD_NUMBER = Integer.parseInt("4504");

    /**
     * Shared by all methods. Inside updateConfigProps a local stream named out hides this field.
     */
    private static Logger                             out              = Logger.getLogger(ADSDefaultPostProcessor.class.getName());


    @Override
    public int preInstall(Properties transferedProperties) throws Exception
    {
        
        out.log(Level.INFO, "Inside ADSDefaultPostProcessor preInstall method");
        
        // Copy or delete failures are logged at INFO and swallowed, so super.preInstall still
        // runs.
        try
        {
            //To update ADSWhitelist.xml file
            String srcFilePath = "conf"+File.separator+"adsf"+File.separator+"64bit"+File.separator+"ADSWhitelist.xml" ;
            String destFilePath ="conf"+File.separator+"adsf"+File.separator+"ADSWhitelist.xml";
            // Copies only when the source exists and the architecture property is "64"; otherwise
            // the existing destination is left as it was.
            copy_x64(srcFilePath, destFilePath);
            
            //To delete conf/adsf/64bit folder.
            File srcDir = new File(UpdateUtil.getHomeDirectory() + File.separator + "conf"+File.separator+"adsf"+File.separator+"64bit");
            
            // The staging folder is deleted whatever the architecture, so on a 32-bit build the
            // unused 64-bit copy is discarded.
            deleteDirectory(srcDir);
        }
        catch ( Exception e )
        {
            out.log(Level.INFO, "",e);
        }  

        // The base class result is returned unchanged.
        return super.preInstall(transferedProperties);
    }

    @Override
    protected void updateConfigProps(String serverHome) throws Exception
    {
        // Both paths are resolved under the given serverHome, not under
        // UpdateUtil.getHomeDirectory().
        File sysPropsFile = Paths.get(serverHome, "conf", "system_properties.conf").toFile();
        File configPropsFile = Paths.get(serverHome, "conf", "configuration.properties").toFile();

        boolean sysPropsExists = sysPropsFile.exists();
        boolean configPropsExists = configPropsFile.exists();

        out.log(Level.INFO, "The file system_properties.conf exists :: {0}", sysPropsExists);
        out.log(Level.INFO, "The file configuration.properties exists :: {0}", configPropsExists);


        // With system_properties.conf gone but configuration.properties present, the current
        // product version is recorded as sys.props.removed.version. If both are absent the method
        // throws before anything is written.
        if(!sysPropsExists && configPropsExists)
        {
            String productVersion = UpdateManagerUtil.getXmlData().getProductVersion();

            Properties configProps = new Properties();
            // The whole file is loaded before it is opened for writing, because FileOutputStream
            // truncates the file on open; reversing the order would lose its contents.
            try (FileInputStream in = new FileInputStream(configPropsFile))
            {
                configProps.load(in);
            }

            try (FileOutputStream out = new FileOutputStream(configPropsFile))
            {
                String removedVersion = configProps.getProperty("sys.props.removed.version");
                // An existing value is kept, so later patches do not overwrite the version in
                // which the file was first found missing.
                if(Objects.isNull(removedVersion))
                {
                    configProps.setProperty("sys.props.removed.version", productVersion);
                }
                // store rewrites the whole file from the in-memory properties, so comments in the
                // original file are not kept.
                configProps.store(out, "System properties file removed version is recorded");
            }
        }
        else if(!sysPropsExists && !configPropsExists )
        {
            // Both files are absent and the system will not function.
            throw new Exception("Both system_properties.conf and configuration.properties files are absent and the system cannot function without these files");
        }

        // configPropsExists was sampled before the block above, which never deletes the file. The
        // file is read again here so the removed-version key written above is carried over.
        if(configPropsExists)
        {
            Properties cProps = new Properties();
            try (FileInputStream cIn = new FileInputStream(configPropsFile))
            {
                cProps.load(cIn);
            }

            try (FileOutputStream cOut = new FileOutputStream(configPropsFile))
            {
                // Set on every run, replacing any earlier conf.provider value.
                cProps.setProperty("conf.provider", "com.zoho.conf.DummyConfProvider");
                cProps.store(cOut, "Dummy Conf Provider is added");
            }
        }
    }

    /**
     * Paths are relative to the product home. For example, srcPath bin/64bit/wrapper.exe and
     * destPath bin/wrapper.exe overwrite home/bin/wrapper.exe with the 64-bit file. Errors are
     * logged and printed but never thrown to the caller.
     */
    protected void copy_x64( String srcPath, String destPath )
    {
        try
        {
            String productInstallationPath = UpdateUtil.getHomeDirectory();
            File srcFile = new File( productInstallationPath + File.separator + srcPath );
            File destFile = new File( productInstallationPath + File.separator + destPath );
            if ( srcFile.exists() )
            {
                Properties buildProperties = getBuildProperties();
                String processorArchitecture = buildProperties.getProperty("product.processor_architecture");
                // A missing property or any value other than "64" means no copy.
                if (processorArchitecture!=null && processorArchitecture.equals("64") )
                {
                    out.log(Level.INFO, "Copying 64 bit file");
                    FileUtils.copyFile( srcFile, destFile );
                }
            }
            
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "",e);
            e.printStackTrace();
        } 
    }
    
    @Override
    public void installPatch(Properties transferedProperties) throws Exception
    {
        // Read before super.installPatch and updateProductConf run, so buildNumber is the
        // pre-patch build that the gates in postInstallDBChanges and postInstallFileChanges
        // compare against.
        Properties buildProperties = getBuildProperties();
        int buildNumber = Integer.parseInt(buildProperties.getProperty("product.build_number"));
        String defaultLocale = buildProperties.getProperty("product.default_locale");
        
        // canMakeDBChange also sets the HA product home, so it must run before the HAHandler calls
        // in either branch.
        if( canMakeDBChange(transferedProperties) )
        {
            // The base install runs first, so the database changes below act on the patched
            // schema.
            super.installPatch(transferedProperties);

            postInstallDBChanges(buildNumber,defaultLocale);
            postInstallFileChanges(buildNumber);
        }
        else
        {
            out.log(Level.INFO, "High Availability Setup detected :: Server type : " + HAHandler.getHAServerType());
            out.log(Level.INFO, "Can not make DB change so Skipping all default postprocessor actions");
            
            // Records status code 7 for this node in place of the base install.
            com.adventnet.persistence.UpdateManagerUtil.updateStatus(7);
            postInstallFileChanges(buildNumber);
            // Only acts on an HA server that is not the master; on other nodes it does nothing.
            removeTemporaryColumn();
        }
        // Runs after both branches.
        ClusterPPMUpdateHandler.postPPMHandlingForCluster();
    }
    
    /**
     * Updates the DisplayVersion value of the uninstall registry entry when product.version
     * differs, ignoring case, from the MAJOR_VERSION_BEFORE_PATCH system property. An absent
     * property compares unequal, so the update runs; a missing product.version throws, which is
     * caught and logged.
     */
    private void updateDisplayVersion()
    {
        try
        {
            Properties buildProperties = getBuildProperties();
            String productVersion = buildProperties.getProperty("product.version");
            
            if ( !productVersion.equalsIgnoreCase(System.getProperty("MAJOR_VERSION_BEFORE_PATCH")))
            {
                out.log(Level.INFO,"Going to update display Version : "+productVersion);
                String registryPath ;
                
                String processorArchitecture = buildProperties.getProperty("product.processor_architecture");
                // On a 64-bit build the entry is written under the WOW6432Node view of the
                // registry key.
                if ( processorArchitecture!=null && processorArchitecture.equals("64") )
                {
                    registryPath  = "HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{235B9DC2-E9DC-4075-B4A7-75EA48FD5AE9}";   
                }
                else
                {
                    registryPath  = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{235B9DC2-E9DC-4075-B4A7-75EA48FD5AE9}";
                }
                
                // reg add with /f overwrites an existing value without prompting.
                ProcessUtil.execute(true, "cmd","/c reg add " +registryPath+ " /t REG_EXPAND_SZ /v DisplayVersion /d "+productVersion+ " /f");
            }
        }
        catch( Exception e )
        {
            out.log(Level.SEVERE,"Exception occurred during update the Display Version : ",e);
        }
    }
    
    /**
     * The only database step is the super user password change, which runs for pre-patch builds
     * below 4501.
     */
    private void postInstallDBChanges(int buildNumber, String defaultLocale) throws Exception
    {
        if (buildNumber < 4501)
        {
            updatePostgresSuperUserPassword();
        }
    }

    /**
     * All steps share one try block. A step that does not catch its own exceptions, such as
     * updateWrapperConf or updateReplicationChanges, skips every later step, and the error is only
     * printed.
     */
    private void postInstallFileChanges( int buildNumber )
    {
        try
        {
            copyDlls_x64();
            
            File dllsX64Dir = new File(UpdateUtil.getHomeDirectory() + File.separator + "lib"+File.separator+"native"+File.separator+"system64");
            
            // The system64 folder is removed after copyDlls_x64 has run.
            deleteDirectory(dllsX64Dir);
            
         
            // RunAsAdmin.exe and wrapper.exe are replaced by their 64-bit builds only on 64-bit
            // installs. The bin/64bit folder is deleted afterwards either way.
            String srcFilePath = "bin"+File.separator+"64bit"+File.separator+"RunAsAdmin.exe" ;
            String destFilePath ="bin"+File.separator+"RunAsAdmin.exe";
            
            copy_x64(srcFilePath, destFilePath);
            
            String wrapperSrcPath = "bin"+File.separator+"64bit"+File.separator+"wrapper.exe" ;
            String wrapperDestPath ="bin"+File.separator+"wrapper.exe";
            
            copy_x64(wrapperSrcPath, wrapperDestPath);
            
            File srcDir = new File(UpdateUtil.getHomeDirectory() + File.separator + "bin"+File.separator+"64bit");
            
            deleteDirectory(srcDir);
            
            // After this call the build properties hold the new build number, which is why
            // installPatch captured the old one first.
            updateProductConf();
            
            updateExtendedResourceBundle( CommonUtil.getProductDetails().getProperty("product.build_type") );
            
            updateJapaneseInitializeText();
            updateWrapperConf();
            
            boolean isHAEnabled = HAHandler.isHAEnabled();
            if(isHAEnabled)
            {
                updateReplicationChanges();                
            }
            // The single_exe/AD360_<build_type> content is merged over the home directory, and
            // only then is the whole single_exe folder removed.
            replaceSingleEXEFileChanges( CommonUtil.getProductDetails().getProperty("product.build_type") );
            removeSingleEXEFiles();
            
            // The default locale is passed as buildType; the Japanese readme is copied only when
            // it equals ja_JP.
            replaceReadmeFileChanges( CommonUtil.getProductDetails().getProperty("product.default_locale") );
            removeReadmeFiles();
            // The wrapper stop event and the GZip settings are added only when upgrading from a
            // build below 4503.
            if ( buildNumber < 4503 )
            {
                addUnbindIpInWrapper();
                addGZipCompressionInServerXml();
            }
            delete32bitMssqlDLLFile();
        }
        catch (Exception e)
        {               
            e.printStackTrace();
        }
    }
 
    /**
     * Appends the four wrapper-stop lines to the end of wrapper.conf without checking for existing
     * ones. The build gate in postInstallFileChanges is what limits when it runs.
     */
    public void addUnbindIpInWrapper() 
    {
        try
        {
            out.log(Level.INFO, "going to add the wrapperStopEvent.bat");
            File wrapperConf = new File(getProductHome() + File.separator + "conf" + File.separator + "wrapper.conf");
            // A null encoding makes commons-io read with the platform default charset. The null
            // line ending in writeLines likewise uses the system line separator.
            List<String> wrapperData = FileUtils.readLines(wrapperConf,(String) null);
            wrapperData.add("wrapper.event.wrapper_stop.command.argv.1=\".." + File.separator + "bin" + File.separator + "adsf" + File.separator + "wrapperStopEvent.bat\"");
            wrapperData.add("wrapper.event.wrapper_stop.command.block=TRUE");
            wrapperData.add("wrapper.event.wrapper_stop.command.on_exit.0=CONTINUE");
            wrapperData.add("wrapper.event.wrapper_stop.command.on_exit.default=CONTINUE");
            FileUtils.writeLines(wrapperConf, null, wrapperData);
            out.log(Level.INFO,  "wrapperStopEvent.bat is successfully added in the wrapper.conf");
        }
        catch (Exception e)
        {
            out.log(Level.SEVERE, "Exception in Adding wrapperStopEvent.bat :: ", e.getMessage());
        }
    }

    /**
     * Sets compression attributes on the Connector elements named WebServer and ssl. A connector
     * whose port lookup gives null or empty is treated as missing and left alone, and the file is
     * written only if at least one connector changed.
     */
    private void addGZipCompressionInServerXml() 
    {
        try
        {
            out.log(Level.INFO, "Going to add GZip compression in server.xml");
            JSONObject serverXMLAttributes = new JSONObject();
            XMLHandler serverXML = new XMLHandler("server.xml");
            boolean updated = false;
            String httpConnector = serverXML.getConnectionSettings("name", "WebServer", "port");
            String httpsConnector = serverXML.getConnectionSettings("name", "ssl", "port");
            boolean httpConnectorMissing = httpConnector == null || httpConnector.isEmpty();
            boolean httpsConnectorMissing = httpsConnector == null || httpsConnector.isEmpty();
            // The same attribute set is shared by both connectors.
            serverXMLAttributes.put("compression", "on");
            serverXMLAttributes.put("compressableMimeType", "text/html,text/xml,text/css,text/javascript,application/x-javascript,application/javascript");
            serverXMLAttributes.put("compressionMinSize", "128");

            if (!httpConnectorMissing) {
                serverXML.addAttributesInXML("Connector", "name", "WebServer", serverXMLAttributes);
                updated = true;
            }
            if (!httpsConnectorMissing) {
                serverXML.addAttributesInXML("Connector", "name", "ssl", serverXMLAttributes);
                updated = true;
            }
            if (updated) {
                serverXML.writeToFile();
            }
            out.log(Level.INFO, "GZip compression is successfully added in the server.xml");
        }
        catch (Exception e)
        {
            out.log(Level.SEVERE, "Exception in Adding GZip compression in server.xml :: ", e.getMessage());
        }
    }


    /**
     * On 64-bit installs removes the x86 SQL Server auth DLL; deleteQuietly raises no error if it
     * is already gone.
     */
    private void delete32bitMssqlDLLFile()
    {
        try
        {
            Properties buildProperties = getBuildProperties();
            String processorArchitecture = buildProperties.getProperty("product.processor_architecture");
            if (processorArchitecture != null && processorArchitecture.equals("64")) 
            {
                File srcFile = new File(UpdateUtil.getHomeDirectory() + File.separator + "lib"
                    + File.separator + "native" + File.separator + "mssql-jdbc_auth-8.4.1.x86.dll");
                FileUtils.deleteQuietly(srcFile);
            }
            
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "Exception while delete 32bit mssql dll file ", e);
        } 
    }
    
    /**
     * commons-io returns without error for a directory that does not exist. Other failures are
     * logged at SEVERE and not rethrown.
     */
    private void deleteDirectory(File dir)
    {
        try
        {
            FileUtils.deleteDirectory(dir);
        }
        catch (Exception e)
        {
            out.log(Level.SEVERE, "",e);
        }
    }


    /**
     * Called after replaceSingleEXEFileChanges, so the staged folder is removed only once its
     * content has been copied.
     */
    private void removeSingleEXEFiles()
    {
        try
        {
            String source = getProductHome() + File.separator + "single_exe";

            File srcDir = new File(source);
            FileUtils.deleteDirectory(srcDir);
        }
        catch(Exception e)
        {
            out.log(Level.INFO, "", e);
        }
    }


    /**
     * copyDirectory merges into the home directory, overwriting files with the same relative path
     * and leaving the others. With a null tag the path ends in AD360_null, which normally does not
     * exist, so nothing is copied.
     */
    private void replaceSingleEXEFileChanges(String singleExeProductTag)
    {
        try
        {
            String source = getProductHome() + File.separator + "single_exe" + File.separator+"AD360_"+ singleExeProductTag;
            File srcDir = new File(source);
            if(srcDir.exists())
            {
                String destination = getProductHome();
                File destDir = new File(destination);
                FileUtils.copyDirectory(srcDir, destDir);              
            }
        }
        catch(Exception e)
        {
            out.log(Level.INFO, "", e);
        }
    }

    private void removeReadmeFiles()
    {
        try
        {
            String source = getProductHome() + File.separator + "Readme";

            File srcDir = new File(source);
            FileUtils.deleteDirectory(srcDir);
        }
        catch(Exception e)
        {
            out.log(Level.INFO, "", e);
        }
    }


    /**
     * srcDir.exists() is checked first, so a null buildType throws only when the Japanese folder
     * exists; that exception is caught and logged.
     */
    private void replaceReadmeFileChanges(String buildType)
    {
        try
        {
            String source = getProductHome() + File.separator + "Readme" + File.separator+"Japanese";
            File srcDir = new File(source);
            if(srcDir.exists() && buildType.equalsIgnoreCase("ja_JP"))
            {
                String destination = getProductHome();
                File destDir = new File(destination);
                FileUtils.copyDirectory(srcDir, destDir);
            }
        }
        catch(Exception e)
        {
            out.log(Level.INFO, "", e);
        }
    }

    /**
     * Copies every column of the first ADSHAFileReplication row into a JSON object and hands it to
     * HAClusterUtil. An empty table gives only IS_REPLICATION_ENABLED=false.
     */
    private void updateReplicationChanges() throws Exception
    {
        JSONObject fileRep = new JSONObject();
        try
        {
            DataObject dataObject = DataAccess.get("ADSHAFileReplication", (Criteria)null);
            if ( !dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("ADSHAFileReplication");
                List<String> cols = row.getColumns();
                for ( String col : cols)
                {
                    fileRep.put(col,row.get(col));
                }
            }
            else
            {
                fileRep.put("IS_REPLICATION_ENABLED",false);
            }
        }
        catch ( Exception e )
        {
            // If the read fails, the object built so far, possibly empty, is still passed on
            // below.
            out.log(Level.SEVERE, "Exception in getFileReplicationSettings : " + e);
        }
        HAClusterUtil.setReplicationsettings(fileRep);
    }

    /**
     * Writes version 4.5, HA support and NEW_BUILD_NUMBER into the build properties. On HA setups
     * it also updates the HA build number and records status 6, but only on the node allowed to
     * change the database.
     */
    private void updateProductConf() 
    {
        try
        {
            Properties buildProperties = getBuildProperties();
            buildProperties.setProperty("product.version", "4.5");
            buildProperties.setProperty("product.ha_support", "true");
            buildProperties.setProperty("product.build_number", String.valueOf(NEW_BUILD_NUMBER));
    
            updateBuildProperty(buildProperties);
    
            if (HAHandler.isHAEnabled()) 
            {
                HAHandler.updateBuildNumber(NEW_BUILD_NUMBER);
                if (HAHandler.canMakeDBChange()) 
                {
                    com.adventnet.persistence.UpdateManagerUtil.updateStatus(6);
                } 
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True on a plain install. With HA, HAHandler must allow database changes, and with clustering
     * the node must be the primary. For example, a cluster secondary gets false even without HA.
     */
    public boolean canMakeDBChange(Properties transferedProperties) 
    {
        HAHandler.setProductHome(transferedProperties.getProperty("home"));
        return (!HAHandler.isHAEnabled() || HAHandler.canMakeDBChange()) && (!ClusterPPMUtil.isClusteringEnabled() || ClusterPPMUtil.isPrimaryNode());
    }
    
    @Override
    protected boolean initMickeyAndApplyMedataDDChanges() throws Exception 
    {
        // Boolean.getBoolean is true only when the SKIP_DB_CHANGES system property equals true,
        // ignoring case. In that case only initialization runs and success is reported without the
        // base metadata changes.
        if(Boolean.getBoolean("SKIP_DB_CHANGES")) 
        {
            com.adventnet.persistence.UpdateManagerUtil.initializeMicKey();
            return true;
        }
        return super.initMickeyAndApplyMedataDDChanges();
    }

    /**
     * State validation is skipped on an HA standby or a non-primary cluster node, matching the
     * nodes that canMakeDBChange keeps away from database changes.
     */
    @Override
    protected boolean skipStateValidation() 
    {
        //On an HA standby server or a non-primary cluster node, skip the validation
        if(( HAHandler.isHAEnabled() && !HAHandler.isMasterServer() ) || ( ClusterPPMUtil.isClusteringEnabled() && !ClusterPPMUtil.isPrimaryNode() ))
        {
            out.info("HA/Clustering setup detected, Hence ignoring StateKeeper check for standby server");
            return true;
        }
        out.info("Going to return false from skipStateValidation API.");
        return false;
    }

    /**
     * Any of the four _new staged items means a replacement is pending. The pre-launch entries are
     * then removed and added again, and the out-of-memory properties are added in every case.
     */
    private void updateWrapperConf()
    {
        String homeDir = getProductHome();
        File jreNewFolder = new File( homeDir + File.separator + "jre_new" );
        if( jreNewFolder.exists() || new File( homeDir + File.separator + "lib" + File.separator + "AdventNetUpdateManagerInstaller.jar_new" ).exists()
        || new File( homeDir + File.separator + "lib" + File.separator + "conf.jar_new" ).exists() || new File( homeDir + File.separator + "lib" + File.separator + "os-utils_new" ).exists() )
        {
            RoboUpdateUtil.removePreLaunchEntriesInWrapper(true);
            UpdateUtil.addPreLaunchEntriesToWrapper();
        }

        addPropertiesToWrapperConf();
    }

    /**
     * The JVM option runs SetMaxMemory.bat on OutOfMemoryError. The filter triggers a RESTART when
     * wrapper output contains java.lang.OutOfMemoryError.
     */
    private void addPropertiesToWrapperConf()
    {
        JSONObject propToUpdate = new JSONObject();
        propToUpdate.put("wrapper.java.additional.20", "-XX:OnOutOfMemoryError=\"SetMaxMemory.bat\"");
        propToUpdate.put("wrapper.filter.trigger.1", "java.lang.OutOfMemoryError");
        propToUpdate.put("wrapper.filter.action.1", "RESTART");
        propToUpdate.put("wrapper.filter.message.1", "The JVM has run out of memory.");

        UpdateUtil.addPropertiesToWrapperConf(propToUpdate);
    }

    /**
     * On an HA server that is not the master, drops the ISUNIQUE column from ColumnDetails through
     * plain JDBC. installPatch calls it only in the branch that skips database changes.
     */
    private void removeTemporaryColumn()
    {
        Connection con = null;
        Statement statement = null;
        try 
        {
            if( HAHandler.isHAEnabled() && !HAHandler.isMasterServer() )
            {
                String dropQuery = "ALTER TABLE ColumnDetails DROP COLUMN ISUNIQUE";
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                con = relationalAPI.getConnection();
                statement = con.createStatement();
                statement.executeUpdate(dropQuery);
            }
        } 
        catch (final Exception e) 
        {
            out.log(Level.SEVERE, "::Exception in the removeTemporaryColumn ", e.getMessage());
        }
        finally 
        {
            // The statement and the connection are closed in separate try blocks, so a failure
            // closing the statement still lets the connection close.
            if(statement != null) {
                try {
                    statement.close();
                } 
		        catch (final Exception e) 
                {
                    out.log(Level.SEVERE, " ", e);
                }
            }
            if(con != null) {
                try {
                    con.close();
                } 
		        catch (final Exception e) 
                {
                    out.log(Level.SEVERE, " ", e);
                }
            }
        }
    }
    
    /**
     * For a bundled database without HA or clustering, replaces the super user password with a
     * random one, but only while the password recorded in DBCredentialsAudit equals the known
     * default. Once randomized, later runs skip it.
     */
    private void updatePostgresSuperUserPassword()
    {
        out.log( Level.INFO, "Started updatePostgresSuperUserPassword");
        try
        {
            if ( (RelationalAPI.getInstance().getDBAdapter().isBundledDB()) && !HAHandler.isHAEnabled() && !ClusterPPMUtil.isClusteringEnabled() )
            {
                out.log( Level.INFO, "Going to change database super user password");
                String superUserName = "postgres";
                String superUserPass = "<DEFAULT_DB_SUPERUSER_PASSWORD>";//No I18N
                String newPassword = PersistenceUtil.generateRandomPassword();
                DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
                String existingSuperUserPass = "";//No I18N
                Criteria superUserPassCriteria = new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"),"postgres",0);
                DataObject superUserPassDataObj = CommonUtil.getPersistence().get("DBCredentialsAudit", superUserPassCriteria);
                // With no audit row, the comparison below uses the initial value of
                // existingSuperUserPass.
                if(!superUserPassDataObj.isEmpty())
                {
                    Row row = superUserPassDataObj.getRow("DBCredentialsAudit");
                    existingSuperUserPass = (String) row.get("PASSWORD");
                }

                if(superUserPass.equals(existingSuperUserPass))
                {
                    // The audit table is written only after the database password change succeeds;
                    // on failure nothing is recorded.
                    if(ChangePassword.changePassword(dbAdapter,superUserName,superUserPass,newPassword))
                    {
                        // No audit row yet means a new row is inserted; otherwise the existing row
                        // gets the new password and time.
                        if(superUserPassDataObj.isEmpty())
                        {
                            out.log(Level.INFO, "DB superUserPassDataObj is Empty");
                            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                            Row row = new Row("DBCredentialsAudit");
                            row.set("USERNAME", "postgres");
                            row.set("PASSWORD",newPassword);
                            row.set("LAST_MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
                            dataObject.addRow(row);
                            CommonUtil.getPersistence().add(dataObject);
                        }
                        else
                        {
                            out.log(Level.INFO, "DB superUserPassDataObj is not Empty");
                            Row row = superUserPassDataObj.getRow("DBCredentialsAudit");
                            row.set("PASSWORD",newPassword);
                            row.set("LAST_MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
                            CommonUtil.getPersistence().update(superUserPassDataObj);
                        }
                        out.log( Level.INFO, "DB Super user password change succeeded");
                    }
                    else
                    {
                        out.log( Level.INFO, "DB Super user password change failed");
                    }
                }
                else
                {
                    out.log( Level.INFO, "DB super user password already randomized, hence skipped");
                }
            }
        }
        catch ( Exception ex )
        {
            out.log( Level.SEVERE, "Exception while changing database users password to random", ex );
        }
    }

}
