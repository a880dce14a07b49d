/*
 * Authentication token for the AUTH protocol that carries a shared key string. The key comes from
 * the CLUSTER_AUTH_VALUE cluster parameter or, when that is absent, from
 * ClusterHandler.generateAuthKey(false). writeTo and readFrom move the key on and off the wire,
 * and authenticate compares the key a joining member sent with the local key, which is read again
 * on each call.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Message;
import org.jgroups.auth.AuthToken;
import org.jgroups.util.Bits;

public class CustomAuthToken extends AuthToken {
	/**
	 * Key sent with this node's messages; on a received token it holds the sender's key as filled
	 * in by readFrom.
	 */
	private String authValue = null;
	private static Logger adsLogger = Logger.getLogger("ADSLogger");
	
	public CustomAuthToken() {
	}
	
	public void init() throws Exception {
		this.authValue = getAuthKey();
	}
	
	private String getAuthKey() {
		String value = ClusterUtil.getClusterParam("CLUSTER_AUTH_VALUE");
		ClusterUtil.getClusterParam("CLUSTER_EC_KEY");
		if (value == null) {
			value = ClusterHandler.generateAuthKey(false);
		}
		return value;
	}

	/**
	 * Returns the runtime class's simple name.
	 */
	public String getName() {
		return super.getClass().getSimpleName();
	}

	public int size() {
		return 0;
	}

	/**
	 * Accepts only a CustomAuthToken whose key equals the local key; a null key on either side, or
	 * any other token type, is rejected.
	 */
	public boolean authenticate(AuthToken authToken, Message message) {
		// Reading the key again first means a changed CLUSTER_AUTH_VALUE takes effect without
		// recreating the token.
		refreshToken();
		boolean result = false;
		if (authToken instanceof CustomAuthToken && isAllowed(message)) {
			CustomAuthToken custAuthToken = (CustomAuthToken) authToken;
			ClusterUtil.getClusterParam("CLUSTER_EC_KEY");
			try {
				if (getAuthKey() != null && custAuthToken.authValue != null) {
					if (getAuthKey().equals(custAuthToken.authValue)) {
						result = true;
						adsLogger.log(Level.INFO, "Token match");
					}
				}
			} catch (Exception e) {
				adsLogger.log(Level.INFO, "Error while authentication", e);
			}
		}
		return result;
	}
	
	private void refreshToken() {
		try {
			this.authValue = getAuthKey();
		} catch (Exception e) {
			adsLogger.log(Level.INFO, "Error while refreshing auth token", e);
		}
	}
	
	

	private boolean isAllowed(Message message) {
		return true;
	}

	/**
	 * writeTo and readFrom must stay symmetric: exactly one string, written and read with Bits.
	 */
	@Override
	public void writeTo(DataOutput dataOutput) throws Exception {
		Bits.writeString(this.authValue, dataOutput);

	}

	@Override
	public void readFrom(DataInput dataInput) throws Exception {
		this.authValue = Bits.readString(dataInput);

	}

	@Override
	public void start() throws Exception {
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

}
