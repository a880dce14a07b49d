/*
 * Reads and writes data repository settings in an INI file, and converts them to and from JSON.
 * The outer class owns one ini4j handle that is loaded once, at construction. Lookups use that
 * in-memory copy, and each change ends with store(), which writes the whole file back.
 * DataRepositoryBean sits between the two formats: it is built from a JSON object or from a
 * section, can merge new values, and writes itself into a section or out as JSON. Delete and
 * update find a repository by the repository_name key inside each section, compared without case,
 * not by the section header.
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
 * Keeps data repository definitions in an INI file, one section per repository named after it.
 * Every change is written to disk straight away.
 */
public class XNodeDRConfFile{
    /**
     * The file is read only in the constructor, so changes made to the file on disk after loading
     * are not seen by this object. Each mutating method changes this copy first and then calls
     * store() to overwrite the file.
     */
    private Wini confFileHandle;

    /**
     * The *_DV values are the fallbacks used by both load methods of DataRepositoryBean when an
     * optional key is absent.
     */
    public static final boolean IS_LEGACY_DV = false;
    public static final boolean STORE_RAW_DATA_DV = true;
    public static final boolean CONTAINS_DUPLICATE_DV = false;
    public static final int BLOCK_MAIN_HOT_COUNT_DV = 1;
    public static final int BLOCK_MAIN_HOT_REFRESH_INTERVAL_DV = 0;
    public static final String BLOCK_MAIN_HOT_ROTATION_TYPE_DV = "SIZE";
    public static final int BLOCK_MAIN_HOT_ROTATION_SIZE_DV = 3000000;
    /**
     * A null default means an absent rotation period stays null after loading, whether it comes
     * from JSON or from a section.
     */
    public static final String BLOCK_MAIN_HOT_ROTATION_PERIOD_DV = null;
    public static final int BLOCK_MAIN_RETENTION_DAYS_DV = 150; // days
    public static final int BLOCK_FROZEN_RETENTION_DAYS_DV = 1500; // days
    public static final int BLOCK_DEFROST_RETENTION_DAYS_DV = 7; // days

    /**
     * A shared named logger, used only by the two logging methods of DataRepositoryBean.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("DataEngineLogger");

    /**
     * Creates the parent folders and an empty file when they are missing, so loading a new path
     * gives an empty config rather than an error.
     */
    private XNodeDRConfFile(File confFile) throws Exception{
        confFile.getParentFile().mkdirs();
        // createNewFile does nothing when the file already exists, so existing content is kept and
        // then read by load below.
        confFile.createNewFile();
        this.confFileHandle = new Wini();
        // Multi-option mode keeps every xnodes line as a separate value. Without it, getAll and
        // putAll would keep only one node.
        this.confFileHandle.getConfig().setMultiOption(true); // this is important for using list
        this.confFileHandle.load(confFile);
        // Binding the handle to the file lets every later no-argument store() call write back to
        // this same path.
        this.confFileHandle.setFile(confFile);
    }

    /**
     * Keeps whatever repositories the file already holds.
     */
    public static XNodeDRConfFile load(File confFileToLoad) throws Exception{
        XNodeDRConfFile confFile = new XNodeDRConfFile(confFileToLoad);
        return confFile;
    }

    public static XNodeDRConfFile load(File confFileToLoad,JSONArray json) throws Exception{
        XNodeDRConfFile confFile = new XNodeDRConfFile(confFileToLoad);
        // Clears the existing file before the JSON array is added, so the array fully replaces
        // what was there.
        confFile.confFileHandle.clear();
        confFile.confFileHandle.store();
        // Every JSON element is parsed into a bean before anything is added. If one element lacks
        // a required key, the exception comes after the clear and store above, so the file is left
        // empty rather than partly filled.
        ArrayList<DataRepositoryBean> list = new ArrayList<>();
        int arrLen = json.length();
        for(int i=0; i < arrLen; i++){
            list.add(DataRepositoryBean.load(json.getJSONObject(i)));
        }
        // Adds all parsed beans and writes them in a single store.
        confFile.add(list);
        return confFile;
    }

