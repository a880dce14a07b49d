/*
 * Compiles a model, a JSON object that maps each output key to a dot-separated path spec with
 * bracket, brace or angle-tag markers, into parallel per-key lists of segment texts and step
 * types, with step parameters kept in keyPathValues. transform walks the keys, in keyOrder when
 * one is given, and getValue runs each key's steps over one cursor value and a prevArray flag,
 * starting at the input record. Each result goes into a copy of the record or into the record
 * itself, and the NOT_FOUND sentinel leaves a key out. Some steps look up cached recipients, users
 * or a database handler by O365_ACCOUNT_ID.
 */
package com.calvodex.o365.server.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvodex.o365.server.cache.objects.Recipient;
import com.calvodex.o365.server.cache.objects.User;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.db.RestAPIDataHandler;
import com.calvodex.o365.server.util.StringUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class JSONTransformer
{
	/**
	 * Sentinel for "leave this key out". It is compared by identity, because Object.equals is
	 * identity, so it stays distinct from a null result or JSON null.
	 */
	private static final Object NOT_FOUND = new Object();
	/**
	 * Per output key, the text of each dot-separated segment with its markers stripped. Entry i
	 * lines up with entry i of the same key in keyTypes.
	 */
	private HashMap<String, ArrayList<String>> keyPaths = new HashMap<>();
	/**
	 * Per output key, the step type parsed from each segment, index-aligned with keyPaths;
	 * getValue dispatches on these.
	 */
	private HashMap<String, ArrayList<Type>> keyTypes = new HashMap<>();
	/**
	 * When non-null and non-empty, only these keys are transformed, in this order. Otherwise every
	 * compiled key is transformed in HashMap iteration order.
	 */
	private ArrayList<String> keyOrder = null;
	/**
	 * Raw map from output key to the parameter of that key's parameterised step: a String, an
	 * int[] range, a JSONObject or a JSONArray, cast back in getValue by step type. A second
	 * parameterised step in the same key overwrites the first, except the new-keys filter, which
	 * stores under key + "_replacePair".
	 */
	private HashMap keyPathValues = new HashMap<>();
	/**
	 * One Gson parser shared by every instance; PutInJsonObject, PutInJsonArray and the two
	 * MoveToJsonObject steps use it to read JSON templates written into segments.
	 */
	public static JsonParser parser = new JsonParser();
	/**
	 * Holds the model last passed to setModelAsJSON; getModelAsJSON returns it.
	 */
	private JSONObject modelAsJSON = new JSONObject();
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("O365Logger");

	/**
	 * The keyOrder list is stored as given, so entries added to it later still change what
	 * transform visits. Its elements must be Strings, because transform iterates it as String.
	 */
	public JSONTransformer(JSONObject keyPaths, ArrayList keyOrder)
			throws JSONException
	{
		setModelAsJSON(keyPaths);
		this.keyOrder = keyOrder;
	}

	/**
	 * Without a key order, transform visits every key of the model.
	 */
	public JSONTransformer(JSONObject keyPaths) throws JSONException
	{
		setModelAsJSON(keyPaths);
	}

	/**
	 * Compiles every key of the model into keyPaths, keyTypes and keyPathValues. Example:
	 * "{props.[items.0.name" gives JSONObject "props", JSONArray "items", then GetObject "0" and
	 * GetObject "name".
	 */
	private void setPath(JSONObject keyPaths) throws JSONException
	{
		// Each key's value is split on "." into steps, so a literal dot inside a field name must
		// be written as "&dot;"; only some step types decode it back.
		for (Iterator< String > keys = keyPaths.keys(); keys.hasNext();) {
			String key = keys.next();
			// A key whose spec can't be read as a string gives null here, and the split below then
			// throws out of the constructor.
			String pathText = keyPaths.optString(key, null);
			String[] rawPaths = pathText.split("\\.");
			ArrayList<Type> types = new ArrayList<>();
			ArrayList<String> paths = new ArrayList<>();
			// Prefix tests run first and in this order, because "{{" must win over "{", and "[{{",
			// "[[" and "[{" must win over "["; after them, the first angle tag found in the
			// segment decides the type.
			for (String path : rawPaths) {
				// "{{name:value}}" marks pairs to copy from an array of objects into the input
				// record itself; the "name:value" text is split later.
				if (path.startsWith("{{")) {
					types.add(Type.ShiftNestedValuesToOriginalObject);
					path = path.replace("{{", "").replace("}}", "");
					paths.add(path);
				} else if (path.startsWith("[{{")) {
					types.add(Type.ArrayObjectsToObject);
					path = path.replace("[{{", "").replace("}}]", "");
					paths.add(path);
				} else if (path.startsWith("{[")) {
					types.add(Type.ExtractArrayToObject);
					path = path.replace("[", "").replace("]", "");
					path = path.replace("{", "").replace("}", "");
					paths.add(path);

				} else if (path.startsWith("[[")) {
					types.add(Type.ExtractArrayToArray);
					path = path.replace("[", "").replace("]", "");
					path = path.replace("{", "").replace("}", "");

					paths.add(path);

				} else if (path.startsWith("[{")) {
					if (path.contains("&&")) {
						types.add(Type.ExtractToJSONArrayConcatKeys);
					} else {
						types.add(Type.ExtractToJSONArray);
					}
					path = path.replace("[", "").replace("]", "");
					path = path.replace("{", "").replace("}", "");

					paths.add(path);

				} else if (path.startsWith("[")) {
					types.add(Type.JSONArray);
					paths.add(path.replace("[", "").replace("]", ""));
				} else if (path.startsWith("{")) {
					if (path.contains("&&")) {
						types.add(Type.JSONObjectConcatKeys);
					} else {
						types.add(Type.JSONObject);
					}
					paths.add(path.replace("{", "").replace("}", ""));
				} else if (path.contains("<HTMLtoString>")) {
					types.add(Type.HTMLtoString);
					paths.add(path.replace("<HTMLtoString>", ""));
				} else if (path.contains("<InvertBoolean>")) {
					types.add(Type.InvertBoolean);
					paths.add(path.replace("<InvertBoolean>", ""));
				} else if (path.contains("<NotEmpty>")) {
					types.add(Type.NotEmpty);
					paths.add(path.replace("<NotEmpty>", ""));
				} else if (path.contains("<Contains>")) {
					types.add(Type.Contains);
					String sub = path.substring(path.indexOf("<Contains>") + 10);
					keyPathValues.put(key, sub);
					paths.add(path.replace("<Contains>" + sub, ""));
				} else if (path.contains("<NotContains>")) {
					types.add(Type.NotContains);
					String sub = path
							.substring(path.indexOf("<NotContains>") + 13);
					keyPathValues.put(key, sub);
					paths.add(path.replace("<NotContains>" + sub, ""));
				} else if (path.contains("<Equal>")) {
					types.add(Type.Equal);
					String sub = path.substring(path.indexOf("<Equal>") + 7);
					keyPathValues.put(key, sub);
					paths.add(path.replace("<Equal>" + sub, ""));
				} else if (path.contains("<NotEqual>")) {
					types.add(Type.NotEqual);
					String sub = path
							.substring(path.indexOf("<NotEqual>") + 10);
					keyPathValues.put(key, sub);
					paths.add(path.replace("<NotEqual>" + sub, ""));
				} else if (path.contains("<Less>")) {
					types.add(Type.Less);
					String sub = path.substring(path.indexOf("<Less>") + 6);
					keyPathValues.put(key, sub);
					paths.add(path.replace("<Less>" + sub, ""));
				} else if (path.contains("<LessEqual>")) {
					types.add(Type.LessEqual);
					String sub = path
							.substring(path.indexOf("<LessEqual>") + 11);
					keyPathValues.put(key, sub);
					paths.add(path.replace("<LessEqual>" + sub, ""));
				} else if (path.contains("<Greater>")) {
					types.add(Type.Greater);
					String sub = path
							.substring(path.indexOf("<Greater>") + 9);
					keyPathValues.put(key, sub);
					paths.add(path.replace("<Greater>" + sub, ""));
				} else if (path.contains("<GreaterEqual>")) {
					types.add(Type.GreaterEqual);
					String sub = path
							.substring(path.indexOf("<GreaterEqual>") + 14);
					keyPathValues.put(key, sub);
					paths.add(path.replace("<GreaterEqual>" + sub, ""));
				}  else if (path.contains("<AppendToEnd>")) {
					// For the append, Add, Subtract and SetValue tags, the text left after
					// removing the tag is both the parameter and the segment; only the parameter
					// is read later.
					types.add(Type.AppendToEnd);
					keyPathValues.put(key, path.replace("<AppendToEnd>", ""));
					paths.add(path.replace("<AppendToEnd>", ""));
				} else if (path.contains("<AppendToStart>")) {
					types.add(Type.AppendToStart);
					keyPathValues.put(key, path.replace("<AppendToStart>", ""));
					paths.add(path.replace("<AppendToStart>", ""));
				} else if (path.contains("<AppendKeys>")) {
					types.add(Type.AppendKeys);
					keyPathValues.put(key, path.replace("<AppendKeys>", ""));
					paths.add(path.replace("<AppendKeys>", ""));
				} else if (path.contains("<Add>")) {
					types.add(Type.Add);
					keyPathValues.put(key, path.replace("<Add>", ""));
					paths.add(path.replace("<Add>", ""));
				} else if (path.contains("<Subtract>")) {
					types.add(Type.Subtract);
					keyPathValues.put(key, path.replace("<Subtract>", ""));
					paths.add(path.replace("<Subtract>", ""));
				} else if (path.contains("<SubtractValues>")) {
					types.add(Type.SubtractValues);
					paths.add(path.replace("<SubtractValues>", ""));
				} else if (path.contains("<AddValues>")) {
					types.add(Type.AddValues);
					paths.add(path.replace("<AddValues>", ""));
				} else if (path.contains("<SetValue>")) {
					types.add(Type.SetValue);
					keyPathValues.put(key, path.replace("<SetValue>", ""));
					paths.add(path.replace("<SetValue>", ""));
				} else if (path.contains("<SubString>")) {
					types.add(Type.SubString);
					String rangeText = path
							.substring(path.indexOf("<SubString>") + 11);
					int[] rangeIndex = new int[2];
					String[] range = rangeText.split("-");
					rangeIndex[0] = Integer.parseInt(range[0]);
					rangeIndex[1] = Integer.parseInt(range[1]);
					keyPathValues.put(key, rangeIndex);
					paths.add(path.substring(0, path.indexOf("<SubString>")));
				} else if (path.contains("<SubStringByCharsPrefix>")) {
					types.add(Type.SubStringByCharsPrefix);
					String splitString = path.substring(
							path.indexOf("<SubStringByCharsPrefix>") + 24);
					keyPathValues.put(key, splitString);
					paths.add(path.substring(0, path.indexOf("<SubStringByCharsPrefix>")));
				} else if (path.contains("<SubStringByCharsSuffix>")) {
					types.add(Type.SubStringByCharsSuffix);
					String splitString = path.substring(
							path.indexOf("<SubStringByCharsSuffix>") + 24);
					keyPathValues.put(key, splitString);
					paths.add(path.substring(0, path.indexOf("<SubStringByCharsSuffix>")));
				} else if (path.contains("<GetValueFrom>")) {
					types.add(Type.GetValueFrom);
					String indexOrKey = path
							.substring(path.indexOf("<GetValueFrom>") + 14, path
									.contains("/") ? path.indexOf("/") : path.length());
					// The candidate list "status,capabilityStatus" gets "Status" in front, so the
					// capitalised key is tried first.
					indexOrKey = indexOrKey.equals("status,capabilityStatus")
							? "Status,"+indexOrKey : indexOrKey;
					String defaultValue = path
							.contains("/") ? path.substring(path.indexOf("/") + 1) : null;
					JSONObject obj = new JSONObject();
					obj.put("indexOrKey", indexOrKey);
					obj.put("defaultValue", defaultValue);
					keyPathValues.put(key, obj);
					paths.add(path.substring(0, path.indexOf("<GetValueFrom>")));
				} else if (path.contains("<Or>")) {
					types.add(Type.Or);
					String[] str = path.split("<Or>");
					JSONArray obj = new JSONArray();
					for(int i=0; i<str.length; i++) {
						obj.put(str[i]);
					}
					keyPathValues.put(key, obj);
					paths.add(path.replace("<Or>", ""));
				} else if (path.contains("<DaysSince>")) {
					types.add(Type.DaysSince);
					paths.add(path.replace("<DaysSince>", ""));
				} else if (path.contains("<JSONArrayToString>")) {
					types.add(Type.JSONArrayToString);
					paths.add(path.replace("<JSONArrayToString>", ""));
				} else if (path.contains("<JSONArrayToRequiredString>")) {
					types.add(Type.JSONArrayToRequiredString);
					String requiredKey = path.substring(path.indexOf("<sep>")+5);
					keyPathValues.put(key, requiredKey);
					paths.add(path.substring(0,path.indexOf("<JSONArrayToRequiredString>")));
				} else if (path.contains("<DateToMillis>")) {
					types.add(Type.DateToMillis);
					paths.add(path.replace("<DateToMillis>", ""));
				} else if (path.contains("<DefaultTrue>")) {
					types.add(Type.DefaultTrue);
					paths.add("");
				} else if (path.contains("<GroupType>")) {
					types.add(Type.GroupType);
					paths.add(path.replace("<GroupType>", ""));
				} else if (path.contains("<MemberType>")) {
					types.add(Type.MemberType);
					paths.add(path.replace("<MemberType>", ""));
				} else if (path.contains("<Filter>")) {
					types.add(Type.Filter);
					paths.add(path.replace("<Filter>", ""));
				} else if (path.contains("<Count>")) {
					types.add(Type.Count);
					paths.add(path.replace("<Count>", ""));
				} else if (path.contains("<GetEquivalentFrom>")) {
					types.add(Type.GetEquivalentFrom);
					paths.add(path.replace("<GetEquivalentFrom>", ""));
				} else if (path.contains("<In>")) {
					types.add(Type.In);
					paths.add(path.replace("<In>", ""));
				} else if (path.contains("<ConcatStringValue>")) {
					types.add(Type.ConcatStringValue);
					paths.add(path.replace("<ConcatStringValue>", ""));
				} else if (path.contains("<RemoveKey>")) {
					types.add(Type.RemoveKey);
					paths.add(path.replace("<RemoveKey>", ""));
				} else if (path.contains("<ReplaceIn>")) {
					types.add(Type.ReplaceIn);
					paths.add(path.replace("<ReplaceIn>", ""));
				} else if (path.contains("<PutInJsonObject>")) {
					types.add(Type.PutInJsonObject);
					paths.add(path.replace("<PutInJsonObject>", ""));
				} else if (path.contains("<PutInJsonArray>")) {
					types.add(Type.PutInJsonArray);
					paths.add(path.replace("<PutInJsonArray>", ""));
				} else if (path.contains("<MoveToJsonObject>")) {
					types.add(Type.MoveToJsonObject);
					paths.add(path.replace("<MoveToJsonObject>", ""));
				} else if (path.contains("<MoveToJsonObjectInNewKey>")) {
					types.add(Type.MoveToJsonObjectInNewKey);
					paths.add(path.replace("<MoveToJsonObjectInNewKey>", ""));
				}else if (path.contains("<DayOfWeek>")) {
					types.add(Type.DayOfWeek);
					paths.add(path.replace("<DayOfWeek>", ""));
				}else if (path.contains("<HourOfDay>")) {
					types.add(Type.HourOfDay);
					paths.add(path.replace("<HourOfDay>", ""));
				}else if (path.contains("<MinuteOfDay>")) {
					types.add(Type.MinuteOfDay);
					paths.add(path.replace("<MinuteOfDay>", ""));
				} else if (path.contains("<ToLowerCase>")) {
                    types.add(Type.ToLowerCase);
                    paths.add(path.replace("<ToLowerCase>", ""));
				} else if (path.contains("<DefaultJsonNull>")) {
					types.add(Type.DefaultJsonNull);
					paths.add(path.replace("<DefaultJsonNull>", ""));
				} else if (path.contains("<OptJSONObject>")) {
					types.add(Type.OptJSONObject);
					paths.add(path.replace("<OptJSONObject>", ""));
				} else if (path.contains("<DefaultFalse>")) {
					types.add(Type.DefaultFalse);
					paths.add("");
				} else if (path.contains("<setRecipientType>")) {
                    types.add(Type.setRecipientType);
                    paths.add(path.replace("<setRecipientType>", ""));
                } else if (path.contains("<resolveObjectID>")) {
                    types.add(Type.resolveObjectID);
                    paths.add(path.replace("<resolveObjectID>", ""));
                } else if (path.contains("<setSequenceId>")) {
                    types.add(Type.setSequenceId);
                    paths.add(path.replace("<setSequenceId>", ""));
                } else if (path.contains("<setMailboxTypeBasedOnOperation>")) {
                    types.add(Type.setMailboxTypeBasedOnOperation);
                    paths.add(path.replace("<setMailboxTypeBasedOnOperation>", ""));
                } else if (path.contains("<setContactDisplayName>")) {
                    types.add(Type.setContactDisplayName);
                    paths.add(path.replace("<setContactDisplayName>", ""));
                } else if (path.contains("<SetDefaultValueIfObjectNotPresent>")) {
                    types.add(Type.SetDefaultValueIfObjectNotPresent);
					String splitString = path.substring(
							path.indexOf("<SetDefaultValueIfObjectNotPresent>") + 35);
					keyPathValues.put(key, splitString);
					paths.add(path.substring(0, path.indexOf("<SetDefaultValueIfObjectNotPresent>")));
                } else if (path.contains("<setDefaultIfNullValuePresent>")) {
                    types.add(Type.setDefaultIfNullValuePresent);
					String splitString = path.substring(
							path.indexOf("<setDefaultIfNullValuePresent>") + 30);
					keyPathValues.put(key, splitString);
					paths.add(path.substring(0, path.indexOf("<setDefaultIfNullValuePresent>")));
                } else if (path.contains("<CSVKeyValues>")) {
                    types.add(Type.CSVKeyValues);
                    String requiredKey = path.substring(path.indexOf("<CSVKeyValues>")+14);
                    keyPathValues.put(key, requiredKey);
                    paths.add(path.substring(0,path.indexOf("<CSVKeyValues>")));
                } else if (path.contains("<setSPGroupLoginName>")) {
                    types.add(Type.setSPGroupLoginName);
                    paths.add(path.replace("<setSPGroupLoginName>", ""));
                } else if (path.contains("<setSPUserLoginName>")) {
                    types.add(Type.setSPUserLoginName);
                    paths.add(path.replace("<setSPUserLoginName>", ""));
                } else if (path.contains("<setExoGroupType>")) {
                    types.add(Type.setExoGroupType);
                    paths.add(path.replace("<setExoGroupType>", ""));
                } else if (path.contains("<AddValueIfAvailable>")) {
                    types.add(Type.AddValueIfAvailable);
                    paths.add(path.replace("<AddValueIfAvailable>", ""));
                } else if (path.contains("<setContactAlias>")) {
                    types.add(Type.setContactAlias);
                    paths.add(path.replace("<setContactAlias>", ""));
                } else if (path.contains("ConvertHTMLValueToString")) {
                    types.add(Type.ConvertHTMLValueToString);
                    paths.add(path.replace("<ConvertHTMLValueToString>", ""));
                } else if (path.contains("GetByteValueAsString")) {
                    types.add(Type.GetByteValueAsString);
                    paths.add(path.replace("<GetByteValueAsString>", ""));
                } else if (path.contains("CheckIfPresent")) {
                    types.add(Type.CheckIfPresent);
                     String pathValues = path.replace("<CheckIfPresent>", "");
                     String[] values = pathValues.split(":");
                     String pathValue = values[0];
                     if( values.length > 1) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("VALUE", values[1]);
                            jsonObject.put("DEFAULT_VALUE", values[2]);
                            keyPathValues.put(key, jsonObject);
                     }
                     paths.add(pathValue);
                } else if (path.contains("GetDaysFromDuration")) {
                    types.add(Type.GetDaysFromDuration);
                    paths.add(path.replace("<GetDaysFromDuration>", ""));
                } else if (path.contains("<CustomJSONArrayFilter>")) {
                	types.add(Type.CustomJSONArrayFilter);
                	String pathValues = path.replace("<CustomJSONArrayFilter>", "");
                    String[] values = pathValues.split(":");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("CONDITION_KEY", values[0]);
                    jsonObject.put("CONDITION", values[1]);
                    jsonObject.put("CONDITION_VALUE", values[2]);
                    keyPathValues.put(key, jsonObject);
                	paths.add("");
                } else if(path.contains("<GroupTypeJSONArrayFilter>")) {
                     types.add(Type.GroupTypeJSONArrayFilter);
                     paths.add(path.replace("<GroupTypeJSONArrayFilter>", ""));
                }  else if (path.contains("<JSONArrayJSONObjectFilterWithNewKeys>")) {
                	types.add(Type.JSONArrayJSONObjectFilterWithNewKeys);
                	String pathValues = path.replace("<JSONArrayJSONObjectFilterWithNewKeys>", "");
                    String[] values = pathValues.split(",");
                    JSONObject replaceKeyPair = new JSONObject();
                    for(int i=0; i<values.length; i++) {
                    	String[] replaceKeyPairString = values[i].split(":");
                    	replaceKeyPair.put(replaceKeyPairString[1], replaceKeyPairString[0]);
                    }
                    keyPathValues.put(key+"_replacePair", replaceKeyPair);
                	paths.add("");
                } else if (path.contains("<FormatLicenseDetails>")) {
                	types.add(Type.FormatLicenseDetails);
                	paths.add(path.replace("<FormatLicenseDetails>", ""));
                } else if (path.contains("<ReplaceValueOfJSONObjectInJSONArray>")) {
                	types.add(Type.ReplaceValueOfJSONObjectInJSONArray);
                	String pathValues = path.replace("<ReplaceValueOfJSONObjectInJSONArray>", "");
                    String[] values = pathValues.split("#");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("JSON_STRING", values[0]);
                    jsonObject.put("KEY_VALUE_TO_BE_REPLACED", values[1]);
                    keyPathValues.put(key, jsonObject);
                	paths.add("");
                } else if (path.contains("<GetValueFromJSONObject>")) {
                	types.add(Type.GetValueFromJSONObject);
                	String pathValues = path.replace("<GetValueFromJSONObject>", "");
                    String[] values = pathValues.split(":");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("KEY", values[0]);
                    jsonObject.put("DEFAULT_VALUE", values[1]);
                    keyPathValues.put(key, jsonObject);
                	paths.add("");
                } else if (path.contains("GetValueBasedOnCondition")) {
                	types.add(Type.GetValueBasedOnCondition);
                	String pathValues = path.replace("<GetValueBasedOnCondition>", "");
                    String[] values = pathValues.split(":");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("KEY", values[0]);
                    jsonObject.put("CONDITION", values[1]);
                    jsonObject.put("CONDITION_VALUE", values[2]);
                    jsonObject.put("SUCCESS_VALUE", values[3]);
                    jsonObject.put("FAILURE_VALUE", values[4]);
                    keyPathValues.put(key, jsonObject);
                	paths.add("");
                } else if (path.contains("ToggleValue")) {
                	types.add(Type.ToggleValue);
                	paths.add(path.replace("<ToggleValue>", ""));
                } else if (path.contains("<GetPercentageQuota>")) {
                    types.add(Type.GetPercentageQuota);
                    String requiredKey = path.substring(path.indexOf("<GetPercentageQuota>")+20);
                    keyPathValues.put(key, requiredKey);
                    paths.add(path.substring(0,path.indexOf("<GetPercentageQuota>")));
                } else if (path.contains("<FolderPermissionIdentity>")) {
                	types.add(Type.FolderPermissionIdentity);
                	paths.add(path.replace("<FolderPermissionIdentity>", ""));
                } else if (path.contains("<FolderIdentity>")) {
                    types.add(Type.FolderIdentity);
                    paths.add(path.replace("<FolderIdentity>", ""));
                } else if (path.contains("<setDisplayName>")) {
                	types.add(Type.SetDisplayName);
                	paths.add(path.replace("<setDisplayName>", ""));
                }  else {
					types.add(Type.GetObject);
					// Parentheses are stripped from plain field steps; "&dot;" is decoded later,
					// when the step is read.
					paths.add(path.replace("(", "").replace(")", ""));
				}
			}
			// A key compiled again replaces its earlier paths and types.
			this.keyPaths.put(key, paths);
			keyTypes.put(key, types);
		}
	}

	/**
	 * Works on a re-parsed copy of the input, so puts do not reach the caller's object, though
	 * steps that change data still do.
	 */
	public JSONObject transformToNew(JSONObject object) throws JSONException
	{
		return transform(object, true);
	}

	/**
	 * Writes results into the given object and returns that same object.
	 */
	public JSONObject transformInOld(JSONObject object) throws JSONException
	{
		return transform(object, false);
	}

	/**
	 * Runs getValue for each key and puts the result into the output. A key in keyOrder that the
	 * model lacks makes getValue log and return null.
	 */
	public JSONObject transform(JSONObject data, boolean toNew) throws JSONException
	{
		JSONObject transformed = null;
		if (toNew) {
			// Copying by serialising and re-parsing gives a deep copy, so nested objects in the
			// result are not shared with data.
			transformed = new JSONObject(data.toString());
		} else {
			transformed = data;
		}
		if (keyOrder != null && keyOrder.size() > 0) {
			for (String key : keyOrder) {
				Object o = getValue(key, data);
				// A null result still goes to put, and org.json removes the key on a null value,
				// so a failed step deletes the key from the output.
				if(!NOT_FOUND.equals(o)){
					transformed.put(key, o);
				} else if (toNew) {
					// Only a copy can still hold a field that a RemoveKey step took out of data,
					// so the in-place mode needs no extra removal.
					removeFromCopy(key, data, transformed);
				}
			}
		} else {
			Set< String > keys = keyPaths.keySet();
			for (String key : keys) {
				Object o = getValue(key, data);
				if(!NOT_FOUND.equals(o)){
					transformed.put(key, o);
				} else if (toNew) {
					removeFromCopy(key, data, transformed);
				}
			}
		}
		return transformed;

	}

	/**
	 * Applies RemoveKey steps to the copy: data already lost the field inside getValue, while the
	 * copy made beforehand still has it.
	 */
	private void removeFromCopy(String key, JSONObject data, JSONObject transformed)
	{
		ArrayList<Type> types = keyTypes.get(key);
		if (types == null) {
			return;
		}
		for (int i = 0; i < types.size(); i++) {
			String field = keyPaths.get(key).get(i).replace("&dot;", ".");
			// Only a field the RemoveKey step actually took out of the input is dropped.
			if (Type.RemoveKey.equals(types.get(i)) && !data.has(field)) {
				transformed.remove(field);
			}
		}
	}

	/**
	 * Evaluates one key's steps and returns the value, NOT_FOUND, or null on failure. Each step
	 * reads segment i and rewrites the cursor o; prevArray tells the index-or-field steps whether
	 * the cursor is an array.
	 */
	public Object getValue(String pathKey, JSONObject data)
	{
		try {
			// Per-call copies, because SetDisplayName appends steps during the walk; appending to
			// the compiled lists would change the model for every later record.
			ArrayList<String> paths = new ArrayList<>(keyPaths.get(pathKey));
			ArrayList<Type> types = new ArrayList<>(keyTypes.get(pathKey));
			final Type type0 = types.get(0);
			// The first path segment must be a top-level key of the input, with "&dot;" read as a
			// literal dot, unless the first step's type builds its value without one; otherwise
			// the key is reported as NOT_FOUND and left untouched.
			if (!data.has(paths.get(0).replace("&dot;", ".")) && !(Type.SetValue.equals(type0) || Type.AppendKeys.equals(type0) || Type.MemberType.equals(type0)
					|| Type.GetValueFrom.equals(type0) || Type.MoveToJsonObject.equals(type0) || Type.MoveToJsonObjectInNewKey.equals(type0) || Type.DefaultJsonNull.equals(type0) 
					|| Type.DefaultTrue.equals(type0) || Type.DefaultFalse.equals(type0) || Type.GroupType.equals(type0) || Type.setMailboxTypeBasedOnOperation.equals(type0) 
					|| Type.SetDefaultValueIfObjectNotPresent.equals(type0) || Type.setContactDisplayName.equals(type0) || Type.setSPGroupLoginName.equals(type0) || Type.setSPUserLoginName.equals(type0)
					|| Type.AddValueIfAvailable.equals(type0)  || Type.setExoGroupType.equals(type0) || Type.setDefaultIfNullValuePresent.equals(type0) || Type.setContactAlias.equals(type0)
                    || Type.ConvertHTMLValueToString.equals(type0) || Type.GetByteValueAsString.equals(type0) || Type.CheckIfPresent.equals(type0) || Type.GetDaysFromDuration.equals(type0)
                    || Type.Or.equals(type0) || Type.CustomJSONArrayFilter.equals(type0) || Type.GroupTypeJSONArrayFilter.equals(type0) || Type.JSONArrayJSONObjectFilterWithNewKeys.equals(type0) 
					|| Type.FormatLicenseDetails.equals(type0) || Type.ReplaceValueOfJSONObjectInJSONArray.equals(type0) || Type.GetValueFromJSONObject.equals(type0) || Type.GetValueBasedOnCondition.equals(type0) || Type.ToggleValue.equals(type0)
					|| Type.JSONArrayToString.equals(type0) || Type.GetPercentageQuota.equals(type0) || Type.FolderPermissionIdentity.equals(type0) || Type.SetDisplayName.equals(type0) || Type.setSequenceId.equals(type0)||Type.FolderIdentity.equals(type0))) {
				return NOT_FOUND;
			}
			// prevArray starts as null, meaning unknown. Steps that test it with "!= null" treat
			// that as false, while ArrayObjectsToObject and the Extract steps unbox it and so must
			// follow a step that set it.
			Object o = data;
			Boolean prevArray = null;
			for (int i = 0; i < paths.size(); i++) {
				Type t = types.get(i);
				switch (t) {
					// Example: [{"name":"a","value":1},{"name":"b","value":2}] with "name:value"
					// gives {"a":1,"b":2}. When the cursor is not an array it passes through
					// unchanged.
					case ArrayObjectsToObject:
						if (prevArray) {
							JSONArray array = (JSONArray) o;
							String[] path = paths.get(i).split(":");
							JSONObject object = new JSONObject();
							for (int j = 0; j < array.length(); j++) {
								JSONObject obj = array.getJSONObject(j);
								object.put(obj.optString(path[0], null), obj.get(path[1]));

							}
							o = object;
						}
						prevArray = false;
						break;
					// The pairs go into the input record itself and the cursor resets to it, so
					// later steps and later keys in the same transform see the added fields.
					case ShiftNestedValuesToOriginalObject:
						if (prevArray) {
							JSONArray array = (JSONArray) o;
							String[] path = paths.get(i).split(":");
							for (int j = 0; j < array.length(); j++) {
								JSONObject obj = array.getJSONObject(j);
								data.put(obj.optString(path[0], null), obj.get(path[1]));
							}
						}
						o = data;
						prevArray = false;
						break;
					// ["x","y"] becomes {"0":"x","1":"y"}.
					case ExtractArrayToObject:
						if (prevArray) {
							JSONArray array = (JSONArray) o;
							JSONObject jsonObject = new JSONObject();
							for (int j = 0; j < array.length(); j++) {
								jsonObject.put(String.valueOf(j), array.get(j));
							}
							o = jsonObject;
						}
						prevArray = false;
						break;
					// [[{"id":1},{"id":2}],[{"id":3}]] with "id" gives [1,2,3]. For an element
					// that is not an object, the segment is an index into its inner array, so that
					// index is read once per element.
					case ExtractArrayToArray:
						if (prevArray) {
							String k = paths.get(i);
							JSONArray array = (JSONArray) o;
							JSONArray newArray = new JSONArray();
							for (int j = 0; j < array.length(); j++) {
								JSONArray jsonArray = array.getJSONArray(j);
								for (int l = 0; l < jsonArray.length(); l++) {
									if (jsonArray.get(l) instanceof JSONObject) {
										newArray.put(jsonArray.getJSONObject(l).get(k));
									}else{
										newArray.put(jsonArray.get(Integer.parseInt(k)));
									}
								}
							}
							o = newArray;
						}
						prevArray = true;
						break;
					// [{"id":1},{"id":2}] with "id" gives [1,2]; an element lacking the field
					// throws, and the key resolves to null.
					case ExtractToJSONArray:
						if (prevArray) {
							String k = paths.get(i);
							JSONArray array = (JSONArray) o;
							JSONArray newArray = new JSONArray();
							for (int j = 0; j < array.length(); j++) {
								JSONObject jsonObject = array.getJSONObject(j);
								newArray.put(jsonObject.get(k));
							}
							o = newArray;
						}
						prevArray = true;
						break;
					// Parts with "#" are literal text with the "#" removed, other parts are
					// fields. "first&&# &&last" on {"first":"Ann","last":"Lee"} gives "Ann Lee",
					// and a missing field adds the text "null".
					case ExtractToJSONArrayConcatKeys:
						if (prevArray) {
							String k = paths.get(i);
							String[] split = k.split("&&");
							JSONArray array = (JSONArray) o;
							JSONArray newArray = new JSONArray();
							for (int j = 0; j < array.length(); j++) {
								JSONObject jsonObject = array.getJSONObject(j);
								String result = "";
								for (String s : split) {
									if (s.contains("#")) {
										result = result.concat(s.replace("#", ""));
									} else {
										Object v = jsonObject.opt(s);
										result = result.concat(String.valueOf(v));
									}
								}
								newArray.put(result);
							}
							o = newArray;
						}
						prevArray = true;
						break;
					case JSONObjectConcatKeys:
						// After an array the segment is an element index; otherwise it is the same
						// join as above, done on the current object.
						if (prevArray != null && prevArray) {
							o = ((JSONArray) o).getJSONObject(Integer.valueOf(paths.get(i)));
						} else {
							String k = paths.get(i);
							String[] split = k.split("&&");
							String result = "";
							for (String s : split) {
								if (s.contains("#")) {
									result = result.concat(s.replace("#", ""));
								} else {
									result = result.concat(String.valueOf(((JSONObject) o).opt(s)));
								}
							}
							o = result;
						}
						prevArray = false;
						break;
					// getJSONArray throws when the value is missing or not an array, which makes
					// the whole key null.
					case JSONArray:
						if (prevArray != null && prevArray) {
							o = ((JSONArray) o).getJSONArray(Integer.valueOf(paths.get(i)));
						} else {
							o = ((JSONObject) o).getJSONArray(paths.get(i));
						}
						prevArray = true;
						break;
					case JSONObject:
						if (prevArray != null && prevArray) {
							o = ((JSONArray) o).getJSONObject(Integer.valueOf(paths.get(i)));
						} else {
							o = ((JSONObject) o).getJSONObject(paths.get(i));
						}
						prevArray = false;
						break;
					// Example: cursor "abc" with "<AppendToEnd>_x" gives "abc_x"; AppendToStart
					// gives "_xabc". Neither changes prevArray.
					case AppendToEnd:
						o =String.valueOf(o).concat(String.valueOf(keyPathValues.get(pathKey)));
						break;
					case AppendToStart:
						o =String.valueOf(keyPathValues.get(pathKey)).concat(String.valueOf(o));
						break;
					// Uses get rather than opt, so unlike the concat-keys steps a missing field
					// throws and the key resolves to null.
					case AppendKeys:
						String k = paths.get(i);
						String[] split = k.split("&&");
						String result = "";
						for (String s : split) {
							if (s.contains("#")) {
								result = result.concat(s.replace("#", ""));
							} else {
								result = result.concat(String.valueOf(((JSONObject) o).get(s)));
							}
						}
						o = result;
						break;
					// The cursor must be a String; Jsoup keeps only the text, so "<b>Hi</b> there"
					// gives "Hi there".
					case HTMLtoString:
						o = Jsoup.parse((String) o).text();
						break;
					// Compares the field's text with the parameter ignoring case; Contains below
					// is case-sensitive.
					case Equal:
                        o = String.valueOf(((JSONObject) o).get(paths.get(i))).equalsIgnoreCase(String.valueOf(keyPathValues.get(pathKey)));
                        break;
                    case NotEqual:
                        o = !String.valueOf(((JSONObject) o).get(paths.get(i))).equalsIgnoreCase(String.valueOf(keyPathValues.get(pathKey)));
                        break;
					// Both sides are parsed as long; a non-numeric field or bound throws
					// NumberFormatException, which is logged, and the key resolves to null.
					case Less:
						o = Long.valueOf(String.valueOf(((JSONObject) o).get(paths.get(i)))) < Long
								.valueOf(String.valueOf(keyPathValues.get(pathKey)));
						break;
					case LessEqual:
						o = Long.valueOf(String.valueOf(((JSONObject) o).get(paths.get(i)))) <= Long
								.valueOf(String.valueOf(keyPathValues.get(pathKey)));
						break;
					case Greater:
						o = Long.valueOf(String.valueOf(((JSONObject) o).get(paths.get(i)))) > Long
								.valueOf(String.valueOf(keyPathValues.get(pathKey)));
						break;
					case GreaterEqual:
						o = Long.valueOf(String.valueOf(((JSONObject) o).get(paths.get(i)))) >= Long
								.valueOf(String.valueOf(keyPathValues.get(pathKey)));
						break;
					// optBoolean gives false for a missing or non-boolean field, so such a field
					// yields true.
					case InvertBoolean:
						o = !((JSONObject) o).optBoolean(paths.get(i));
						break;
					// Numbers, booleans and JSON null all count as empty and give false.
					case NotEmpty:
						Object value = ((JSONObject) o).get(paths.get(i));
						o = false;
						if (value instanceof JSONObject) {
							o = ((JSONObject) value).length() > 0;
						} else if (value instanceof JSONArray) {
							o = ((JSONArray) value).length() > 0;
						} else if (value instanceof String) {
							o = ((String) value).length() > 0;
						}
						break;
					case Contains:
						o = String.valueOf(((JSONObject) o).get(paths.get(i))).contains(String.valueOf(keyPathValues.get(pathKey)));
						break;
					// A JSON null field gives false rather than true.
					case NotContains:
						o = ((JSONObject) o).get(paths.get(i));
						o =  (o == JSONObject.NULL) ? false : !(( o.toString()).contains(String.valueOf(keyPathValues.get(pathKey))));
						break;
					// Example: cursor "5" with "<Add>3" gives 8; Subtract gives 2. Both sides must
					// parse as long.
					case Add:
						o = Long.valueOf(String.valueOf(o)) + Long.valueOf(String.valueOf(keyPathValues.get(pathKey)));
						break;
					case Subtract:
						o = Long.valueOf(String.valueOf(o)) - Long.valueOf(String.valueOf(keyPathValues.get(pathKey)));
						break;
					// Subtracts a top-level input field, with "consumedUnits" falling back to
					// "ConsumedUnits". Example: cursor "25" and consumedUnits "20" give 5; a
					// missing field makes Long.valueOf throw.
					case SubtractValues:
						String path = String.valueOf(paths.get(i));
						String dataValue = "consumedUnits".equals(path) ?
								data.optString("consumedUnits", data.optString("ConsumedUnits", null)) :
								data.optString(path , null);
						o = Long.valueOf(String.valueOf(o)) - Long.valueOf(dataValue);
						break;
					case AddValues:
						o = Long.valueOf(String.valueOf(o)) + Long
								.valueOf(data.optString(String.valueOf(paths.get(i)), null));
						break;
					// As a first step no input field is needed, so the key always gets this stored
					// text.
					case SetValue:
						o = keyPathValues.get(pathKey);
						break;
					// Range {1,3} on "ABCDEF" gives "BC"; a range outside the text throws and the
					// key resolves to null.
					case SubString:
						int[] range = (int[]) keyPathValues.get(pathKey);
						o = String.valueOf(((JSONObject) o).get(paths.get(i))).substring(range[0], range[1]);
						break;
					case SubStringByCharsPrefix:
						String splitString = String.valueOf(keyPathValues.get(pathKey));
						String defaultString = String.valueOf(((JSONObject) o).get(paths.get(i)));
						// A field that is missing or JSON null gives the text "null", which becomes
						// an empty string. If the separator is absent, indexOf gives -1 and substring
						// throws, which leads to a null result.
						o = defaultString.substring(0, defaultString.equals("null") ? 0 :
								defaultString.indexOf(splitString));
						break;
					// Keeps the text after the first character of the separator's first match:
					// "user@host" with "@" gives "host". With no match indexOf is -1, so the whole
					// text is kept.
					case SubStringByCharsSuffix:
						String splitStr = String.valueOf(keyPathValues.get(pathKey));
						String originalStr = String.valueOf(((JSONObject) o).get(paths.get(i)));
						o = originalStr.substring(originalStr.indexOf(splitStr) + 1);
						break;
					// Tries the candidates in order: a key present in an object, or an index below
					// an array's length, wins; if none does, the last pass sets the default. A
					// non-numeric candidate on an array throws, and the key resolves to null.
					case GetValueFrom:
						JSONObject obj =(JSONObject) keyPathValues.get(pathKey);
						String indexOrKey = obj.optString("indexOrKey", null);
						String defaultValue = obj.optString("defaultValue");
						String[] indexOrKeys = indexOrKey.split(",");
						for(int j= 0; j<indexOrKeys.length; j++) {
							indexOrKey = indexOrKeys[j];
							if (o instanceof JSONObject && ((JSONObject) o).has(indexOrKey)) {
								o = ((JSONObject) o).optString(indexOrKey, defaultValue);
								prevArray = false;
								break;
							} else if (o instanceof JSONArray && ((JSONArray) o).length() > Integer.valueOf(indexOrKey)) {
								o = ((JSONArray) o).optString(Integer.valueOf(indexOrKey), defaultValue);
								break;
							}else if (j==indexOrKeys.length-1) {
							    o = defaultValue;
                                prevArray = false;
                            }
						}
						break;
					// Parses the leading "yyyy-MM-dd'T'HH:mm:ss" part in UTC, so trailing text
					// such as fractions or a zone is ignored, and returns epoch milliseconds as
					// text. A missing or null field gives JSON null, and text that does not parse
					// is kept as it was.
					case DateToMillis:
						Object date = ((JSONObject) o).get(paths.get(i));
						o = JSONObject.NULL;
                        try {
                            if (date != null && date != JSONObject.NULL) {
                                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date date1 = format.parse(date.toString());
                                o = String.valueOf(date1.getTime());
                            }
                        } catch (Exception e) {
                           o = date;
                        }
						break;
					// Joins an array with ","; ["a","b"] gives "a,b", an empty array gives JSON
					// null, and a field that is not an array passes through unchanged.
					case JSONArrayToString:
						JSONArray array;
						if (prevArray != null && prevArray) {
							array = (JSONArray) o;
						} else {
							Object j = ((JSONObject) o).get(paths.get(i));
							if (j instanceof JSONArray) {
								array = (JSONArray) j;
							} else {
								o = j;
								prevArray = false;
								break;
							}
						}
						o = JSONObject.NULL;
						for (int l = 0; l < array.length(); l++) {
							if (o.equals(JSONObject.NULL)) {
								o = "";
							}
							o = o + array.optString(l, null);
							if (l < array.length() - 1) {
								o = o + ",";
							}
						}
						prevArray = false;
						break;
					// Same join as JSONArrayToString but with the separator taken from the spec.
					case JSONArrayToRequiredString:
                        JSONArray spaceArray;
						String separator = String.valueOf(keyPathValues.get(pathKey));
						if (prevArray != null && prevArray) {
                            spaceArray = (JSONArray) o;
                        } else {
                            Object j = ((JSONObject) o).get(paths.get(i));
                            if ( j instanceof JSONArray) {
                                spaceArray = (JSONArray) j;
                            } else {
                                o = j;
                                prevArray = false;
                                break;
                            }
                        }
                        o = JSONObject.NULL;
                        for (int l = 0; l < spaceArray.length(); l++) {
                            if ( o.equals(JSONObject.NULL)) {
                                o = "";
                            }
                            o = o + spaceArray.optString(l, null);
                            if ( l < spaceArray.length() - 1) {
                                o = o + separator;
                            }
                        }
                        prevArray = false;
                        break;
					case DefaultTrue:
						o = true;
						break;
                    // Decides a group label. A groupTypes value that is not an array is used as
                    // the label itself. Inside an array, "Unified" or DynamicMembership without
                    // security sets a label, and a later entry overrides an earlier one. Otherwise
                    // the flags decide: security and mail give MailEnabledSecurity, security alone
                    // gives Security, and anything else gives DistributionList.
                    case GroupType:
                        boolean typeFound = false;
                        // getBoolean throws when either flag is missing, and the key then resolves
                        // to null.
                        boolean mailEnabled = ((JSONObject) o).getBoolean("mailEnabled");
                        boolean securityEnabled = ((JSONObject) o).getBoolean("securityEnabled");
                        JSONArray groupTypes = ((JSONObject) o).optJSONArray("groupTypes");
                        if (groupTypes == null) {
                            o = ((JSONObject) o).optString("groupTypes", null);
                            typeFound = o != null;
                        } else {
                            for (int type = 0; type < groupTypes.length(); type++) {
                                if ("Unified".equals(groupTypes.optString(type, null))) {
                                    o = "Microsoft 365 Group";
                                    typeFound = true;
                                } else if ("DynamicMembership".equals(groupTypes.optString(type, null)) && !securityEnabled) {
                                    o = "DynamicDistributionList";
                                    typeFound = true;
                                }
                            }
                        }
                        if (!typeFound) {
                            if (securityEnabled) {
                                if (mailEnabled) {
                                    o = "MailEnabledSecurity";
                                } else {
                                    o = "Security";
                                }
                            } else {
                                o = "DistributionList";
                            }
                        }
                        break;
					// A missing field gives "Group" and "Member" in any case gives "User"; other
					// values pass through.
					case MemberType:
						o = ((JSONObject) o).optString(paths.get(i), "Group");
						if ("Member".equalsIgnoreCase(o.toString())) {
							o = "User";
						}
						break;
					// The cursor must be an array; its length is returned as text.
					case Count:
						o = String.valueOf(((JSONArray) o).length());
						prevArray = false;
						break;
					// With "key:value", object elements are kept when that field's text equals
					// value, and a missing field reads as "-". Other elements are kept when equal
					// to key. [{"t":"a"},{"t":"b"}] with "t:a" gives [{"t":"a"}].
					case Filter:
						JSONArray arr = (JSONArray) o;
						String pathText = paths.get(i).replace("&dot;", ".");
						String[] keyValue = pathText.split(":");
						JSONArray res = new JSONArray();
						for (int temp = 0; temp < arr.length(); temp++) {
							if (arr.get(temp) instanceof JSONObject) {
								if (((JSONObject) arr.get(temp)).optString(keyValue[0], "-")
										.equals(keyValue[1])) {
									res.put(arr.get(temp));
								}
							} else if (arr.get(temp).equals(keyValue[0])) {
								res.put(arr.get(temp));
							}
						}
						o = res;
						prevArray = true;
						break;
					// The segment is a JSON lookup table; {"1":"On"} maps cursor 1 to "On", and an
					// unmapped value passes through as text.
					case GetEquivalentFrom:
						pathText = paths.get(i).replace("&dot;", ".");
						JSONObject object = new JSONObject(pathText);
						o = object.optString(o.toString(), o.toString());
						break;
					// The result is JSONUtil.hasObject on the named top-level array of the input
					// and the cursor.
					case In:
						JSONArray arr1 = data.getJSONArray(paths.get(i));
						o = com.calvodex.ads.fw.common.util.JSONUtil.hasObject(arr1, o);
						break;
					// optString gives "" for a missing field, so the cursor text is kept as it is.
					case ConcatStringValue:
						pathText = paths.get(i).replace("&dot;", ".");
						o = o.toString().concat(data.optString(pathText));
						break;
					// Removes the named field from the input itself and yields NOT_FOUND, so
					// transform skips the put and, for a copy, removeFromCopy deletes the field.
					case RemoveKey:
						pathText = paths.get(i).replace("&dot;", ".");
						data.remove(pathText);
						o = NOT_FOUND;
						break;
					// "pattern,template": the regex pattern in template is replaced by the cursor
					// text, so "%v,Hello %v" with cursor "Ann" gives "Hello Ann". replaceAll
					// treats "$" and "\" in the cursor text as replacement syntax.
					case ReplaceIn:
						pathText = paths.get(i).replace("&dot;", ".");
						String[] strArr = pathText.split(",");
						o = strArr[1].replaceAll(strArr[0], o.toString());
						break;
					// "id,{\"a\":1}" with cursor 5 gives the Gson object {"a":1,"id":"5"}; only
					// the first comma separates the key, so the template may contain commas.
					case PutInJsonObject:
						pathText = paths.get(i).replace("&dot;", ".");
						int firstIndex = pathText.indexOf(",");
						String key = pathText.substring(0,firstIndex);
						JsonObject jsonObject = parser.parse(pathText.substring(firstIndex+1)).getAsJsonObject();
						jsonObject.addProperty(key,o.toString());
						o=jsonObject;
						break;
					// "flag,yes,no" gives yes when the cursor's boolean flag is true, and no when
					// it is false or missing.
					case AddValueIfAvailable:
						pathText = paths.get(i).replace("&dot;", ".");
						String[] strArrValue = pathText.split(",");
						boolean check = ((JSONObject) o).optBoolean(strArrValue[0]);
						if (check){
							o = strArrValue[1];
						} else {
							o = strArrValue[2];
						}
						break;
					// Gson elements, such as the output of PutInJsonObject, are appended as they
					// are; any other cursor is appended as its text.
					case PutInJsonArray:
						pathText = paths.get(i).replace("&dot;", ".");
						JsonArray jsonArray = parser.parse(pathText).getAsJsonArray();
						if (o instanceof JsonElement){
							jsonArray.add((JsonElement) o);
						} else {
							jsonArray.add(o.toString());
						}
						o = jsonArray;
						break;
					// "key,{template}" copies the cursor's field into the parsed template. Only
					// the text between the first and second comma is parsed, so the template must
					// not contain a comma.
					case MoveToJsonObject:
						pathText = paths.get(i).replace("&dot;", ".");
						strArr = pathText.split(",");
						jsonObject = parser.parse(strArr[1]).getAsJsonObject();
						jsonObject.addProperty(strArr[0], ((JSONObject) o).optString(strArr[0], null));
						o = jsonObject;
						break;
					case MoveToJsonObjectInNewKey:  // strArr[0] = key_to_fetch, strArr[1] = key_to_insert, strArr[2] = old_json
						pathText = paths.get(i).replace("&dot;", ".");
						strArr = pathText.split(",");
						JSONObject json = (JSONObject) o;
						// A cursor without the source field yields null, which makes transform
						// remove the key from the output.
						if (!json.has(strArr[0])) {
							o = null;
							break;
						} else {
							jsonObject = parser.parse(strArr[2]).getAsJsonObject();
							jsonObject.addProperty(strArr[1], json.optString(strArr[0]));
							o = jsonObject;
						}
						break;
					// Numeric text is read as epoch milliseconds and other text as ISO date-time
					// by Joda, both in UTC; "3600000" gives hour 1. A missing field gives JSON
					// null.
					case HourOfDay:
						String str = ((JSONObject) o).optString(paths.get(i), null);
						DateTime hourOfDay = new DateTime( StringUtils .isNumeric(str) ? Long.parseLong(str) : str,DateTimeZone.UTC);
						o = str == null ? JSONObject.NULL : hourOfDay.getHourOfDay();
						break;
					// Joda numbers the days from 1 for Monday to 7 for Sunday.
					case DayOfWeek:
						String weekStr = ((JSONObject) o).optString(paths.get(i), null);
						DateTime dayOfWeek = new DateTime( StringUtils .isNumeric(weekStr) ? Long.parseLong(weekStr) : weekStr,DateTimeZone.UTC);
						o = weekStr == null ? JSONObject.NULL : dayOfWeek.getDayOfWeek();
						break;
					// Minutes since midnight in UTC, 0 to 1439; "5400000" gives 90.
					case MinuteOfDay:
						String minStr = ((JSONObject) o).optString(paths.get(i), null);
						DateTime MinuteOfDay = new DateTime( StringUtils .isNumeric(minStr) ? Long.parseLong(minStr) : minStr,DateTimeZone.UTC);
						o = minStr == null ? JSONObject.NULL : MinuteOfDay.getMinuteOfDay();
						break;
                    // Uses the default locale's lower-casing, and a null cursor stays null.
                    case ToLowerCase:
                        if(o != null)
                            o = o.toString().toLowerCase();
                        break;
					case DefaultJsonNull:
						// A missing field returns JSON null at once, so any later steps of this
						// key are skipped.
						if(!((JSONObject) o).has(paths.get(i))) {return JSONObject.NULL;}
						o =  ((JSONObject) o).get(paths.get(i));
						break;
					// Like the JSONObject step, but a missing or non-object value gives a null
					// cursor instead of throwing.
					case OptJSONObject:
						if (prevArray != null && prevArray) {
							o = ((JSONArray) o).optJSONObject(Integer.valueOf(paths.get(i)));
						} else {
							o = ((JSONObject) o).optJSONObject(paths.get(i));
						}
						prevArray = false;
						break;
					case DefaultFalse:
						o = false;
						break;
                    // Looks up the cached recipient by the lower-cased field value and
                    // O365_ACCOUNT_ID, which is 0 when absent. A missing field throws on
                    // toLowerCase, and the key resolves to null.
                    case setRecipientType:
                        Recipient rec = Recipient.getRecipientFor(
                                data.optString(
                                        paths.get(i),
                                        null
                                ).toLowerCase(),
                                data.optLong(
                                        "O365_ACCOUNT_ID"
                                )
                        );
                        o = rec != null ? rec.getRecipientTypeDetails() : NOT_FOUND;
                        break;
                    // Takes text such as ["id1","id2"], strips brackets and quotes, and splits on
                    // commas. Each id that StringUtil.isValidObjectID accepts is replaced by the
                    // user's display name when a user is found, and the parts are joined with ",
                    // ". Missing, empty or "[]" input gives "".
                    case resolveObjectID:
                        String userData = data.optString(paths.get(i), null);
                        long accountId = data.optLong("O365_ACCOUNT_ID");
                        if (userData != null && !userData.isEmpty() && !userData.equals("[]")) {
                            userData = userData.replace("[", "").replace("]", "").replace("\"", "");
                            String[] userIds = userData.contains(",") ? userData.split(",") : new String[]{userData};
                            StringJoiner dbValueBuilder = new StringJoiner(", ");
                            for (String userId : userIds) {
                                userId = userId.trim();
                                if (StringUtil.isValidObjectID(userId)) {
                                    User user = null;
                                    user = User.getUserObjectFor(userId, accountId);
                                    dbValueBuilder.add(user != null ? user.getDisplayName() : userId);
                                } else {
                                    dbValueBuilder.add(userId);
                                }
                            }
                            o=dbValueBuilder.toString();
                        }else{
                            o = "";
                        }
                        break;
                    // Returns the cached user's USER_SEQ_ID, cast to Integer, or NOT_FOUND when
                    // the user or that value is absent.
                    case setSequenceId:
                        User user = null;
                        user = User.getUserObjectFor(
                                data.optString(
                                        paths.get(i),
                                        null
                                ).toLowerCase(),
                                data.optLong(
                                        "O365_ACCOUNT_ID"
                                )
                        );
                        o = user != null && user.get("USER_SEQ_ID") != null ? (Integer)user.get("USER_SEQ_ID") : NOT_FOUND;
                        break;
                    // The Operation field picks which GUID field to resolve: SendAs, SendOnBehalf,
                    // or MailboxGuid for any other value.
                    case setMailboxTypeBasedOnOperation:
                        Recipient mailbox;
                        if (data.optString("Operation").equalsIgnoreCase("SendAs")){
                            mailbox = Recipient.getRecipientFor(data.optString("SendAsUserMailboxGuid"),data.optLong("O365_ACCOUNT_ID"));
                        } else if (data.optString("Operation").equalsIgnoreCase("SendOnBehalf")){
                            mailbox = Recipient.getRecipientFor(data.optString("SendonBehalfOfUserMailboxGuid"),data.optLong("O365_ACCOUNT_ID"));
                        } else{
                            mailbox = Recipient.getRecipientFor(data.optString("MailboxGuid"),data.optLong("O365_ACCOUNT_ID"));
                        }
                        o=mailbox!=null ? mailbox.getRecipientTypeDetails() : NOT_FOUND;
                        break;
                    // The sender is checked before the recipient, and only a MailContact gives a
                    // name. Both address fields must be present, as each is lower-cased before the
                    // lookup.
                    case setContactDisplayName:
                        Recipient r = Recipient.getRecipientFor(
                                data.optString(
                                        "SenderAddress",
                                        null
                                ).toLowerCase(),
                                data.optLong(
                                        "O365_ACCOUNT_ID"
                                )
                        );
                        Recipient r2 = Recipient.getRecipientFor(
                                data.optString(
                                        "RecipientAddress",
                                        null
                                ).toLowerCase(),
                                data.optLong(
                                        "O365_ACCOUNT_ID"
                                )
                        );

                        if (r != null && r.getRecipientTypeDetails().equals("MailContact")) {
                            o = r.getDisplayName();
                        } else if (r2 != null && r2.getRecipientTypeDetails().equals("MailContact")) {
                            o = r2.getDisplayName();
                        } else {
                            o = NOT_FOUND;
                        }
                        break;
                    // Returns the alias of the recipient address when it resolves to a
                    // MailContact; otherwise the key is left out.
                    case setContactAlias:
                        Recipient r3 = Recipient.getRecipientFor(data.optString("RecipientAddress",null).toLowerCase(), data.optLong("O365_ACCOUNT_ID"));
                        if (r3 != null && r3.getRecipientTypeDetails().equals("MailContact")) {
                            o = r3.getAlias();
                        } else {
                            o = NOT_FOUND;
                        }
                        break;
                    // A present field is used even when it holds JSON null; the stored default
                    // text is used only when the field is absent.
                    case SetDefaultValueIfObjectNotPresent:
                        o = data.has(paths.get(i)) ? data.opt(paths.get(i)) : keyPathValues.get(pathKey);
                        break;
                    // Only a JSON null value takes the default; a missing field gives opt's null,
                    // which differs from JSONObject.NULL, so the key is removed.
                    case setDefaultIfNullValuePresent:
                        o = data.opt(paths.get(i)) != JSONObject.NULL ? data.opt(paths.get(i)) : keyPathValues.get(pathKey);
                        break;
                    case CSVKeyValues:
                        o = data.opt(paths.get(i));
                        if (o != null) {
                            String fullString = String.valueOf(o);
                            if (!fullString.equalsIgnoreCase("null")) {
                                String requiredParam = String.valueOf(keyPathValues.get(pathKey));
                                ArrayList<String> list = new ArrayList<>();
                                String[] values;

                                // The OU branch runs only for the exact name "OU"; other names,
                                // compared ignoring case, are collected from each "name=value"
                                // part.
                                if (requiredParam.equals("OU") && fullString.contains("OU=")) {
                                    // This keeps the OU part up to the first ",DC=", starting at
                                    // the comma before "OU="; a comma is put in front so that an
                                    // "OU=" at the very start is kept. With no ",DC=" substring
                                    // throws, or gives "" (and a null result) when "OU=" is first.
                                    fullString = ("," + fullString).substring(fullString.indexOf("OU="), fullString.indexOf(",DC=") + 1);
                                    values = fullString.split(",OU=");
                                    for(String s : values) {
                                        if(!StringUtils.isEmpty(s)) {
                                            list.add(s);
                                        }
                                    }
                                } else {
                                    for (String s : fullString.split(",")) {
                                        String[] csvSplitter = s.split("=");
                                        if (csvSplitter[0].equalsIgnoreCase(requiredParam)) {
                                            list.add(csvSplitter[1]);
                                        }
                                    }
                                }

                                // Example: "CN=Ann,OU=Sales,OU=East,DC=ex,DC=com" with OU gives
                                // [Sales, East], reversed and joined as "East/Sales". With DC it
                                // gives "ex,com", and a single match is returned alone.
                                if (list.size() > 1) {
                                    if (requiredParam.equals("OU")) {
                                        Collections.reverse(list);
                                        o = String.join("/", list);
                                    } else {
                                        o = String.join(",", list);
                                    }
                                } else {
                                    o = list.size() == 1 ? list.get(0) : null;
                                }
                            }
                        }
                        break;
                    // The output is one of two fixed prefixes, chosen by whether Type matches the
                    // Unified group label, followed by GroupId.
                    case setSPGroupLoginName:
                        if (data.has("Type") && data.get("Type").toString().equalsIgnoreCase("Microsoft 365 Group")) {
                            o = "c:0o.c|federateddirectoryclaimprovider|".concat(String.valueOf(data.get("GroupId")));
                        } else {
                            o = "c:0t.c|tenant|".concat(String.valueOf(data.get("GroupId")));
                        }
                        break;
                    // The first present field of userPrincipalName, LoginName, logonName and Group
                    // wins; for the two login fields the prefix is added only when missing.
                    case setSPUserLoginName:
                        if (data.has("userPrincipalName")) {
                            o = "i:0#.f|membership|".concat(String.valueOf(data.get("userPrincipalName")));
                        } else if (data.has("LoginName")) {
                            o = data.getString("LoginName").startsWith("i:0#.f|membership|") ? data.getString("LoginName") : "i:0#.f|membership|".concat(String.valueOf(data.get("LoginName")));
                        } else if (data.has("logonName")) {
                            o = data.getString("logonName").startsWith("i:0#.f|membership|") ? data.getString("logonName") : "i:0#.f|membership|".concat(String.valueOf(data.get("logonName")));
                        } else if (data.has("Group")) {
                            o = "i:0#.f|membership|".concat(String.valueOf(data.get("Group")));
                        } else {
                            o = NOT_FOUND;
                        }
                        break;
                    // Adds follow-up steps to this call's lists; the loop re-reads their size, so
                    // they run next. Member add or remove activities read element 1 of
                    // modifiedProperties, newValue for add and oldValue for remove, and other
                    // activities read displayName. A missing activityDisplayName throws.
                    case SetDisplayName:
                    	if(!data.get("activityDisplayName").toString().contains("Add member to group") && !data.get("activityDisplayName").toString().contains("Remove member from group")) {
                    		paths.add("displayName");
                            types.add(Type.GetObject);
                        } else {
                        	paths.add("modifiedProperties");
                        	types.add(Type.JSONArray);
                        	paths.add("1");
                        	types.add(Type.JSONObject);
                        	if(data.get("activityDisplayName").toString().contains("Remove member from group")) {
                        	paths.add("oldValue");
                            } else {
                            	paths.add("newValue");
                            }
                        	types.add(Type.GetObject);
                        }
                    	break;
                    // RecipientTypeDetails takes precedence over GroupType:
                    // MailUniversalSecurityGroup maps to MailEnabledSecurity and any other value
                    // to DistributionList.
                    case setExoGroupType:
                        if(data.has("RecipientTypeDetails")) {
                            if(data.getString("RecipientTypeDetails").equalsIgnoreCase("MailUniversalSecurityGroup")) {
                                o = "MailEnabledSecurity";
                            } else {
                                o = "DistributionList";
                            }
                        }else if(data.has("GroupType")) {
                            o = data.optString("GroupType");
                        } else {
                            o = NOT_FOUND;
                        }
                        break;
					// The used size goes through DataHandler.getSizeInBytes and is divided by the
					// total field; used 50 and total 200 give 25.0. A non-positive side gives -1,
					// and a total that does not parse gives NOT_FOUND.
					case GetPercentageQuota:
						Object sizeData = data.opt(paths.get(i));
						if( sizeData != null){
							try {
								Long totalSize = DataHandler.getSizeInBytes(String.valueOf(sizeData));
								Long toVal = Long.parseLong(String.valueOf(data.opt(String.valueOf(keyPathValues.get(pathKey)))));
								o = toVal > 0 && totalSize > 0 ? (double) (totalSize * 100L) /  toVal : -1d;
							} catch(NumberFormatException nfe) {
								o = NOT_FOUND;
							}
						} else {
							o = NOT_FOUND;
						}
						break;
					case FolderPermissionIdentity:
						if (data.has("%mailbox_upn%") && data.has("FolderPath")) {
							// The Java literal "\\\\" is two backslash characters, so user "u" and
							// folder "/Inbox/Sub" give "u:\\Inbox\\Sub"; FolderIdentity below uses
							// one backslash and no colon, giving "u\Inbox\Sub".
							o = data.getString("%mailbox_upn%") + ":" + data.getString("FolderPath").replace("/", "\\\\");
						} else {
							o = NOT_FOUND;
						}
						break;
					case FolderIdentity:
						if (data.has("%mailbox_upn%") && data.has("FolderPath")) {
							o = data.getString("%mailbox_upn%") + data.getString("FolderPath").replace("/", "\\");
						} else {
							o = NOT_FOUND;
						}
						break;
					// Reads a top-level input field rather than the cursor; a missing field gives
					// "" and so "".
					case ConvertHTMLValueToString:
						o = Jsoup.parse(data.optString(paths.get(i))).text();
						break;
					// Finds a count such as "(1,234 bytes)" in the field and returns 1234 as a
					// long; without a match the cursor is left as it was.
					case GetByteValueAsString:
						String input = data.optString(paths.get(i));
						Pattern pattern = Pattern.compile("\\((\\d+(?:,\\d+)*) bytes\\)");
						Matcher matcher = pattern.matcher(input);

						if (matcher.find()) {
							String numberStrWithCommas = matcher.group(1);
							String cleanedStr = numberStrWithCommas.replace(",", "");
							o = Long.parseLong(cleanedStr);
						}
						break;
                    // Without stored values the result is a boolean; with them it is the VALUE or
                    // DEFAULT_VALUE text. Empty text counts as absent.
                    case CheckIfPresent:
                        boolean isPresent = false;
                        String pathValue = data.optString(paths.get(i), null);
                        if(pathValue != null && pathValue.length() > 0 ) {
                            isPresent = true;
                        }
                        if(keyPathValues.containsKey(pathKey)) {
                            JSONObject valueJSON = (JSONObject)keyPathValues.get(pathKey);
                            o = isPresent   ? valueJSON.optString("VALUE")
                                            : valueJSON.optString("DEFAULT_VALUE");
                        } else {
                            o = isPresent;
                        }
                        break;
                    // Keeps the text before the first ".", so "3.04:00:00" gives "3"; a missing or
                    // empty field gives "".
                    case GetDaysFromDuration:
                        String durationValue = data.optString(paths.get(i), null);
                        if(durationValue != null && !durationValue.isEmpty()) {
                            String[] strArray = durationValue.split("\\.");
                            o = strArray[0];
                        } else {
                            o = "";
                        }
                        break;
                    case Or:
                        JSONArray values = (JSONArray)keyPathValues.get(pathKey);
                        o = NOT_FOUND;
                        for(int j=0; j<values.length(); j++) {
                            // The first candidate field that is present wins; if none is present,
                            // the key is left out.
                            String tmpData = data.optString(values.getString(j), null);
                            if(tmpData != null) {
                                o = tmpData;
                                break;
                            }
                        }
                        break;
                    // The cursor must be an array of objects. CONTAINS and NOT_CONTAINS test the
                    // text of CONDITION_KEY, CONTAINS_KEY tests whether the key named by
                    // CONDITION_VALUE exists, and any other condition keeps every element.
                    case CustomJSONArrayFilter:
                        JSONArray jsonArray1 = (JSONArray)o;
                        JSONArray resultArray = new JSONArray();
                        JSONObject keyValueJSON = (JSONObject)keyPathValues.get(pathKey);
                        String conditionKey = keyValueJSON.optString("CONDITION_KEY").replace("&dot;", ".");
                        String condition = keyValueJSON.optString("CONDITION");
                        String conditionValue = keyValueJSON.optString("CONDITION_VALUE");
                       
                        
                        for(int index = 0; index < jsonArray1.length(); index++) {
                            JSONObject jsonObject1 = jsonArray1.optJSONObject(index);
                            switch(condition)
                            {
                            case "NOT_CONTAINS":
                            	if(jsonObject1.optString(conditionKey).contains(conditionValue)==false) resultArray.put(jsonObject1);
                            	break;
                            case "CONTAINS":
                            	if(jsonObject1.optString(conditionKey).contains(conditionValue)==true) resultArray.put(jsonObject1);
                            	break;
                            case "CONTAINS_KEY":
                            	if(jsonObject1.has(conditionValue)) resultArray.put(jsonObject1);
                            	break;
                            default:
                            	resultArray.put(jsonObject1);
                            }
                        }
                        o = resultArray;
                        prevArray = true;
                        break;
                    // Keeps groups by kind. M365 needs mail only and a first type "Unified";
                    // Distribution needs mail only and Security needs security only, each with no
                    // types or a first type DynamicMembership. Any other kind keeps nothing, and a
                    // missing groupTypes throws.
                    case GroupTypeJSONArrayFilter:
                    	JSONArray jsonArray2 = (JSONArray)o;
                    	String groupType =  paths.get(i);
                    	JSONArray resultArray2 = new JSONArray();
                    	
                    	for(int index = 0; index < jsonArray2.length(); index++) {
                    		JSONObject jsonObject1 = jsonArray2.optJSONObject(index);
                    		JSONArray groupTypeArray = jsonObject1.getJSONArray("groupTypes");
                    		boolean isMailEnabled = jsonObject1.optBoolean("mailEnabled");
                    		boolean isSecurityEnabled = jsonObject1.optBoolean("securityEnabled");
                    		
                    		switch(groupType)
                    		{
                    		case "M365":
                    			if(isMailEnabled && !isSecurityEnabled && groupTypeArray.length()>0 && "Unified".equals((String) groupTypeArray.get(0))) {
                    				resultArray2.put(jsonObject1);
                    			}
                    			break;
                    			
                    		case "Distribution":
                    			if(isMailEnabled && !isSecurityEnabled && (groupTypeArray.length()==0 || "DynamicMembership".equals((String) groupTypeArray.get(0)))){
                    				resultArray2.put(jsonObject1);
                    			}
                    			break;
                    			
                    		case "Security":
                    			if(!isMailEnabled && isSecurityEnabled && (groupTypeArray.length()==0 || "DynamicMembership".equals((String) groupTypeArray.get(0)))) {
                    				resultArray2.put(jsonObject1);
                    			}
                    			break;
                    		}
                    	}
                    	o = resultArray2;
                        prevArray = true;
                        break;
                    // Builds one object per element under the new names: {name: displayName} turns
                    // {"displayName":"A","id":1} into {"name":"A"}. A missing source field is
                    // skipped, because put drops null values.
                    case JSONArrayJSONObjectFilterWithNewKeys:
                    	JSONArray jsonArray3 = (JSONArray)o;
                        JSONArray resultArray3 = new JSONArray();
                        JSONObject keyValuePair = (JSONObject)keyPathValues.get(pathKey+"_replacePair");
                        keyValuePair.keys();
                        
                        for(int index = 0; index < jsonArray3.length(); index++) {
                        	JSONObject jsonObject1 = jsonArray3.optJSONObject(index);
                        	JSONObject filteredJSON = new JSONObject();
                        	for(String jsonKey : keyValuePair.keySet()) {
                        		filteredJSON.put(jsonKey, jsonObject1.opt(keyValuePair.optString(jsonKey)));
                        	}
                        	resultArray3.put(filteredJSON);
                        }
                        o = resultArray3;
                        prevArray = true;
                        break;
                    case FormatLicenseDetails:
                    	pathValue = paths.get(i);
                    	// Delegates to RestAPIDataHandler.getDBCustomizedValues for the record's
                    	// account with the LICENSE_DETAILS column type; a null result becomes "".
                    	Object licenseValue = new RestAPIDataHandler(data.optLong("O365_ACCOUNT_ID"), false).getDBCustomizedValues(pathValue, ColumnDataType.LICENSE_DETAILS, data, null);
                    	o = licenseValue == null ? "" : licenseValue;
                    	break;
                    // Each template element is kept only when its referenced input value is
                    // non-empty, with that value written into the element; array values are joined
                    // with ",". The result is returned as JSON text. A "JSONArray" reference to a
                    // missing field throws, and the key resolves to null.
                    case ReplaceValueOfJSONObjectInJSONArray:
                    	JSONObject jsonObject2 = (JSONObject)keyPathValues.get(pathKey);
                        String jsonString = jsonObject2.optString("JSON_STRING").replace("&dot;", ".");
                        JSONArray jsonArray4 = new JSONArray(jsonString);
                        String keyValueToBeReplaced = jsonObject2.optString("KEY_VALUE_TO_BE_REPLACED");
                        JSONArray resultJSONArray = new JSONArray();
                        for(int index = 0; index < jsonArray4.length(); index++) {
                        	JSONObject jsonObject3 = jsonArray4.getJSONObject(index);
                        	String[] attributes = jsonObject3.optString(keyValueToBeReplaced).split(":");
                        	
                        	switch (attributes[0]) {
	                            case "String":
	                                String attributeValue = data.optString(attributes[1], null);
	                                if (attributeValue != null && !attributeValue.isEmpty()) {
	                                    jsonObject3.put(keyValueToBeReplaced, attributeValue);
	                                    resultJSONArray.put(jsonObject3);
	                                }
	                                break;
	
	                            case "JSONArray":
	                                JSONArray attributeValueArray = data.getJSONArray(attributes[1]);
	                                if (attributeValueArray.length() > 0) {
	                                    attributeValue = attributeValueArray.toList().stream().map(Object::toString).collect(Collectors.joining(","));
	                                    jsonObject3.put(keyValueToBeReplaced, attributeValue);
	                                    resultJSONArray.put(jsonObject3);
	                                }
	                                break;
	                        }
                        }
                    	o = resultJSONArray.toString();
                    	prevArray = true;
                    	break;
                    // The field's value is used when its text is non-empty; otherwise the stored
                    // default text is used.
                    case GetValueFromJSONObject:
                    	JSONObject jsonObject3 = (JSONObject)keyPathValues.get(pathKey);
                        String keyString = jsonObject3.optString("KEY");
                        if(data.has(keyString) && data.optString(keyString, null) != null && data.optString(keyString).length() > 0) {
                        	o = data.get(keyString);
                        } else {
                        	o = jsonObject3.get("DEFAULT_VALUE");
                        }
                        break;
                    case GetValueBasedOnCondition:
                    	JSONObject jsonObject4 = (JSONObject)keyPathValues.get(pathKey);
                        String responseValue = data.optString(jsonObject4.optString("KEY"));
                        String condition1 = jsonObject4.optString("CONDITION");
                        String conditionValue1 = jsonObject4.optString("CONDITION_VALUE");
                        String successValue = jsonObject4.optString("SUCCESS_VALUE");
                        String failureValue = jsonObject4.optString("FAILURE_VALUE");

                        // Only "contains" is handled; any other condition leaves the cursor
                        // unchanged.
                        switch (condition1) {
                            case "contains":
                                o = responseValue.contains(conditionValue1) ? successValue : failureValue;
                                break;
                        }
                        break;
                    // "n_a" is kept, "true" becomes false, and any other text becomes true.
                    case ToggleValue:
                    	String strValue = o.toString();
                        if (!strValue.equals("n_a")) {
                        	o = !strValue.equals("true");
                        }
                        break;
					// Handles GetObject and every type without a case of its own: reads a field,
					// or an element by index after an array step, with "&dot;" read as a literal
					// dot.
					default:
						pathText = paths.get(i).replace("&dot;", ".");
						if (prevArray != null && prevArray) {
							o = ((JSONArray) o).get(Integer.valueOf(pathText));
						} else {
							o = ((JSONObject) o).get(pathText);
						}
						prevArray = false;
						break;
				}
			}

			return o;
		} catch (JSONException e) {
			return null;
		} catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return null;
            
        } 
	}

	/**
	 * One constant per kind of step; setPath chooses them from segment markers and getValue's
	 * switch dispatches on them by name, so their order has no effect.
	 */
	public enum Type
	{
		JSONArray, JSONObject, GetObject, ExtractToJSONArray, ExtractArrayToArray, ExtractArrayToObject, InvertBoolean,
		HTMLtoString, GreaterEqual, Greater, Less, LessEqual, Equal, NotEqual, Add, Subtract, AppendToStart,
		AppendToEnd, AppendKeys, SetValue, SubString, ExtractToJSONArrayConcatKeys, JSONObjectConcatKeys, Empty,
		NotEmpty, Contains, NotContains, SubStringByCharsPrefix, GetValueFrom, DaysSince, JSONArrayToString,
		DefaultTrue, DateToMillis, ShiftNestedValuesToOriginalObject, GroupType, Count, Filter, MemberType,
		SubStringByCharsSuffix, GetEquivalentFrom, ArrayObjectsToObject, SubtractValues, AddValues, In,
		ConcatStringValue, RemoveKey, ReplaceIn, resolveObjectID, setSequenceId, PutInJsonObject, PutInJsonArray, MoveToJsonObject,
		MoveToJsonObjectInNewKey, DayOfWeek, HourOfDay, MinuteOfDay, ToLowerCase, DefaultJsonNull, OptJSONObject, DefaultFalse,
			setRecipientType, setContactDisplayName, setMailboxTypeBasedOnOperation, SetDefaultValueIfObjectNotPresent,
			CSVKeyValues, setSPGroupLoginName, setSPUserLoginName, JSONArrayToRequiredString, AddValueIfAvailable, SetDisplayName, setExoGroupType, setDefaultIfNullValuePresent, 
			setContactAlias, ConvertHTMLValueToString, GetByteValueAsString, CheckIfPresent, GetDaysFromDuration, Or, CustomJSONArrayFilter, GroupTypeJSONArrayFilter, JSONArrayJSONObjectFilterWithNewKeys,
			FormatLicenseDetails, ReplaceValueOfJSONObjectInJSONArray, GetValueFromJSONObject, GetValueBasedOnCondition, ToggleValue, GetPercentageQuota, FolderPermissionIdentity, FolderIdentity
	}

	/**
	 * Returns the model object given to the constructor itself, not a copy; editing it does not
	 * recompile the steps.
	 */
	public JSONObject getModelAsJSON()
	{
		return modelAsJSON;
	}

	/**
	 * Called by both constructors; compiling happens only here, so changes to the model after
	 * construction are not seen.
	 */
	private void setModelAsJSON(JSONObject modelAsJSON) {
		this.modelAsJSON = modelAsJSON;
		setPath(modelAsJSON);
	}

	/**
	 * Fills a model and key order from "key=spec|key=spec" text, or maps attrib to the whole text
	 * when it has no "=". A key "N.name" puts name at position N through
	 * CollectionUtil.resizeAndAddAtIndex. "0.id=userId|name=profile.displayName" gives id at
	 * position 0, appends name, and maps both in the model; a spec cannot contain "|".
	 */
	public static void updateTransformerModel(String attrib, String transformerString, JSONObject model, ArrayList keyOrder) throws Exception{
		if (transformerString.contains("=")) {
			String[] split = transformerString.split("\\|");
			for (String s : split) {
				String key = s.substring(0, s.indexOf("="));
				if (key.contains(".")) {
					// A prefix before the first "." must be an integer, or Integer.valueOf throws;
					// a key ending in "." is kept whole, dot included.
					int i = Integer.valueOf(key.substring(0, key.indexOf(".")));
					if (!key.endsWith(".")) {
						key = key.substring(key.indexOf(".") + 1);
					}
					CollectionUtil.resizeAndAddAtIndex(keyOrder, i, key, false);
				} else {
					keyOrder.add(key);
				}
				// Everything after the first "=" is the spec, so a spec may itself contain "=".
				model.put(key, s.substring(s.indexOf("=") + 1));
			}
		} else {
			model.put(attrib, transformerString);
			keyOrder.add(attrib);
		}
	}

}
