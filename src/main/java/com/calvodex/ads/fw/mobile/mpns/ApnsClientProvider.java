/*
 * Holds at most two lazily built APNs clients, one for ordinary push and one for MDM push, each
 * inside its own provider singleton. The first getInstance or getMdmInstance call fixes that
 * provider's certificate path and password, and later calls return the same provider and ignore
 * their arguments. getClient cancels any pending shutdown and builds the client on demand.
 * initiateClientShutDown starts a thread that closes and drops the client after a delay, so a
 * client used again within that delay stays open.
 */
package com.calvodex.ads.fw.mobile.mpns;

import com.eatthepath.pushy.apns.ApnsClient;
import com.eatthepath.pushy.apns.ApnsClientBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApnsClientProvider {
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * 60 × 60 × 1000 = 3,600,000 ms, so an idle client is closed one hour after its last shutdown
	 * request.
	 */
	private static long shutDownDelay = 60 * 60 * 1000L;
	private volatile Thread shutdownThread = null;
	private volatile ApnsClient apnsClient = null;
	private static volatile ApnsClientProvider pushClientProviderInstance = null;
	private static volatile ApnsClientProvider mdmPushClientProviderInstance = null;
	private static final String PUSH_CLIENT_INSTANCE = "PUSH_CLIENT";
	private static final String MDM_PUSH_CLIENT_INSTANCE = "MDM_PUSH_CLIENT";
	private String name;
	private String certPath;
	private String certPassword;

	private ApnsClientProvider() {

	}

	/**
	 * Gets client instance used for iOS push notifications.
	 * @param certPath - Push certificate path
	 * @param certPassword - Push certificate password
	 * @throws KeystoreException 
	 */
	public static ApnsClientProvider getInstance(String certPath, String certPassword) throws KeystoreException {
		// Double-checked locking on a volatile field lets only the first caller create the
		// provider, and later calls skip the lock.
		if(pushClientProviderInstance == null) {
			synchronized (ApnsClientProvider.class) {			
				if(pushClientProviderInstance == null) {
					pushClientProviderInstance = new ApnsClientProvider();
					pushClientProviderInstance.setAttributes(PUSH_CLIENT_INSTANCE, certPath, certPassword);
				}
			}
		}
		return pushClientProviderInstance;
	}
	
	/**
	 * Gets client instance used for iOS-MDM push notifications.
	 * @param certPath - MDM push certificate path
	 * @param certPassword - MDM push certificate password
	 * @throws KeystoreException 
	 */
	public static ApnsClientProvider getMdmInstance(String certPath, String certPassword) throws KeystoreException {
		if(mdmPushClientProviderInstance == null) {
			synchronized (ApnsClientProvider.class) {			
				if(mdmPushClientProviderInstance == null) {
					mdmPushClientProviderInstance = new ApnsClientProvider();
					mdmPushClientProviderInstance.setAttributes(MDM_PUSH_CLIENT_INSTANCE, certPath, certPassword);
				}
			}
		}
		return mdmPushClientProviderInstance;
	}
	
	private void setAttributes(String name, String certPath, String certPassword) {
		this.name = name;
		this.certPath = certPath;
		this.certPassword = certPassword;
	}
	
	/**
	 * Gets Apns Client Instance.
	 * @return ApnsClient Instance
	 * @throws KeystoreException
	 */
	public ApnsClient getClient() throws KeystoreException {
		killRunningShutdownThread();
		// Any pending shutdown is stopped before the null check, and a client dropped by a
		// finished shutdown is rebuilt from the stored certificate settings.
		if(apnsClient == null) {
			createClient(certPath, certPassword);
		}
		return apnsClient;
	}
	
	/**
	 * Creates ApnsClient Instance.
	 * @param certPath - Certificate path
	 * @param certPassword - Password for certificate
	 * @throws KeystoreException
	 */
	private void createClient(String certPath, String certPassword) throws KeystoreException {
		if(apnsClient == null) {
			try {
				File certFile = new File(certPath);
				// Connects to the production APNs host with certificate credentials; an
				// IOException from the builder is rethrown as KeystoreException.
				apnsClient = new ApnsClientBuilder()
						.setApnsServer(ApnsClientBuilder.PRODUCTION_APNS_HOST)
						.setClientCredentials(certFile, certPassword).build();
				logger.log(Level.INFO, "Created a new "+name+"...");
			} catch (IOException err) {
				throw new KeystoreException(err);
			}
		}
	}
	
	private void killRunningShutdownThread() {
		if(shutdownThread != null && shutdownThread.isAlive()) {
			shutdownThread.interrupt();
			// Spins until the interrupted thread has ended, so the old shutdown thread is gone
			// before the caller goes on.
			while(shutdownThread.isAlive()) {}
			logger.log(Level.INFO, "Interrupted "+name+" Shutdown...");
		}
	}
	
	/**
	 * Gracefully shuts down client instance.
	 */
	public synchronized void initiateClientShutDown() {
		Runnable shutDownRunnable = () -> {
			try {
				Thread.sleep(shutDownDelay);
			} catch (InterruptedException e) {
				// An interrupt during the delay ends the thread without closing the client, which
				// is how getClient keeps a reused client open.
				return;
			}
			try {				
				// Waits for the close to complete, then clears the field so that the next
				// getClient builds a fresh client.
				apnsClient.close().get();
				apnsClient = null;
				logger.log(Level.INFO, "Destroyed "+name+"...");
			} catch (ExecutionException | InterruptedException e) {
				e.printStackTrace();
			}
		};
		killRunningShutdownThread();
		shutdownThread = new Thread(shutDownRunnable);
		shutdownThread.start();
		logger.log(Level.INFO, "Initiated "+name+" shutdown...");
	}
	
	public static class KeystoreException extends Exception {
		public KeystoreException(Throwable t) {
			super(t);
		}
		public KeystoreException(String m) {
			super(m);
		}
	}
	
	public static class CommunicationException extends Exception {
		public CommunicationException(Throwable t) {
			super(t);
		}
		public CommunicationException(String m) {
			super(m);
		}
	}

}