    /**
     * Builds fresh beans from the sections in file order, and an empty file gives an empty list.
     * Changing a returned bean does not touch the file until it is passed to update or add.
     */
    public List<DataRepositoryBean> getDataRepositories() throws Exception{
        ArrayList<DataRepositoryBean> list = new ArrayList<>();
        for (Profile.Section section : confFileHandle.values()) {
            list.add(DataRepositoryBean.load(section));

        }
        return list;
    }

    /**
     * Wraps the single bean in a list, so single and batch adds share one path and one write.
     */
    public void add(DataRepositoryBean dataRepository) throws Exception{
        ArrayList<DataRepositoryBean> list = new ArrayList<>();
        list.add(dataRepository);
        this.add(list);
    }

    /**
     * Adding a name that already exists as a section goes into that same section rather than
     * making a second one. All entries are stored in a single write at the end.
     */
    public void add(ArrayList<DataRepositoryBean> dataRepositoryList) throws Exception{
        for(DataRepositoryBean dataRepository : dataRepositoryList){
            // The section header is taken from repositoryName(), and updateToSection then fills it
            // with every field of the bean, including the repository_name key that delete and
            // update match on.
            dataRepository.updateToSection(this.confFileHandle.add(dataRepository.repositoryName()));
        }
        this.confFileHandle.store();
    }

    /**
     * An unknown name removes nothing, and in that case store is never called, so the file is not
     * rewritten.
     */
    public void delete(String dataRepositoryName) throws Exception{
        for (Profile.Section section : confFileHandle.values()) {
            // Names match without regard to case, and only the first matching section is removed.
            // A section with no repository_name throws NullPointerException here.
            if(section.get("repository_name").equalsIgnoreCase(dataRepositoryName)){
                confFileHandle.remove(section);
                // The write happens right after the removal, and the loop then stops, so at most
                // one section is removed and stored per call.
                confFileHandle.store();
                break;
            }
        }
    }

    /**
     * Every field of the given bean is written, replacing the stored values completely. For
     * example, updating a section headed Sales with a bean named sales keeps the header Sales but
     * sets its repository_name key to sales.
     */
    public void update(DataRepositoryBean dataRepositoryBean) throws Exception{
        for (Profile.Section section : confFileHandle.values()) {
            // Only the first section with a case-insensitive name match is rewritten; an unknown
            // name writes nothing.
            if(section.get("repository_name").equalsIgnoreCase(dataRepositoryBean.repositoryName())){
                dataRepositoryBean.updateToSection(section);
                confFileHandle.store();
                break;
            }
        }
    }

    /**
     * Entries whose repository_name matches no section are skipped silently. The file is stored
     * once, after all entries have been applied.
     */
    public void update(JSONArray dataRepositoryArr) throws Exception{
        // Each element must have a repository_name, because getString throws otherwise. Elements
        // before a failing one are changed only in memory, since store runs after the loop.
        for(int i=0; i < dataRepositoryArr.length() ; i++){
            JSONObject drObj = dataRepositoryArr.getJSONObject(i);
            for (Profile.Section section : confFileHandle.values()) {
                if(section.get("repository_name").equalsIgnoreCase(drObj.getString("repository_name"))){
                    // Loads the current values from the section, so the merge below starts from
                    // what is stored.
                    DataRepositoryBean dataRepositoryBean = DataRepositoryBean.load(section);
                    // Merges onto the stored values, so keys left out of the JSON keep their
                    // current settings.
                    dataRepositoryBean.update(drObj);
                    dataRepositoryBean.updateToSection(section);
                    break;
                }
            }
        }
        confFileHandle.store();
    }

    /**
     * Uses the same key names that load(JSONObject) reads. The result can therefore be fed to
     * load(File, JSONArray), as long as each entry has the required keys.
     */
    public JSONArray toJSON() throws Exception{
        JSONArray json = new JSONArray();

        for (Profile.Section section : confFileHandle.values()) {
            json.put(DataRepositoryBean.load(section).toJSON());
        }
        return json;
    }

    /**
     * Logs each repository in section order, using the full multi-line layout.
     */
    public void logDataRepositoriesInfo() throws Exception {
        for (Profile.Section section : confFileHandle.values()) {
            DataRepositoryBean.load(section).logDataRepositoryInfo();
        }
    }

