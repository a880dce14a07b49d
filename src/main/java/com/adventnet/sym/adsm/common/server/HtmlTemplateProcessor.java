package com.adventnet.sym.adsm.common.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to process the HtmlTemplate. 
 * 
 * When the value is available up front it can be set with setDynamicVar().
 * if the value is computed separately using getProcessedLine() method can be used for getting the processedLine 
 * and write it to the bufferWriter.
 * For example 
 *   bufferedWriter.write(htmlTemplateProcessor.getProcessedLine("MyName is ${NAME}"))
 */
public class HtmlTemplateProcessor {
    /**
     * Values are looked up by the exact text between the braces; a missing key becomes an empty
     * string, and any value that is not a String leaves the placeholder unchanged.
     */
    private Map<String, Object> dynamicVar = new HashMap<>();
    private String sourceFilePath = null;
    private String destinationFilePath = null;

    /**
     * Constructor for HtmlTemplate Processor
     * @param sourceFilePath
     * @param destinationFilePath
     */
    public HtmlTemplateProcessor(String sourceFilePath, String destinationFilePath){
        this.sourceFilePath = sourceFilePath;
        this.destinationFilePath = destinationFilePath;
    }

    /**
     * To set the dynamic Variable to substitute in the HTML Template.
     * @param key
     * @param val
     */
    public void setDynamicVar(String key, Object val){
        this.dynamicVar.put(key, val);
    }

