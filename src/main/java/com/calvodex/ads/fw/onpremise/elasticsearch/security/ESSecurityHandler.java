/*
 * Prepares and maintains Search Guard security for a locally managed Elasticsearch node. Before
 * startup, preStartElasticsearch makes sure certificates exist and validate, fetching them from a
 * parent product or regenerating them with a command when needed. It then writes the host
 * certificate DN into the Search Guard role-mapping and internal-users YAML files through
 * replaceInFile, which rewrites a file line by line under a file lock. After startup,
 * loadConfiguration runs sgadmin on a background thread to push the sgconfig folder into the
 * cluster. Client Settings and an SSLContext are built from the same PEM paths in ESSecurityUtil,
 * and the static securityEnabled flag refreshed by preStart is what postStart later reads.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.security;

import com.calvodex.ads.fw.agent.installation.CreateProcessHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.common.ssl.PemReader;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStarter;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFileUtils;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.onpremise.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.common.settings.Settings;

public class ESSecurityHandler {
	private static final Logger LOGGER = Logger.getLogger("ESLogger");
	private static final String NODE = "node";
	private static final String ADMIN = "admin";
	private static final String PASSWORD = "password";
	/**
	 * Read once at class initialization and again in preStartElasticsearch; postStartElasticsearch
	 * uses this cached value instead of rereading the properties. Boolean.valueOf on a missing
	 * property yields false, so security counts as disabled.
	 */
	private static Boolean securityEnabled = Boolean.valueOf(ESStarter.getESProperties().getProperty("node.security.enabled"));
	/**
	 * This method performs tasks which should be executed before starting of Elasticsearch.
	 * If security is enabled, certificates will be generated and dynamic password will be set
	 * when the existing certificates fail validation.
	 * On every start up, the host certificate DN is written to the roles mapping and internal users files, if security is enabled.
	 * @return boolean
	 * @throws Exception
	 */
	public static Boolean preStartElasticsearch(ESConfiguration configuration)throws Exception{
		LOGGER.info("ES Security PreStart Called");
		System.setProperty("sg.display_lic_none", "true");
		// A JVM-wide JDK setting: TLS servers in this process refuse renegotiation started by the
		// client.
		System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");
		securityEnabled = Boolean.valueOf(ESStarter.getESProperties().getProperty("node.security.enabled"));
		if(securityEnabled) {
			/*
			 * If the property "use_custom_certificates" is set to true in the ES properties,
			 * the certificates in the certificates path are used as they are and no certificates are fetched or generated.
			 */
			Properties esProps = ESStarter.getESProperties();
			String useCustomCert = esProps.getProperty("use_custom_certificates");
			// Any value other than "true" in any letter case, including a missing property, goes
			// down the managed-certificate path.
			if(useCustomCert == null || !useCustomCert.equalsIgnoreCase("true")) {
				if(!ESUtils.isBundled && configuration.isIntegrated()) {
					LOGGER.info("Getting the certificates from Parent product");
					// A failed fetch is only logged; the validation below still runs and may
					// regenerate the certificates.
					if(!ESSecurityUtil.setupCertificatesFromParentProduct()){
						LOGGER.severe("ES Security: Failed to get the certificates from ParentProduct");
					}
				}
				try {
					// Only a thrown exception triggers regeneration here; the boolean result is
					// ignored and is checked again by the second validation below.
					ESSecurityUtil.validateCertificates();
				}
				catch (Exception e)
				{
					ESSecurityUtil.deleteCertificates();
					// With checkForResponse false, the retry count has no effect, and on Windows
					// success means only that the process handler returned.
					if(!executeBatchFile(ESSecurityUtil.getCommandsToGenerateCertificates(), false, 2)) {
						throw new Exception("Unable to generateCertificates");
					}
					// Busy-waits without sleeping for up to 60000 ms (one minute) until the
					// certificate files appear. Exceptions thrown in this block reach the caller,
					// unlike the ones in the next try, which become a false return.
					long endTimeMillis = System.currentTimeMillis() + 60000;
					while (!ESSecurityUtil.certificateFilesExists())
					{
						if (System.currentTimeMillis() > endTimeMillis)
						{
							throw new Exception("Unable to generate Certificates. Timeout while checking for certificates");
						}
					}
					
					if(!ESHandler.setDynamicPassword()) {
						throw new Exception("Unable to set Dynamic Password");
					}
				}	
			}
			try {
				// This second validation decides whether the DNs are applied; a false result or
				// any exception makes the method return false.
				if (ESSecurityUtil.validateCertificates()) {
					String nodeDN = ESSecurityUtil.getNodeCertificateDN();
					String hostDN = ESSecurityUtil.getHostCertificateDN();
					configuration.setNodeDN(nodeDN);
					configuration.setHostDN(hostDN);
					
					// The roles mapping line is given four spaces and "- " so it forms a YAML list
					// entry; for example "CN=host,O=x" becomes "    - CN=host,O=x". The internal
					// users entry gets a trailing ":" so the DN is a YAML key. Write failures are
					// only logged and the method still returns true.
					boolean isFailure = !uploadRolesAndMappingInFile("    - "+hostDN,null);	
					isFailure |= !updateUserInfoInFiles(hostDN+":",null);
				
					if(isFailure) {
						LOGGER.info("Some Files not updated");
					}
				}
				else {
					LOGGER.severe("Failed to validate Certificates ");
					throw new Exception("Failed to validate Certificates ");
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Certificate Validation Failed", e);
				return false;
			}
			LOGGER.info("preStartElasticsearch Process Completed.");			
		}
		return true;
	}

	/**
	 * This method performs tasks which should be executed after starting of Elasticsearch.
	 * Elasticsearch configuration will be uploaded if security is enabled.
	 * @return boolean
	 */
	public static Boolean postStartElasticsearch() {
		LOGGER.log(Level.INFO,"ES Security postStart Called");
		if(securityEnabled) {
			loadConfiguration();
		}
		return true;
	}

	public static void loadConfiguration() {
		new Thread() {
			public void run() {
				super.run();
				LOGGER.info("Trying to load configuration");
				ArrayList<String> commandsToLoad = getCommandsToLoad();
				if(!executeBatchFile(commandsToLoad, true, 1)) {
					LOGGER.severe("Configuration Failed to load");
				}
				else {
					LOGGER.info("Configuration loaded");
				}
			}
		}.start();
	}

	/**
	 * Copies the raw list into an argument array. On Windows with checkForResponse, the output
	 * text decides the result. On other systems the process is awaited but its exit code is
	 * ignored, so only an exception gives false.
	 */
	private static Boolean executeBatchFile(ArrayList commandsToLoad,boolean checkForResponse, int retryCount) {
		String[] cmd = new String[commandsToLoad.size()];
		commandsToLoad.toArray(cmd);
		try {
			LOGGER.info("executing bat file "+commandsToLoad );
			if(System.getProperty("os.name").contains("Windows")) {
				ProcessResponse resp = new CreateProcessHandler(cmd,checkForResponse).execute();
				if (checkForResponse){
					String responseOutput = resp.toString();
					LOGGER.info(responseOutput);
					if(responseOutput.contains("Done with success")){
						return true;
					}
					else if(responseOutput.contains("Timed out while waiting for a green or yellow cluster state") && retryCount < 3){
						LOGGER.info("Going to retry sgAdmin configuration.");
						return executeBatchFile(commandsToLoad, checkForResponse, retryCount + 1);
					}
					else if(responseOutput.contains("cannot upload configuration") && responseOutput.contains("failed because of ClusterBlockException")){
						LOGGER.info("Error while uploading search guard config due to ClusterBlockException. Unblock searchguard to proceed further...");
						return true;
					}
					return false;
				}
				return true;
			}
			else {
				Process process = Runtime.getRuntime().exec(cmd);
				process.waitFor();
			}
			return true;
		} catch (Exception e) {
			// Any exception, including a failure to start the process, is logged at INFO level and
			// reported as false.
			LOGGER.log(Level.INFO,e.getMessage(),e);
			return false;
		}
	}

	/**
	 * Gives the sgadmin command to load the search guard configuration
	 * @return ArrayList
	 */
	private static ArrayList<String> getCommandsToLoad() {
		ArrayList<String> list = new ArrayList<String>();
		String esFolderPath = ESUtils.esFolderPath;
		String quotes = "";
		// On Windows, paths that contain spaces are wrapped in double quotes and the batch file is
		// run through CALL.
		if(esFolderPath.contains(" ") && System.getProperty("os.name").contains("Windows")){
			quotes = "\"";
		}
		// On other systems the shell script is used and quotes stays empty, because the quoting
		// condition above also requires Windows.
		if(System.getProperty("os.name").contains("Windows")) {
			if(esFolderPath.contains(" "))
				list.add("CALL");
			list.add(quotes+esFolderPath+File.separator+"plugins"+File.separator+ESUtils.getESProperty("searchguard.path.name")+File.separator+"tools"+File.separator+"sgadmin.bat"+ quotes);
		}
		else {
			list.add(quotes+esFolderPath+File.separator+"plugins"+File.separator+ESUtils.getESProperty("searchguard.path.name")+File.separator+"tools"+File.separator+"sgadmin.sh"+ quotes);
		}
		list.add("-cd");
		// The certificate and key paths below are quoted under the same rule as the script path.
		list.add(quotes+esFolderPath+File.separator+"plugins"+File.separator+ESUtils.getESProperty("searchguard.path.name")+File.separator+"sgconfig"+  quotes);
		list.add("-icl");
		list.add("-nhnv");
		list.add("-cacert");
		list.add(quotes+ESSecurityUtil.rootCACertPath+ quotes);
		list.add("-cert");
		list.add(quotes+ESSecurityUtil.clientCertPath+ quotes);
		list.add("-key");
		list.add(quotes+ESSecurityUtil.clientKeyPath+ quotes);
		list.add("-h");
		// Host and port come from the startup configuration; the port given is the TCP port, not
		// an HTTP port.
		list.add(String.valueOf(ESStartupHandler.getESConfig().getHostIP()));
		list.add("-p");
		list.add(String.valueOf(ESStartupHandler.getESConfig().getTcpPort())); 
		list.add("-ff");
		return list;
	}

	/**
	 * Rewrites elasticsearch.yml in NODE mode, so hostDN becomes the single admin_dn entry and
	 * nodeDN the single nodes_dn entry.
	 */
	private static Boolean updateYMLConfig(String hostDN, String nodeDN) throws IOException {
		String fileName = ESUtils.esFolderPath+File.separator+"config"+File.separator+"elasticsearch.yml";
		Boolean isUpdated=false;
		Boolean updatingNodesDN = replaceInFile(fileName,hostDN,nodeDN,NODE);
		if(updatingNodesDN) {
			isUpdated = true;
		}
		return isUpdated;
	}

	/**
	 * ADMIN mode replaces every line containing "CN=" in the internal users file with hostDN;
	 * nodeDN is not used in that mode.
	 */
	private static Boolean updateUserInfoInFiles(String hostDN,String nodeDN) throws IOException {
		String fileName = ESUtils.esFolderPath+File.separator+"plugins"+File.separator+ESUtils.getESProperty("searchguard.path.name")+File.separator+"sgconfig"+File.separator+"sg_internal_users.yml";
		return replaceInFile(fileName,hostDN,nodeDN,ADMIN);	
	}
	
	/**
	 * PASSWORD mode replaces only the first line containing "hash" with the given text.
	 */
	public static Boolean updateUserInfoPasswordInFile(String hostDN,String nodeDN) throws IOException {
		String fileName = ESUtils.esFolderPath+File.separator+"plugins"+File.separator+ESUtils.getESProperty("searchguard.path.name")+File.separator+"sgconfig"+File.separator+"sg_internal_users.yml";
		return replaceInFile(fileName,hostDN,nodeDN,PASSWORD);	
	}
	
	/**
	 * Same ADMIN-mode replacement as the internal users update, applied to the roles mapping file.
	 */
	private static Boolean uploadRolesAndMappingInFile(String hostDN,String nodeDN) throws IOException {
		String fileName = ESUtils.esFolderPath+File.separator+"plugins"+File.separator+ESUtils.getESProperty("searchguard.path.name")+File.separator+"sgconfig"+File.separator+"sg_roles_mapping.yml";
		return replaceInFile(fileName, hostDN, nodeDN, ADMIN);
	}

	/**
	 * Rewrites the lines of the given file under a file lock, replacing them according to the given type
	 * @param fileName
	 * @param toReplace
	 * @param nodeDN
	 * @param type
	 * @return true if the file was rewritten
	 */
	public static Boolean replaceInFile(String fileName,String toReplace,String nodeDN,String type) {
		Boolean flag=false;
		FileLock lock = null;
		FileChannel channel = null;
		InputStream inputStream = null;
		BufferedReader bufferedReader = null;
		OutputStream outputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		try {
			RandomAccessFile file = new RandomAccessFile(fileName, "rw"); 
			channel = file.getChannel();
			// Waits up to 60000 ms for the lock; without a lock the file is left untouched and
			// false is returned.
			lock = FileUtil.getLockForFile(channel, fileName, false, true,60000);
			if(lock == null) {
				LOGGER.severe("Failed to get lock on file. Not updating "+fileName);
				return false;
			}
			channel=channel.position(0);
			inputStream = Channels.newInputStream(channel);
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line="";
			long capacity=channel.size();
			capacity+=toReplace==null?0:toReplace.length();
			capacity+=nodeDN==null?0:nodeDN.length();
			// The buffer is sized to the current file length plus the replacement lengths, which
			// covers the usual growth; the long is cast to int.
			StringBuilder outputString = new StringBuilder((int)capacity);
			// Reads with the platform default charset but writes UTF-8 below. Every line is
			// rewritten with "\n", whatever its original line ending.
			while ((line = bufferedReader.readLine()) != null) {
				switch (type) {
				case ADMIN:
					if(line.contains("CN=")){
						line=toReplace;
						flag=true;
					}
					break;
				case NODE:
					// Only the single line after the key is consumed and replaced; for example
					// "searchguard.nodes_dn:" followed by "- CN=old" becomes that key followed by
					// "- CN=new". If the key is the last line, the new entry is still appended.
					if(line.contains("searchguard.nodes_dn:")){
						line=line+"\n";
						// skip the existing entry, it is replaced below
						bufferedReader.readLine();
						line=line+"- "+nodeDN;
						flag=true;
					}
					if(line.contains("searchguard.authcz.admin_dn:")){
						line=line+"\n";
						// skip the existing entry, it is replaced below
						bufferedReader.readLine();
						line=line+"- "+toReplace;
						flag=true;
					}
					break;
				case PASSWORD:
					if(line.contains("hash")) {
						if(!flag) {
							line=toReplace;
							flag=true;
						}
					}
					break;
				default: break;
				}

				outputString.append(line).append("\n"); 
			}
			channel=channel.position(0);
			// Truncating before writing keeps a shorter result from leaving stale bytes of the old
			// content at the end.
			file.setLength(0);
			outputStream = Channels.newOutputStream(channel);
			outputStreamWriter = new OutputStreamWriter(outputStream,StandardCharsets.UTF_8);
			outputStreamWriter.write(outputString.toString());
			outputStreamWriter.flush();
			return true;
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO,"",e);
			LOGGER.severe("Replace failed for " +fileName+": ");
			return false;
		}
		finally {
			// The lock is released before the streams are closed; closing a stream from Channels
			// also closes the underlying channel.
			if(channel != null && channel.isOpen())
				FileUtil.releaseLock(lock, channel, fileName);
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					LOGGER.log(Level.INFO,"Error While closing file connections : ",e);
				}
			}
			if(bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					LOGGER.log(Level.INFO,"Error While closing file connections : ",e);
				}
			}
			if (outputStream != null){
				try {
					outputStream.close();
				} catch (IOException e) {
					LOGGER.log(Level.INFO,"Error While closing file connections : ",e);
				}
			}
			if (outputStreamWriter != null){
				try {
					outputStreamWriter.close();
				} catch (IOException e) {
					LOGGER.log(Level.INFO,"Error While closing file connections : ",e);
				}
			}
		}
	}

	/**
	 * Cluster name comes from node.transport.clustername, and the PEM paths are the same client
	 * certificate, key and root CA that sgadmin uses.
	 */
	public static Settings getSettingsWithCertConfiguration(){
		return getSettingsWithCertConfiguration(ESStarter.getESProperties().getProperty("node.transport.clustername"),ESSecurityUtil.rootCACertPath,ESSecurityUtil.clientCertPath,ESSecurityUtil.clientKeyPath);
	}

	private static Settings getSettingsWithCertConfiguration(String clusterName,String rootCACertPath,String clientCertPath,String clientKeyPath) {
		// Hostname resolution and hostname verification are both turned off for the transport
		// layer.
		Settings settings = Settings.builder()
				.put("cluster.name", clusterName)
				.put("searchguard.ssl.transport.pemcert_filepath",clientCertPath)
				.put("searchguard.ssl.transport.pemtrustedcas_filepath", rootCACertPath)
				.put("searchguard.ssl.transport.resolve_hostname", false)
				.put("searchguard.ssl.transport.enforce_hostname_verification", false)
				.put("searchguard.ssl.transport.pemkey_filepath", clientKeyPath)
				.build();
		return settings;
	}

	public static Settings getSettingsWithOutCertConfiguration(){
		return getSettingsWithOutCertConfiguration(ESStarter.getESProperties().getProperty("node.transport.clustername"));
	}

	/**
	 * Only the cluster name is set, for clients that connect without TLS certificates.
	 */
	public static Settings getSettingsWithOutCertConfiguration(String clusterName) {
		Settings settings = Settings.builder()
				.put("cluster.name", clusterName)
				.build();
		return settings;
	}

	/**
	 * Returns true if Security is enabled in Elasticsearch
	 * @return Boolean
	 */
	public static Boolean isSecurityEnabled(){
		// Reads the property again through ESFileUtils, separately from the cached securityEnabled
		// field, and defaults to false when it is missing.
		return ESFileUtils.getESProperty("node.security.enabled", Boolean.class, false);
	}

	/**
	 * If Security is enabled/disabled in Elasticsearch, the status will be saved in config file
	 * @param securityEnabled
	 * @return boolean
	 */
	public static Boolean setSecurityEnabled(Boolean securityEnabled){
		return ESUtils.setSecurityEnableDisableToFile(securityEnabled);
	}

	public static SSLContext getSSLContext() throws IOException, GeneralSecurityException {
		// Key material comes from the client certificate and key PEM files with an empty key
		// password; trust material comes from the root CA PEM only.
		SSLContext sslContextFromPem = SSLContexts.custom().loadKeyMaterial(PemReader.loadKeyStore(new File(ESSecurityUtil.clientCertPath), new File(ESSecurityUtil.clientKeyPath),null),"".toCharArray()).loadTrustMaterial(PemReader.loadTrustStore(new File(ESSecurityUtil.rootCACertPath)), null).build();
		return sslContextFromPem;
	}

	public static boolean isHttpEnabled(){
		// Defaults to false when node.http.enabled is missing.
		return ESFileUtils.getESProperty("node.http.enabled", Boolean.class, false);
	}
	
}
