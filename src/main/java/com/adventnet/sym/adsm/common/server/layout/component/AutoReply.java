/*
 * Holds an auto-reply setting as twelve string fields: whether to reply, whether to send an
 * outside message, an optional time window given as dates, hours and minutes, the inside and
 * outside message texts, and an exclude-senders flag. init and serializeToJSONObject read and
 * write these fields as JSON, using the field names as keys. fillMgmtRuleValue and
 * getAdmpInputList exchange them as labelled options of a rule input, with labels such as
 * IsSendAutoReply and InsideMessage. Every conversion prints any exception instead of throwing, so
 * a failure part way through leaves the fields set before it updated.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoReply extends Component{
	/**
	 * These defaults stay until init or fillMgmtRuleValue replaces them; the flags default to the
	 * text "false", not to a boolean.
	 */
	private String value = "send";
	private String sendOutsideMsg = "false";
	private String isTimeBased = "false";
	/**
	 * The date, hour and minute fields start empty and are copied as given, with no parsing or
	 * range check in this class.
	 */
	private String replyStartDate = "";
	private String replyEndDate = "";
	private String startHr = "";
	private String startMin = "";
	private String endHr = "";
	private String endMin = "";
	private String insideMsg = "";
	private String outsideMsg = "";
	private String sendExcludeSenders = "false";
	
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getSendOutsideMsg() {
		return sendOutsideMsg;
	}
	public String getIsTimeBased() {
		return isTimeBased;
	}
	public String getReplyStartDate() {
		return replyStartDate;
	}
	public String getReplyEndDate() {
		return replyEndDate;
	}
	public String getStartHr() {
		return startHr;
	}
	public String getStartMin() {
		return startMin;
	}
	public String getEndHr() {
		return endHr;
	}
	public String getEndMin() {
		return endMin;
	}
	public String getInsideMsg() {
		return insideMsg;
	}
	public String getOutsideMsg() {
		return outsideMsg;
	}
	public String getSendExcludeSenders(){
		return sendExcludeSenders;
	}
	public void setSendExcludeSenders(String sendExcludeSenders) {
		this.sendExcludeSenders=sendExcludeSenders;
	}
	
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// Every key after value goes through get().toString(), so a JSON boolean or number
			// such as true or 9 is stored as "true" or "9".
			this.value = fcComponentJsonObject.getString("value");
			// Keys are read in this order and each must be present; the first missing key throws,
			// so it and every field after it keep their previous values.
			this.sendOutsideMsg = fcComponentJsonObject.get("sendOutsideMsg").toString();
			this.isTimeBased = fcComponentJsonObject.get("isTimeBased").toString();
			this.replyStartDate = fcComponentJsonObject.get("replyStartDate").toString();
			this.replyEndDate = fcComponentJsonObject.get("replyEndDate").toString();
			this.startHr = fcComponentJsonObject.get("startHr").toString();
			this.startMin = fcComponentJsonObject.get("startMin").toString();
			this.endHr = fcComponentJsonObject.get("endHr").toString();
			this.endMin = fcComponentJsonObject.get("endMin").toString();
			this.insideMsg = fcComponentJsonObject.get("insideMsg").toString();
			this.outsideMsg = fcComponentJsonObject.get("outsideMsg").toString();
			this.sendExcludeSenders=fcComponentJsonObject.get("sendExcludeSenders").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override	
	public JSONObject serializeToJSONObject() {
		JSONObject fcSingleLineJsonObject = new JSONObject();
		try {
			 // Writes the same twelve keys that init reads, so the result can be passed back to
			 // init to restore this state.
			 fcSingleLineJsonObject.put("value", this.value);
			 fcSingleLineJsonObject.put("sendOutsideMsg", this.sendOutsideMsg);
			 fcSingleLineJsonObject.put("isTimeBased", this.isTimeBased);
			 fcSingleLineJsonObject.put("replyStartDate", this.replyStartDate);
			 fcSingleLineJsonObject.put("replyEndDate", this.replyEndDate);
			 fcSingleLineJsonObject.put("startHr", this.startHr);
			 fcSingleLineJsonObject.put("startMin", this.startMin);
			 fcSingleLineJsonObject.put("endHr", this.endHr);
			 fcSingleLineJsonObject.put("endMin", this.endMin);
			 fcSingleLineJsonObject.put("insideMsg", this.insideMsg);
			 fcSingleLineJsonObject.put("outsideMsg", this.outsideMsg);
			 fcSingleLineJsonObject.put("sendExcludeSenders", this.sendExcludeSenders);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcSingleLineJsonObject;
	}
	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if (valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				// Only the first fieldValues entry counts; an empty array throws and is printed
				// with no field changed.
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				// A single input sets only value; every other field keeps its current setting.
				if (!admpInput.getIsMultiple()) {
					this.value = admpInput.getValue();
				} else {
					ArrayList<FcOption> inputList = admpInput.getMultipleInput();
					for (FcOption fcOption : inputList) {
						// Labels compare case-insensitively and unknown labels are skipped. For
						// example, options IsSendAutoReply="send" and starthr="9" set value to
						// "send" and startHr to "9" and leave the rest as they were. A label
						// repeated later in the list overwrites the earlier one.
						if(fcOption.getLabel().equalsIgnoreCase("IsSendAutoReply")) {
							this.value = fcOption.getValue();
						} else if(fcOption.getLabel().equalsIgnoreCase("IsSendOutsideMsg")) {
							this.sendOutsideMsg = fcOption.getValue();
						} else if(fcOption.getLabel().equalsIgnoreCase("IsAutoReplyTimeBased")) {
							this.isTimeBased = fcOption.getValue();
						} else if(fcOption.getLabel().equalsIgnoreCase("ReplyStartDate")) {
							this.replyStartDate = fcOption.getValue();
						} else if(fcOption.getLabel().equalsIgnoreCase("ReplyEndDate")) {
							this.replyEndDate = fcOption.getValue();
						} else if(fcOption.getLabel().equalsIgnoreCase("StartHr")) {
							this.startHr = fcOption.getValue();
						} else if(fcOption.getLabel().equalsIgnoreCase("StartMin")) {
							this.startMin = fcOption.getValue();
						} else if(fcOption.getLabel().equalsIgnoreCase("EndHr")) {
							this.endHr = fcOption.getValue();
						} else if(fcOption.getLabel().equalsIgnoreCase("EndMin")) {
							this.endMin = fcOption.getValue();
						} else if(fcOption.getLabel().equalsIgnoreCase("InsideMessage")) {
							this.insideMsg = fcOption.getValue();
						} else if(fcOption.getLabel().equalsIgnoreCase("OutsideMessage")) {
							this.outsideMsg = fcOption.getValue();
						} else if(fcOption.getLabel().equalsIgnoreCase("IsSendExcludeSenders")) {
							this.sendExcludeSenders = fcOption.getValue();
						}
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		// On any exception the list comes back empty, because the input is added only after all
		// its options are set.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try {
			// One multiple input carries the fields as options labelled with the same names
			// fillMgmtRuleValue matches, so its result can be fed back there.
			AdmpInput admpInput = new AdmpInput();
			ArrayList<FcOption> inputList = new ArrayList<FcOption>();
			FcOption fcOPtion=new FcOption();
			fcOPtion.setLabel("IsSendAutoReply");//Send or Don't Send Autoreply
			fcOPtion.setValue(this.value);
			inputList.add(fcOPtion);
			fcOPtion = new FcOption();
			fcOPtion.setLabel("IsSendOutsideMsg"); //Send outside message
			fcOPtion.setValue(this.sendOutsideMsg);
			inputList.add(fcOPtion);
			fcOPtion = new FcOption();
			fcOPtion.setLabel("IsSendOutsideMsg"); //Send outside message
			fcOPtion.setValue(this.sendOutsideMsg);
			inputList.add(fcOPtion);
			fcOPtion = new FcOption();
			fcOPtion.setLabel("IsAutoReplyTimeBased"); //true/false
			fcOPtion.setValue(this.isTimeBased);
			inputList.add(fcOPtion);
			fcOPtion = new FcOption();
			fcOPtion.setLabel("ReplyStartDate"); //start date
			fcOPtion.setValue(this.replyStartDate);
			inputList.add(fcOPtion);
			fcOPtion = new FcOption();
			fcOPtion.setLabel("ReplyEndDate"); // End date
			fcOPtion.setValue(this.replyEndDate);
			inputList.add(fcOPtion);
			fcOPtion = new FcOption();
			fcOPtion.setLabel("StartHr"); //start hour
			fcOPtion.setValue(this.startHr);
			inputList.add(fcOPtion);
			fcOPtion = new FcOption();
			fcOPtion.setLabel("StartMin"); //start min
			fcOPtion.setValue(this.startMin);
			inputList.add(fcOPtion);
			fcOPtion = new FcOption();
			fcOPtion.setLabel("EndHr"); // End hour
			fcOPtion.setValue(this.endHr);
			inputList.add(fcOPtion);
			fcOPtion = new FcOption();
			fcOPtion.setLabel("EndMin"); //end min
			fcOPtion.setValue(this.endMin);
			inputList.add(fcOPtion);
			fcOPtion = new FcOption();
			fcOPtion.setLabel("InsideMessage"); //inside msg
			fcOPtion.setValue(this.insideMsg);
			inputList.add(fcOPtion);
			fcOPtion = new FcOption();
			fcOPtion.setLabel("OutsideMessage"); // outside msg
			fcOPtion.setValue(this.outsideMsg);
			inputList.add(fcOPtion);
			fcOPtion = new FcOption();
			fcOPtion.setLabel("IsSendExcludeSenders");//don’t send reply to senders outside this domain
			fcOPtion.setValue(this.sendExcludeSenders);
			inputList.add(fcOPtion);
			
			admpInput.setMultipleInput(inputList);
			admpInputList.add(admpInput);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return admpInputList;
	}
}
