/*
 * Runs one LDAP query over JNDI and returns the result as a JSON array of objects keyed by
 * attribute name. A single static method builds the connection environment from host, port and
 * optional credentials, opens a directory context, then takes one of two paths. An attribute read
 * on the context itself gives at most one object; a subtree or level search gives one object per
 * matching entry. The context is closed before the array is returned.
 */
package com.calvodex.ads.fw.ldap;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class LDAPUtil
{
	/**
	 * isAttributeSearch picks the path. When it is true, base, filterCondition and scope are
	 * ignored. When it is false, scope is passed straight to SearchControls.setSearchScope.
	 */
	public static JSONArray getLDAPValues(String url, int port, Properties credentials, String base, String filterCondition, String[] requiredValues, boolean isAttributeSearch,int scope) throws Exception 
	{
		JSONArray result = new JSONArray();
		Hashtable env = new Hashtable();
		String sp = "com.sun.jndi.ldap.LdapCtxFactory";
		String ldapUrl = "LDAP://"+url;
		if(port != 0)
		{
			ldapUrl = ldapUrl + ":" + port;
		}
		env.put(Context.INITIAL_CONTEXT_FACTORY, sp);
		env.put(Context.PROVIDER_URL,ldapUrl);
		// With null credentials no security entries are set. Otherwise the keys
		// SECURITY_AUTHENTICATION, PRINCIPAL and PASSWORD are read from the Properties object.
		if(credentials != null)
		{
			env.put(Context.SECURITY_AUTHENTICATION,credentials.getProperty("SECURITY_AUTHENTICATION"));
			env.put(Context.SECURITY_PRINCIPAL,credentials.getProperty("PRINCIPAL"));
			env.put(Context.SECURITY_CREDENTIALS, credentials.getProperty("PASSWORD"));
		}
		DirContext dctx = new InitialDirContext(env);
		if(isAttributeSearch)
		{
			JSONObject jsonData = null;
			Attributes attributes = dctx.getAttributes("",requiredValues);
			for(String requiredValue : requiredValues)
			{
				// jsonData is created lazily, so an empty requiredValues array leaves the result
				// as an empty JSON array.
				if(jsonData == null)
				{
					jsonData = new JSONObject();
				}
				Attribute attribute = attributes.get(requiredValue);
				// Only the first value of a multi-valued attribute is taken, and it is cast to
				// String. An attribute the server did not return is put as null.
				String data = attribute == null ? null : (String)attribute.get();
				jsonData.put(requiredValue,data);
			}
			if(jsonData != null)
			{
				result.put(jsonData);
			}
			
		}
		else
		{
			SearchControls sc = new SearchControls();
			sc.setReturningAttributes(requiredValues);
			sc.setSearchScope(scope);
			NamingEnumeration results = dctx.search(base, filterCondition, sc);
			result = new JSONArray();
			while (results.hasMore())
			{
				JSONObject jsonData = new JSONObject();
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();
				
				// Fields missing from an entry are skipped, so an entry with none of them still
				// adds an empty object.
				for(String field : requiredValues) 
				{
					Attribute attr = attrs.get(field);
					if(attr != null)
					{
						jsonData.put(field,attr.get());
					}
				}
				result.put(jsonData);
			}
		}
		dctx.close();
		return result;
	}
}
