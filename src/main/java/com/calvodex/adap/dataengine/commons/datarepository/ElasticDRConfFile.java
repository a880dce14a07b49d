/*
 * Persists a set of repository definitions as INI sections through an ini4j Wini handle, and
 * converts them to and from org.json objects. Callers get an instance from one of the two static
 * load methods. The constructor opens or creates the file, and every later method works on the
 * in-memory Wini and then stores it back to that same file. The nested bean carries data between
 * forms: its load methods turn sections or JSON objects into beans, and updateToSection or toJSON
 * turn beans back. Sections are found by comparing their repository_name value, so that key is the
 * identity used by add, remove and update.
 */
package com.calvodex.adap.dataengine.commons.datarepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ini4j.Profile;
import org.ini4j.Wini;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps data repository definitions in an INI file with one section per repository, named after
 * repository_name. Multi-option mode lets "nodes" hold repeated values. Every change method writes
 * the file back.
 */
public class ElasticDRConfFile
{
    /**
     * The single in-memory copy of the file, shared by all instance methods; changes to it reach
     * disk only when a method calls store().
     */
    private Wini confFileHandle;
    /**
     * Shared with the nested bean, which logs through it in logDataRepositoryInfo.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("DataEngineLogger");

    /**
     * Creates missing parent directories and an empty file first so that load and the later store
     * calls have a file to work on.
     */
    private ElasticDRConfFile(File confFile) throws Exception
    {
        // getParentFile() returns null for a bare file name with no directory part, so such a File
        // makes this line throw NullPointerException; mkdirs does nothing when the directories
        // already exist.
        confFile.getParentFile().mkdirs();
        // createNewFile leaves an existing file untouched and returns false, so the sections
        // already in it survive and are read by load below.
        confFile.createNewFile();

        confFileHandle = new Wini();
        // Must be set before load, so that every repeated nodes line in a section is kept when the
        // file is read, not just one of them.
        confFileHandle.getConfig().setMultiOption(true);
        confFileHandle.load(confFile);
        // Binds the handle to this file, so the no-argument store() calls in the other methods
        // write back here.
        confFileHandle.setFile(confFile);
    }

    /**
     * Opens the file and keeps whatever sections it already holds, unlike the overload below,
     * which wipes them.
     */
    public static ElasticDRConfFile load(File confFileToLoad) throws Exception
    {
        ElasticDRConfFile confFile = new ElasticDRConfFile(confFileToLoad);
        return confFile;
    }

    /**
     * Replaces the whole file contents: it clears every section and stores, then adds the
     * repositories from the array. If a JSON entry has no "nodes" array, parsing throws after the
     * file has already been emptied.
     */
    public static ElasticDRConfFile load(File confFileToLoad, JSONArray json) throws Exception
    {
        ElasticDRConfFile confFile = new ElasticDRConfFile(confFileToLoad);
        confFile.confFileHandle.clear();
        confFile.confFileHandle.store();

        ArrayList<DataRepositoryBean> list = new ArrayList<>();
        // All beans are built before the first add, so the file never ends up holding only some of
        // the array's repositories.
        for(int i = 0, arrLen = json.length(); i < arrLen; i++)
        {
            list.add(DataRepositoryBean.load(json.getJSONObject(i)));
        }

        // The whole array is stored once, inside add.
        confFile.add(list);
        return confFile;
    }

    /**
     * Reads only the in-memory handle and never stores; each section becomes one bean through the
     * section overload of load.
     */
    public List<DataRepositoryBean> getDataRepositories() throws Exception
    {
        ArrayList<DataRepositoryBean> list = new ArrayList<>();
        for(Profile.Section section: confFileHandle.values())
        {
            list.add(DataRepositoryBean.load(section));
        }
        return list;
    }

    public void add(DataRepositoryBean dataRepository) throws Exception
    {
        // Wraps the single bean so that it goes through the list path and shares its one store
        // call.
        ArrayList<DataRepositoryBean> list = new ArrayList<>();
        list.add(dataRepository);
        add(list);
    }

