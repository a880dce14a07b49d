/*
 * Holds one scope's ID, name, description and the API and role IDs mapped to it. Identity is
 * defined by ID plus name, and toString gives a JSON form for listings.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSAuthScope
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	private Long id;
	private String name;
	private String description;
	/**
	 * Stays null until setMappedAPIs is called, whereas mappedRoles starts as an empty set.
	 */
	private Set<Long> mappedAPIs;
	private Set<Long> mappedRoles = new HashSet();
	
	public Long getId()
	{
		return id;
	}
	
	public void setId(Long id)
	{
		this.id = id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public Set<Long> getMappedAPIs()
	{
		return mappedAPIs;
	}
	
	public void setMappedAPIs(Set<Long> mappedAPIs)
	{
		this.mappedAPIs = mappedAPIs;
	}
	
	public Set<Long> getMappedRoles()
	{
		return mappedRoles;
	}
	
	public void setMappedRoles(Set<Long> mappedRoles)
	{
		this.mappedRoles = mappedRoles;
	}
	
	@Override
	public boolean equals(Object object)
	{
		if (this == object) {
			return true;
		}
		if (!(object instanceof ADSAuthScope)) {
			return false;
		}
		ADSAuthScope scope = (ADSAuthScope)object;
		// ID and name must both be set for equals and hashCode, which hash-based sets of scopes
		// rely on.
		return (this.id.equals(scope.id)) && (this.name.equals(scope.name));
	}
	
	@Override
	public int hashCode()
	{
		return this.id.hashCode() + this.name.hashCode();
	}
	
	@Override
	public String toString()
	{
		// Only name and description are emitted, and JSONObject.put drops a key whose value is
		// null.
		JSONObject scopeDetails = new JSONObject();
		try
		{
			scopeDetails.put("name", this.name);
			scopeDetails.put("description", this.description);
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, " ", ex);
		}
		return scopeDetails.toString();
	}
}