    /**
     * One repository's settings, read from either JSON or an INI section. The *_DV constants fill
     * in optional keys that are absent.
     */
    public static class DataRepositoryBean {
        private String repository_name;
        private String repository_state;
        private String repository_type;
        private String description;
        private String container_name;
        /**
         * These are boxed types, so they can hold null when update(DataRepositoryBean) copies a
         * null from another bean.
         */
        private Boolean is_legacy;
        private String legacy_table_name;
        private String schema_name;
        private Boolean store_raw_data;
        private Boolean contains_duplicate;
        private String block_prefix;
        private Integer block_main_hot_count;
        private Integer block_main_hot_refresh_interval;
        private String block_main_hot_rotation_type;
        private Integer block_main_hot_rotation_size;
        private String block_main_hot_rotation_period;
        private Integer block_main_retention_days;
        private Integer block_frozen_retention_days;
        private Integer block_defrost_retention_days;
        /**
         * The storage nodes of the repository. They come from a JSON array or from repeated xnodes
         * lines in a section.
         */
        private ArrayList<String> xnodes;

        /**
         * Beans are made only through the two load factories.
         */
        private DataRepositoryBean(){
            // do nothing
        }

        public String repositoryName() {
            return repository_name;
        }

        public String repositoryState() {
            return repository_state;
        }

        public String repositoryType() {
            return repository_type;
        }

        public String description() { return description; }

        public String containerName() { return container_name; }

        public Boolean isLegacy() { return is_legacy; }

        public String legacyTableName() { return legacy_table_name; }

        public String schemaName() { return schema_name; }

        public Boolean storeRawData() { return store_raw_data; }

        public Boolean containsDuplicate() { return contains_duplicate; }

        public String blockPrefix() { return block_prefix; }

        public Integer blockMainHotCount() { return block_main_hot_count; }

        public Integer blockMainHotRefreshInterval() {
            return block_main_hot_refresh_interval;
        }

        public String blockMainHotRotationType() {
            return block_main_hot_rotation_type;
        }

        public Integer blockMainHotRotationSize() {
            return block_main_hot_rotation_size;
        }

        public String blockMainHotRotationPeriod() {
            return block_main_hot_rotation_period;
        }

        public Integer blockMainRetentionDays() {
            return block_main_retention_days;
        }

        public Integer blockFrozenRetentionDays() {
            return block_frozen_retention_days;
        }

        public Integer blockDefrostRetentionDays() {
            return block_defrost_retention_days;
        }

        /**
         * Returns the list held by the bean, not a copy, so changes made by the caller change this
         * bean.
         */
        public ArrayList<String> nodes() { return xnodes; }

        /**
         * Throws when a required key is missing: repository_name, repository_state,
         * repository_type, container_name, schema_name, block_prefix or xnodes. An absent
         * description or legacy_table_name becomes the empty string.
         */
        public static DataRepositoryBean load(JSONObject json) throws Exception{
            DataRepositoryBean dataRepository = new DataRepositoryBean();
            // Required keys use getString, so the first missing one stops loading with a
            // JSONException.
            dataRepository.repository_name = json.getString("repository_name");
            dataRepository.repository_state = json.getString("repository_state");
            dataRepository.repository_type = json.getString("repository_type");
            dataRepository.description = json.optString("description");
            dataRepository.container_name = json.getString("container_name");
            dataRepository.is_legacy = json.optBoolean("is_legacy",IS_LEGACY_DV);
            dataRepository.legacy_table_name = json.optString("legacy_table_name");
            dataRepository.schema_name = json.getString("schema_name");
            dataRepository.store_raw_data = json.optBoolean("store_raw_data",STORE_RAW_DATA_DV);
            dataRepository.contains_duplicate = json.optBoolean("contains_duplicate",CONTAINS_DUPLICATE_DV);
            dataRepository.block_prefix = json.getString("block_prefix");
            dataRepository.block_main_hot_count = json.optInt("block_main_hot_count",BLOCK_MAIN_HOT_COUNT_DV);
            dataRepository.block_main_hot_refresh_interval = json.optInt("block_main_hot_refresh_interval",BLOCK_MAIN_HOT_REFRESH_INTERVAL_DV);
            // Optional string keys use the two-argument optString, so an absent key takes its *_DV
            // value instead of the empty string.
            dataRepository.block_main_hot_rotation_type = json.optString("block_main_hot_rotation_type",BLOCK_MAIN_HOT_ROTATION_TYPE_DV);
            dataRepository.block_main_hot_rotation_size = json.optInt("block_main_hot_rotation_size",BLOCK_MAIN_HOT_ROTATION_SIZE_DV);
            dataRepository.block_main_hot_rotation_period = json.optString("block_main_hot_rotation_period",BLOCK_MAIN_HOT_ROTATION_PERIOD_DV);
            dataRepository.block_main_retention_days = json.optInt("block_main_retention_days",BLOCK_MAIN_RETENTION_DAYS_DV);
            dataRepository.block_frozen_retention_days = json.optInt("block_frozen_retention_days",BLOCK_FROZEN_RETENTION_DAYS_DV);
            dataRepository.block_defrost_retention_days = json.optInt("block_defrost_retention_days",BLOCK_DEFROST_RETENTION_DAYS_DV);
            dataRepository.xnodes = new ArrayList<>();
            // A missing or non-array xnodes throws. An empty array gives an empty node list.
            JSONArray jXNodes = json.getJSONArray("xnodes");
            for(int i=0; i < jXNodes.length(); i++){
                dataRepository.xnodes.add(jXNodes.getString(i));
            }
            return dataRepository;
        }