    /**
     * Sections are added under repository_name. The file is stored once after the whole list, not
     * after each entry.
     */
    public void add(ArrayList<DataRepositoryBean> dataRepositoryList) throws Exception
    {
        for(DataRepositoryBean dataRepository: dataRepositoryList)
        {
            // add creates a section named after repository_name, and updateToSection fills it with
            // the bean's fields, including repository_name itself, which remove and update later
            // match on.
            dataRepository.updateToSection(confFileHandle.add(dataRepository.repositoryName()));
        }
        // If updateToSection throws part way through the list, the sections added before it exist
        // only in memory until some later store.
        confFileHandle.store();
    }

    /**
     * Finds the section by its repository_name value and removes only the first match. A section
     * with no repository_name throws NullPointerException.
     */
    public void remove(DataRepositoryBean dataRepositoryBean) throws Exception
    {
        for(Profile.Section section: confFileHandle.values())
        {
            // The stored value is the receiver of equals, so a bean whose repository_name is null
            // matches nothing, and the method returns without changing or storing anything.
            if((section.get("repository_name")).equals(dataRepositoryBean.repositoryName()))
            {
                confFileHandle.remove(section);
                // Stores at once, so each removal is on disk before the method returns.
                confFileHandle.store();
                break;
            }
        }
    }

    /**
     * Writes the bean's values over the matching section as they are, with no merge against the
     * stored values as update(JSONArray) does. If no section matches, nothing is changed or stored
     * and no error is raised.
     */
    public void update(DataRepositoryBean dataRepositoryBean) throws Exception
    {
        for(Profile.Section section: confFileHandle.values())
        {
            if((section.get("repository_name")).equals(dataRepositoryBean.repositoryName()))
            {
                dataRepositoryBean.updateToSection(section);
                confFileHandle.store();
                break;
            }
        }
    }

    /**
     * Each JSON object is matched to a section by repository_name. Keys it omits keep their stored
     * values, names with no matching section are skipped, and the file is stored once at the end.
     */
    public void update(JSONArray dataRepositoryArr) throws Exception
    {
        for(int i=0;i<dataRepositoryArr.length();i++)
        {
            JSONObject drObj = dataRepositoryArr.getJSONObject(i);
            for (Profile.Section section : confFileHandle.values()) {
                // getString throws JSONException when an object has no repository_name, which ends
                // the loop before the final store; sections already changed in memory stay
                // changed.
                if ((section.get("repository_name")).equals(drObj.getString("repository_name"))) {
                    // Round trip through a bean: with a stored block_main_hot_count of 3 and an
                    // object holding only repository_name and description, load reads 3, update
                    // keeps 3 as the optInt fallback and replaces description, and updateToSection
                    // writes both back.
                    DataRepositoryBean dataRepositoryBean = DataRepositoryBean.load(section);
                    dataRepositoryBean.update(drObj);
                    dataRepositoryBean.updateToSection(section);
                    break;
                }
            }
        }
        confFileHandle.store();
    }

    /**
     * Reads only the in-memory handle, with one object per section, in the shape load(File,
     * JSONArray) accepts back.
     */
    public JSONArray toJSON() throws Exception
    {
        JSONArray json= new JSONArray();
        for(Profile.Section section: confFileHandle.values())
        {
            json.put(DataRepositoryBean.load(section).toJSON());
        }
        return json;
    }

    /**
     * Each section is logged through a freshly loaded bean, so this shows what is in memory, not
     * what is on disk.
     */
    public void logDataRepositoriesInfo() throws Exception
    {
        for(Profile.Section section: confFileHandle.values())
        {
            DataRepositoryBean.load(section).logDataRepositoryInfo();
        }
    }

    /**
     * Plain holder for one repository's settings; the private constructor means instances come
     * only from the two load methods.
     */
    public static class DataRepositoryBean
    {
        /**
         * Identity of the repository: the section name on add and the value every lookup in the
         * outer class compares against.
         */
        private String repository_name;
        private String repository_state;
        private String repository_type;
        private String description;
        private Boolean is_legacy;
        private String legacy_table_name;
        private String schema_name;
        private Boolean store_raw_data;
        private Boolean contains_duplicate;

