/*
 * Turns saved search tags into query text and tests records against them, and also stores, reads,
 * edits and deletes tags and their notes through the persistence layer. A tag row in ADSTagDetails
 * holds a name, an owner and a criteria JSON whose conditions sit under crit[0].crit; notes live
 * in ADSTagNote and are keyed by TAGID. checkAndReplace expands "#name" tokens into bracketed
 * criteria text built by getCriteriaString. addTags parses every tag into TagCriteria objects and
 * tests a field map against them with compare. The user id and admin flag captured in the
 * constructor drive the ownership checks that guard delete, update, getCriteria and
 * getNoteDetails, and failures are logged and rethrown as BaseStatusCode values.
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
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagHandler {
    private static Logger logger = Logger.getLogger(TagHandler.class.getName());
    
    /**
     * Captured once by the constructor; hasAccess, addTag, editTag and getTag compare row owners
     * against this id instead of asking for the current user again.
     */
    private Long userID;
    /**
     * When true, hasAccess skips its query entirely and getTag reports every tag as editable.
     */
    private boolean isAdmin;

    /**
     * Maps a tag name to its raw TAG_CRITERIA string; populateCriteriaForTags fills it and
     * getCriteria(String) reads it, and entries build up across checkAndReplace calls on the same
     * instance.
     */
    private JSONObject tagCriteria = new JSONObject();
    /**
     * Filled lazily by getLogTypeKeys on first use and then reused for the life of the instance.
     */
    private List<String> logTypeKeys = new ArrayList<>();
    /**
     * Cache for loadTagDetailsFrmDB, keyed by TAGID; it stays null until a load finishes, so a
     * failed load is tried again on the next call.
     */
    private LinkedHashMap<Long, TagCriteria> criteriaList = null;
    
    /**
     * Group 1 is "#" plus the whole run of non-whitespace after it, so "#err," captures "#err,"
     * with the comma; callers drop the "#" with substring(1).
     */
    private static final Pattern LOCATE_TAG_NAME = Pattern.compile("(#(?:[^\\s]+))"); 

    /**
     * Read once when the class loads, with a default of 20; addTag refuses a new tag once the
     * current user already owns this many. A non-numeric property value makes Long.parseLong fail
     * during class initialisation.
     */
    private static final long MAX_TAG_LIMIT = Long.parseLong(ObjectFactory.getServiceProperty("ads.search.tag.max_limit", "20"));
    
    /**
     * Each constant's name() is used as the table name, pkColumn is the key that hasAccess, delete
     * and update match on, and userIdColumn is the owner column that hasAccess checks. Any other
     * table name makes valueOf throw, and the callers' catch blocks turn that into a status code.
     */
    private static enum TableNames {
        ADSTagDetails("TAGID", "USER_ID"),ADSTagNote("NOTE_ID", "USER_ID"); 
        
        private final String pkColumn;
        private final String userIdColumn;
        
        TableNames(String pkColumn, String userIdColumn) {
            this.pkColumn = pkColumn;
            this.userIdColumn = userIdColumn;
        }
    }
    
    /**
     * Reads the current user's id and admin flag a single time, so every later check on this
     * instance uses those values.
     */
    public TagHandler() throws Exception {
        userID = UserHandler.getUserId();
        isAdmin = UserHandler.isAdmin();
    }
    
    /**
     * 
     * @param query
     * @return criteria if tag names found in query else passed query
     * @throws BaseStatusCode
     * @throws JSONException 
     */
    public String checkAndReplace(String query) throws BaseStatusCode, JSONException {
        logger.log(Level.INFO, "Initial query: {0}", query);
        // Collects the names from the first pass so that one database query can fetch all of their
        // criteria.
        JSONArray tagNames = new JSONArray();
        // Splits on " AND" or " OR" (leading space, case-sensitive) so each operand can be tested
        // on its own; every "#name" token inside an operand is collected for the lookup.
        String[] queries = query.split(" AND| OR");
        for (int i = 0; i < queries.length; i++) {
           Matcher m = LOCATE_TAG_NAME.matcher(queries[i].trim());
           // find() also collects a tag embedded with other words, so "#a foo" yields "a", which
           // the find() loop below then rewrites.
           while(m.find()) {
             tagNames.put(m.group(1).substring(1).trim());
           }
        }
        // This must run before the replace loop, which reads tagCriteria through
        // getCriteria(String).
        populateCriteriaForTags(tagNames);
        // The second pass runs over the unsplit query and swaps each token in place. For example,
        // if tag err holds user = a, then "#err AND host = x" becomes ( user = "a" ) AND host = x.
        Matcher m = LOCATE_TAG_NAME.matcher(query);
        StringBuffer sb = new StringBuffer();
        while(m.find()) {
           String tagName = m.group(1);
            String criteria = getCriteria(tagName.substring(1).trim());
            // quoteReplacement stops any "$" or "\" in the criteria text from being read by
            // appendReplacement as a group reference or an escape.
            m.appendReplacement(sb, Matcher.quoteReplacement(criteria));
        }
        // appendTail copies the text after the last token; without it the end of the query would
        // be lost.
        m.appendTail(sb);
        query = sb.toString();
        logger.log(Level.INFO, "Replaced query: {0}", query);
        return query;
    }
    
    /**
     * Loads TAG_NAME and TAG_CRITERIA for the given names from tags of every owner; a name with no
     * row simply adds no entry.
     */
    private void populateCriteriaForTags(JSONArray tagNames) throws BaseStatusCode {
        try {
            SelectQuery tagQuery = new SelectQueryImpl(Table.getTable(TableNames.ADSTagDetails.name()));
            tagQuery.addSelectColumn(Column.getColumn(TableNames.ADSTagDetails.name(), "*"));
            // The name filter is added only for a non-empty list, so a query with no "#" tokens
            // reads the whole table.
            if(tagNames.length() > 0) {
                Criteria tagNameCrit = new Criteria(Column.getColumn(TableNames.ADSTagDetails.name(), "TAG_NAME"), JSONUtil.getStringArray(tagNames), 8);
                tagQuery.setCriteria(tagNameCrit);
            }
            DataObject tagsDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(tagQuery);
            if(!tagsDO.isEmpty()) {
                Iterator<?> tagIterator = tagsDO.getRows(TableNames.ADSTagDetails.name());
                while(tagIterator.hasNext()) {
                    Row tagRow = (Row) tagIterator.next();
                    // A later row with the same TAG_NAME overwrites an earlier one, because names
                    // are the keys here.
                    tagCriteria.put((String)tagRow.get("TAG_NAME"), (Object)tagRow.get("TAG_CRITERIA"));
                }
            }
        }
        catch(DataAccessException dataAccessException) {
            // This DataAccessException clause has to stay ahead of the Exception clause below,
            // which would otherwise catch it first.
            logger.log(Level.SEVERE, "Exception while poupalting tagCriteria ", dataAccessException);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while poupalting tagCriteria ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
    
    private String getCriteria(String tagName) throws JSONException {
        // Returns the stored criteria as bracketed text, so it binds as a single operand inside
        // the surrounding AND/OR. A name missing from tagCriteria becomes "888" followed by the
        // name, so "#nosuch" turns into "888nosuch".
        if(tagCriteria.has(tagName)) {
            // The stored text is parsed again on every expansion, so a query that repeats "#err"
            // parses its criteria twice.
            JSONObject criteria = new JSONObject(tagCriteria.optString(tagName, new JSONObject().toString()));
            return "( " +getCriteriaString(criteria)+ " )";
        }
        return "888"+tagName;
    }
    
    /**
     *Do check whether the tableName given tagID has access or not
     * 
     */
    private void hasAccess(Long tagId, String tableName) throws BaseStatusCode
    {
        try {
            // Admins pass without a query. Anyone else needs a row whose primary key is tagId and
            // whose owner column is this instance's userID; otherwise 7426 is thrown.
            if(!isAdmin)
            {
                // valueOf throws for a table name outside TableNames, and the generic catch below
                // reports that as 65535.
                Criteria tagCrit = new Criteria(Column.getColumn(tableName,TableNames.valueOf(tableName).pkColumn), tagId, 0);
                tagCrit = tagCrit.and(Column.getColumn(tableName, TableNames.valueOf(tableName).userIdColumn), userID, 0);
                SelectQuery tagQuery = new SelectQueryImpl(Table.getTable(tableName));
                tagQuery.addSelectColumn(Column.getColumn(tableName,"*"));
                tagQuery.setCriteria(tagCrit);
                DataObject tagsDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(tagQuery);
                if(tagsDO.isEmpty()) {
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }
            }
        }
        catch (BaseStatusCode baseStatusCode) {
            // Rethrown unchanged so that the 7426 from the empty-result check is not replaced by
            // 65535 in the generic clause.
            throw baseStatusCode;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking Access ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
    /**
     * Parsed form of one tag's condition list, grouped by trimmed field key; addTags needs every
     * condition in it to match before it reports the tag.
     */
    public class TagCriteria {
        
        /**
         * Maps each key to its conditions in input order. HashMap keeps no order between keys, so
         * addTags may test keys in any order, which only changes which mismatch ends the loop.
         */
        private HashMap<String, List<ValueAndComparator>> store = new HashMap<>();
        private String tagName;
        private long tagId;
        
        /**
         * Each element needs "key", "value" and "condi"; a missing one throws JSONException from
         * get, and a key or value that is not a String fails the cast. Entries whose keys match
         * after trimming, such as "host " and "host", go into one list.
         */
        TagCriteria(JSONArray crtArray, String tagName, long tagId) throws JSONException {
            this.tagName = tagName;
            this.tagId = tagId;
            for (int index = 0; index < crtArray.length(); index++)
            {
                JSONObject tagCrit = crtArray.getJSONObject(index);
                String fieldName = (String) tagCrit.get("key");
                String fieldValue = (String) tagCrit.get("value");
                // condi is cast to a boxed Integer, so a comparator stored as the JSON string "1"
                // fails with ClassCastException.
                int comparator = ((Integer) tagCrit.get("condi")).intValue();
                if (!store.containsKey(fieldName.trim()))
                {
                    List<ValueAndComparator> holders = new ArrayList<ValueAndComparator>();
                    holders.add(new ValueAndComparator(fieldValue.trim(), comparator));
                    store.put(fieldName.trim(), holders);
                }
                else
                {
                    List<ValueAndComparator> holders = store.get(fieldName.trim());
                    holders.add(new ValueAndComparator(fieldValue.trim(), comparator));
                }
            }
        }
        
        /**
         * Returns a live iterator over the store's entries; addTags walks it once for each tag.
         */
        public Iterator<Map.Entry<String, List<ValueAndComparator>>> getCriteria()
        {
            return store.entrySet().iterator();
        }
        
        private String getTagName()
        {
            return tagName;
        }
        
        public long getID()
        {
            return tagId;
        }
    }
    
    
    /**
     * One condition: the raw comma-separated value and its numeric comparator code.
     */
    public class ValueAndComparator {
        
        String value;
        int comparator;
        String strComparator;
        
        ValueAndComparator(String value, int comparator) {
            this.value = value;
            this.comparator = comparator;
            // strComparator is set only for codes 1, 2, 3, 11, 12 and 15 and stays null for any
            // other code; compare switches on the int code, not on this text.
            switch (comparator)
            {
                case 1: // Equals
                    strComparator = "=";
                    break;
                case 2: // Non Equals
                    strComparator = "!=";
                    break;
                case 3: // Start With
                    strComparator = "starts with";
                    break;
                case 11: //Less Than
                    strComparator = "<";
                    break;
                case 12: //Greater Than
                    strComparator = ">";
                    break;
                case 15: //End with
                    strComparator = "ends with";
                    break;
            }
        }
        
        String[] getValue()
        {
            // Splits on every comma with no trimming, so "a, b" yields "a" and " b", and " b" does
            // not equal "b" under code 1.
            return value.split(",");
        }
        
        int getComparator()
        {
            return comparator;
        }
    }
    
    /**
     * Parses every ADSTagDetails row, whatever its owner, into TagCriteria keyed by TAGID in row
     * order. The map is built aside and assigned only after all rows succeed, so one malformed
     * criteria JSON leaves the cache unset and surfaces as 65535.
     */
    public LinkedHashMap<Long, TagCriteria> loadTagDetailsFrmDB() throws BaseStatusCode {
        if(criteriaList == null) {
            LinkedHashMap<Long, TagCriteria> criteriaLists = new LinkedHashMap<Long, TagCriteria> ();
            try {
                Table table = Table.getTable(TableNames.ADSTagDetails.name());
                SelectQueryImpl sql = new SelectQueryImpl(table);
                sql.addSelectColumn(Column.getColumn(TableNames.ADSTagDetails.name(), "*"));
                DataObject tagDetailsDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(sql);
                if(!tagDetailsDO.isEmpty()) {
                    Iterator<?> rows = tagDetailsDO.getRows(TableNames.ADSTagDetails.name());
                    while(rows.hasNext()) {
                        Row tagRow = (Row) rows.next();
                        String criteriaString = (String) tagRow.get("TAG_CRITERIA");
                        String tagName = (String) tagRow.get("TAG_NAME");
                        Long tagID = (Long) tagRow.get("TAGID");
                        // getCriteriaArray needs the conditions at crit[0].crit; any other shape
                        // throws JSONException.
                        criteriaLists.put(tagID, new TagCriteria(getCriteriaArray(new JSONObject(criteriaString)), tagName, tagID));
                    }
                }
                criteriaList = criteriaLists;
            }
            catch(DataAccessException dataAccessException){
                logger.log(Level.SEVERE, "Exception while loading tags ", dataAccessException);
                throw BaseStatusCode.getBaseStatusCode(7429);
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while loading tags ", e);
                throw BaseStatusCode.getBaseStatusCode(65535);
            }
        }
        return criteriaList;
    }
    
    /**
     * 
     * @param fieldVsValue Contains the field name as key and its corresponding value as objects
     * @return
     * @throws BaseStatusCode
     * @throws JSONException 
     */
    public JSONArray addTags(JSONObject fieldVsValue) throws BaseStatusCode, JSONException {
        JSONArray tagsList = new JSONArray();
        // Uses the cached tag set, so tags created after the first load on this instance are not
        // seen here.
        LinkedHashMap<Long, TagCriteria> criteriaList = loadTagDetailsFrmDB();
        Collection<TagCriteria> criteriaAsCollection = criteriaList.values();
        List<String> logtypeKeys = getLogTypeKeys();
        // A tag is reported only if all of its conditions hold; one failing condition stops the
        // remaining checks for that tag.
        for(TagCriteria crtObj : criteriaAsCollection) {
            boolean isMatched = true;
            logger.log(Level.INFO, "Adding tag : {0}", crtObj.getTagName());
            Iterator<Map.Entry<String, List<ValueAndComparator>>> itr = crtObj.getCriteria();
            // Checking isMatched here ends the key loop as soon as one condition fails.
            while (itr.hasNext() && isMatched) {
                Map.Entry<String, List<ValueAndComparator>> e = itr.next();
                List<ValueAndComparator> holders = e.getValue();
                // Conditions on the same key are ANDed, while the comma-separated values inside
                // one condition are alternatives that compare tests.
                for (ValueAndComparator holder : holders)
                {
                    String logTypeKey = e.getKey();
                    String valueFromMap = null;
                    // "logtype" is resolved through the configured key list, and the first
                    // configured key present in fieldVsValue supplies the value. With keys
                    // "evt,type" and only "type" present, type's value is used.
                    if(logTypeKey.equals("logtype")) {
                        for(int index = 0; index < logtypeKeys.size(); index++) {
                            if(fieldVsValue.has(logtypeKeys.get(index))) {
                                valueFromMap = String.valueOf(fieldVsValue.get(logtypeKeys.get(index)));
                                break;
                            }
                        }
                    }
                    else {
                        valueFromMap = fieldVsValue.has(logTypeKey) ? String.valueOf(fieldVsValue.get(logTypeKey)) : null;
                    }
                    // A missing field is compared as "-", so a not-equals condition can still
                    // match and compare's null branch is never reached from here.
                    if(valueFromMap == null) {
                        valueFromMap = "-";
                    }
                    
                    // Search highlight markers are stripped so that a highlighted value compares
                    // as its plain text.
                    valueFromMap = valueFromMap.replace(ObjectFactory.getServiceProperty("ads.search.result.highlight.starttag", ""), "");
                    valueFromMap = valueFromMap.replace(ObjectFactory.getServiceProperty("ads.search.result.highlight.endtag", ""), "");
                    boolean match = compare(valueFromMap, holder.getValue(), holder.getComparator());
                    logger.log(Level.INFO, "value from map : {0}, value {1}, comparator {2}, match : {3} for key : {4}", new Object[]
                    {
                        valueFromMap, holder.getValue().toString(), holder.getComparator(), match, logTypeKey
                    });
                    // break only leaves the condition loop; setting isMatched to false is what
                    // stops the key loop.
                    if (!match)
                    {
                        isMatched = false;
                        break;
                    }
                }
            }
            // Each matching tag adds a {"NAME", "ID"} object, in the order the tags were loaded.
            if(isMatched) {
                JSONObject tag = new JSONObject();
                tag.put("NAME", crtObj.getTagName());
                tag.put("ID", crtObj.tagId);
                JSONArray notes = new JSONArray();
                tagsList.put(tag);
            }
        }
        return tagsList;
    }
    
    /**
     * Codes 1, 2, 3 and 15 return true as soon as valueFromMap satisfies the comparator against
     * any one of givenValues. Codes 11 and 12 use only the first value, and any other code gives
     * false.
     */
    private boolean compare(String valueFromMap, String givenValues[], int comparator) {
        if(valueFromMap == null)
        {
            return false;
        }
        boolean toReturn = false;
        // Equals is case-sensitive, but starts-with and ends-with compare lower-cased text, so
        // "Error.log" ends with "LOG" yet does not equal "error.log".
        String valueFromMapInLowerCase = valueFromMap.toLowerCase();
        switch (comparator)
        {
            case 1: // Equals
                for (String toCompareWith : givenValues)
                {
                    if (valueFromMap.equals(toCompareWith))
                    {
                        return true;
                    }
                }
                break;
            case 2: // Not Equals
                for (String toCompareWith : givenValues)
                {
                    if (!valueFromMap.equals(toCompareWith))
                    {
                        return true;
                    }
                }
                break;
            case 3: // Start With
                for(String toCompareWith : givenValues) 
                { 
                    if (valueFromMapInLowerCase.startsWith(toCompareWith.toLowerCase()))
                        return true;
                }
                break;
            case 11: // Less Than
                // Only givenValues[0] counts here, so with "5,100" the value is tested against 5
                // alone.
                String givenValue = givenValues[0];
                try
                {
                    // Numeric comparison when both sides parse as long. Otherwise it falls back to
                    // lexicographic order, where "10" < "9".
                    toReturn = Long.parseLong(valueFromMap) < Long.parseLong(givenValue);
                }
                catch (Exception exp)
                {
                    toReturn = valueFromMap.compareTo(givenValue) < 0;
                }
               return toReturn;
            // Same rule as less-than: "15" > "9" is true because both parse as numbers, while
            // "abc" > "b" falls back to string order and is false.
            case 12: // Greater than
                givenValue = givenValues[0];
                try
                {
                    toReturn = Long.parseLong(valueFromMap) > Long.parseLong(givenValue);
                }
                catch (Exception exp)
                {
                    toReturn = valueFromMap.compareTo(givenValue) > 0;
                }
                return toReturn;
            case 15: // End With
                for(String toCompareWith : givenValues) 
                { 
                    if (valueFromMapInLowerCase.endsWith(toCompareWith.toLowerCase()))
                        return true;
                }
                break;
        }
        return toReturn;
    }
    
    /**
     * Returns an iterator over rows that hold only TAG_NAME and TAGID, for every tag of every
     * owner; no access check is made.
     */
    public Iterator<?> getAllTagNames() throws BaseStatusCode {
        Iterator<?> tagNames = null;
        try {
            SelectQuery tableDetailsQuery = new SelectQueryImpl(Table.getTable(TableNames.ADSTagDetails.name()));
            tableDetailsQuery.addSelectColumn(Column.getColumn(TableNames.ADSTagDetails.name(), "TAG_NAME"));
            tableDetailsQuery.addSelectColumn(Column.getColumn(TableNames.ADSTagDetails.name(), "TAGID"));
            DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(tableDetailsQuery);
            tagNames = dataObject.getRows(TableNames.ADSTagDetails.name());
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting all tagNames ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return tagNames;
    }
    
    /**
     * 
     * @return JSONArray object contains the name of the tags
     * @throws BaseStatusCode
     */
    public JSONArray getTagNamesArray() throws BaseStatusCode {
        logger.log(Level.INFO, "Getting tags name list");
        Iterator<?> tagNames = getAllTagNames();
        JSONArray tagNameArray = new JSONArray();
        while(tagNames.hasNext()) {
            Row tagName = (Row) tagNames.next();
            tagNameArray.put(tagName.get("TAG_NAME")); 
        }
        return tagNameArray;
    }
    /**
     * hasAccess runs outside the try, so its 7426 or 65535 reaches the caller unchanged, while any
     * failure of the delete itself becomes 7433.
     */
    public void delete(Long id, String tableName) throws BaseStatusCode { 
        hasAccess(id, tableName);
        try {
            // The rows to delete are chosen by the table's primary key column from TableNames.
            Criteria deleteCrt = new Criteria(Column.getColumn(tableName, TableNames.valueOf(tableName).pkColumn), id, 0);
            DBHandler.getPersistenceObject().delete(deleteCrt);
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting ", e);
            throw BaseStatusCode.getBaseStatusCode(7433);
        }
    }
    
    public JSONObject getCriteria(Long tagId) throws BaseStatusCode {
        // Access is checked first. A missing row raises 7429, which the first catch passes on
        // unchanged, and the stored TAG_CRITERIA text is returned parsed as JSON.
        hasAccess(tagId,TableNames.ADSTagDetails.name());
        try {
            SelectQuery tagCritQuery = new SelectQueryImpl(Table.getTable("ADSTagDetails"));
            tagCritQuery.addSelectColumn(Column.getColumn(TableNames.ADSTagDetails.name(), "*"));
            tagCritQuery.setCriteria(new Criteria(Column.getColumn(TableNames.ADSTagDetails.name(), "TAGID"), tagId, 0));
            DataObject tagCritDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(tagCritQuery);
            if(tagCritDO.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(7429);
            }
            Row tagRow = tagCritDO.getRow(TableNames.ADSTagDetails.name());
            // Only the criteria is returned; the name, owner and notes are not part of the result.
            return new JSONObject((String) tagRow.get("TAG_CRITERIA"));
        }
        catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        }
        catch(DataAccessException e) {
            logger.log(Level.SEVERE, "Exception while getting tag criteria  ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting tag criteria  ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
    
    public JSONArray getNoteDetails(Long tagId) throws BaseStatusCode {
        // Access is checked against the tag itself, in ADSTagDetails, before its notes are read.
        hasAccess(tagId,TableNames.ADSTagDetails.name());
        try {
            JSONArray notes = new JSONArray();
            SelectQuery notesQuery = new SelectQueryImpl(Table.getTable(TableNames.ADSTagNote.name()));
            notesQuery.addSelectColumn(Column.getColumn(TableNames.ADSTagNote.name(), "*"));
            notesQuery.setCriteria(new Criteria(Column.getColumn(TableNames.ADSTagNote.name(), "TAGID"), tagId, 0));
            DataObject notesDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(notesQuery);
            // A tag with no notes raises 7430 instead of returning an empty array.
            if(notesDO.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(7430);
            }
            Iterator tagNotesRows = notesDO.getRows(TableNames.ADSTagNote.name());
            while(tagNotesRows.hasNext()) {
                Row tagNotesRow = (Row) tagNotesRows.next();
                JSONObject note = new JSONObject();
                // Each note row becomes {NOTE, USER, NOTE_ID}, with ADDED_BY shown as USER.
                note.put("NOTE" , (Object) tagNotesRow.get("TAG_NOTE"));
                note.put("USER", (Object) tagNotesRow.get("ADDED_BY"));
                note.put("NOTE_ID", (Object) tagNotesRow.get("NOTE_ID"));
                notes.put(note);
            }
            return notes;
        }
        catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        }
        catch(DataAccessException e) {
            logger.log(Level.SEVERE, "Exception while getting note ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting note ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
    
    
    public void update(Long id, String tableName, String cloumnName, String value) throws BaseStatusCode {
        // The access check runs before the update, and its status reaches the caller as is; any
        // failure inside the try becomes 7432.
        hasAccess(id, tableName);
        try {
            Criteria updateCriteria = new Criteria(Column.getColumn(tableName,TableNames.valueOf(tableName).pkColumn), id, 0);
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            updateQuery.setCriteria(updateCriteria);
            // The column name and value go to UpdateQuery as given, with only the target row
            // limited by the primary key.
            updateQuery.setUpdateColumn(cloumnName, value);
            ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().update(updateQuery);
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating ", e);
            throw BaseStatusCode.getBaseStatusCode(7432);
        }
    }
    
    public void editTag(Long tagID, String note, String userInfo, String criteria, boolean isEditable) throws BaseStatusCode {
        try {
            // userInfo must equal the current display name, otherwise 7427 is thrown; a null
            // userInfo throws NullPointerException, which is reported as 65535.
            if (!(userInfo).equals(UserHandler.getUserDisplayName())) {
                throw BaseStatusCode.getBaseStatusCode(7427, "ads.search.tag.errormsg.invalid_username");
            }
            DataObject tagNoteDO = DataAccess.constructDataObject();
            // A non-empty note is stored as its own ADSTagNote row, owned by this user, before any
            // criteria change is made.
            if (note != null && !note.equals("")) {
                Row tagNoteRow = new Row(TableNames.ADSTagNote.name());
                tagNoteRow.set("TAGID", tagID);
                tagNoteRow.set("TAG_NOTE",  note);
                tagNoteRow.set("ADDED_BY", userInfo);
                tagNoteRow.set("USER_ID", userID);
                tagNoteDO.addRow(tagNoteRow);
                ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().add(tagNoteDO);
            }
            // The criteria is replaced only when isEditable is set, through update, which applies
            // its own access check.
            if (isEditable) {
                update(tagID, TableNames.ADSTagDetails.name(), "TAG_CRITERIA", criteria);
            }
        }
        catch(DataAccessException dataAccessException) {
            logger.log(Level.SEVERE, "Exception while editing ", dataAccessException);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch(BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while editing ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
    
    
    /**
     * 
     * @param name
     * @param note
     * @param userInfo
     * @param criteria
     * @throws BaseStatusCode
     */
    public void addTag(String name, String note, String userInfo, String criteria) throws BaseStatusCode {
        try {
            // The name is validated first; a null name passes the empty check, then fails on
            // length() and surfaces as 65535.
            validateTagName(name);
            if(!(userInfo).equals(UserHandler.getUserDisplayName())) {
                throw BaseStatusCode.getBaseStatusCode(7427,"ads.search.tag.errormsg.invalid_username");
            }
            // Counts only this user's tags, so with the default limit of 20 a user who already
            // owns 20 tags gets 7431.
            SelectQuery tagsCountQuery = new SelectQueryImpl(Table.getTable(TableNames.ADSTagDetails.name()));
            Criteria tagNameCrit = new Criteria(Column.getColumn(TableNames.ADSTagDetails.name(), "USER_ID"), userID, 0);
            tagsCountQuery.setCriteria(tagNameCrit);
            if(DBUtilHandler.getTotalCount(tagsCountQuery) >= MAX_TAG_LIMIT) {
                throw BaseStatusCode.getBaseStatusCode(7431, "ads.search.tag.errormsg.limit_exceeded");
            }
            
            // The duplicate check reuses the owner filter, so a tag with the same name owned by
            // another user does not block this one.
            tagNameCrit = tagNameCrit.and(new Criteria(Column.getColumn(TableNames.ADSTagDetails.name(), "TAG_NAME"), name, 0,false));
            DataObject tagNameDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(TableNames.ADSTagDetails.name(), tagNameCrit);
            if(!tagNameDO.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(2000, "ads.search.tag.errormsg.duplicate");
            }
            // The detail row and the optional note row go into one DataObject and are stored by a
            // single add call.
            DataObject tagDO = DataAccess.constructDataObject();
            Row tagDetailRow = new Row(TableNames.ADSTagDetails.name());
            tagDetailRow.set("TAG_NAME", name);
            tagDetailRow.set("USER_ID", userID);
            tagDetailRow.set("TAG_CRITERIA", criteria);
            tagDO.addRow(tagDetailRow);
            // A note is attached only when it and userInfo are non-null and the note is not empty.
            if(note != null && userInfo != null && !note.equals("")) {
                Row tagNoteRow = new Row(TableNames.ADSTagNote.name());
                tagNoteRow.set("TAGID", tagDetailRow.get("TAGID"));
                tagNoteRow.set("ADDED_BY", userInfo);
                tagNoteRow.set("TAG_NOTE", note);
                tagNoteRow.set("USER_ID", userID);
                tagDO.addRow(tagNoteRow);
            }
            ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().add(tagDO);
        }
        catch(DataAccessException e) {
            logger.log(Level.SEVERE, "Exception while adding tag ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding tag ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
    
    private void validateTagName(String tagName) throws BaseStatusCode {
        // Rejects an empty name, a name longer than 30 characters (31 fails, 30 passes) and any
        // match of SearchUtil.LOCATE_SPL_CHAR, each with 7427 and its own message key.
        if("".equals(tagName)) {
            throw BaseStatusCode.getBaseStatusCode(7427,"ads.search.tag.errormsg.empty_name");
        }
        if(tagName.length() > 30) {
            throw BaseStatusCode.getBaseStatusCode(7427,"ads.search.tag.errormsg.nameislarger");
        }
        Matcher m = SearchUtil.LOCATE_SPL_CHAR.matcher(tagName);
        if(m.find()) {
            throw BaseStatusCode.getBaseStatusCode(7427,"ads.search.tag.errormsg.hassplchar");
        }
    }
    
    /**
     * 
     * @param tagID
     * @return
     * @throws BaseStatusCode
     */
    public JSONObject getTag(Long tagID) throws BaseStatusCode {
        // Returns the server-side form, which includes IS_EDITABLE, the criteria as JSON and the
        // note text.
        return getTag(tagID, false);
    }
    
    /**
     * 
     * @param tagID
     * @param isDataForClient whether this is going to client site or server
     * @return
     * @throws BaseStatusCode
     */
    public JSONObject getTag(Long tagID, boolean isDataForClient) throws BaseStatusCode {
        
        JSONObject tag = new JSONObject();
        try{
            Criteria tagCrit = new Criteria(Column.getColumn(TableNames.ADSTagDetails.name(), "TAGID"), tagID, 0);
            SelectQuery tagQuery = new SelectQueryImpl(Table.getTable(TableNames.ADSTagDetails.name()));
            tagQuery.setCriteria(tagCrit);
            tagQuery.addJoin(new Join(TableNames.ADSTagDetails.name(),TableNames.ADSTagNote.name(),new String[] {"TAGID"},new String[] {"TAGID"},1));
            tagQuery.addSelectColumn(Column.getColumn(TableNames.ADSTagDetails.name(), "*"));
            tagQuery.addSelectColumn(Column.getColumn(TableNames.ADSTagNote.name(), "*"));
            DataObject tagDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(tagQuery);
            // An empty result means no tag row has this id, so 7430 with the not-found message is
            // thrown.
            if(tagDO.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(7430, "ads.search.tag.errormsg.notfound");
            }
            // Only the first ADSTagDetails row in the result is read for the tag's fields.
            Row row = tagDO.getRow(TableNames.ADSTagDetails.name());
            // Owner ids are compared as strings; admins can edit any tag.
            boolean isEditable = isAdmin || String.valueOf((Long)row.get("USER_ID")).equals(String.valueOf(userID)); 
            tag.put("TAG_NAME", (Object)row.get("TAG_NAME") );
            // For client data IS_EDITABLE and the note bodies are left out, and the criteria is
            // sent as query text from getCriteriaString instead of raw JSON.
            if(!isDataForClient) {
                tag.put("IS_EDITABLE", Boolean.toString(isEditable));
            }
            JSONObject criteria = new JSONObject((String)row.get("TAG_CRITERIA")); 
            tag.put("CRITERIA", isDataForClient ? getCriteriaString(criteria) : criteria); 
            JSONArray notes = new JSONArray();
            // The size check keeps the loop from running for tags that have no note rows.
            if(tagDO.size(TableNames.ADSTagNote.name()) > 0) {
                Iterator<?> rows = tagDO.getRows(TableNames.ADSTagNote.name());
                while(rows.hasNext()) {
                    Row tagRow = (Row) rows.next();
                    JSONObject note = new JSONObject();
                    if(!isDataForClient) {
                        note.put("NOTE" , (Object) tagRow.get("TAG_NOTE"));
                    }
                    note.put("USER", (Object) tagRow.get("ADDED_BY"));
                    note.put("NOTE_ID", (Object) tagRow.get("NOTE_ID"));
                    notes.put(note);
                }
            }
            // NOTES is omitted, rather than sent empty, when the tag has no notes.
            if(notes.length() > 0) {
                tag.put("NOTES", notes);
            }
            return tag;
        }catch(BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        }catch(DataAccessException dataAccessException) {
            logger.log(Level.SEVERE, "Exception while getting tag ", dataAccessException);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting tag ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
    
    
    public JSONArray getCriteriaArray(JSONObject criteria) throws JSONException {
        // Returns the inner condition list at crit[0].crit; any other shape throws JSONException.
        // getCriteriaString and TagCriteria read the same path.
        return criteria.getJSONArray("crit").getJSONObject(0).getJSONArray("crit");
    }
    
    /**
     * Joins conditions with AND and a condition's comma-separated values with OR, bracketing only
     * groups with more than one value. For example, user with code 1 and "a,b" plus host with code
     * 3 and "x" gives (user = "a" OR user = "b") AND host = "x*".
     */
    public static String getCriteriaString(JSONObject criteria) throws JSONException {
        StringBuilder criteriaString = new StringBuilder();
        JSONArray critArray = criteria.getJSONArray("crit").getJSONObject(0).getJSONArray("crit");
        for(int index = 0; index < critArray.length(); index++) {
            if(criteriaString.length() > 0) {
                criteriaString.append(" AND ");
            }
            JSONObject critObject = critArray.getJSONObject(index);
            String field = critObject.optString("key",null);
            int operator = critObject.getInt("condi");
            String[] values = critObject.optString("value").split(",");
            StringBuilder crit = new StringBuilder();
            for(int i=0;i<values.length;i++) {
                if(crit.length()>0) {
                    crit.append(" OR ");
                }
                // Starts-with and ends-with are written as "=" with a trailing or a leading "*"
                // wildcard, not with their own operator words.
                if (operator == 3)
                {
                    crit.append(field+" ") ;
                    crit.append(getOperator(1)+" \"");
                    crit.append(values[i]+"*\"");
                }
                else if(operator == 15){
                    crit.append(field+" ") ;
                    crit.append(getOperator(1)+" \"");
                    crit.append("*"+values[i]+"\"");
                }
                else
                {
                    crit.append(field+" ") ;
                    crit.append(getOperator(operator)+" \"");
                    crit.append(values[i]+"\"");
                }    
            }
            if(values.length >1){
                crit.insert(0, "(").append(")");
            }
            criteriaString.append(crit.toString());
        }
        return criteriaString.toString();
    }
    
    /**
     * Maps a comparator code to its query operator and returns null for any other code;
     * getCriteriaString never asks it for 3 or 15.
     */
    public static String getOperator(int condition){
        String operator = null ;
        switch (condition)
        {
            case 1:
                operator = "=" ;
                break;
            case 2:
                operator = "!=";
                break;
            case 3:
                operator = "starts_with" ;
                break;
            case 11:
                operator = "<"; 
                break;
            case 12:
                operator = ">"; 
                break;
            case 15:
                operator = "ends_with"; 
                break;    
        }
        return operator;
    }
    private List<String> getLogTypeKeys() {
        // Splits ads.search.logtype.keys on commas without trimming and caches the parts; the list
        // is refilled only while it is empty.
        if(logTypeKeys.isEmpty()) {
            String[] logTypeKey = ObjectFactory.getServiceProperty("ads.search.logtype.keys", "").split(",");
            for (String key : logTypeKey) {
                logTypeKeys.add(key);
            }
        }
        return logTypeKeys;
    }
    /**
     * Static lookup with no access check; it returns null when no row has this id or on any
     * exception, which is logged only at INFO.
     */
    public static String getTagName(Long tagId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(TableNames.ADSTagDetails.name(), "TAGID"), tagId, 0);
            DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(TableNames.ADSTagDetails.name(), criteria);
            return dataObject.isEmpty() ? null : (String) dataObject.getRow(TableNames.ADSTagDetails.name()).get("TAG_NAME");
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while getTagName", e);
            return null;
        } 
    }
}
