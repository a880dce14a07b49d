/*
 * Holds settings and results of a directory lookup and turns them into one JSON string. init reads
 * count and domainName from a JSON object, and setters supply the rest: user and group lists of
 * Properties, forest domains and an auth object. toJSONString writes all of these. The user and
 * group lists are written only when count is nonzero, so count must be set, by init or setCount,
 * before serializing. JSON errors are printed, and the result then holds whatever was built before
 * the error.
 */
package com.adventnet.sym.adsm.serverapi;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADObject {
	boolean isAuthorized = false;
	ADMPAuthObject admpAuthobject=null;
	ArrayList domainList=null;
	/**
	 * Starts as an empty list rather than null, so toJSONString still writes a forestDomains key
	 * when setForestDomains is never called. org.json's put drops a key whose value is null, so
	 * passing null to the setter removes the key from the output.
	 */
	ArrayList forestDomains=new ArrayList();
	String     domainName=null;
	ArrayList authorizedOuList=null;
	ArrayList<Properties> userList=null;
	ArrayList<Properties> groupList=null;
	int range=1000;
	int startIndex =0;
	String searchPattern="";
	/**
	 * Gates both list conversions: at zero they return empty arrays. A null count fails the
	 * unboxing in those methods, and their catch blocks print the error and return empty arrays.
	 */
	Integer count=0;
	private String errorMessage=null;


	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}


	public void setAuthobject(ADMPAuthObject obj){
		this.admpAuthobject=obj;
	}
	public void setDomainList(ArrayList list){
		this.domainList=list;
	}
	public void setForestDomains(ArrayList list){
		this.forestDomains=list;
	}
	public void setDomainName(String name){
		this.domainName=name;
	}
	public void setAuthorizedOuList(ArrayList ouList){
		this.authorizedOuList=ouList;
	}

	public void setRange(int range){
		this.range=range;
	}
	public void setCount(Integer count){
		this.count=count;
	}
	public Integer getCount(){
		return this.count;
	}
	public void setStartIndex(int index){
		this.startIndex=index;
	}
	public void setUserList(ArrayList alist){
		this.userList=alist;
	}

	public ArrayList getUserList(){
		return this.userList;
	}
	public void setGroupList(ArrayList alist){
		this.groupList=alist;
	}
	public void init(JSONObject adObject){

		initConfiguration(adObject);
		initUserList();

	}

	/**
	 * Both reads share one try block, so a count that getInt cannot read as an int throws before
	 * domainName is read. The exception is printed, and fields whose keys are missing or unread
	 * keep their current values.
	 */
	private void initConfiguration(JSONObject adObject)  {
		try {
			if(adObject.has("count")){
				count=adObject.getInt("count");
			}
			if(adObject.has("domainName")){
				domainName=adObject.getString("domainName");

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initUserList(){

	}

	/**
	 * Example: with count 2, domainName "corp", one user {name=a} and no groups, the output has
	 * count 2, domainName "corp", forestDomains, UsersList [{"name":"a"}] and GroupList []. A null
	 * domainName omits that key.
	 */
	public String toJSONString(){

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("count",count);
			jsonObject.put("domainName",domainName);
			jsonObject.put("forestDomains",forestDomains);
			jsonObject.put("UsersList", getUserListJsonArray());
			jsonObject.put("GroupList", getGroupListJsonArray());
			if(this.admpAuthobject!=null){
				jsonObject.put("admpAuthobject", admpAuthobject.toJSONStringForMobile());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();


	}


	/**
	 * Each Properties becomes one JSONObject keyed by its property names. A non-String key fails
	 * the cast, and the catch then returns only the entries added so far. getProperty returns null
	 * for non-String values, so put leaves those keys out.
	 */
	private JSONArray getUserListJsonArray(){
		JSONArray userListArray=new JSONArray();
		try {

			if(count !=0){
				if(userList != null){
					Iterator<Properties>  ir=userList.iterator();
					while(ir.hasNext())
					{
						Properties prop=ir.next();
						JSONObject userTR=new JSONObject();
						Enumeration allKeys= prop.keys();
						while(allKeys.hasMoreElements())
						{
							String columnName=(String)allKeys.nextElement();
							String columnValue="-"; 
							if(prop.getProperty(columnName)!= null){
								columnValue=prop.getProperty(columnName);
							}
							userTR.put(columnName, prop.getProperty(columnName));
						}
						userListArray.put(userTR);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userListArray;
	}

	/**
	 * Same conversion as getUserListJsonArray, applied to groupList under the same count gate.
	 */
	private JSONArray getGroupListJsonArray(){
		JSONArray groupListArray=new JSONArray();
		try {

			if(count !=0){
				if(groupList != null){
					Iterator<Properties>  ir=groupList.iterator();
					while(ir.hasNext())
					{
						Properties prop=ir.next();
						JSONObject groupTR=new JSONObject();
						Enumeration allKeys= prop.keys();
						while(allKeys.hasMoreElements())
						{
							String columnName=(String)allKeys.nextElement();
							String columnValue="-"; 
							if(prop.getProperty(columnName)!= null){
								columnValue=prop.getProperty(columnName);
							}
							groupTR.put(columnName, prop.getProperty(columnName));
						}
						groupListArray.put(groupTR);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return groupListArray;
	}

}
