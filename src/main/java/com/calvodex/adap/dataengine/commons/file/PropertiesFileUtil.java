/*
 * Reads and writes Java properties files through the Apache Commons Configuration file-based
 * builder. Each static helper builds a new builder per call: updateProperties sets string values
 * and saves them, and both getProperties overloads return only the keys present in the file, each
 * converted according to a requested type name. PropertiesFileHandle keeps one builder and its
 * loaded configuration, so a caller can read, change, comment on and lay out several keys and then
 * write them all at once with saveFile. Changes made through a handle stay in memory until
 * saveFile.
 */
package com.calvodex.adap.dataengine.commons.file;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.json.JSONArray;
import org.json.JSONObject;

public class PropertiesFileUtil {

    public static PropertiesFileHandle getPropertiesFileHandle(String filePath, boolean createIfNotExists) throws Exception {
        return new PropertiesFileHandle(filePath, createIfNotExists);
    }

    /**
     * This method insert property key  with value  intto a specified Properties File
     **/
    public static void updateProperties(String filePath ,HashMap<String, String> updateParams) throws Exception {

        File file  =new File(filePath);
        // Creates an empty file only when none exists, so the builder always has a file to load;
        // an existing file is left as it is.
        file.createNewFile();
        Parameters params = new Parameters();
        FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
                .configure(params.properties()
                        .setFile(file));

        Configuration config =(Configuration)builder.getConfiguration();
        for(String  key: updateParams.keySet()) {
            // setProperty replaces any earlier value of the key; every value is stored as a
            // string.
            config.setProperty(key, updateParams.get(key));
        }
        // Writes the whole configuration back to the file it was loaded from.
        builder.save();

    }

    /**
     * This method accepts filePath & json array object which contains key,
     * now this method Parses the Property file for the key mentioned and returns the values corresponding to it
     **/
    public static HashMap<String, Object> getProperties(String filePath, JSONArray getParams) throws Exception {

        HashMap<String, Object> valueParams =new HashMap<String, Object>();
        Parameters params = new Parameters();
        // Unlike updateProperties, the file is not created beforehand.
        FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
                .configure(params.properties()
                        .setFileName(filePath));

        Configuration config =(Configuration)builder.getConfiguration();
        int len=getParams.length();
        for(int i=0;i<len;i++) {

        JSONObject paramObj=getParams.getJSONObject(i);

        // Keys missing from the file are skipped, as are entries whose data_type matches none of
        // the five names; both "key" and "data_type" must be present in every element, otherwise
        // getString throws JSONException.
        if(config.containsKey(paramObj.getString("key"))) {

        	if(paramObj.getString("data_type").equals("string")) {
                valueParams.put(paramObj.getString("key"),config.getString(paramObj.getString("key")));
            } else if(paramObj.getString("data_type").equals("int")) {
                // The stored text is converted on read; for example
                // {"key":"port","data_type":"int"} with port=8080 puts the Integer 8080 under
                // "port", while a non-numeric value makes the conversion throw.
                valueParams.put(paramObj.getString("key"),config.getInt(paramObj.getString("key")));
            } else if(paramObj.getString("data_type").equals("long")) {
                valueParams.put(paramObj.getString("key"),config.getLong(paramObj.getString("key")));
            } else if(paramObj.getString("data_type").equals("boolean")) {
                valueParams.put(paramObj.getString("key"),config.getBoolean(paramObj.getString("key")));
            } else if(paramObj.getString("data_type").equals("array")) {
                valueParams.put(paramObj.getString("key"),config.getList(paramObj.getString("key")));
            }
        }
        }
        return valueParams;

    }

    /**
     * This method accepts filePath & hashmap object , Parses the Property file for the key mentioned and returns the values corresponding to it
     * @param filePath
     * @param updateParams {"key" -> dataType}
     * @return {"key" -> value}
     * @throws Exception
     */
    public static HashMap<String, Object> getProperties(String filePath, HashMap<String, String> updateParams) throws Exception {

        HashMap<String, Object> valueParams =new HashMap<String, Object>();
        Parameters params = new Parameters();
        FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
                .configure(params.properties()
                        .setFileName(filePath));

        Configuration config =(Configuration)builder.getConfiguration();

        // Same type dispatch as the JSON overload, but the requested type is the map value for
        // each key.
        for(String key: updateParams.keySet()) {

            if(config.containsKey(key)) {

                if(updateParams.get(key).equals("string")) {
                    valueParams.put(key,config.getString(key));
                } else if(updateParams.get(key).equals("int")) {
                    valueParams.put(key,config.getInt(key));
                } else if(updateParams.get(key).equals("long")) {
                    valueParams.put(key,config.getLong(key));
                } else if(updateParams.get(key).equals("boolean")) {
                    valueParams.put(key,config.getBoolean(key));
                } else if(updateParams.get(key).equals("array")) {
                    valueParams.put(key,config.getList(key));
                }

            }
        }
        return valueParams;
    }

    public static class PropertiesFileHandle {

        private String filePath;
        private FileBasedConfigurationBuilder<FileBasedConfiguration> builder;
        private PropertiesConfiguration config;

        /**
         * With createIfNotExists false the file has to exist already, since nothing creates it
         * before the builder loads it.
         */
        private PropertiesFileHandle(String filePath, boolean createIfNotExists) throws Exception {

            this.filePath = filePath;
            if(createIfNotExists) {
                new File(this.filePath).createNewFile();
            }
            Parameters params = new Parameters();
            builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
                    .configure(params.properties()
                            .setFileName(filePath));

            // The cast to PropertiesConfiguration gives access to getLayout, which
            // setBlancLinesBefore and setComment need.
            config = (PropertiesConfiguration) builder.getConfiguration();
        }

        /**
         * Changes only the loaded configuration; the file is unchanged until saveFile.
         */
        public void updateProperty(String key, String value) throws IOException {
            config.setProperty(key, value);
        }

        public void saveFile() throws Exception {
            builder.save();
        }

        public Object getProperty(String key) {
            return config.getProperty(key);
        }

        public String getString(String key, String defaultValue) {
            return config.getString(key, defaultValue);
        }

        /**
         * Returns defaultValue only when the key is absent; a present value that is not a number
         * still makes getInt throw.
         */
        public Integer getInt(String key, Integer defaultValue){

            if(config.containsKey(key))
                return config.getInt(key);
            else
                return  defaultValue;
            }

        public Long getLong(String key, Long defaultValue) {

            if(config.containsKey(key))
                return config.getLong(key);
            else
                return  defaultValue;
        }

        public Boolean getBoolean(String key, Boolean defaultValue) {

            if(config.containsKey(key))
                return config.getBoolean(key);
            else
                return  defaultValue;
        }

        public List<Object> getList(String key) {
            return config.getList(key);
        }

        public String[] getStringArray(String key) {
            return config.getStringArray(key);
        }

        public void clearProperty(String key) {
            config.clearProperty(key);
        }

        /**
         * Removes every property from the loaded configuration; the file is emptied only if
         * saveFile is called afterwards.
         */
        public void clear() {
            config.clear();
        }

        /**
         * Sets how many blank lines are written before the key the next time saveFile runs.
         */
        public void setBlancLinesBefore(String key,int number) {
            config.getLayout().setBlancLinesBefore(key,number);
        }

        /**
         * The comment is written above the key the next time saveFile runs.
         */
        public void setComment(String key,String comment) {
            config.getLayout().setComment(key,comment);
        }

    }



}
