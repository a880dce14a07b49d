/*
 * Starts and stops the product server as a framework Service. On a standalone install, start()
 * first compares the build number in the product files with the one in the database and stops if
 * they differ. It then resets failed jobs and hands most startup work to unjoined background
 * threads: Redis, temp cleanup, usage tracking, license handling, archive migration, monitoring,
 * the alert mailer, domain and tenant sync, and reply URLs. Elasticsearch, technician sync
 * modules, the cache flush and performance init run on the calling thread. Because the threads are
 * not joined, start() can return before they finish, and their order relative to each other is not
 * fixed. stop() shuts these subsystems down and saves live jobs last.
 */
package com.calvodex.o365.server.service;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityAdvisoryHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.alert.AlertMailer;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.es.ESMigrationHandler;
import com.calvodex.o365.server.ip.IPInfoProvider;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.metrack.METrackConfig;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.performance.PerformanceUtil;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.redis.RedisManager;
import com.calvodex.o365.server.roboupdate.RoboUpdateHandler;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import com.me.tools.zcutil.METrack;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class O365Service implements Service {
	private static Logger out = Logger.getLogger("O365Logger");
	
//	  get OS - usage wmic OS get Caption
    private static String getOSName() 
	{
        // getOSName runs "wmic OS get Caption" and returns the first output line that contains
        // "windows" in any case. It returns null when no line matches or when the command cannot
        // run; that failure is logged.
        String OSName = null;
        String temp = null;
        	try {
            Process p1 = Runtime.getRuntime().exec("wmic OS get Caption");
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(p1.getInputStream()));
                while ((temp = in.readLine()) != null) {

                    if (temp.toLowerCase().indexOf("windows") != -1) {
                        OSName = temp;
                        break;
                    }

                }

            } finally {
                if (in != null) {
                    in.close();
                }

            }

        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
        return OSName;
    }

   	
    /**
     * Writes the host's resources to the log: cores, JVM free, total and max memory, space on each
     * filesystem root, physical RAM, both architectures and the OS name. Sizes are formatted by
     * DataHandler.getUICustomizedSize. Any exception is swallowed, so this logging never breaks
     * startup.
     */
    private static void logSystemInfo() {
	 
        try {
	    out.info("Available processors (cores): " + Runtime.getRuntime().availableProcessors());
            // Total amount of free memory available to the JVM
            out.info(
                "Free memory : " + DataHandler.getUICustomizedSize(Runtime.getRuntime().freeMemory())
            );
            out.info(
                "Total memory available to JVM (bytes): " + DataHandler.getUICustomizedSize(Runtime.getRuntime().totalMemory())
            );
            // This will return Long.MAX_VALUE if there is no preset limit
            long maxMemory = Runtime.getRuntime().maxMemory();
            // maxMemory returns Long.MAX_VALUE when the JVM has no heap limit, so that case prints
            // "no limit" instead of a formatted size.
            out.info(
                "Maximum memory (bytes): " + (maxMemory == Long.MAX_VALUE ? "no limit" : DataHandler.getUICustomizedSize(maxMemory))
            );

            // Get a list of all filesystem roots on this system
            File[] roots = File.listRoots();

            // For each filesystem root, print some info
            for (File root : roots) {
                out.info("File system root     : " + root.getAbsolutePath());
                out.info("Total space (bytes)  : " + DataHandler.getUICustomizedSize(root.getTotalSpace()));
                out.info("Free space (bytes)   : " + DataHandler.getUICustomizedSize(root.getFreeSpace()));
                out.info("Usable space (bytes) : " + DataHandler.getUICustomizedSize(root.getUsableSpace()));
                out.info("\n");
            }
            // The cast to the com.sun.management interface is what exposes the physical memory
            // sizes. A failed cast would end this logging silently through the empty catch.
            OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory
                    .getOperatingSystemMXBean();
            long physicalMemorySize = os.getTotalPhysicalMemorySize();
            out.info("RAM size  :" + DataHandler.getUICustomizedSize(physicalMemorySize));

            long freePhysicalMemory = os.getFreePhysicalMemorySize();
            out.info("Free ram size :" + DataHandler.getUICustomizedSize(freePhysicalMemory));
			out.info("\n");
            out.info("System Architecture   : "+PSNativeHandler.getSystemArchitecture());
            out.info("Product Architecture  : "+CommonUtil.getBuildArchitecture());
			out.info("Operating System (OS) : "+getOSName());
            out.info("\n");
        } catch (Exception e) {

        }
    }
   
	/**
	 * Builds the thread every time but starts it only on a cold start. The thread takes the value
	 * from RoleHandler.getAdminDefaultPassword and, only when it differs from the default, sets it
	 * as the new password of four built-in accounts.
	 */
	public void awsHandling(){
        Thread th = new Thread() {
            public void run() {
                try{
                    String EC2Id = RoleHandler.getAdminDefaultPassword();
                    if(!"admin".equals(EC2Id)){
                        String newPassword = EC2Id;
                        String oldPassword = "admin";
                        String localhost = "System";
                        // Each change assumes the account still has the default password. Any
                        // exception skips the remaining accounts and logs one generic message.
                        AuthUtil.changePassword("admin", localhost,oldPassword, newPassword, CommonUtil.getApplicationDomainName());
                        AuthUtil.changePassword("operator", localhost,oldPassword, newPassword, CommonUtil.getApplicationDomainName());
                        AuthUtil.changePassword("helpdesk", localhost,oldPassword, newPassword, CommonUtil.getApplicationDomainName());
                        AuthUtil.changePassword("hrassociate", localhost,oldPassword, newPassword, CommonUtil.getApplicationDomainName());
                    }
                }catch(Exception e){
                    out.log(Level.INFO,"Unable to change password as AWS Instance ID.");
                }
            }
        };

        //AWS Handling should perform only during cold start
        if(PersistenceInitializer.isColdStart()){
            th.start();
        }
    }

	/**
	 * Like awsHandling, the thread is created every time but started only on a cold start, so the
	 * installation time is stored just once.
	 */
	private void updateProductInstallationTime() {
        Thread th = new Thread() {
            public void run() {
                ProductHandler.storeProductInstallationTime();
            }
        };

        //Product installation time should update only during cold start
        if(PersistenceInitializer.isColdStart()){
            th.start();
        }
    }

	@Override
	public void create(DataObject dataObject) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void start() {
		try {
			// Integrated installs skip this guard. On a standalone install the build number in the
			// config must equal PRODUCT_DB_BUILD_NUMBER: conf "6100" against db "6000", or a
			// missing db value, calls stop() and returns before any job, thread or service starts.
			if(!ProductHandler.isIntegratedProduct) {
			    String confBuildNo = CommonUtil.getBuildNumber();
                String dbBuildNo = ProductHandler.getParam("PRODUCT_DB_BUILD_NUMBER", null, null);
			    if(!confBuildNo.equals(dbBuildNo)) {
			    	out.log(Level.INFO, "O365Service:: Database and Product files are in different version!!!");
			    	out.log(Level.INFO, "O365Service:: Hence stopping");
			    	stop();
			    	return;
			    }
		    }
			
			// Runs on the calling thread before any worker thread starts.
			JobManager.getInstance().updateAllFailedJobsInDB();
			
			// Redis is killed first, in its own try, so a failed kill does not block the password
			// set, start and IP data check. Audit enabling and the cleanup run whether or not
			// Redis is allowed.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(RedisManager.allowRedis()) {
						try {
							RedisManager.killServer();
					    } catch (Exception ex) {
						out.log(Level.INFO,  "O365Service:Redis server stop before start:", ex);
					    }
						try {
							RedisManager.setPassword();
							RedisManager.startServer();
							IPInfoProvider.checkForLatestData(false);
						} catch (Exception ex) {
							out.log(Level.INFO, "O365Service:Redis server start:", ex);
						}						
					}
					else{
						out.log(Level.INFO,"Geo Location feature is not supported for this version. Hence redis is not started");
					}
					AuditHandler.enableAuditByDefault(false);
					try{
						// The three cleanups share one try, so a failure in one skips the ones
						// after it and nothing is logged.
						DBUtil.deleteTempTables();
						FileUtils.cleanDirectory(new File(ProductHandler.MMP_TMP_DIR));
						ArchiveUtil.deleteArchiveTempFolder();
					}catch (Exception e) {
						// need to handle
					}
				}
			}).start();
			
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Admin password migration to AWS instance ID
						awsHandling();
	                    // Update product installation time
						if(!ProductHandler.isIntegratedProduct) {
	                        updateProductInstallationTime();

							out.log(Level.INFO, "METrack started");
								// The usage tracker gets its own thread, with null product code
								// and user count and the current proxy settings.
								String rebrandName = "mickeylite";
								String homeDir = ProductHandler.INSTALL_LOCATION;
								String confDir = homeDir + File.separator + "conf";
								String prodCode = null;
								String userNOS = null;
								boolean isSAS = true;
								METrack me = new METrack(confDir, homeDir, rebrandName, prodCode, userNOS, isSAS, METrackConfig.getProxySettings(), CommonUtil.getProductName());
								Thread t = new Thread(me);
								t.start();


                            //Check for a previously failed upgrade
				            String productName = CommonUtil.getProductName();
				            // Log scheduling happens only when the last upgrade failed, its
				            // details carry BUILD_NO, and logs for that build are not yet
				            // uploaded.
				            if (RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
				                JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
				                if (failedDetails.has("BUILD_NO")) {
                                    boolean isUploaded = BonitasUpload.isLogsUploaded(failedDetails.getLong("BUILD_NO"));
                                    if (!isUploaded) {
				                        METrack.ZCScheduler(METrackConfig.getProxySettings());
				                    }
                                }
				            }
                            RoboUpdateHandler.checkAndNotifyFailureToAdmin();
						}

						try{
							// This has its own try, so a failure to read the customer ID does not
							// stop the license handling below.
							out.info("METrack customer ID : "+METrack.getCustomerID());
						}catch(Exception e){
							out.info("Exception while getting METrack customer ID");
						}

						// added for license condition check
						JSONObject licenseDetails = LicenseManager.getLicenseDetails();
						String licenseCode = licenseDetails.optString("LICENSE_TYPE_CODE",null);
						Long tenantLicenseCount = LicenseHandler.getTenantLicenseCount();
						// A license code of "F" or a tenant count other than -1 sends the work to
						// the tenant and technician managers. The else branch runs only for the
						// one product name checked below, and only while ALLOW_ALL_SERVICES is
						// unset or "true".
						if(licenseCode.equalsIgnoreCase("F") || tenantLicenseCount != -1L){
							ManageLicenseHandler.manageTenants(tenantLicenseCount);
				        	ManageLicenseHandler.manageTechnicians();
						}else{
							SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
							String productId = CommonUtil.getProductId().toString();
							String expiryDate = CommonUtil.getProductParamValue(Long.parseLong(productId), "LICENSE_EXPIRY_DATE");
							String isAllow = CommonUtil.getProductParamValue(Long.parseLong(productId), "ALLOW_ALL_SERVICES");
							String licenseName = licenseDetails.optString("PRODUCT_NAME",null);
							if(licenseName.contains("Exchange Reporter Plus") && (isAllow == null || isAllow.equalsIgnoreCase("true"))){
								// With no stored expiry, the license name is saved and EXPIRY_DATE
								// is copied when present. The value "never" is replaced by the
								// date one year from now, formatted with the "MMM dd, yyyy"
								// pattern.
								if(expiryDate == null){
									CommonUtil.setProductParamValue(productId, "LICENSE_NAME", licenseName);
									if(licenseDetails.has("EXPIRY_DATE")){
										expiryDate = licenseDetails.optString("EXPIRY_DATE",null);
										if(expiryDate.equalsIgnoreCase("never")){
											Calendar cal = Calendar.getInstance();
											cal.setTime(new Date());
											cal.add(Calendar.YEAR,1);
											expiryDate = sdf.format(cal.getTime());
								       	}
										CommonUtil.setProductParamValue(productId, "LICENSE_EXPIRY_DATE", expiryDate);
								    }
								}else{
									// The stored expiry is parsed with the same pattern. Once
									// today is after it, ALLOW_ALL_SERVICES becomes "false", which
									// fails the outer check on later starts, so the flag stays
									// "false" from then on.
									Date newExpiryDate = sdf.parse(expiryDate);
									Date today = new Date();
									if(today.after(newExpiryDate)) {
										CommonUtil.setProductParamValue(productId, "ALLOW_ALL_SERVICES", "false");
									}else{
										CommonUtil.setProductParamValue(productId, "ALLOW_ALL_SERVICES", "true");
									}
								}
							}
						}
				        // Runs only when nothing above threw; any exception jumps to the catch and
				        // skips the system log.
				        O365Service.logSystemInfo();
					} catch (Exception e) {
						out.log(Level.INFO, e.getMessage(), e);
					}

				}
			}).start();
			
			
			if(!ProductHandler.isIntegratedProduct) {
				UncaughtExceptionImpl exceptionHandler = new UncaughtExceptionImpl();
				out.info("Setting UncaughtException Handler...");
				// The handler is JVM-wide for threads with no handler of their own. It is set
				// after the first two worker threads have already started.
				Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
			}
			
			//Migrate Archived API related data to Actual tables
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Migration and validation run in this order on the same thread, so validation
					// sees the migrated tables.
					ArchiveUtil.migrateData();
					ArchiveUtil.validateArchiveTables();
				}
			}).start();
			
			// Enable monitoring by default
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(!ProductHandler.isIntegratedProduct) {
						MonitorHandler.enableMonitorByDefault(false);
					}
				}
			}).start();
				
			new Thread(new Runnable() {
				@Override
				public void run() {
					AlertMailer.getInstance().start();
				}
			}).start();

			new Thread(new Runnable() {
				@Override
				public void run() {					
					Office365Handler.updateDomains();
				}
			}).start();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Proxy properties are applied first on this thread, so tenant validation runs
					// with them in place.
					ProductHandler.setProxySystemProperties(null);
					try{
						out.info("Validation Tenant Details");
						Office365Handler.validateTenants();
						
					}catch(Exception e){
						out.log(Level.INFO,e.getMessage(),e);
					}
				}
			}).start();
			// sync the archived files table

			new Thread(new Runnable() {
				@Override
				public void run() {
					ArchiveUtil.updateArchivedFilesTable();
				}
			}).start();
			if (!ProductHandler.isIntegratedProduct) {
				// Runs on the calling thread and only for standalone installs.
				SecurityAdvisoryHandler.updateBuildInfo();
			}
				
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						if(!ProductHandler.isIntegratedProduct) {
							// A one-shot flag. After the reply URLs update, it is reset to
							// "false". If the update throws, the flag stays "true" and the update
							// is tried again on the next start.
							String onlineStatus = ProductHandler.getParam("O365_NOTIFY_CONNECTION_CHANGE_ON_STARTUP");
							if("true".equalsIgnoreCase(onlineStatus)) {
								MSRestAPIHandler.updateReplyURLS();
								ProductHandler.setParam("O365_NOTIFY_CONNECTION_CHANGE_ON_STARTUP", null, null, "false");
							}
						}						
					}catch(Exception e){
						out.log(Level.INFO, "Exception while updating reply URL", e);
					}
				}

			}).start();
			
			out.log(Level.INFO, "Going to Start Elastic Search");
			// Elasticsearch is started on the calling thread, so start() waits for it.
			ProductHandler.initElasticSearch();			
			
			TechnicianUserHandler.publishTechnicianSyncModules();
			
			// flush cache for all accounts
			CacheUtil.destroyCacheSpaces(null);

			PerformanceUtil.init();
		} catch (Exception ex) {
			// Only failures in the synchronous steps land here. Threads already started keep
			// running.
			out.log(Level.INFO, "Exception in starting O365 Service!!! " + ex.getMessage(), ex);
		}

	}
	
	@Override
	public void stop() {
		// start() also calls this after a build mismatch, before anything else has started. The
		// order is: flag the migration handler, delete stored credentials, shut down tracking and
		// the mailer, stop Redis and Elasticsearch when enabled, shut down schedules, and save
		// live jobs last.
		out.log(Level.INFO, "METrack stopped");
		ESMigrationHandler.getInstance().setProductStopTriggered();
		O365CredentialProvider.deleteAllCredentials();
		METrack.shutdown(METrackConfig.getProxySettings());
		AlertMailer.stopMailer();
		if(RedisManager.allowRedis()) {
			RedisManager.stopServer();
		}
		if (ProductHandler.isESEnabled) {
			ESHandler.stopElasticsearch(true);
		}
		
		ScheduleHandler.shutdownSchedules();
		JobManager.getInstance().updateAllLiveJobsToDB();
	}

}
