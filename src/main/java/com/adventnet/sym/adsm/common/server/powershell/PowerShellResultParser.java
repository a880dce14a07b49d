/*
 * Turns PowerShell output text into Java collections. JSON output is converted recursively:
 * objects become Properties and arrays become ArrayLists, with the two converters calling each
 * other for nested values. Plain "Name : value" output is instead read line by line against a
 * caller-supplied list of key prefixes, and getKey serves that line-based parser.
 */
package com.adventnet.sym.adsm.common.server.powershell;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerShellResultParser {

    /**
     * Returns the first key, in list order, that the whole line starts with, or null if none does.
     * Order matters when keys share a prefix: with keys [Name, NameX], the line "NameX : v" maps
     * to Name.
     */
    public static String getKey(ArrayList keys, String nextLine)
    {
        for(int i=0; i<keys.size(); i++)
        {
            if(nextLine.startsWith((String)keys.get(i)))
            {
                return (String)keys.get(i);
            }
        }
        return null;
    }

    /**
     * Objects and arrays inside are converted recursively. Scalars are added as the org.json
     * values themselves, not wrapped in lists as jsonObjectToProperties does. A JSONException
     * prints its stack trace and returns the elements converted so far.
     */
    public static ArrayList jsonArrayToArrayList(String result) throws Exception
    {
        ArrayList results = new ArrayList();
        Object value = null;
            try
            {
                JSONArray jsonArray = new JSONArray(result);
                for(int i=0; i<jsonArray.length(); i++)
                {
                    value = jsonArray.get(i);
                    if(value instanceof JSONObject)
                    {
                        value = jsonObjectToProperties(value.toString());
                    }
                    else if(value instanceof JSONArray)
                    {
                        value = jsonArrayToArrayList(value.toString());
                    }
                    results.add(value);
                }
            }catch(JSONException e)
            {
                e.printStackTrace();
            }
        return results;
    }

    /**
     * Returns Properties when the text parses as a JSON object. Otherwise, such as for plain text
     * or a JSON array string, it returns the original string unchanged.
     */
    public static Object parsePowerShellString(String result) throws Exception
    {
        Object retrunVal = null;
        
        try
        {
            retrunVal = jsonObjectToProperties(result);
        }
        catch(JSONException e)
        {
            retrunVal = result;
        }   
       
        return retrunVal;
    }

    /**
     * Each scalar becomes a one-element ArrayList holding its string form: {"Enabled":true} yields
     * Enabled -> ["true"], and JSONObject.NULL yields ["null"]. Empty-string values are skipped,
     * so those keys are absent rather than empty.
     */
    public static Properties jsonObjectToProperties(String result) throws Exception
    {
        Properties attrVsValue = new Properties();
        JSONObject resultJson = new JSONObject(result);
        Iterator<String> it = resultJson.keys();

        String key = null;
            while (it.hasNext())
            {
                Object value = null;
                key = it.next();
                
                value = resultJson.get(key);  

                if(value != null)
                {
                    if(value instanceof JSONObject)
                    {
                        value = jsonObjectToProperties(value.toString());
                    }
                    else if(value instanceof JSONArray)
                    {
                        value = jsonArrayToArrayList(value.toString());
                    }
                    else if(value instanceof String && ((String)value).equals(""))
                    {
                        continue;
                    }
                    else
                    {
                        ArrayList temp = new ArrayList();
                        temp.add(value.toString());
                        value = temp;
                    }
                    attrVsValue.put(key, value);
                }
            }
        return attrVsValue;
    }


    /**
     * Splits on \n and keeps only lines whose first colon comes after position 0. The value is
     * everything after that first colon, trimmed, which also drops a trailing \r. With keys
     * [Name], "Name  : John Smith" gives Name -> "John Smith", and "Path : C:\x" keeps the later
     * colon, giving "C:\x". A later matching line for the same key overwrites the earlier one, and
     * lines matching no key are ignored.
     */
    public static Properties parsePowerShellString(String result, ArrayList keys) throws Exception
    {
        int index =0;
        String key = null;
        int count = 0;
        Properties resultProperties = new Properties();
        Map<String, String> map = null;
        String [] temp = result.split("\n");
        for(int i=0; i<temp.length; i++)
        {
            index = temp[i].indexOf(":");
            if(index > 0)
            {
                // Split only if ':' is present
                key = getKey(keys, temp[i]);
                if(key != null)
                {
                    resultProperties.put(key, temp[i].substring(index+1, temp[i].length()).trim());
                }
            }
        }
        return resultProperties;
    }

}
