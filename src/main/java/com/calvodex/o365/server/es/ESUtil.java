/*
 * Keeps the Elasticsearch engine usable: it mails the admin about engine failures at most once an
 * hour, tries to lift the read-only block on all indices when enough disk is free, derives and
 * caches a default sort column per index family, and edits the replica keys in the engine's
 * properties file. notifyESFailure, checkAndAllowWriteOperations and updateESReplicaProperties
 * only log their exceptions, and checkAndAllowWriteOperations relies on allowESWriteOperations for
 * the actual unblock.
 */
package com.calvodex.o365.server.es;

import com.calvodex.ads.fw.diskspace.DiskSpaceHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class ESUtil 
{
	
	/**
	 * Maps a lowercased index prefix to its sort column; null results are never stored, so a
	 * failed lookup is retried on the next call.
	 */
	private static ConcurrentHashMap<String, String>	indexVsDefaultSortColumns= new ConcurrentHashMap ();
	
	/**
	 * Acts only once the engine has finished or failed starting and mail is configured.
	 * ES_FAILURE_LAST_NOTIFY_TIME throttles the mails: a last send 30 minutes ago gives 1800000
	 * ms, which is below 3600000, so only a log line is written.
	 */
	public static void notifyESFailure()
	{
		try 
		{
			if(ProductHandler.isESInitCompleted || ProductHandler.isESStartupFail)
			{
				boolean isIndexLock = CommonUtil.isESLockedForWrite();
				if(MailHandler.isMailConfigured())
				{
					String lastNotifyTime = ProductHandler.getParam("ES_FAILURE_LAST_NOTIFY_TIME", null, null);
					if(lastNotifyTime ==null || (System.currentTimeMillis()-Long.parseLong(lastNotifyTime) >= (60*60*1000) )) // one hour
					{
						ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

						JSONObject mailProps = new JSONObject();

						mailProps.put("TO_ADDRESSES", NotificationTemplateHandler.getAdminMailId());
						mailProps.put("SUBJECT", rb.getString("o365.elasticsearch.notification.data_engine.subject"));
						// A write lock outranks a startup failure, and anything else gets the
						// generic text.
						mailProps.put("MESSAGE", rb.getString(isIndexLock ? "o365.elasticsearch.notification.index_lock.body" : ProductHandler.isESStartupFail ?  
								"o365.elasticsearch.notification.start_fail.body" :  "o365.elasticsearch.notification.unknown_error.body" ));

						mailProps.put("ENABLE_HTML_FORMAT", true);
						mailProps.put("PRIORITY", "High");

						MailAction.sendMail(mailProps);
	
						// Stamped only after sendMail returns, so a failed send is retried on the
						// next call.
						ProductHandler.setParam("ES_FAILURE_LAST_NOTIFY_TIME", null, null, String.valueOf(System.currentTimeMillis()));
						
						CommonConstants.logger.info("Elasticsearch failure notified to admin - isIndexlock"+isIndexLock);
					}
					else
					{
						CommonConstants.logger.info("Elasticsearch failure notified to admin - already sent at : "+lastNotifyTime);
					}
				}
			}
		}	
		catch (Exception e) 
		{
			CommonConstants.logger.log(Level.INFO, "Error while notifyESLockToAdmin : ", e);
		}
	}
	
	/**
	 * Looks for read-only indices across all of them ('*') and unblocks them only when free space
	 * exceeds 1073741824; at exactly that value they stay blocked.
	 */
	public static void checkAndAllowWriteOperations() 
	{
		try
		{
			if(ProductHandler.isESEnabled)
			{
				List<String> blockedIndices = ESUtils.getReadOnlyIndices(new String[]{"*"});
				
				if(!blockedIndices.isEmpty())
				{
					JSONObject obj = DiskSpaceHandler.getDriveSpaceDetails();
	
					Long freeSpace = obj.getLong("FREE_SPACE");
	
					String customizedFreeSpace = DiskSpaceHandler.getCustomizedSize(freeSpace);
					
					CommonConstants.logger.log(Level.INFO, "Elasticsearch : Indices blocked. Available free space : "+customizedFreeSpace);
					
					// 1 GB
					if(freeSpace <= 1073741824L)
					{
						CommonConstants.logger.log(Level.INFO, "Elasticsearch : Not enough free space to allow write opertaions");
					}
					else
					{
						allowESWriteOperations();
					}
				}
			}
		}
		catch(Exception e)
		{
			CommonConstants.logger.log(Level.INFO, "Exception while verifying write operation for elasticsearch", e);
		}
	}
	
	/**
	 * Sends a null value for index.blocks.read_only_allow_delete to every index and returns
	 * whether the update reported success; it has no catch of its own.
	 */
	public static boolean allowESWriteOperations()
	{
		boolean isSuccess = ESHandler.updateSettings("index.blocks.read_only_allow_delete", null, new String[]{"*"});
		
		CommonConstants.logger.log(Level.INFO, "Elastic Search - Update read_only_allow_delete status : "+isSuccess);
		
		return isSuccess;
	}
	
	/**
	 * The key is the text before the first underscore, lowercased, so 'Mailbox_Part2' and
	 * 'mailbox_x' share 'mailbox'. A null name throws. finalIndexName exists so the lambda
	 * captures an effectively final variable.
	 */
	public static String getDefaultSortColumnForIndex(String indexName) 
	{
		indexName = indexName.substring(0, indexName.contains("_")? indexName.indexOf("_") : indexName.length());
		
		indexName = indexName.toLowerCase();
		
		String finalIndexName = indexName;
		
		return indexVsDefaultSortColumns.computeIfAbsent(indexName, k -> getDefaultSortColumn(finalIndexName));
	}

	/**
	 * Uses the table's primary key only when the index has a field of that name, else '_id'; if a
	 * lookup throws, null is returned.
	 */
	private static String getDefaultSortColumn(String indexName) 
	{
		String columnName = null;
		
		try 
		{
			List<String> fields = ESHandler.getIndexFields(indexName);

			String pk = DBUtil.getPrimaryKeyColumnName(indexName);

			if(pk != null && fields.contains(pk))
			{
				columnName = pk;
			}
			else
			{
				columnName = "_id";
			}
		}
		catch (Exception e) 
		{
			CommonConstants.logger.log(Level.INFO,"Exception while getDefaultSortColumn: "+indexName+"", e);
		}
		
		return columnName ;
	}

	/**
	 * Loads the file under the server.home property if it exists, then either sets
	 * ha.setup.enabled=true plus the replica count or removes both keys. It rewrites the file only
	 * when something changed, so repeating the same call, or disabling with no file, writes
	 * nothing.
	 */
	public static void updateESReplicaProperties(boolean enableReplica, int replicaCount) 
	{
		try 
		{
			String filePath = System.getProperty("server.home") + File.separator + "elasticsearch" + File.separator + "config" + File.separator + "ADSFElasticSearch.properties";
			
			Properties properties = new Properties();
			
			File esPropsFile = new File(filePath);
			
			if (esPropsFile.exists()) 
			{
				try (FileInputStream fis = new FileInputStream(esPropsFile)) 
				{
					properties.load(fis);
				}
			}
			
			boolean updated = false;
			
			if (enableReplica) 
			{
				if (!"true".equals(properties.getProperty("ha.setup.enabled"))) 
				{
					properties.setProperty("ha.setup.enabled", "true");
					updated = true;
				}
				
				if (!String.valueOf(replicaCount).equals(properties.getProperty("ha.setup.number_of_replicas"))) 
				{
					properties.setProperty("ha.setup.number_of_replicas", String.valueOf(replicaCount));
					updated = true;
				}
			} 
			else 
			{
				if (properties.remove("ha.setup.enabled") != null) 
				{
					updated = true;
				}
				
				if (properties.remove("ha.setup.number_of_replicas") != null) 
				{
					updated = true;
				}
			}
			
			if (updated) 
			{
				try(FileOutputStream fos = new FileOutputStream(esPropsFile)) 
				{
					properties.store(fos, null);
				}
			}
		} 
		catch (Exception e) 
		{
			CommonConstants.logger.log(Level.SEVERE, "M365ClusterPrePostConfigImp :: Exception while updating ES properties", e);
		}
	}

}