        private String block_prefix;
        /**
         * Counts and sizes are not interpreted anywhere in this class, which only copies them
         * between INI, JSON and beans.
         */
        private Integer block_main_hot_count;
        private Integer block_main_hot_refresh_interval;
        private String block_main_hot_rotation_type;
        private Integer block_main_hot_rotation_size;
        private String block_main_hot_rotation_period;
        private Integer block_main_retention_days;
        private Integer block_frozen_retention_days;
        private Integer block_defrost_retention_days;
        /**
         * Filled in array order by the JSON loaders and written to the section as one nodes entry
         * per element.
         */
        public ArrayList<String> nodes;

        private DataRepositoryBean() {}

        public String repositoryName() { return repository_name;}
        public String repositoryState() { return repository_state;}
        public String repositoryType() { return repository_type;}
        public String description() {return description;}
        public Boolean isLegacy() { return is_legacy;}
        public String legacyTableName() { return legacy_table_name;}
        public String schemaName() { return schema_name;}
        public Boolean storeRawData() { return store_raw_data;}
        public Boolean containsDuplicate() { return contains_duplicate;}

        public String blockPrefix() { return block_prefix;}
        public Integer blockMainHotCount() { return block_main_hot_count;}
        public Integer blockMainHotRefreshInterval() { return block_main_hot_refresh_interval;}
        public String blockMainHotRotationType() { return block_main_hot_rotation_type;}
        public Integer blockMainHotRotationSize() { return block_main_hot_rotation_size;}
        public String blockMainHotRotationPeriod() { return block_main_hot_rotation_period;}
        public Integer blockMainRetentionDays() { return block_main_retention_days;}
        public Integer blockFrozenRetentionDays() { return block_frozen_retention_days;}
        public Integer blockDefrostRetentionDays() { return block_defrost_retention_days;}
        public ArrayList<String> nodes() { return nodes;}
        public String containerName() { return null;}


        /**
         * Keys that are absent become "", false or 0, not null. "nodes" is required, so
         * getJSONArray throws if it is missing.
         */
        public static DataRepositoryBean load(JSONObject json) throws Exception
        {
            DataRepositoryBean dataRepository = new DataRepositoryBean();
            dataRepository.repository_name = json.optString("repository_name");
            dataRepository.repository_state = json.optString("repository_state");
            dataRepository.description = json.optString("description");
            dataRepository.is_legacy = json.optBoolean("is_legacy");
            dataRepository.legacy_table_name = json.optString("legacy_table_name");
            dataRepository.schema_name= json.optString("schema_name");
            dataRepository.block_prefix= json.optString("block_prefix");
            dataRepository.block_main_hot_count = json.optInt("block_main_hot_count");
            dataRepository.block_main_hot_refresh_interval = json.optInt("block_main_hot_refresh_interval");
            dataRepository.block_main_hot_rotation_type = json.optString("block_main_hot_rotation_type");
            dataRepository.block_main_hot_rotation_size = json.optInt("block_main_hot_rotation_size");
            dataRepository.block_main_retention_days = json.optInt("block_main_retention_days");
            dataRepository.nodes = new ArrayList<>();
            // Fails the whole load if "nodes" is absent or is not an array.
            JSONArray jXNodes = json.getJSONArray("nodes");
            // Nodes are added in array order; an empty array is accepted and gives an empty list.
            for(int i=0; i<jXNodes.length();i++)
            {
                dataRepository.nodes.add(jXNodes.getString(i));
            }
            return dataRepository;
        }