        /**
         * Nothing is checked here; a missing string key stays null, and missing typed keys take
         * their *_DV default.
         */
        public static DataRepositoryBean load(Profile.Section section) throws Exception{
            DataRepositoryBean dataRepository = new DataRepositoryBean();
            dataRepository.repository_name = section.get("repository_name");
            dataRepository.repository_state = section.get("repository_state");
            dataRepository.repository_type = section.get("repository_type");
            dataRepository.description = section.get("description");
            dataRepository.container_name = section.get("container_name");
            // Typed gets convert the stored text to the requested type, and an absent key returns
            // the *_DV default.
            dataRepository.is_legacy = section.get("is_legacy", boolean.class,IS_LEGACY_DV);
            dataRepository.legacy_table_name = section.get("legacy_table_name");
            dataRepository.schema_name = section.get("schema_name");
            dataRepository.store_raw_data = section.get("store_raw_data", boolean.class,STORE_RAW_DATA_DV);
            dataRepository.contains_duplicate = section.get("contains_duplicate", boolean.class,CONTAINS_DUPLICATE_DV);
            dataRepository.block_prefix = section.get("block_prefix");
            dataRepository.block_main_hot_count = section.get("block_main_hot_count", int.class, BLOCK_MAIN_HOT_COUNT_DV);
            dataRepository.block_main_hot_refresh_interval = section.get("block_main_hot_refresh_interval", int.class, BLOCK_MAIN_HOT_REFRESH_INTERVAL_DV);
            // The rotation type and period use the plain string form with a default, so an absent
            // type becomes the default type.
            dataRepository.block_main_hot_rotation_type = section.get("block_main_hot_rotation_type",BLOCK_MAIN_HOT_ROTATION_TYPE_DV);
            dataRepository.block_main_hot_rotation_size = section.get("block_main_hot_rotation_size", int.class, BLOCK_MAIN_HOT_ROTATION_SIZE_DV);
            dataRepository.block_main_hot_rotation_period = section.get("block_main_hot_rotation_period",BLOCK_MAIN_HOT_ROTATION_PERIOD_DV);
            dataRepository.block_main_retention_days = section.get("block_main_retention_days",int.class,BLOCK_MAIN_RETENTION_DAYS_DV);
            dataRepository.block_frozen_retention_days = section.get("block_frozen_retention_days",int.class,BLOCK_FROZEN_RETENTION_DAYS_DV);
            dataRepository.block_defrost_retention_days = section.get("block_defrost_retention_days",int.class,BLOCK_DEFROST_RETENTION_DAYS_DV);
            // Every xnodes value is read, which relies on the multi-option setting of the file
            // handle.
            dataRepository.xnodes = (ArrayList<String>) section.getAll("xnodes");
            return dataRepository;
        }