    /**
     * Processing the Htmltemplate file
     */
    public void process(){
        
        // Both streams are closed by try-with-resources even if a read or write throws; the
        // destination file is truncated when it is opened.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(sourceFilePath));
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(destinationFilePath));
        ) {

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // The checks run in order, so a line that contains both "${" and "$if:" is handled
                // as a plain variable line and its condition is never evaluated.
                if(line.contains("${")){
                    injectDynamicVar(line, bufferedReader, bufferedWriter);
                } else if (line.contains("$iterate:{")){
                    processIterateDetails(line, bufferedReader, bufferedWriter);
                } else if(line.contains("$if:")){
                    processIfStatement(line, bufferedReader, bufferedWriter); 
                } else { 
                    bufferedWriter.write(line);
                    bufferedWriter.newLine();
                } 
            }
            System.out.println("File copied successfully line by line!");

        } catch (IOException e) {
            // Read and write failures are only printed, so the caller cannot tell whether the
            // output file is complete.
            e.printStackTrace();
        }
    }

    /**
     * Dynamic Variable processor
     * @param line
     * @param bufferedReader
     * @param bufferedWriter
     * @throws IOException
     */
    public void injectDynamicVar(String line, BufferedReader bufferedReader, BufferedWriter bufferedWriter) throws IOException{
        StringBuilder key = new StringBuilder();
        // Only the first "${...}" on a line is substituted. A line without a closing '}' after it
        // throws StringIndexOutOfBoundsException.
        int index = (line.indexOf("${") + 2);
        while(line.charAt(index) != '}' ){
            key.append(line.charAt(index));
            index ++ ;
        }
        Object val = dynamicVar.get(key.toString());
        if(val == null)
        {
            val = "";
        }
        if(val instanceof String) {
            // The key is inserted into the regex without quoting, so a key containing regex
            // metacharacters such as '.' may match different text. The replacement is quoted so
            // '$' and '\' in the value stay literal.
            line = line.replaceFirst("\\$\\{" + key + "}", Matcher.quoteReplacement(val.toString()));
        }
        bufferedWriter.write(line);
        bufferedWriter.newLine();
    }

    /**
     * If condition processor
     * @param line
     * @param bufferedReader
     * @param bufferedWriter
     * @throws IOException
     */
    public void processIfStatement(String line, BufferedReader bufferedReader, BufferedWriter bufferedWriter) throws IOException{
        // A key such as "user.isAdmin" splits at the first dot into key "user" and subkey
        // "isAdmin". The named variable must then be a JSONObject holding a Boolean under the
        // subkey.
        int index = line.indexOf("$if:{") + 5; 
        StringBuilder key = new StringBuilder();
        while (line.charAt(index) != '}') {
        	key.append(line.charAt(index));
        	index++;
        }
        String subkey = "";
        if(key.toString().contains(".")) {
        	subkey = key.substring(key.indexOf(".")+1);
        	key = new StringBuilder(key.substring(0,key.indexOf(".")));
        }
        
        boolean isConditionSatisfied  = false;
        if(subkey.isEmpty()) {
        	// A key that is not set counts as false; a value that is not a Boolean fails with
        	// ClassCastException.
        	Boolean condition = (Boolean) dynamicVar.get(key.toString());
        	isConditionSatisfied  = condition != null && condition;
        }else {
        	JSONObject conditionObject = (JSONObject) dynamicVar.get(key.toString());
        	isConditionSatisfied  = conditionObject != null && (Boolean) conditionObject.get(subkey);
        }
        
        // The block ends at the first "{/if}" or at end of file. Every "{else}" flips the
        // condition, so a second "{else}" turns output back on. Nested ifs are not supported.
        while ((line = bufferedReader.readLine()) != null && !line.contains("{/if}")) {
            if(line.contains("{else}")) {
            	isConditionSatisfied = !isConditionSatisfied;
            } else if (isConditionSatisfied) {
            	bufferedWriter.write(getProcessedLine(line));
                bufferedWriter.newLine();  
            }
        }
    }
    
    /**
     * If condition processor for the lines inside an iteration block
     * @param line
     * @param lineInsideIterate
     * @param bufferedWriter
     * @param var
     * @throws IOException
     */
    public void processIfStatement(String line, List<String> lineInsideIterate, BufferedWriter bufferedWriter, JSONObject var) throws IOException{
        // This overload gets the iteration lines from the "$if:" line up to the end of the block
        // and reads dotted conditions from the current item rather than from the dynamic
        // variables.
        int index = line.indexOf("$if:{") + 5;
        StringBuilder key = new StringBuilder();
        while (line.charAt(index) != '}') {
        	key.append(line.charAt(index));
        	index++;
        }
        String subkey = "";
        if(key.toString().contains(".")) {
        	subkey = key.substring(key.indexOf(".")+1);
        	key = new StringBuilder(key.substring(0,key.indexOf(".")));
        }
        
        boolean isConditionSatisfied  = false;
        if(subkey.isEmpty()) {
        	Boolean condition = (Boolean) dynamicVar.get(key.toString());
        	isConditionSatisfied  = condition != null && condition;
        }else {
        	// Only the subkey is used here, so "$if:{item.flag}" reads "flag" from the current
        	// item whatever comes before the dot.
        	isConditionSatisfied  = var.has(subkey) && (Boolean) var.get(subkey);
        }
        
        for (String innerLine : lineInsideIterate) {
        	if(innerLine.contains("{/if}")) {
        		break;
        	} else if(innerLine.contains("{else}")) {
            	isConditionSatisfied = !isConditionSatisfied;
            } else if (isConditionSatisfied && !innerLine.contains("$if:")) {
            	bufferedWriter.write(getProcessedItemLine(innerLine, var));
                bufferedWriter.newLine();  
            }
        }
    }

    /**
     * It will return line by substituting dynamic variables .
     *  if the Value needs to be computed will better to use this method.
     * @param line
     * @return the line with the first dynamic variable substituted
     */
    public String getProcessedLine(String line){
        // This duplicates the substitution in injectDynamicVar and keeps its rules: first
        // placeholder only, and non-String values left in place.
        if(line.contains("${")){
            StringBuilder insideKey = new StringBuilder();
            int insideIndex = (line.indexOf("${") + 2);
            while(line.charAt(insideIndex) != '}' ){
                insideKey.append(line.charAt(insideIndex));
                insideIndex ++ ;
            }
            Object val = dynamicVar.get(insideKey.toString());
            if(val == null)
            {
            	val = "";
            }
            if(val instanceof String) {
            	line = line.replaceFirst("\\$\\{" + insideKey + "}", Matcher.quoteReplacement(val.toString()));
            }
        }
        return line;
    }

    /**
     * Fills a dotted first placeholder that is not a dynamic variable from the current item.
     */
    private String getProcessedItemLine(String line, JSONObject item) {
        int start = line.indexOf("${");
        int end = line.indexOf('}', start + 2);
        if (start >= 0 && end >= 0) {
            String placeholder = line.substring(start + 2, end);
            int dot = placeholder.indexOf('.');
            if (dot >= 0 && !dynamicVar.containsKey(placeholder)) {
                return line.substring(0, start) + item.optString(placeholder.substring(dot + 1)) + line.substring(end + 1);
            }
        }
        return getProcessedLine(line);
    }

    /**
     * Processor for collection
     * @param line
     * @param bufferedReader
     * @param bufferedWriter
     * @throws IOException
     */
    public void processIterateDetails(String line, BufferedReader bufferedReader, BufferedWriter bufferedWriter) throws IOException{
        // The header "$iterate:{list:item}" gives list key "list" and item alias "item"; text
        // after a second ':' is still added to the alias.
        int index = line.indexOf("$iterate:{") + 10;
        StringBuilder key = new StringBuilder();
        StringBuilder iterateKey = new StringBuilder();
        boolean endOfIterateKey = false;
        while(line.charAt(index) != '}'){
            if(line.charAt(index) == ':'){
                endOfIterateKey = true;
            }else if(endOfIterateKey){
                iterateKey.append(line.charAt(index));
            }else {
                key.append(line.charAt(index));
            }
            index++;
        }

        // A missing list key throws NullPointerException at val.length(). The body is collected up
        // to "${/endIterate}" and is consumed even if the list is empty.
        JSONArray val = (JSONArray)dynamicVar.get(key.toString().trim());
        List<String> linesInsideIteration = new ArrayList<>();
        while ((line = bufferedReader.readLine()) != null && !line.contains("${/endIterate}")) {
            linesInsideIteration.add(line);
        }

        for(index = 0; index < val.length(); index++){
            JSONObject jsonObject = (JSONObject)val.get(index); 
            boolean skipTillEndIterate = false;
            int position = -1;
            for (String lineInsideIterate : linesInsideIteration) {
            	StringBuilder objectKey = new StringBuilder();
            	position++;
            	// After an if block, lines are skipped until its "{/if}" because
            	// processIfStatement has already written that part.
            	if(skipTillEndIterate) {
            		if(lineInsideIterate.contains("{/if}")){
	            		skipTillEndIterate = false;
	            	}
            		continue;
            	} else if(lineInsideIterate.contains("${")) {
            		int index1 = 0;
            		if(lineInsideIterate.contains("${" + iterateKey.toString().trim())) {
            			// For "${item.name}", the extracted key starts after "${item." (2 + alias
            			// length + 1), giving "name".
            			index1 = (lineInsideIterate.indexOf("${" + iterateKey.toString().trim()) + 2 + iterateKey.toString().trim().length() + 1);
            		} else {
            			index1 = lineInsideIterate.indexOf("${") + 2;
            		}
            		while(lineInsideIterate.charAt(index1) != '}'){
            			objectKey.append(lineInsideIterate.charAt(index1));
            			index1++;
            		}
            	} else if( lineInsideIterate.contains("$if:")) {
            		// The block is taken from this line's own position in the body, so a repeated
            		// identical "$if:" line starts from where it occurs.
            		processIfStatement(lineInsideIterate, linesInsideIteration.subList(position, linesInsideIteration.size()), bufferedWriter, jsonObject);
            		skipTillEndIterate = true;
            		continue;
            	}
            	
            	String charSequence = "${" + iterateKey.toString().trim() + "." + objectKey.toString() + "}"; 
            	if(lineInsideIterate.contains(charSequence)) {
            		// The per-item value comes from optString, so a missing field becomes an empty
            		// string. Unlike the dynamic-variable path below, every occurrence on the line
            		// is replaced.
            		bufferedWriter.write(lineInsideIterate.replace(charSequence,jsonObject.optString(objectKey.toString())));
                    bufferedWriter.newLine();
            	} else if(lineInsideIterate.contains("${"+objectKey+"}")){
            		// A placeholder without the alias is filled from the dynamic variables. The
            		// value must be a String, and an unset variable becomes an empty string.
            		bufferedWriter.write(lineInsideIterate.replace("${" + objectKey + "}", Objects.toString((String)dynamicVar.get(objectKey.toString()), "")));
            		bufferedWriter.newLine();
            	} else {
            		bufferedWriter.write(lineInsideIterate);
            		bufferedWriter.newLine();
            	}
            }
        }
    }
}