        /**
         * Typed gets return null when a key is absent. The nodes cast assumes getAll returns an
         * ArrayList.
         */
        public static DataRepositoryBean load(Profile.Section section) throws Exception
        {
            DataRepositoryBean dataRepository = new DataRepositoryBean();
            // A plain get returns the raw stored string; the typed gets below convert the string
            // to the given class.
            dataRepository.repository_name = section.get("repository_name");
            dataRepository.repository_state = section.get("repository_state");
            dataRepository.description = section.get("description");
            dataRepository.is_legacy = section.get("is_legacy", boolean.class);
            dataRepository.legacy_table_name = section.get("legacy_table_name");
            dataRepository.schema_name= section.get("schema_name");
            dataRepository.block_prefix= section.get("block_prefix");
            dataRepository.block_main_hot_count = section.get("block_main_hot_count", int.class);
            dataRepository.block_main_hot_refresh_interval = section.get("block_main_hot_refresh_interval", int.class);
            dataRepository.block_main_hot_rotation_type = section.get("block_main_hot_rotation_type");
            dataRepository.block_main_hot_rotation_size = section.get("block_main_hot_rotation_size", int.class);
            dataRepository.block_main_retention_days = section.get("block_main_retention_days", int.class);
            // Because the outer constructor turns on multi-option mode, this returns every nodes
            // line of the section, not only the last.
            dataRepository.nodes = (ArrayList<String>) section.getAll("nodes");

            return dataRepository;
        }

        /**
         * Writes every persisted field. Fields with no key here, such as repository_type,
         * store_raw_data, contains_duplicate, rotation period and frozen or defrost retention, are
         * lost on a round trip. putAll writes one "nodes" entry per node.
         */
        public Profile.Section updateToSection(Profile.Section section) throws JSONException
        {
            // Each put sets the value for its key, so calling this on an existing section replaces
            // that key's value rather than adding a second one.
            section.put("repository_name", repository_name);
            section.put("repository_state", repository_state);
            section.put("description", description);
            section.put("is_legacy", is_legacy);
            section.put("legacy_table_name", legacy_table_name);
            section.put("schema_name", schema_name);
            section.put("block_prefix", block_prefix);
            section.put("block_main_hot_count", block_main_hot_count);
            section.put("block_main_hot_refresh_interval", block_main_hot_refresh_interval);
            section.put("block_main_hot_rotation_type", block_main_hot_rotation_type);
            section.put("block_main_hot_rotation_size", block_main_hot_rotation_size);
            section.put("block_main_retention_days", block_main_retention_days);
            section.putAll("nodes", nodes);
            return section;
        }

        /**
         * Copies every persisted field except repository_name, so the identity used to match
         * sections stays the same.
         */
        public void update(DataRepositoryBean repositoryBean) throws Exception
        {
            this.repository_state = repositoryBean.repositoryState();
            this.description = repositoryBean.description();
            this.is_legacy = repositoryBean.isLegacy();
            this.legacy_table_name = repositoryBean.legacyTableName();
            this.schema_name= repositoryBean.schemaName();
            this.block_prefix= repositoryBean.blockPrefix();
            this.block_main_hot_count = repositoryBean.blockMainHotCount();
            this.block_main_hot_refresh_interval = repositoryBean.blockMainHotRefreshInterval();
            this.block_main_hot_rotation_type = repositoryBean.blockMainHotRotationType();
            this.block_main_hot_rotation_size = repositoryBean.blockMainHotRotationSize();
            this.block_main_retention_days = repositoryBean.blockMainRetentionDays();
            // Assigns the other bean's list itself, not a copy, so later changes to that list are
            // seen by both beans.
            this.nodes =  repositoryBean.nodes();
        }

