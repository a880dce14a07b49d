/*
 * Keeps named search tags: rows in ADSTagDetails that hold a tag name, its owner's USER_ID and a
 * JSON criteria, plus note rows in ADSTagNote. checkAndReplace expands tag references inside a
 * search query: populateCriteriaForTags reads every named tag in one query, then getCriteria and
 * getCriteriaString turn each stored JSON into condition text. addTags tests one result record
 * against every visible tag, using TagCriteria and ValueAndComparator objects built once by
 * loadTagDetailsFrmDB and checked by compare. The other public methods create, read, edit and
 * delete tags and notes, checking access through TagUtil and turning failures into BaseStatusCode
 * errors. Non-admin users only ever read their own tag rows, and the three instance caches keep
 * what was first loaded for the life of the instance.
 */
package com.calvodex.ads.fw.common.search.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.search.SearchDataFactory;
import com.calvodex.ads.fw.common.search.util.TagUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagHandler {

    private static final Logger LOGGER = Logger.getLogger(TagHandler.class.getName());
    /**
     * Tag name to raw TAG_CRITERIA value, filled by populateCriteriaForTags and read by
     * getCriteria(String); entries pile up over repeated checkAndReplace calls on the same
     * instance.
     */
    private JSONObject tagCriteria = new JSONObject();
    /**
     * Record keys that can carry the log type, filled lazily from configuration by getLogTypeKeys.
     */
    private List<String> logTypeKeys = new ArrayList<>();
    /**
     * Cache for loadTagDetailsFrmDB keyed by TAGID; it stays null until a load succeeds, and after
     * that the database is not read again by this instance.
     */
    private LinkedHashMap<Long, TagCriteria> criteriaList = null;

    /**
     * Maps a table name to its primary key and owner columns; update resolves the ADSTagDetails
     * key column through valueOf, so the constant names must match the table names exactly.
     */
    private enum TableNames {

        ADSTagDetails("TAGID", "USER_ID"),
        ADSTagNote("NOTE_ID", "USER_ID");
        private final String pkColumn;
        private final String userIdColumn;

        TableNames(String pkColumn, String userIdColumn) {
            this.pkColumn = pkColumn;
            this.userIdColumn = userIdColumn;
        }

    }

    /**
     * Two passes over the query: the first only gathers tag names so that all their criteria come
     * from a single database read, and the second swaps each tag reference for its criteria text
     * using appendReplacement and appendTail so the text around each reference is kept.
     */
    public String checkAndReplace(String query) throws BaseStatusCode, JSONException, Exception {
        LOGGER.log(Level.INFO, "Initial query: {0}", new Object[]{query});
        JSONArray tagNames = new JSONArray();

        // populate tagCriteria using tag details inorder to prevent multiple query execution
        String[] queries = query.split(" AND| OR");
        // Each piece between AND/OR connectors must match the tag pattern as a whole to count, so
        // a reference joined to other text in the same piece is not collected here.
        for (String s : queries) {
            Matcher m = TagUtil.LOCATE_TAG_NAME.matcher(s.trim());
            if (m.matches()) {
                // Group 1 starts with the marker character, which substring(1) drops before
                // trimming.
                tagNames.put(m.group(1).substring(1).trim());
            }
        }
        // Must run before the replace loop, because getCriteria only consults the tagCriteria map
        // and runs no query of its own.
        populateCriteriaForTags(tagNames);

        // reset matcher to proceed criteria fetch process
        Matcher m = TagUtil.LOCATE_TAG_NAME.matcher(query);
        StringBuffer sb = new StringBuffer();
        // find scans the full original query, so references missed by the split pass still reach
        // getCriteria and fall through to its unmatched branch.
        while (m.find()) {
            String tagName = m.group(1); // includes the leading marker character
            // Unknown tags don't stop the loop; getCriteria returns a placeholder string for them.
            String criteria = getCriteria(tagName.substring(1).trim());
            criteria = criteria.replaceAll("\\\\", "\\\\\\\\"); //Replace literal back slash with double back lash to skip matcher's escape characters.
            m.appendReplacement(sb, Matcher.quoteReplacement(criteria)); // prevent matcher's character escaping while replacing with criteria.
        }
        m.appendTail(sb);
        query = sb.toString();
        LOGGER.log(Level.INFO, "Replaced query: {0}", new Object[]{query});
        return query;
    }

    /**
     * Loads TAG_NAME to TAG_CRITERIA pairs into tagCriteria; a DataAccessException and any other
     * failure are logged and rethrown as two different status codes.
     */
    private void populateCriteriaForTags(JSONArray tagNames) throws BaseStatusCode
	{
        try {
            SelectQuery tagQuery = new SelectQueryImpl(Table.getTable("ADSTagDetails"));
            tagQuery.addSelectColumn(Column.getColumn("ADSTagDetails", "*"));
            // With an empty name list no criteria is set, so every row of ADSTagDetails is read.
            if (tagNames.length() > 0) {
                // Filters TAG_NAME against the collected names; for non-admins a further condition
                // on USER_ID with the current user's id is ANDed on.
                Criteria tagNameCrit = new Criteria(Column.getColumn("ADSTagDetails", "TAG_NAME"), JSONUtil.getStringArray(tagNames), 8);
                if(!UserHandler.isAdmin()){
                    tagNameCrit=tagNameCrit.and(new Criteria(Column.getColumn("ADSTagDetails", "USER_ID"), UserHandler.getUserId(), 0));
                }
                tagQuery.setCriteria(tagNameCrit);
            }
            // Rows for the same name would overwrite one another in tagCriteria, leaving the last
            // one read.
            DataObject tagsDO = DBHandler.getPersistenceObject().get(tagQuery);
            if (!tagsDO.isEmpty()) {
                Iterator tagIterator = tagsDO.getRows("ADSTagDetails");
                while (tagIterator.hasNext()) {
                    Row tagRow = (Row) tagIterator.next();
                    tagCriteria.put((String) tagRow.get("TAG_NAME"), tagRow.get("TAG_CRITERIA"));
                }
            }
        }
        catch (DataAccessException dataAccessException) {
            LOGGER.log(Level.SEVERE, "Exception while populating tagCriteria ", dataAccessException);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while populating tagCriteria ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Known tags come back as their condition text wrapped in parentheses, e.g. "( host ... )", so
     * they stay grouped inside the larger query; unknown names come back after a fixed prefix.
     */
    private String getCriteria(String tagName) throws Exception
	{
        if (tagCriteria.has(tagName)) {
            // optString returns the stored criteria as text, which is then parsed again into a
            // JSONObject.
            JSONObject criteria = new JSONObject(tagCriteria.optString(tagName, new JSONObject().toString()));
            return "( " + getCriteriaString(criteria) + " )";
        }
        return "888" + tagName;
    }

    /**
     * One tag's conditions grouped by field key; addTags needs every condition under every key to
     * pass.
     */
    public class TagCriteria {

        /**
         * A HashMap, so keys come back from getCriteria in no fixed order; within a key, the
         * conditions keep their JSON order.
         */
        private HashMap<String, List<ValueAndComparator>> store = new HashMap<>();
        private String tagName;
        private long tagId;

        /**
         * Builds the store from the inner "crit" array; e.g.
         * [{key:"user",value:"a",condi:1},{key:"user ",value:"b",condi:3}] gives one entry "user"
         * holding (a,1) and (b,3), since keys and values are trimmed.
         */
        TagCriteria(JSONArray crtArray, String tagName, long tagId) throws JSONException
		{
            this.tagName = tagName;
            this.tagId = tagId;
            for (int index = 0; index < crtArray.length(); index++) {
                JSONObject tagCrit = crtArray.getJSONObject(index);
                String fieldName = (String) tagCrit.get("key");
                String fieldValue = (String) tagCrit.get("value");
                // The casts require "key" and "value" to be JSON strings and "condi" a JSON
                // integer, otherwise a ClassCastException ends the whole load.
                int comparator = (Integer) tagCrit.get("condi");
                if (!store.containsKey(fieldName.trim())) {
                    List<ValueAndComparator> holders = new ArrayList<>();
                    holders.add(new ValueAndComparator(fieldValue.trim(), comparator));
                    store.put(fieldName.trim(), holders);
                }
                else {
                    List<ValueAndComparator> holders = store.get(fieldName.trim());
                    holders.add(new ValueAndComparator(fieldValue.trim(), comparator));
                    continue;
                }
            }
        }

        /**
         * Exposes the live entry iterator, so a caller could remove conditions from this tag
         * through it.
         */
        public Iterator<Map.Entry<String, List<ValueAndComparator>>> getCriteria()
		{
            return store.entrySet().iterator();
        }

        private String getTagName()
		{
            return this.tagName;
        }

        /**
         * The TAGID, also used as this tag's key in the criteriaList map.
         */
        public long getID()
		{
            return this.tagId;
        }
    }

    /**
     * One condition: a comma-separated value list and a numeric comparator code.
     */
    public static class ValueAndComparator {

        String value;
        int comparator;
        /**
         * Set only for codes 1, 2, 3, 15, 11 and 12 and left null for any other code; compare
         * works from the numeric code only.
         */
        String strComparator;

        ValueAndComparator(String value, int comparator)
		{
            this.value = value;
            this.comparator = comparator;
            switch (comparator) {
				case 1:
					this.strComparator = "=";
					break;
				case 2:
					this.strComparator = "!=";
					break;
				case 3:
					this.strComparator = "starts with";
					break;
				case 15:
					this.strComparator = "ends with";
					break;
				case 11:
					this.strComparator = "<";
					break;
				case 12:
					this.strComparator = ">";
					break;
				default:
					break;
			}
		}

        /**
         * Splits the stored value on commas each call, e.g. "a,b" gives ["a","b"]; compare treats
         * the parts as alternatives, except that < and > use only the first.
         */
        String[] getValue()
		{
            return this.value.split(",");
        }

        int getComparator()
		{
            return this.comparator;
        }
    }

    /**
     * Builds a TagCriteria for each visible tag and caches the map; the first call decides the
     * content for the rest of this instance's life.
     */
    public LinkedHashMap<Long, TagCriteria> loadTagDetailsFrmDB() throws BaseStatusCode
	{
        // A cached map is returned even when it is empty.
        if (this.criteriaList != null) {
            return this.criteriaList;
        }
        LinkedHashMap<Long, TagCriteria> criteriaLists = new LinkedHashMap<>();
        try {
            Table table = Table.getTable("ADSTagDetails");
            SelectQueryImpl sql = new SelectQueryImpl(table);
            sql.addSelectColumn(Column.getColumn("ADSTagDetails", "*"));
            // Admins load every tag; other users only rows whose USER_ID is theirs.
            if(!UserHandler.isAdmin())
            {
                sql.setCriteria(new Criteria(Column.getColumn("ADSTagDetails", "USER_ID"), UserHandler.getUserId(), 0));
            }
            DataObject tagDetailsDO = DBHandler.getPersistenceObject().get(sql);
            if (!tagDetailsDO.isEmpty()) {
                Iterator rows = tagDetailsDO.getRows("ADSTagDetails");
                while (rows.hasNext()) {
                    Row tagRow = (Row) rows.next();
                    String criteriaString = (String) tagRow.get("TAG_CRITERIA");
                    String tagName = (String) tagRow.get("TAG_NAME");
                    Long tagID = (Long) tagRow.get("TAGID");
                    // getCriteriaArray reads only the first group under "crit", so conditions in
                    // any later group are never evaluated.
                    criteriaLists.put(tagID, new TagCriteria(getCriteriaArray(new JSONObject(criteriaString)), tagName,tagID));
                }
            }
            // Assigned only after every row parsed, so a failure part-way leaves the cache null
            // and the next call retries.
            this.criteriaList = criteriaLists;
        }
        catch (DataAccessException dataAccessException) {
            LOGGER.log(Level.SEVERE, "Exception while loading tags ", dataAccessException);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while loading tags ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return criteriaLists;
    }

    /**
     * Returns {NAME, ID} for each tag whose conditions all hold for the given record; e.g. a tag
     * with host starts with "srv" and user = "bob" matches {host:"SRV01", user:"bob"}.
     */
    public JSONArray addTags(JSONObject fieldVsValue) throws BaseStatusCode, JSONException
	{
        JSONArray tagsList = new JSONArray();
        LinkedHashMap<Long, TagHandler.TagCriteria> criteriaList = loadTagDetailsFrmDB();
        Collection<TagHandler.TagCriteria> criteriaAsCollection = criteriaList.values();
        List<String> logtypeKeys = getLogTypeKeys();
        // Tags are tested in the order loadTagDetailsFrmDB read them, which is also the order of
        // the result array.
        for (TagHandler.TagCriteria crtObj : criteriaAsCollection) {
            boolean isMatched = true;
            boolean isFieldFormat = false;
            LOGGER.log(Level.FINE, "Adding tag : {0}", crtObj.getTagName());
            Iterator<Map.Entry<String, List<ValueAndComparator>>> itr = crtObj.getCriteria();
            // isMatched stops the scan at the first failed condition; the inner break ends only
            // its own key's list and this check ends the rest.
            while (itr.hasNext() && isMatched) {
                Map.Entry<String, List<ValueAndComparator>> e = itr.next();
                List<ValueAndComparator> holders = e.getValue();
                for (ValueAndComparator holder : holders) {
                    String logTypeKey = e.getKey();
                    String valueFromMap = null;
                    // The pseudo-key "logtype" takes the value of the first configured log type
                    // key present in the record.
                    if (logTypeKey.equals("logtype")) {
                        for (String logtypeKey : logtypeKeys) {
                            if (!fieldVsValue.has(logtypeKey)) continue;
                            valueFromMap = String.valueOf(fieldVsValue.get(logtypeKey));
                            break;
                        }
                    } else if (SearchDataFactory.FIELDFORMAT_TIME_FIELDS.contains(logTypeKey) ||
                            SearchDataFactory.FIELDFORMAT_SIZE_FIELDS.contains(logTypeKey)) {
                        // Time and size fields are first compared in their "_zlf_" prefixed form,
                        // and the raw field is tried afterwards if that fails.
                        isFieldFormat = true;
                        valueFromMap = fieldVsValue.optString("_zlf_" + logTypeKey, null);
                    } else {
                        valueFromMap = fieldVsValue.has(logTypeKey) ? String.valueOf(fieldVsValue.get(logTypeKey)) : null;
                    }
                    // A missing field is compared as "-", so a condition like != "x" can still
                    // pass when the field is absent.
                    if (valueFromMap == null) {
                        valueFromMap = "-";
                    }
                    // Search highlight markers are removed so they don't break equality or prefix
                    // checks; with the default "" the property value is non-null, so
                    // requireNonNull does not fire.
                    valueFromMap = valueFromMap.replace(Objects.requireNonNull(SearchDataFactory.getSearchConfigProperty("ads.search.result.highlight.starttag","")), "");
                    valueFromMap = valueFromMap.replace(Objects.requireNonNull(SearchDataFactory.getSearchConfigProperty("ads.search.result.highlight.endtag","")), "");
                    // The comma-separated values act as an OR inside one condition, while separate
                    // conditions act as an AND.
                    boolean match = compare(valueFromMap, holder.getValue(), holder.getComparator());
                    // Second chance against the raw field value, only when the prefixed form
                    // failed and the record holds the raw key.
                    if (isFieldFormat && !match && fieldVsValue.has(logTypeKey)) {
                        valueFromMap = String.valueOf(fieldVsValue.get(logTypeKey));
                        valueFromMap = valueFromMap.replace(Objects.requireNonNull(SearchDataFactory.getSearchConfigProperty("ads.search.result.highlight.starttag","")), "");
                        valueFromMap = valueFromMap.replace(Objects.requireNonNull(SearchDataFactory.getSearchConfigProperty("ads.search.result.highlight.endtag","")), "");
                        match = compare(valueFromMap, holder.getValue(), holder.getComparator());
                    }
                    LOGGER.log(Level.FINE, "value from map : {0}, value {1}, comparator {2}, match : {3} for key : {4}", new Object[]{valueFromMap, holder.getValue().toString(), holder.getComparator(), match, logTypeKey});
                    // A passing condition moves on to the next; one failure rejects the whole tag.
                    if (match) continue;
                    isMatched = false;
                    break;
                }
            }
            // A tag with no conditions keeps isMatched true and is added for every record.
            if (isMatched) {
                JSONObject tag = new JSONObject();
                tag.put("NAME", crtObj.getTagName());
                tag.put("ID", crtObj.tagId);
                tagsList.put(tag);
                continue;
            }
        }
        return tagsList;
    }

    /**
     * Returns true for a null field value only never; any code other than the six handled ones
     * also gives false.
     */
    private boolean compare(String valueFromMap, String[] givenValues, int comparator) {
        if(valueFromMap == null) {
            return false;
        }
        boolean toReturn = false;
        String valueFromMapInLowerCase = valueFromMap.toLowerCase();
        // Codes 3 and 15 lowercase both sides and pass if any value is a prefix or suffix; code 1
        // is a case-sensitive exact match against any value.
        switch (comparator) {
            case 3:
                for (String toCompareWith : givenValues) {
                    if (valueFromMapInLowerCase.startsWith(toCompareWith.toLowerCase())) {
                        return true;
                    }
                }
                break;
            case 15:
                for (String toCompareWith : givenValues) {
                    if (valueFromMapInLowerCase.endsWith(toCompareWith.toLowerCase())) {
                        return true;
                    }
                }
                break;
            case 1:
                for (String toCompareWith : givenValues) {
                    if (valueFromMap.equals(toCompareWith)) {
                        return true;
                    }
                }
                break;
            case 2:
                for (String toCompareWith : givenValues) {
                    if (!valueFromMap.equals(toCompareWith)) {
                        return true;
                    }
                }
                break;
            // Only givenValues[0] counts for < and >, so "5,9" behaves as "5".
            case 11:
                String givenValue = givenValues[0];
                try {

                    // Numeric when both sides parse as int, e.g. "9" < "10" is true; if either
                    // fails to parse, the strings are compared lexically instead, where "9a" vs
                    // "10" gives false.
                    toReturn = Integer.parseInt(valueFromMap) < Integer.parseInt(givenValue);
                } catch (Exception exp) {
                    toReturn = valueFromMap.compareTo(givenValue) < 0;
                }
                break;
            case 12:
                givenValue = givenValues[0];
                try {
                    toReturn = Integer.parseInt(valueFromMap) > Integer.parseInt(givenValue);
                } catch (Exception exp) {
                    toReturn = valueFromMap.compareTo(givenValue) > 0;
                }
        }
        return toReturn;
    }

    /**
     * Returns an iterator over rows holding only TAG_NAME and TAGID; any failure is logged and
     * becomes status 65535.
     */
    public Iterator<?> getAllTagNames() throws BaseStatusCode
	{
        try {
            SelectQuery tableDetailsQuery = new SelectQueryImpl(Table.getTable("ADSTagDetails"));
            tableDetailsQuery.addSelectColumn(Column.getColumn("ADSTagDetails", "TAG_NAME"));
            tableDetailsQuery.addSelectColumn(Column.getColumn("ADSTagDetails", "TAGID"));
            if(!UserHandler.isAdmin()){
                tableDetailsQuery.setCriteria(new Criteria(Column.getColumn("ADSTagDetails", "USER_ID"),UserHandler.getUserId(),0));
            }
            return DBHandler.getPersistenceObject().get(tableDetailsQuery).getRows("ADSTagDetails");
       }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting all tagNames ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Collects TAG_NAME from each visible row into a JSON array of plain strings.
     */
    public JSONArray getTagNamesArray() throws BaseStatusCode
	{
        LOGGER.log(Level.INFO, "Getting tags name list");
        Iterator<?> tagNames = getAllTagNames();
        JSONArray tagNameArray = new JSONArray();
        while (tagNames.hasNext()) {
            Row tagName = (Row) tagNames.next();
            tagNameArray.put(tagName.get("TAG_NAME"));
        }
        return tagNameArray;
    }

    /**
     * tableName must be a constant name of TagUtil.TableNames; an unknown name throws inside the
     * try and surfaces as status 7433 like any delete failure.
     */
    public void delete(Long id, String tableName) throws BaseStatusCode
	{
        // Runs before the delete criteria is built, so a caller without access does not reach the
        // delete.
        TagUtil.hasAccess(id, tableName);
        try {
            Criteria deleteCrt = new Criteria(Column.getColumn(tableName, TagUtil.TableNames.valueOf(tableName).pkColumn), id, 0);
            DBHandler.getPersistenceObject().delete(deleteCrt);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting ", e);
            throw BaseStatusCode.getBaseStatusCode(7433);
        }
    }

    /**
     * Returns the stored criteria JSON of one tag with a "title" added to each condition by
     * getCriteriaWithTitle.
     */
    public JSONObject getCriteria(Long tagId) throws BaseStatusCode
	{
        TagUtil.hasAccess(tagId, "ADSTagDetails");
        try {
            SelectQuery tagCritQuery = new SelectQueryImpl(Table.getTable("ADSTagDetails"));
            tagCritQuery.addSelectColumn(Column.getColumn("ADSTagDetails", "*"));
            tagCritQuery.setCriteria(new Criteria(Column.getColumn("ADSTagDetails", "TAGID"), tagId, 0));
            DataObject tagCritDO = DBHandler.getPersistenceObject().get(tagCritQuery);
            // An unknown id gives status 7429, the same code used for database errors.
            if (tagCritDO.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(7429);
            }
            Row tagRow = tagCritDO.getRow("ADSTagDetails");
            return getCriteriaWithTitle(new JSONObject((String) tagRow.get("TAG_CRITERIA")));
        }
        catch (BaseStatusCode baseStatusCode) {
            // Status codes raised above are passed on as they are, ahead of the generic handlers
            // that would replace them.
            throw baseStatusCode;
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting tag criteria  ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting tag criteria  ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Returns each note as {NOTE, USER, NOTE_ID}; a tag with no notes gives status 7430 instead of
     * an empty array.
     */
    public JSONArray getNoteDetails(Long tagId) throws BaseStatusCode{
        try {
            // Users with full read access skip the tag ownership check.
            if(!UserHandler.hasFullReadAccess())
            {
                TagUtil.hasAccess(tagId, "ADSTagDetails");
            }
            JSONArray notes = new JSONArray();
            SelectQuery notesQuery = new SelectQueryImpl(Table.getTable("ADSTagNote"));
            notesQuery.addSelectColumn(Column.getColumn("ADSTagNote", "*"));
            notesQuery.setCriteria(new Criteria(Column.getColumn("ADSTagNote", "TAGID"), tagId, 0));
            DataObject notesDO = DBHandler.getPersistenceObject().get(notesQuery);
            if(notesDO.isEmpty()){
                throw BaseStatusCode.getBaseStatusCode(7430);
            }
            Iterator tagNotesRows = notesDO.getRows("ADSTagNote");
            while(tagNotesRows.hasNext())
            {
                Row tagNotesRow = (Row) tagNotesRows.next();
                JSONObject note = new JSONObject();
                note.put("NOTE", tagNotesRow.get("TAG_NOTE"));
                note.put("USER", tagNotesRow.get("ADDED_BY"));
                note.put("NOTE_ID", tagNotesRow.get("NOTE_ID"));
                notes.put(note);
            }
            return notes;
        }
        catch (BaseStatusCode baseStatusCode)
        {
            throw  baseStatusCode;
        }
        catch (DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Exception while getting note ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while getting note ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Overwrites TAG_CRITERIA with the given text for one TAGID; value is stored as given, and any
     * failure becomes status 7432.
     */
    public void update(Long id, String value) throws BaseStatusCode
	{
        TagUtil.hasAccess(id, "ADSTagDetails");
        try {
            // Resolves the key column through this class's own TableNames enum, giving TAGID.
            Criteria updateCriteria = new Criteria(Column.getColumn("ADSTagDetails", TableNames.valueOf("ADSTagDetails").pkColumn), id, 0);
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSTagDetails");
            updateQuery.setCriteria(updateCriteria);
            updateQuery.setUpdateColumn("TAG_CRITERIA", value);
            DBHandler.getPersistenceObject().update(updateQuery);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating ", e);
            throw BaseStatusCode.getBaseStatusCode(7432);
        }
    }

    /**
     * Adds a note when one is given and replaces the criteria when isEditable is true; either step
     * may be skipped on its own.
     */
    public void editTag(Long tagID, String note, String criteria, boolean isEditable) throws BaseStatusCode
	{
        try {
            String userInfo = TagUtil.getUserInfo();
            DataObject tagNoteDO = new WritableDataObject();
            // The access check sits in this branch, so with no note it is update that performs the
            // check.
            if (note != null && !note.isEmpty()) {
                TagUtil.hasAccess(tagID, "ADSTagDetails");
                Row tagNoteRow = new Row("ADSTagNote");
                tagNoteRow.set("TAGID", tagID);
                tagNoteRow.set("TAG_NOTE", note);
                tagNoteRow.set("ADDED_BY", userInfo);
                tagNoteRow.set("USER_ID",UserHandler.getUserId());
                tagNoteDO.addRow(tagNoteRow);
                DBHandler.getPersistenceObject().add(tagNoteDO);
            }
            // The note has already been added by the time update runs.
            if (isEditable)
                this.update(tagID, criteria);
        }
        catch (DataAccessException dataAccessException) {
            LOGGER.log(Level.SEVERE, "Exception while editing ", dataAccessException);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while editing ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Order matters: the name is validated, then the user's tag count is checked against the
     * feature limit, then the name is checked for a duplicate, and only then are rows written.
     */
    public void addTag(String name, String note, String criteria) throws BaseStatusCode
	{
        try {
            TagUtil.validateTagName(name);
            String userInfo = TagUtil.getUserInfo();
            // Counts only the current user's own tags, whatever their role.
            SelectQuery tagsCountQuery = new SelectQueryImpl(Table.getTable("ADSTagDetails"));
            Criteria tagNameCrit = new Criteria(Column.getColumn("ADSTagDetails", "USER_ID"), UserHandler.getUserId(), 0);
            tagsCountQuery.setCriteria(tagNameCrit);
            long count = DBUtilHandler.getTotalCount(tagsCountQuery);
            TagUtil.validateFeatureLimit(count);
            // Duplicate check is per user: two users may own tags with the same name.
            tagNameCrit = tagNameCrit.and(new Criteria(Column.getColumn("ADSTagDetails", "TAG_NAME"), name, 0));
            DataObject tagNameDO = DBHandler.getPersistenceObject().get("ADSTagDetails", tagNameCrit);

            if (!tagNameDO.isEmpty()) {
                // Raised inside the try, then passed through unchanged by the BaseStatusCode catch
                // below.
                throw BaseStatusCode.getBaseStatusCode(2000, "ads.search.tag.errormsg.duplicate");
            }

            // The tag row and optional note row go in one DataObject so a single add call writes
            // both.
            DataObject tagDO = new WritableDataObject();
            Row tagDetailRow = new Row("ADSTagDetails");
            tagDetailRow.set("TAG_NAME", name);
            tagDetailRow.set("USER_ID", UserHandler.getUserId());
            tagDetailRow.set("TAG_CRITERIA", criteria);
            tagDO.addRow(tagDetailRow);
            if (note != null && userInfo != null && !note.isEmpty()) {
                Row tagNoteRow = new Row("ADSTagNote");
                // The note's TAGID is taken from the new tag row before anything has been written.
                tagNoteRow.set("TAGID", tagDetailRow.get("TAGID"));
                tagNoteRow.set("ADDED_BY", userInfo);
                tagNoteRow.set("TAG_NOTE", note);
                tagNoteRow.set("USER_ID",UserHandler.getUserId());
                tagDO.addRow(tagNoteRow);
            }
            // Written through the persistence layer's add call with both rows at once.
            DBHandler.getPersistenceObject().add(tagDO);
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while adding tag ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while adding tag ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    private String getUserInfo() throws Exception
	{
        String userMail = UserHandler.getUserMail(UserHandler.getUserId());
        return userMail == "" ? UserHandler.getUserDisplayName() : userMail;
    }

    /**
     * Full form for the tag owner's screens: includes IS_EDITABLE, the criteria JSON and the note
     * bodies.
     */
    public JSONObject getTag(Long tagID) throws BaseStatusCode
	{
        return getTag(tagID, false);
    }

    /**
     * With isDataForClient true, IS_EDITABLE and note bodies are left out and the criteria is
     * flattened to text by getCriteriaString.
     */
    public JSONObject getTag(Long tagID, boolean isDataForClient) throws BaseStatusCode
	{
        TagUtil.hasAccess(tagID, "ADSTagDetails");
        JSONObject tag = new JSONObject();
        try {
            Criteria tagCrit = new Criteria(Column.getColumn("ADSTagDetails", "TAGID"), tagID, 0);
            SelectQuery tagQuery = new SelectQueryImpl(Table.getTable("ADSTagDetails"));
            tagQuery.setCriteria(tagCrit);
            // Joins notes on TAGID so the tag and all its notes come back in one read.
            tagQuery.addJoin(new Join("ADSTagDetails", "ADSTagNote", new String[]{"TAGID"}, new String[]{"TAGID"}, 1));
            tagQuery.addSelectColumn(Column.getColumn("ADSTagDetails", "*"));
            tagQuery.addSelectColumn(Column.getColumn("ADSTagNote", "*"));
            DataObject tagDO = DBHandler.getPersistenceObject().get(tagQuery);
            if (tagDO.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(7430, "ads.search.tag.errormsg.notfound");
            }
            Row row = tagDO.getRow("ADSTagDetails");

            // Both ids are compared as strings, so the result holds whether getUserId returns a
            // Long or another type.
            boolean isEditable = UserHandler.isAdmin()||String.valueOf((Long) row.get("USER_ID")).equals(String.valueOf(UserHandler.getUserId()));
            tag.put("TAG_NAME", row.get("TAG_NAME"));
            if(!isDataForClient)
            {
                tag.put("IS_EDITABLE", Boolean.toString(isEditable));
            }
            JSONObject criteria = getCriteriaWithTitle(new JSONObject((String) row.get("TAG_CRITERIA")));
            // The object from getCriteriaWithTitle is sent as is, or turned into text for clients.
            tag.put("CRITERIA", isDataForClient ? getCriteriaString(criteria) : criteria);
            JSONArray notes = new JSONArray();
            if (tagDO.size("ADSTagNote") > 0) {
                Iterator<?> rows = tagDO.getRows("ADSTagNote");
                while (rows.hasNext()) {
                    Row tagRow = (Row) rows.next();
                    JSONObject note = new JSONObject();
                    // Only the author and id of each note are sent to clients.
                    if(!isDataForClient)
                    {
                        note.put("NOTE", tagRow.get("TAG_NOTE"));
                    }
                    note.put("USER", tagRow.get("ADDED_BY"));
                    note.put("NOTE_ID", tagRow.get("NOTE_ID"));
                    notes.put(note);
                }
            }
            // NOTES is present only when at least one note exists.
            if (notes.length() > 0) {
                tag.put("NOTES", notes);
            }
        }
        catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        }
        catch (DataAccessException dataAccessException) {
            LOGGER.log(Level.SEVERE, "Exception while getting tag ", dataAccessException);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting tag ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return tag;
    }

    /**
     * Adds a "title" to each condition of the first group, changing the object passed in; custom
     * field display names win over the resource bundle text for the key.
     */
    public JSONObject getCriteriaWithTitle(JSONObject tagCriteria) throws Exception
	{
        ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
        Map<String, String> customADSFieldsNameMap =  LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();
        // Expects the shape {"crit":[{"crit":[conditions]}]}; only the first group is walked.
        Iterator<Object> critIterator = ((JSONObject) tagCriteria.getJSONArray("crit").get(0)).getJSONArray("crit").iterator();
        while (critIterator.hasNext()) {
            JSONObject crit = (JSONObject) critIterator.next();
            // getOrDefault evaluates its default first, so the bundle lookup runs even for custom
            // fields.
            crit.put("title",customADSFieldsNameMap.getOrDefault(crit.getString("key"), adsResourceBundle.getString(crit.getString("key"))));
        }
        return tagCriteria;
    }

    /**
     * Same first-group path as getCriteriaWithTitle and getCriteriaString, without copying.
     */
    public JSONArray getCriteriaArray(JSONObject criteria) throws JSONException
	{
        return criteria.getJSONArray("crit").getJSONObject(0).getJSONArray("crit");
    }
    
    /**
     * Plain form with English connectors and raw field keys, as used in query replacement.
     */
    public static String getCriteriaString(JSONObject criteria) throws Exception {
        return getCriteriaString(criteria,false);
    }
    
    /**
     * Builds one condition clause per entry joined by AND, with each comma value joined by OR and
     * grouped in parentheses when there are several; e.g. key "user", code 1, value "a,b" gives
     * (user OP "a" OR user OP "b"), where OP is TagUtil.getOperator(1).
     */
    public static String getCriteriaString(JSONObject criteria,boolean isTranslated) throws Exception {
        
        ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
        StringBuilder criteriaString = new StringBuilder();
        Map<String, String> customADSFieldsNameMap =  LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();
        // A criteria without this nesting throws a JSONException, which the callers here pass on.
        JSONArray critArray = criteria.getJSONArray("crit").getJSONObject(0).getJSONArray("crit");
        for (int index = 0; index < critArray.length(); index++) {
            // The connector goes in before every clause but the first, so no trailing AND is left.
            if(criteriaString.length() > 0){
                criteriaString.append(" ").append(isTranslated ? adsResourceBundle.getString("ads.AND"):"AND").append(" ");
            }
            JSONObject critObject = critArray.getJSONObject(index);
            String field = critObject.optString("key",null);
            // When translated, field names come from the custom field map, falling back to the
            // bundle text for the key; operator text is not translated.
            if(isTranslated){
                String customField = customADSFieldsNameMap.get(field);
                if(customField != null){
                    field = customField;
                }else{
                    field = adsResourceBundle.getString(field);
                }
            }
            int operator = critObject.getInt("condi");
            // A missing "value" gives an empty string, which split turns into one empty value.
            String[] values = critObject.optString("value").split(",");
            StringBuilder crit = new StringBuilder();
            for (String value : values) {
                    if (crit.length() > 0) {
                        crit.append(" ").append(isTranslated ? adsResourceBundle.getString("ads.OR"):"OR").append(" ");
                    }
                    // starts/ends with are expressed as an equality with a wildcard
                    if (operator == 3) {
                        // Starts with becomes the equality operator with a trailing * wildcard,
                        // e.g. host OP "srv*".
                        crit.append(field).append(" ");
                        crit.append(TagUtil.getOperator(1)).append(" \"");
                        crit.append(value).append("*\"");
                    }
                    else if (operator == 15) {
                        crit.append(field).append(" ");
                        crit.append(TagUtil.getOperator(1)).append(" \"");
                        crit.append("*").append(value).append("\"");
                    }
                    else {
                        crit.append(field).append(" ");
                        crit.append(TagUtil.getOperator(operator)).append(" \"");
                        crit.append(value).append("\"");
                    }
                }
            // Parentheses only around multi-value clauses, so a single value reads host OP "srv"
            // with no brackets.
            if (values.length > 1) {
                crit.insert(0, "(").append(")");
            }
            criteriaString.append(crit.toString());
        }
        return criteriaString.toString();
    }

    /**
     * Same as the two-argument form with plain tokens.
     */
    public static String getOperator(int condition)
	{
		return getOperator(condition,false);
	}
    /**
     * Maps a condition code to its operator text; codes 3 and 15 give either a bundle key or a
     * plain token, and any other unknown code returns null.
     */
    public static String getOperator(int condition,boolean isTranslated)
	{
    	        String operator = null;
                switch (condition) {
				case 1:
					operator = "=";
					break;
				case 2:
					operator = "!=";
					break;
				case 3:
				    // The translated form returns the bundle key itself; callers must look it up.
				    operator = isTranslated ? "ads.common.condition.starts_with" : "starts_with";
					break;
				case 15:
				    operator = isTranslated ? "ads.common.condition.ends_with" : "ends_with";
					break;
				case 11:
					operator = "<";
					break;
				case 12:
					operator = ">";
					break;
				default:
					break;
			}

        return operator;
    }

    /**
     * Loads the comma-separated log type keys from configuration once and keeps them in
     * logTypeKeys; after the list is filled it is never reloaded.
     */
    private List<String> getLogTypeKeys()
	{
        if (this.logTypeKeys.isEmpty()) {
            String[] logTypeKey = SearchDataFactory.getSearchConfigProperty("ads.search.logtype.keys","").split(",");
            this.logTypeKeys.addAll(Arrays.asList(logTypeKey));
        }
        return this.logTypeKeys;
    }
	
	/**
	 * Looks up one tag name by id with no access check; an unknown id or any failure returns null,
	 * and failures are logged.
	 */
	public static String getTagName(Long tagId) {
	    try {
	    Criteria criteria = new Criteria(Column.getColumn("ADSTagDetails", "TAGID"), tagId,
                0);
	    DataObject dataObject = DBHandler.getPersistenceObject().get("ADSTagDetails",
                criteria);
	    // getRow takes the first ADSTagDetails row, the only one expected for a TAGID.
	    return dataObject.isEmpty() ? null : (String) dataObject.getRow("ADSTagDetails").get("TAG_NAME");
	    }
	    catch (Exception e) {
	        LOGGER.log(Level.SEVERE, "Exception while getTagName", e);
            return null;
        }
	}
}