        /**
         * Null fields are written into the section as given. putAll replaces the whole xnodes
         * list.
         */
        public Profile.Section updateToSection(Profile.Section section) throws JSONException {
            // Values are put as objects, so the Boolean and Integer fields are stored in their
            // text form and read back by the typed gets in load(Section).
            section.put("repository_name",repository_name);
            section.put("repository_state",repository_state);
            section.put("repository_type",repository_type);
            section.put("description",description);
            section.put("container_name",container_name);
            section.put("is_legacy",is_legacy);
            section.put("legacy_table_name",legacy_table_name);
            section.put("schema_name",schema_name);
            section.put("store_raw_data",store_raw_data);
            section.put("contains_duplicate",contains_duplicate);
            section.put("block_prefix",block_prefix);
            section.put("block_main_hot_count",block_main_hot_count);
            section.put("block_main_hot_refresh_interval",block_main_hot_refresh_interval);
            section.put("block_main_hot_rotation_type",block_main_hot_rotation_type);
            section.put("block_main_hot_rotation_size",block_main_hot_rotation_size);
            section.put("block_main_hot_rotation_period",block_main_hot_rotation_period);
            section.put("block_main_retention_days",block_main_retention_days);
            section.put("block_frozen_retention_days",block_frozen_retention_days);
            section.put("block_defrost_retention_days",block_defrost_retention_days);
            section.putAll("xnodes",xnodes);
            return section;
        }

        /**
         * Only some fields are copied over; name, type, container, schema, rotation period, frozen
         * and defrost retention keep their current values.
         */
        public void update(DataRepositoryBean repositoryBean) throws Exception{
            this.repository_state = repositoryBean.repositoryState();
            this.description = repositoryBean.description();
            this.is_legacy = repositoryBean.isLegacy();
            this.legacy_table_name = repositoryBean.legacyTableName();
            this.store_raw_data = repositoryBean.storeRawData();
            this.contains_duplicate = repositoryBean.containsDuplicate();
            this.block_prefix = repositoryBean.blockPrefix();
            this.block_main_hot_count= repositoryBean.blockMainHotCount();
            this.block_main_hot_refresh_interval = repositoryBean.blockMainHotRefreshInterval();
            this.block_main_hot_rotation_type = repositoryBean.blockMainHotRotationType();
            this.block_main_hot_rotation_size = repositoryBean.blockMainHotRotationSize();
            this.block_main_retention_days = repositoryBean.blockMainRetentionDays();
            // The node list object is shared with the other bean, not copied.
            this.xnodes = repositoryBean.nodes();
        }

        /**
         * Each key falls back to its current value when absent. xnodes is replaced only by a
         * non-empty array, so an empty array leaves the node list as it was.
         */
        public void update(JSONObject repositoryObj) throws Exception{
            // A key that is present replaces the current value. For example,
            // {"repository_state":"X"} changes only the state and leaves every other field as it
            // was.
            this.repository_name = repositoryObj.optString("repository_name",this.repository_name);
            this.repository_state = repositoryObj.optString("repository_state",this.repository_state);
            this.repository_type = repositoryObj.optString("repository_type",this.repository_type);
            this.description = repositoryObj.optString("description",this.description);
            this.container_name = repositoryObj.optString("container_name",this.container_name);
            this.is_legacy = repositoryObj.optBoolean("is_legacy",this.is_legacy);
            this.legacy_table_name = repositoryObj.optString("legacy_table_name",this.legacy_table_name);
            this.schema_name = repositoryObj.optString("schema_name",this.schema_name);
            this.store_raw_data = repositoryObj.optBoolean("store_raw_data",this.store_raw_data);
            this.contains_duplicate = repositoryObj.optBoolean("contains_duplicate",this.contains_duplicate);
            this.block_prefix = repositoryObj.optString("block_prefix",this.block_prefix);
            this.block_main_hot_count= repositoryObj.optInt("block_main_hot_count",this.block_main_hot_count);
            this.block_main_hot_refresh_interval = repositoryObj.optInt("block_main_hot_refresh_interval",this.block_main_hot_refresh_interval);
            this.block_main_hot_rotation_type = repositoryObj.optString("block_main_hot_rotation_type",this.block_main_hot_rotation_type);
            this.block_main_hot_rotation_size = repositoryObj.optInt("block_main_hot_rotation_size",this.block_main_hot_rotation_size);
            this.block_main_hot_rotation_period = repositoryObj.optString("block_main_hot_rotation_period",this.block_main_hot_rotation_period);
            this.block_main_retention_days = repositoryObj.optInt("block_main_retention_days",this.block_main_retention_days);
            this.block_frozen_retention_days = repositoryObj.optInt("block_frozen_retention_days",this.block_frozen_retention_days);
            this.block_defrost_retention_days = repositoryObj.optInt("block_defrost_retention_days",this.block_defrost_retention_days);
            // optJSONArray returns null when the key is absent, which the check below treats the
            // same as an empty array.
            JSONArray jXNodes = repositoryObj.optJSONArray("xnodes");
            if(jXNodes != null && jXNodes.length() > 0) {
                // Builds a new list rather than clearing the old one, so a list obtained earlier
                // through nodes() is not changed.
                this.xnodes = new ArrayList<>();
                for (int i = 0; i < jXNodes.length(); i++) {
                   this.xnodes.add(jXNodes.getString(i));
                }
            }
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            // In org.json, putting a null value removes the key. A field that is null, such as a
            // section with no description, is therefore left out of the JSON, and load(JSONObject)
            // would then read that description as the empty string.
            json.put("repository_name",repository_name);
            json.put("repository_state",repository_state);
            json.put("repository_type",repository_type);
            json.put("description",description);
            json.put("container_name",container_name);
            json.put("is_legacy",is_legacy);
            json.put("legacy_table_name",legacy_table_name);
            json.put("schema_name",schema_name);
            json.put("store_raw_data",store_raw_data);
            json.put("contains_duplicate",contains_duplicate);
            json.put("block_prefix",block_prefix);
            json.put("block_main_hot_count",block_main_hot_count);
            json.put("block_main_hot_refresh_interval",block_main_hot_refresh_interval);
            json.put("block_main_hot_rotation_type",block_main_hot_rotation_type);
            json.put("block_main_hot_rotation_size",block_main_hot_rotation_size);
            json.put("block_main_hot_rotation_period",block_main_hot_rotation_period);
            json.put("block_main_retention_days",block_main_retention_days);
            json.put("block_frozen_retention_days",block_frozen_retention_days);
            json.put("block_defrost_retention_days",block_defrost_retention_days);
            // The list is copied into a new JSON array; a null xnodes gives an empty array.
            json.put("xnodes",new JSONArray(xnodes));
            return json;
        }