        /**
         * Each key falls back to the current value when absent. Nodes are replaced only by a
         * non-empty array, so an empty array keeps the old list. Unboxing a null is_legacy or
         * integer field throws NullPointerException here.
         */
        public void update(JSONObject repositoryObj) throws Exception
        {
            // A key that is present always wins, and the current field is only the fallback.
            // repository_name is included here, unlike the bean overload, so an object with a
            // different name renames this bean.
            this.repository_name = repositoryObj.optString("repository_name", this.repository_name);
            this.repository_state = repositoryObj.optString("repository_state", this.repository_state);
            this.description = repositoryObj.optString("description", this.description);
            this.is_legacy = repositoryObj.optBoolean("is_legacy", this.is_legacy);
            this.legacy_table_name = repositoryObj.optString("legacy_table_name", this.legacy_table_name);
            this.schema_name= repositoryObj.optString("schema_name", this.schema_name);
            this.block_prefix= repositoryObj.optString("block_prefix", this.block_prefix);
            this.block_main_hot_count = repositoryObj.optInt("block_main_hot_count", this.block_main_hot_count);
            this.block_main_hot_refresh_interval = repositoryObj.optInt("block_main_hot_refresh_interval", this.block_main_hot_refresh_interval);
            this.block_main_hot_rotation_type = repositoryObj.optString("block_main_hot_rotation_type", this.block_main_hot_rotation_type);
            this.block_main_hot_rotation_size = repositoryObj.optInt("block_main_hot_rotation_size", this.block_main_hot_rotation_size);
            this.block_main_retention_days = repositoryObj.optInt("block_main_retention_days", this.block_main_retention_days);
            JSONArray jNodes =  repositoryObj.optJSONArray("nodes");
            // A fresh list is built, so a list shared through update(DataRepositoryBean) is not
            // changed in place.
            if(jNodes != null && jNodes.length() > 0) {
                this.nodes = new ArrayList<>();
                for (int i = 0; i < jNodes.length(); i++) {
                    this.nodes.add(jNodes.getString(i));
                }
            }
        }


        /**
         * Mirrors updateToSection's keys, so toJSON output can be fed back into load(JSONObject).
         */
        public JSONObject toJSON() throws JSONException
        {
            JSONObject json= new JSONObject();
            // org.json's put removes the key when the value is null, so fields loaded as null from
            // a section are missing from the output, and load(JSONObject) then fills them with its
            // defaults.
            json.put("repository_name",repository_name);
            json.put("repository_state",repository_state);
            json.put("description",description);
            json.put("is_legacy",is_legacy);
            json.put("legacy_table_name",legacy_table_name);
            json.put("schema_name",schema_name);
            json.put("block_prefix",block_prefix);
            json.put("block_main_hot_count",block_main_hot_count);
            json.put("block_main_hot_refresh_interval",block_main_hot_refresh_interval);
            json.put("block_main_hot_rotation_type",block_main_hot_rotation_type);
            json.put("block_main_hot_rotation_size",block_main_hot_rotation_size);
            json.put("block_main_retention_days",block_main_retention_days);
            // Wrapped in a JSONArray so the list is written as a JSON array, the form
            // load(JSONObject) reads with getJSONArray.
            json.put("nodes",new JSONArray(nodes));
            return json;
        }

        /**
         * Writes one bordered block at info level. Null fields print as "null" through string
         * concatenation, and nodes prints in the list's toString form, such as [n1, n2].
         */
        public void logDataRepositoryInfo()
        {
            LOGGER.info("------------------------------------------------");
            LOGGER.info(" DATA REPOSITORY - "+repository_name);
            LOGGER.info("------------------------------------------------");
            LOGGER.info(" # repository_state :: "+repository_state);
            LOGGER.info(" # description :: "+description);
            LOGGER.info(" # is_legacy :: "+is_legacy);
            LOGGER.info(" # legacy_table_name :: "+legacy_table_name);
            LOGGER.info(" # schema_name :: "+schema_name);
            LOGGER.info(" # block_prefix :: "+block_prefix);
            LOGGER.info(" # block_main_hot_count :: "+block_main_hot_count);
            LOGGER.info(" # block_main_hot_refresh_interval :: "+block_main_hot_refresh_interval);
            LOGGER.info(" # block_main_hot_rotation_type :: "+block_main_hot_rotation_type);
            LOGGER.info(" # block_main_hot_rotation_size :: "+block_main_hot_rotation_size);
            LOGGER.info(" # block_main_retention_days :: "+block_main_retention_days);
            LOGGER.info(" # nodes :: "+nodes);
            LOGGER.info("------------------------------------------------");
        }
    }
}
