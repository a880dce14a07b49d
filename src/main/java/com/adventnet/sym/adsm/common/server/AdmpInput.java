/*
 * Holds one named input (a name, a value and, for multi-valued inputs, a list of FcOption pairs)
 * and moves it between JSON, stored rows and comparison. It is built from the three-argument
 * constructor, from JSON, or by init reading a stored input row and its child rows. addRow and the
 * two addMgmtInputHistoryRow methods write it back as a parent row plus one child row per option
 * into a caller-supplied DataObject. Password options are decrypted on read and encrypted on
 * history writes. isEquals compares case-insensitively by position, while equals compares
 * case-sensitively by label and ignores a fixed set of labels.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmpInput 
{
	private String name = "";
	private String value = "";
	private Boolean isMultiple = false;
	private Long singleInputId = null;
	/**
	 * Starts empty, so an input that is never given options serializes an empty array and compares
	 * as having no options.
	 */
	ArrayList<FcOption> multipleInput = new ArrayList<FcOption>();

	public AdmpInput()
	{
	}
	
	public AdmpInput (String name, String value , boolean isMultiple)
	{
		this.name =name;
		this.value=value;
		this.isMultiple=isMultiple;
	}
	public AdmpInput(JSONObject inputJson) 
	{
		try 
		{
			this.name = inputJson.getString("name");
			// Read through get().toString(), so a numeric or boolean JSON value is kept as its
			// string form.
			this.value = inputJson.get("value").toString();
			this.isMultiple = inputJson.getBoolean("isMultiple");
			// Options are rebuilt only when the input is multi-valued and the key is present;
			// otherwise the empty list from the field initializer stays. A JSONException is only
			// printed, so fields set before the failing key keep their new values.
			if(isMultiple && inputJson.has("multipleInput"))
			{
				this.multipleInput = new ArrayList<FcOption>();
				JSONArray multipleInputArray = inputJson.getJSONArray("multipleInput");
				for(int i=0 ; i<multipleInputArray.length() ; i++)
				{
					FcOption fcOption = new FcOption(multipleInputArray.getJSONObject(i));
					this.multipleInput.add(fcOption);
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	//Initializes from a stored input row without escaping the client values
	public void init(Row row, DataObject dataObject, String multipleValuesTableName, String refColumnName, AdventNetResourceBundle rb)
	{
		init(row, dataObject, multipleValuesTableName, refColumnName, rb, false);
	}	
			
	/***
	 * Initializes the input from a stored input row, loading its multiple values if any
	 * @param row
	 * @param dataObject
	 * @param multipleValuesTableName
	 * @param refColumnName
	 * @param rb
	 * @param escapeClientValue - whether client values are HTML escaped
	 */
	public void init(Row row, DataObject dataObject, String multipleValuesTableName, String refColumnName, AdventNetResourceBundle rb, boolean escapeClientValue)
	{
		singleInputId = (Long)row.get(refColumnName);
		// Stored name and value are looked up in the resource bundle rather than used as they are;
		// a null column gives an empty string.
		name = row.get("VARIABLE_NAME") == null ? "" : rb.getString((String)row.get("VARIABLE_NAME"));
		value = row.get("VALUE") == null ? "" : rb.getString((String)row.get("VALUE"));
		isMultiple = (Boolean)row.get("IS_MULTIPLE_VALUE");
		
		if (isMultiple)
		{
			multipleInput = new ArrayList<FcOption>();
			
			try 
			{
				// Read once per call and used for every option row below.
				boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));//ZMonit related changes
				
				// Child rows are matched on the reference column holding this input's id, read
				// from the same column name in the parent row.
				Criteria crit = new Criteria(Column.getColumn(multipleValuesTableName, refColumnName), singleInputId,QueryConstants.EQUAL);
				DataObject dobj = CommonUtil.getPersistence().get(multipleValuesTableName , crit);
				Iterator itr = dobj.getRows(multipleValuesTableName);
				JSONArray templateArray = null;
				int count = 0;
				while(itr.hasNext())
				{
					Row r = (Row) itr.next();
					String serverValue = r.get("SERVER_VALUE") == null ? "" : (String)r.get("SERVER_VALUE");
					String clientValue = r.get("CLIENT_VALUE") == null ? "" : rb.getString((String)r.get("CLIENT_VALUE"));
					
					// Matched case-insensitively, the same rule addMgmtMultipleInputHistoryRow
					// uses when it encrypts.
					if(clientValue.equalsIgnoreCase("Password"))
					{
						//password values are stored encrypted
						serverValue = CommonUtil.decrypt(serverValue);
					}
					else if(serverValue.equalsIgnoreCase("notifyTemplateId"))
					{
						// The client value must be numeric here; a non-numeric value throws
						// NumberFormatException, which the DataAccessException catch below does
						// not handle.
						Long templateId = Long.valueOf(clientValue);
						// Stays as the bundle's unknown text when no listed template id matches.
						serverValue = rb.getString("admp.workflow.viewrequest.common.text.unknown");
						// The template list is fetched at most once per init call and reused for
						// later template rows; if the result is null or empty, count stays 0 and
						// the loop is skipped.
						if(templateArray == null)
						{
							Criteria crite = new Criteria(Column.getColumn("MgmtNotifyTemplates","MODULE_NAME"),"Automation",QueryConstants.EQUAL);
							JSONObject templateJSON = NotificationTemplateHandler.listTemplates("",crite,-1,-1,rb);
							if(templateJSON != null && !templateJSON.isEmpty())
							{
								templateArray = templateJSON.getJSONArray("templateList");
								count = templateJSON.getInt("count");
							}
						}
						// Loops up to the reported count and stops at the first template whose id
						// equals the stored one.
						for(int i=0; i < count; i++)
						{
							//MGMT_NOTIFICATION_TEMPLATE_ID,MGMT_NOTIFY_TEMPLATE_NAME
							JSONObject json=templateArray.getJSONObject(i);
							Long tempId = (Long)json.get("MGMT_NOTIFICATION_TEMPLATE_ID");
							if( tempId.equals(templateId))
							{
								serverValue = json.getString("MGMT_NOTIFY_TEMPLATE_NAME");
								break;
							}
						}
					}
					
					// When the parameter is true, the fixed authentication label in the client
					// value is replaced with the bundle's display name.
					if(isZMONITEnabled && clientValue.contains("ADManager Plus Authentication"))//ZMonit related changes
					{
						clientValue = clientValue.replace("ADManager Plus Authentication", rb.getString("admp.common.zmonit_admp_disp_name"));
					}
					FcOption fcOption = null;
					// For this table the constructor arguments are passed in the opposite order
					// from every other table, and escaping is never applied.
					if(multipleValuesTableName.equalsIgnoreCase("AutoReqActionMultiInputDetails"))
					{
						fcOption = new FcOption(clientValue,serverValue, true);
					}
					else
					{
						// Escaping is applied only when the caller asks for it, which the
						// five-argument init never does.
						if(escapeClientValue)
						{
							clientValue = EscapeUtil.escSplCharsAsHTML(clientValue);
						}
						fcOption = new FcOption(serverValue,clientValue, true);
					}
					multipleInput.add(fcOption);
				}
			} 
			catch (DataAccessException e) 
			{
				e.printStackTrace();
			}
		}
	}
			
	public void addRow(Row singleInputValueRow, DataObject dobj, String multipleValuesTableName, String refColumnName) throws Exception
	{
		//Requested/ history task input main table
		singleInputValueRow.set("VARIABLE_NAME", name);
		singleInputValueRow.set("VALUE", value);
		singleInputValueRow.set("IS_MULTIPLE_VALUE", isMultiple);
		//Add single input row
		dobj.addRow(singleInputValueRow);
		if(isMultiple)
		{
			// Generates the parent row's key so the child rows below can carry it in the reference
			// column; the local singleInputId hides the field, which stays unchanged.
			DataAccess.generateValues(singleInputValueRow);
			Long singleInputId = (Long)singleInputValueRow.get(refColumnName);
			for(FcOption fcOption:multipleInput)
			{
				Row multipleInputsValueRow = new Row(multipleValuesTableName);	
				multipleInputsValueRow.set(refColumnName, singleInputId);
				// The label is stored as the client value and the value as the server value,
				// matching how init reads them back for tables other than the action table.
				multipleInputsValueRow.set("CLIENT_VALUE", fcOption.getLabel());
				multipleInputsValueRow.set("SERVER_VALUE", fcOption.getValue());
				//Add multiple input row
				dobj.addRow(multipleInputsValueRow);
			}
		}
	}

	public JSONObject serializeToJsonObject() 
	{
		JSONObject admpInputJsonObj = new JSONObject();
		try 
		{
			admpInputJsonObj.put("name", this.name);
			admpInputJsonObj.put("value", this.value);
			admpInputJsonObj.put("isMultiple", this.isMultiple);
			// When the id is null, org.json's put removes the key, so inputs never loaded from a
			// row have no singleInputId entry.
			admpInputJsonObj.put("singleInputId", this.singleInputId);
			JSONArray fcOptionArray =  new JSONArray();
 			for (int i = 0; i < multipleInput.size() ; i++)
 			{
 				FcOption fcOption = multipleInput.get(i);
 				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
 				fcOptionArray.put(fcOptionJsonObject);
 			}
 			admpInputJsonObj.put("multipleInput", fcOptionArray);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return admpInputJsonObj;
	}
	
	public void addMgmtInputHistoryRow(DataObject dataObject,Row reqMonitorTaskRow) throws Exception 
	{
				Row taskInputDetailsRow = new Row("ReqMonitorTaskInputDetails");
				taskInputDetailsRow.set("VARIABLE_NAME", name);
				taskInputDetailsRow.set("VALUE", value);
				taskInputDetailsRow.set("IS_MULTIPLE_VALUE", isMultiple);
				// The parent is linked to the monitor task by copying that task row's id.
				taskInputDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
				dataObject.addRow(taskInputDetailsRow);
						if(isMultiple)
						{
							for(FcOption fcOption:multipleInput)
							{
								addMgmtMultipleInputHistoryRow(dataObject,taskInputDetailsRow,fcOption);
							}
						}
	}
	public void addMgmtInputHistoryRow(DataObject dataObject,Row reqMonitorTaskRow, HashMap detailsMap) throws Exception 
	{
				this.name = (String)detailsMap.get("VARIABLE_NAME");
				this.value = (String)detailsMap.get("VALUE");
				// Forces a single-valued input, so only the one task input row is written and the
				// option loop does not run.
				this.isMultiple = false;
				Row taskInputDetailsRow = new Row("ReqMonitorTaskInputDetails");
				taskInputDetailsRow.set("VARIABLE_NAME", name);
				taskInputDetailsRow.set("VALUE", value);
				taskInputDetailsRow.set("IS_MULTIPLE_VALUE", isMultiple);
				taskInputDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
				dataObject.addRow(taskInputDetailsRow);
						if(isMultiple)
						{
							for(FcOption fcOption:multipleInput)
							{
								addMgmtMultipleInputHistoryRow(dataObject,taskInputDetailsRow,fcOption);
							}
						}
	}
	
	private void addMgmtMultipleInputHistoryRow(DataObject dobj, Row inputRow, FcOption fcOption) throws Exception
	{
		Row mulitInputRow = new Row("ReqMonitorTaskMultiInput");
		mulitInputRow.set("TASK_SINGLE_INPUT_ID", inputRow.get("TASK_SINGLE_INPUT_ID"));
		// A label of "password" in any case has its value encrypted before storing; all other
		// values are stored as given.
		if(fcOption.getLabel().equalsIgnoreCase("password"))
		{
			mulitInputRow.set("SERVER_VALUE", CommonUtil.encrypt(fcOption.getValue()));
		}
		else
		{
			mulitInputRow.set("SERVER_VALUE", fcOption.getValue());
		}
		mulitInputRow.set("CLIENT_VALUE", fcOption.getLabel());
		dobj.addRow(mulitInputRow);
	}
		
	
	/**
	 * Compares name and value ignoring case, requires equal multiple flags, and then compares
	 * options pairwise by position with FcOption.isEquals; for example, options [a,b] and [b,a]
	 * are unequal here.
	 */
	public boolean isEquals(AdmpInput admpInput)
	{
		String name = admpInput.getName();
		String value = admpInput.getValue();
		boolean isMultiple = admpInput.getIsMultiple();
		// The two flag terms together hold only when both isMultiple flags are the same.
		if(name.equalsIgnoreCase(this.name) && value.equalsIgnoreCase(this.value) && (isMultiple || !this.isMultiple) && (!isMultiple || this.isMultiple) )
		{
			if(this.isMultiple)
			{
				ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
				if( multipleInput.size() != this.multipleInput.size())
				{
					return false;
				}
				for(int i=0; i<this.multipleInput.size();i++)
				{
					FcOption fcOption = this.multipleInput.get(i);
					FcOption fcOption1 = multipleInput.get(i);
					boolean returnValue = fcOption.isEquals(fcOption1);
					if(!returnValue)
					{
						return false;
					}
				}
			}
			return true;
		}
		else 
		{
			return false;
		}
		
		
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public Boolean getIsMultiple() {
		return isMultiple;
	}

	public Long getSingleInputId() {
		return singleInputId;
	}

	public ArrayList<FcOption> getMultipleInput() {
		return multipleInput;
	}

	public void setIsMultiple(Boolean isMultiple) {
		this.isMultiple = isMultiple;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setMultipleInput(ArrayList<FcOption> multipleInput) {
		this.multipleInput = multipleInput;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public boolean equals(Object o) {
		// Options with these labels are left out of the comparison in both inputs.
		String[] skipLabels =new String[] {"dataSourceType","dataSyncType","isAddCurrentRecords","dbConfigId","integAdvncCriteriaId","addReportObjs","uniqueOperationId","CustomScript"};
		if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdmpInput admpInput = (AdmpInput) o;
        // Name and value are compared case-sensitively here, unlike isEquals.
        if ((name.equals(admpInput.name)) &&
        		 (value.equals(admpInput.value)) ){
        	if(isMultiple) {
        		ArrayList inputList1=new ArrayList();
        		ArrayList inputList2=new ArrayList();
        		ArrayList<FcOption> fcOptionList1=new ArrayList<FcOption>();
        		ArrayList<FcOption> fcOptionList2=new ArrayList<FcOption>();
        		for(int i=0; i<multipleInput.size();i++)
        		{
        			FcOption fcOption1 = multipleInput.get(i);
        			if(!Arrays.asList(skipLabels).contains(fcOption1.getLabel())) {
        				inputList1.add(fcOption1.getLabel());
        				fcOptionList1.add(fcOption1);
        			}
        		}
        		for(int j=0; j<admpInput.multipleInput.size();j++)
        		{
        			FcOption fcOption2 = admpInput.multipleInput.get(j);
        			if(!Arrays.asList(skipLabels).contains(fcOption2.getLabel())) {
        		    	 inputList2.add(fcOption2.getLabel());
        		    	 fcOptionList2.add(fcOption2);
        		    	}
        		}
        		
        		// Equal when isDiffList reports no difference between the remaining labels and no
        		// same-labelled option pair differs.
        		return !(CommonUtil.isDiffList(inputList1, inputList2)) && !compareMultiInputList(fcOptionList1,fcOptionList2);
        		
        	}
        	return true;
        }
		return false;
	}
	
	/**
	 * Returns true as soon as two options whose labels match ignoring case are not equal; options
	 * whose label has no match in the other list never count as a difference. For example, [{x,1}]
	 * against [{X,2}] returns true, but against [{y,2}] returns false.
	 */
	public boolean compareMultiInputList(ArrayList<FcOption> fcOptionList1, ArrayList<FcOption> fcOptionList2) {
		boolean isDiff = false;
		for(FcOption option1 : fcOptionList1) {
			for(FcOption option2: fcOptionList2) {
				if(option1.getLabel().equalsIgnoreCase(option2.getLabel())) {
					if(!option1.equals(option2)) {
						isDiff = true;
						return isDiff;
					}
				}
			}
		}
		return isDiff;
	}
	@Override
    public int hashCode() {  
        return Objects.hash(name, value , isMultiple , singleInputId , multipleInput);  
    }   
}
