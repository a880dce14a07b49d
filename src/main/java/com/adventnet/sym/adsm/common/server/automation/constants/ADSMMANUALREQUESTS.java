package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Column names of ADSMManualRequests, with 1-based positions.
 */
public final class ADSMMANUALREQUESTS 
{
	//Defining the private constructor to prevent instantiation of this class
	private ADSMMANUALREQUESTS(){}
	
	public static final String TABLE = "ADSMManualRequests";
	public static final String MANUAL_REQ_ID = "MANUAL_REQ_ID";
	public static final int MANUAL_REQ_ID_IDX=1;
	//Holds the Domain name to which the request belongs to.
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final int DOMAIN_NAME_IDX=2;
	//Holds the Object type to which the request belongs to.
	public static final String OBJECT_TYPE = "OBJECT_TYPE";
	public static final int OBJECT_TYPE_IDX=3;
	//Subject to be set for the manual/Untracked requests.
	public static final String SUBJECT = "SUBJECT";
	public static final int SUBJECT_IDX=4;
	//Holds the description of this request.
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final int DESCRIPTION_IDX=5;	
	/**
	 * This field holds, whether this request is a policy based request or a Normal request.
	 */
	public static final String IS_POLICYBASED_REQUEST = "IS_POLICYBASED_REQUEST";
	public static final int IS_POLICYBASED_REQUEST_IDX=6;
}