        /**
         * Prints every field except the node list, between separator lines.
         */
        public void logDataRepositoryInfo() {
            LOGGER.info("------------------------------------------------");
            LOGGER.info(" DATA REPOSITORY - " + this.repository_name);
            LOGGER.info("------------------------------------------------");
            LOGGER.info(" # repository_state :: " + this.repository_state);
            LOGGER.info(" # repository_type :: " + this.repository_type);
            LOGGER.info(" # description :: " + this.description);
            LOGGER.info(" # container_name :: " + this.container_name);
            LOGGER.info(" # is_legacy :: " + this.is_legacy);
            LOGGER.info(" # legacy_table_name :: " + this.legacy_table_name);
            LOGGER.info(" # schema_name :: " + this.schema_name);
            LOGGER.info(" # store_raw_data :: " + this.store_raw_data);
            LOGGER.info(" # contains_duplicate :: " + this.contains_duplicate);
            LOGGER.info(" # block_prefix :: " + this.block_prefix);
            LOGGER.info(" # block_main_hot_count :: " + this.block_main_hot_count);
            LOGGER.info(" # block_main_hot_refresh_interval :: " + this.block_main_hot_refresh_interval);
            LOGGER.info(" # block_main_hot_rotation_type :: " + this.block_main_hot_rotation_type);
            LOGGER.info(" # block_main_hot_rotation_size :: " + this.block_main_hot_rotation_size);
            LOGGER.info(" # block_main_hot_rotation_period :: " + this.block_main_hot_rotation_period);
            LOGGER.info(" # block_main_retention_days :: " + this.block_main_retention_days);
            LOGGER.info(" # block_frozen_retention_days :: " + this.block_frozen_retention_days);
            LOGGER.info(" # block_defrost_retention_days :: " + this.block_defrost_retention_days);
            LOGGER.info("------------------------------------------------");
        }

        /**
         * Gives a single-line summary with only the name, state, type, schema and block prefix.
         */
        public void logMinDataRepositoryInfo() {
            LOGGER.info("DATA REPOSITORY [Name : " + this.repository_name + "] [State : " + this.repository_state + "] [Type : " + this.repository_type + "] [Schema : " + this.schema_name + "] [Block Prefix : " + this.block_prefix + "]");
        }
    }
}
