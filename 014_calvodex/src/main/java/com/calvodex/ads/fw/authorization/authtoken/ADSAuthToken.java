/*
 * Holds one auth token: a random lowercase token string, its masked display form, timing fields,
 * the owning account, the granted scopes and a TokenState. The state enum converts to and from the
 * integers 0 to 3 through getValue and getInstance. isValid asks ADSAuthTokenHandler's interface
 * whether the account still exists and revokes the token when it does not.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import java.sql.Timestamp;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class ADSAuthToken
{
	private Long id;
	private String token;
	private Timestamp creationTime;
	private Timestamp expirationTime;
	private String scrambledToken;
	private Long accountId;
	private Timestamp lastAccessedTime = null;
	private Set<ADSAuthScope> scopes;
	/**
	 * New tokens start ACTIVE, and isValid treats every other state as invalid.
	 */
	private TokenState tokenState = TokenState.ACTIVE;
	
	public enum TokenState
	{
		ACTIVE,  EXPIRED,  REVOKED,  REVOKED_AND_EXPIRED;
		
		private TokenState() {}
		
		public boolean isExpired() { return (equals(EXPIRED)) || (equals(REVOKED_AND_EXPIRED)); }
		
		public boolean isRevoked()
		{
			return (equals(REVOKED)) || (equals(REVOKED_AND_EXPIRED));
		}
		
		public int getValue()
		{
			switch (this)
			{
			case ACTIVE: 
				return 0;
			case EXPIRED: 
				return 1;
			case REVOKED: 
				return 2;
			case REVOKED_AND_EXPIRED: 
				return 3;
			}
			return -1;
		}
		
		/**
		 * Inverse of getValue; any int outside 0 to 3 returns null, so callers must check the
		 * result before use.
		 */
		public static TokenState getInstance(int value)
		{
			switch (value)
			{
			case 0: 
				return ACTIVE;
			case 1: 
				return EXPIRED;
			case 2: 
				return REVOKED;
			case 3: 
				return REVOKED_AND_EXPIRED;
			}
			return null;
		}
	}
	
	/**
	 * Every construction generates the token and stamps creationTime; expiration, account and
	 * scopes stay null until they are set.
	 */
	public ADSAuthToken()
	{
		this.token = generateHash();
		long now = System.currentTimeMillis();
		this.creationTime = new Timestamp(now);
	}
	
	public ADSAuthToken(Set<ADSAuthScope> scopes, Timestamp expirationTime, Long accountId) {
		this();
		// The generated token is 48 characters long, because a 36-character UUID string is
		// Base64-encoded without padding, so both substrings exist. Keeping the first and last 4
		// characters around 20 asterisks gives a 28-character display string.
		this.scrambledToken = (this.token.substring(0, 4) + StringUtils.repeat("*", 20) + this.token.substring(this.token.length() - 4));
		this.scopes = scopes;
		setExpirationTime(expirationTime);
		this.accountId = accountId;
	}
	
	private static String generateHash()
	{
		String token = Base64.encodeBase64URLSafeString(UUID.randomUUID().toString().getBytes());
		return token.toLowerCase();
	}
	
	public boolean isValid()
	{

		// A token counts as valid only once an ID has been assigned and only while its state is
		// ACTIVE.
		boolean isValid = (getId() != null) && (this.tokenState.equals(TokenState.ACTIVE));
		// If the account no longer exists, the token is marked REVOKED, its account is set to 0,
		// and it is passed to ADSAuthTokenHandler.setInstance before false is returned, so later
		// checks fail on state alone.
		if ((isValid) && (!ADSAuthTokenHandler.getADSAuthTokenInterface().isAccountExists(this.accountId)))
		{
			setTokenState(TokenState.REVOKED);
			setAccountId(Long.valueOf(0L));
			ADSAuthTokenHandler.setInstance(this);
			return false;
		}
		return isValid;
	}
	
	public Long getId()
	{
		return this.id;
	}
	
	public void setId(Long id)
	{
		this.id = id;
	}
	
	public String getToken()
	{
		return this.token;
	}
	
	public void setToken(String token)
	{
		this.token = token;
	}
	
	public Timestamp getCreationTime()
	{
		return this.creationTime;
	}
	
	public void setCreationTime(Timestamp creationTime)
	{
		this.creationTime = creationTime;
	}
	
	public Timestamp getExpirationTime()
	{

		return this.expirationTime;
	}
	
	public void setExpirationTime(Timestamp expirationTime)
	{
		this.expirationTime = expirationTime;
	}
	
	public TokenState getTokenState()
	{
		return this.tokenState;
	}
	
	public void setTokenState(TokenState tokenState)
	{
		this.tokenState = tokenState;
	}
	
	public String getScrambledToken()
	{
		return this.scrambledToken;
	}
	
	public void setScrambledToken(String scrambledToken)
	{
		this.scrambledToken = scrambledToken;
	}
	
	public Long getAccountId()
	{
		return this.accountId;
	}
	
	public void setAccountId(Long accountId)
	{
		this.accountId = accountId;
	}
	
	public Set<ADSAuthScope> getScopes()
	{
		return this.scopes;
	}
	
	public void setScopes(Set<ADSAuthScope> scopes)
	{
		this.scopes = scopes;
	}
	
	public Timestamp getLastAccessedTime()
	{
		return this.lastAccessedTime;
	}
	
	public void setLastAccessedTime(Timestamp lastAccessedTime)
	{
		this.lastAccessedTime = lastAccessedTime;
	}
	
	@Override
	public boolean equals(Object token)
	{
		if (this == token) {
			return true;
		}
		if (!(token instanceof ADSAuthToken)) {
			return false;
		}
		ADSAuthToken aToken = (ADSAuthToken)token;
		return (super.equals(token)) && (this.scopes.equals(aToken.scopes));
	}
	
	@Override
	public int hashCode()
	{
		return this.id.hashCode() + this.token.hashCode();
	}
}
