/*
 * Discovers LCS pools through directory searches and hands the results to a DB handler for
 * storage. Pools are looked up under each search base, and each pool's service objects are then
 * searched beneath the pool's DN. One record is built per service, carrying the forest id and the
 * pool's name, version and host name. When deleteAndUpdate is set, old rows are deleted before the
 * new ones are added.
 */
package com.calvodex.ads.fw.discovery.ad.exchange;

import com.calvodex.ads.fw.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryNativeInterface;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LCSServerNativeImpl implements ADDiscoveryNativeInterface{
	private static Logger logger=Logger.getLogger("ADSLogger");

	public void getDetails(Properties domainDetails,ADDiscoveryDBInterface domainDB,boolean deleteAndUpdate) throws Exception{
			
		// Deletion runs before discovery, so if discovery throws or finds nothing, the old rows
		// are already gone and no new ones replace them.
		if(deleteAndUpdate==true){
			domainDB.deleteDetails(domainDetails);
		}
		ArrayList lcsServerList=new ArrayList();
		Long forestId=(Long)domainDetails.get("FOREST_ID");
		
		
		ArrayList lcsPoolAttributes=new ArrayList();
		lcsPoolAttributes.add("name");
		lcsPoolAttributes.add("distinguishedName");
		lcsPoolAttributes.add("msRTCSIP-PoolVersion");
		lcsPoolAttributes.add("dNSHostName");
		
		logger.log(Level.FINE,"Getting LCS pools...");
		String systemDNRoot="CN=System,"+domainDetails.getProperty("ROOT_DOMAIN_NAMING_CONTEXT");
		String systemDNChild="CN=System,"+domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
		
		// Pools are searched in the root System container, the domain System container and the
		// configuration partition. The domain System container is skipped when it is the root one,
		// so the forest root domain's pools are not recorded twice.
		String systemDN[]={systemDNRoot,systemDNChild,domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT")};
		
	
		
		for(int n=0;n<systemDN.length;n++){
			
			
			if(n==1&&systemDNChild.equalsIgnoreCase(systemDNRoot)){
				continue;
			}
			// The search is limited to pool objects and returns one Properties per object, holding
			// the four requested attributes.
			ArrayList poolList=ADSNativeHandler.getObjectsWithOutListener(domainDetails,systemDN[n],lcsPoolAttributes,"(objectCategory=msRTCSIP-Pool)");
			logger.log(Level.FINE,"Pools in :"+systemDN[n]+" PoolList="+poolList);
			for(int i=0;i<poolList.size();i++){
				Properties p=(Properties)poolList.get(i);
				String poolName=StrUtil.getString(p,"name");
				String poolDN=StrUtil.getString(p,"distinguishedName");
				String poolVersion=StrUtil.getString(p,"msRTCSIP-PoolVersion");
				String dNSHostName=StrUtil.getString(p,"dNSHostName");
			
				ArrayList lcServiceAttributes=new ArrayList();
				lcServiceAttributes.add("name");
				lcServiceAttributes.add("distinguishedName");
			
				// Searching under the pool's DN finds only that pool's service objects.
				ArrayList lcServiceList=ADSNativeHandler.getObjectsWithOutListener(domainDetails,poolDN,lcServiceAttributes,"(objectCategory=msRTCSIP-PoolService)");
				for(int k=0;k<lcServiceList.size();k++){
					Properties p1=(Properties)lcServiceList.get(k);
					StrUtil.getString(p1,"name");
					String lcServiceDN=StrUtil.getString(p1,"distinguishedName");
					// One record is made per service, not per pool. For example, a pool with two
					// services gives two records sharing SERVER_NAME, POOL_VERSION and
					// DNS_HOST_NAME but with different DNs. A pool with no services gives no
					// record.
					Properties prop=new Properties();
					prop.put("FOREST_ID",forestId);
					prop.put("SERVER_NAME",poolName);
					prop.put("SERVER_DISTINGUISHED_NAME",lcServiceDN);
					prop.put("POOL_VERSION",poolVersion);
					prop.put("DNS_HOST_NAME",dNSHostName);
					lcsServerList.add(prop);
				}
					
			}
		}
		// addDetails is called only when at least one record was found, because the DB handler
		// reads LCS_SERVERS without a null check.
		if(!lcsServerList.isEmpty()){
			Properties prop=new Properties();
			prop.put("LCS_SERVERS",lcsServerList);
			domainDB.addDetails(prop);
		}
				
	}
}
