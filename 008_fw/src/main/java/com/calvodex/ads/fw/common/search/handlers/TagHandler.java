/*
 * Manages saved search tags, where each tag row holds a name, an owner and a JSON criteria
 * document, with optional notes in a second table. Tags are used in two directions.
 * checkAndReplace rewrites '#name' tokens in a search query into the tag's criteria text, and
 * addTags checks every stored tag's criteria against one result record to list the tags it
 * satisfies. The other public methods create, read, edit and delete tags and notes, several of
 * them checking ownership for non-admins, and criteria JSON is rendered by the shared static
 * getCriteriaString. The caller's identity and admin flag are fixed when an instance is built, and
 * tag data loaded by an instance is cached on it.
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
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * TagHandler Class used to handle the tags operations
 */
public class TagHandler {

    private static Logger logger = Logger.getLogger(TagHandler.class.getName());
    
    /**
     * Caller's id and admin flag, read once in the constructor. They drive the ownership check,
     * the IS_EDITABLE flag and the USER_ID written on new rows.
     */
    private Long userID;
    private boolean isAdmin;
    /**
     * Maps tag name to raw TAG_CRITERIA JSON text. It is filled by populateCriteriaForTags and
     * read by getCriteria(String). Entries are only ever added, so names loaded by an earlier
     * checkAndReplace call on this instance stay available.
     */
    private JSONObject tagCriteria = new JSONObject();
    /**
     * Configured field names that may carry the log type, filled lazily by getLogTypeKeys.
     */
    private List<String> logTypeKeys = new ArrayList<>();
    /**
     * Per-instance cache of every tag's parsed criteria keyed by TAGID. It stays null until
     * loadTagDetailsFrmDB completes without error.
     */
    private LinkedHashMap<Long,TagCriteria> criteriaList = null;
    
    /**
     * Matches '#' followed by one or more non-whitespace characters, so group 1 keeps the '#' and
     * any trailing punctuation. In "(#errs)" it captures "#errs)".
     */
    private static final Pattern LOCATE_TAG_NAME = Pattern.compile("(#(?:[^\\s]+))");
    /**
     * Fallback cap used by validateFeatureLimit when the feature-limit adapter is off. It is read
     * once at class load and defaults to Integer.MAX_VALUE. A non-numeric property value makes
     * class initialisation fail.
     */
    private static final long MAX_TAG_LIMIT = Long.parseLong(ObjectFactory.getServiceProperty("ads.search.tag.max_limit", String.valueOf(Integer.MAX_VALUE)));
    /**
     * Field names whose formatted value is stored in a record under a "_zlf_" prefixed key. An
     * empty property yields a list holding one empty string, since splitting "" returns [""].
     */
    private static final List<String> FIELDFORMAT_TIME_FIELDS = Arrays.asList(ObjectFactory.getServiceProperty("ads.zlogs.fieldformat.time.fields", "").split(","));
    private static final List<String> FIELDFORMAT_SIZE_FIELDS = Arrays.asList(ObjectFactory.getServiceProperty("ads.zlogs.fieldformat.size.fields", "").split(","));
    
    /**
     * Captures the current user's id and admin flag from UserHandler. Any failure there
     * propagates, and no instance is created.
     */
    public TagHandler() throws Exception{
        this.userID = UserHandler.getUserId();
        this.isAdmin = UserHandler.isAdmin();
    }
    
    /**
     * Replaces each '#name' token in a search query with that tag's criteria in parentheses. It
     * first collects names only from operands that consist of a single tag token and loads their
     * criteria. It then rewrites every '#...' occurrence found anywhere in the query.
     */
    public String checkAndReplace(String query) throws Exception{
        logger.log(Level.INFO, "Initial query: {0}", new Object[]{query});
        
        JSONArray tagNames = new JSONArray();
        
        // The regex is the alternation " AND" | " OR", so "#a AND status = 1 OR #b" splits into
        // "#a", " status = 1" and " #b". After trimming, matches() keeps only pieces that are
        // exactly one tag token, which gives the names a and b.
        String queries[] = query.split(" AND| OR");
        for (int i = 0; i < queries.length; i++) {
            Matcher m = LOCATE_TAG_NAME.matcher(queries[i].trim());
            if (m.matches()) {
                tagNames.put(m.group(1).substring(1).trim());
            }
        }
        
        // If no operand was a bare tag token, the name filter is skipped and every tag's criteria
        // is loaded instead. That way tokens embedded in larger operands can still be looked up.
        populateCriteriaForTags(tagNames);
        
        // This second pass uses find() over the whole query, so every '#...' run is replaced,
        // including runs inside larger operands.
        Matcher m = LOCATE_TAG_NAME.matcher(query);
        StringBuffer sb = new StringBuffer();
        
        while (m.find()) {
            String tagName = m.group(1);
            String criteria = getCriteria(tagName.substring(1).trim());
            // Each backslash is doubled here, and quoteReplacement then inserts the text
            // literally. A criteria string containing one backslash therefore comes out with two
            // in the rewritten query.
            criteria = criteria.replaceAll("\\\\", "\\\\\\\\"); //To handle escape sequence 
            m.appendReplacement(sb, Matcher.quoteReplacement(criteria));
        }
        m.appendTail(sb);
        
        query = sb.toString();

        logger.log(Level.INFO, "Replaced query: {0}", (Object) query);

        return query;
        
    }
    
    /**
     * Loads TAG_NAME and TAG_CRITERIA for the named tags into tagCriteria, or for every tag when
     * the array is empty. Rows are not filtered by owner, so a name resolves whoever created it. A
     * DataAccessException maps to status 7429 and any other failure to 65535.
     */
    private void populateCriteriaForTags(JSONArray tagNames) throws BaseStatusCode{
        try {
            
            SelectQuery tagQuery = new SelectQueryImpl(Table.getTable(TableNames.ADSTagDetails.name()));
            tagQuery.addSelectColumn(Column.getColumn(TableNames.ADSTagDetails.name(), "*"));

            if (tagNames.length() > 0) {
                // Restricts the lookup to the collected names, passed as a plain string array.
                Criteria tagNameCrit = new Criteria(Column.getColumn(TableNames.ADSTagDetails.name(), "TAG_NAME"),
                                                    JSONUtil.getStringArray(tagNames), 8);
                tagQuery.setCriteria(tagNameCrit);
            }

            DataObject tagsDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(tagQuery);

            if (!tagsDO.isEmpty()) {
                Iterator<?> tagIterator = tagsDO.getRows(TableNames.ADSTagDetails.name());
                while (tagIterator.hasNext()) {
                    Row tagRow = (Row) tagIterator.next();
                    // If several rows share a name, the one iterated last wins, because put
                    // overwrites the earlier entry.
                    tagCriteria.put((String) tagRow.get("TAG_NAME"), tagRow.get("TAG_CRITERIA"));
                }
            }
        }
        catch (DataAccessException dataAccessException) {
            logger.log(Level.SEVERE, "Exception while poupalting tagCriteria ", dataAccessException);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while poupalting tagCriteria ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
    
    /**
     * Returns the tag's criteria as an untranslated query fragment wrapped in "( " and " )". For a
     * name with no loaded criteria, it returns the name prefixed with "888".
     */
    private String getCriteria(String tagName) throws Exception{
        if(tagCriteria.has(tagName)){
            // The stored TAG_CRITERIA text is re-parsed each time the token occurs. Malformed JSON
            // throws out of checkAndReplace.
            JSONObject criteria = new JSONObject(tagCriteria.optString(tagName, (new JSONObject()).toString()));
            return "( "+getCriteriaString(criteria) + " )";
        }
        else{
            return "888"+tagName;
        }
    }
    
    /**
     * Throws 7426 unless the caller is an admin or a row exists in tableName whose primary key is
     * tagId and whose USER_ID is the caller. tableName must be a TableNames constant name;
     * otherwise valueOf throws, and for non-admins that failure becomes 65535. Admins skip the
     * query entirely, so a missing id is not detected here for them.
     */
    private void hasAccess(Long tagId,String tableName) throws BaseStatusCode{
        try {
            if (!this.isAdmin) {
                Criteria tagCrit = new Criteria(Column.getColumn(tableName, TableNames.valueOf(tableName).pkColumn), tagId, 0);
                tagCrit = tagCrit.and(Column.getColumn(tableName, TableNames.valueOf(tableName).userIdColumn), this.userID, 0);

                SelectQuery tagQuery = new SelectQueryImpl(Table.getTable(tableName));
                tagQuery.addSelectColumn(Column.getColumn(tableName, "*"));
                tagQuery.setCriteria(tagCrit);

                DataObject tagsDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(tagQuery);

                if (tagsDO.isEmpty()) {
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }
            }
        }
        catch(BaseStatusCode baseStatusCode){
            throw baseStatusCode;
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception while checking Access ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
    
    /**
     * One tag's conditions grouped by field key, as used by addTags. Each key maps to all of its
     * entries, and every entry must match for the tag to apply.
     */
    public class TagCriteria{
        private HashMap<String,List<ValueAndComparator>> store ;
        private String tagName;
        private long tagId;
        
        /**
         * Each element of crtArray must carry string "key" and "value" fields and an integer
         * "condi". A value of any other type fails its cast with ClassCastException. Keys and
         * values are trimmed, so " status " and "status" share one list.
         */
        TagCriteria(JSONArray crtArray,String tagName,long tagId) throws JSONException{
            this.store = new HashMap<String,List<ValueAndComparator>> ();
            this.tagName = tagName;
            this.tagId = tagId;
            
            for(int index = 0 ; index < crtArray.length() ; index++)
            {
                JSONObject pair = crtArray.getJSONObject(index);
                String key = (String) pair.get("key");
                String value = (String) pair.get("value");
                int comparator = (Integer) pair.get("condi");
                
                if(!(this.store.containsKey(key.trim())))
                {
                    List<ValueAndComparator> values = new ArrayList<ValueAndComparator>();
                    values.add(new ValueAndComparator(value.trim() , comparator));
                    this.store.put(key.trim(), values);
                }
                else{
                    List<ValueAndComparator> values = this.store.get(key.trim());
                    values.add(new ValueAndComparator(value.trim() , comparator));
                }
            }
        }
        
        /**
         * The map is a HashMap, so keys come back in no defined order. Since addTags requires all
         * keys to match, the order only decides which failing key ends the check first.
         */
        public Iterator<Map.Entry<String,List<ValueAndComparator>>> getCriteria(){
           return this.store.entrySet().iterator();
        }
        
        private String getTagName(){
            return this.tagName;
        }
        
        public long getID(){
            return this.tagId;
        }
        
    }
    
    /**
     * Holds one condition's comma-separated value text and its numeric comparator code.
     * strComparator is set only for codes 1, 2, 3, 11, 12 and 15 and stays null otherwise.
     * compare() switches on the raw code returned by getComparator.
     */
    public class ValueAndComparator{
        String value;
        int comparator;
        String strComparator;
        
        ValueAndComparator(String value , int comparator){
            this.value = value;
            this.comparator = comparator;
            
            switch(comparator){
                case 1:
                    strComparator = "=" ;
                    break;
                case 2:
                    strComparator = "!=";
                    break;
                case 3:
                    strComparator = "starts with";
                    break;
                case 11:
                    strComparator = "<";
                    break;
                case 12:
                    strComparator = ">";
                    break;
                case 15:
                    strComparator = "ends with";
                    break;
            }
        }
        
        /**
         * Splits on commas without trimming the parts. "200, 304" yields "200" and " 304", so the
         * second part only equals a field value that begins with a space.
         */
        String [] getValue(){
            return this.value.split(",");
        }
        
        int getComparator(){
            return this.comparator;
        }
    }
    
    /**
     * Builds and caches a TagCriteria for every tag in the table, with no owner filter, keyed by
     * TAGID in row order. After the first successful call, later calls on this instance return the
     * same map even if tags change in the database. A row with unparsable or wrongly shaped
     * criteria aborts the whole load with 65535, and the cache stays null so the next call
     * retries.
     */
    public LinkedHashMap<Long,TagCriteria> loadTagDetailsFrmDB() throws BaseStatusCode{
        if(criteriaList == null){
            LinkedHashMap<Long,TagCriteria> criteriaLists = new LinkedHashMap<Long,TagCriteria>();
            
            try{
                Table table = Table.getTable(TableNames.ADSTagDetails.name()); 
                SelectQueryImpl sql = new SelectQueryImpl(table);
                sql.addSelectColumn(Column.getColumn(TableNames.ADSTagDetails.name(), "*"));

                DataObject tagDetailsDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(sql);

                if (!tagDetailsDO.isEmpty()) {
                    Iterator<?> rows = tagDetailsDO.getRows(TableNames.ADSTagDetails.name());

                    while (rows.hasNext()) {
                        Row tagRow = (Row) rows.next();
                        String criteriaString = (String) tagRow.get("TAG_CRITERIA");
                        String tagName = (String) tagRow.get("TAG_NAME");
                        Long tagID = (Long) tagRow.get("TAGID");

                        // getCriteriaArray reads only the inner list of the first element of the
                        // outer "crit" array. Any other outer elements are ignored.
                        criteriaLists.put(tagID, new TagCriteria(getCriteriaArray(new JSONObject(criteriaString)), tagName,tagID));
                        
                    }
                }
                // Assigned only after every row has parsed, so a partly built map is never cached.
                criteriaList = criteriaLists;
            }
            catch (DataAccessException dataAccessException) {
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
     * Returns {NAME, ID} for each cached tag whose every condition matches the record
     * fieldVsValue. Within one condition, the comma-separated values are alternatives; across
     * conditions and keys, all must hold. Example: the conditions status = "200,304" and method =
     * "GET" tag the record {status: 304, method: "GET"}, because "304" equals the second value and
     * "GET" equals the only one.
     */
    public JSONArray addTags(JSONObject fieldVsValue) throws BaseStatusCode, JSONException {
       
        JSONArray tagsList = new JSONArray();
        LinkedHashMap<Long, TagCriteria> criteriaList = loadTagDetailsFrmDB();
        Collection<TagCriteria> criteriaAsCollection = criteriaList.values();
        
        List<String> logtypeKeys = getLogTypeKeys();
        
        for(TagCriteria crtObj : criteriaAsCollection){
            
            boolean isMatched = true;
            boolean isFieldFormat = false;
            
            logger.log(Level.INFO, "Adding tag : {0}", (Object) crtObj.getTagName());
           
            Iterator<Map.Entry<String, List<ValueAndComparator>>> itr = crtObj.getCriteria();
             
            // Scanning of keys stops as soon as one entry has failed.
            while (itr.hasNext() && isMatched) {

                Map.Entry<String, List<ValueAndComparator>> e = itr.next();
                List<ValueAndComparator> holders = e.getValue();
                for (ValueAndComparator holder : holders) {
                    String logTypeKey = e.getKey();
                    String valueFromMap = null;
                    
                    // "logtype" is a virtual key. Its value comes from the first configured
                    // log-type field present in the record, tried in configured order.
                    if(logTypeKey.equals("logtype")){
                        for(int index = 0 ; index < logtypeKeys.size() ; index++){
                            if(fieldVsValue.has(logtypeKeys.get(index))){
                                valueFromMap = String.valueOf(fieldVsValue.get(logtypeKeys.get(index)));
                                break;
                            }
                        }
                    }
                    else if(FIELDFORMAT_TIME_FIELDS.contains(logTypeKey) || FIELDFORMAT_SIZE_FIELDS.contains(logTypeKey)){
                        isFieldFormat = true;
                        valueFromMap = fieldVsValue.optString("_zlf_"+logTypeKey,null);
                    }
                    else{
                       valueFromMap = fieldVsValue.has(logTypeKey) ? String.valueOf(fieldVsValue.get(logTypeKey)) : null;
                    }
                    
                    // An absent field becomes "-". A condition such as key = "-" therefore matches
                    // records that lack the field.
                    if (valueFromMap == null) {
                        valueFromMap = "-";
                    }
                    
                    // Strips the configured search-result highlight markers so the comparison sees
                    // the plain field text.
                    valueFromMap = valueFromMap.replace(ObjectFactory.getServiceProperty("ads.search.result.highlight.starttag", ""), "");
                    valueFromMap = valueFromMap.replace(ObjectFactory.getServiceProperty("ads.search.result.highlight.endtag", ""), "");
                    
                    boolean match = compare(valueFromMap, holder.getValue(), holder.getComparator());

                    // If the formatted text fails, the raw field value is tried with the same
                    // condition, so either form can satisfy it. For example, a size condition on
                    // 1024 can match the raw 1024 when the formatted copy reads "1 KB".
                    if (isFieldFormat && !match && fieldVsValue.has(logTypeKey)) {
                        valueFromMap = String.valueOf(fieldVsValue.get(logTypeKey));
                        valueFromMap = valueFromMap.replace(ObjectFactory.getServiceProperty("ads.search.result.highlight.starttag", ""), "");
                        valueFromMap = valueFromMap.replace(ObjectFactory.getServiceProperty("ads.search.result.highlight.endtag", ""), "");
                        match = compare(valueFromMap, holder.getValue(), holder.getComparator());
                    }

                    logger.log(Level.INFO,"value from map : {0}, value {1}, comparator {2}, match : {3} for key : {4}", 
                                new Object[]{valueFromMap, holder.getValue().toString(), holder.getComparator(), match, logTypeKey});
                    
                    if (!match) {
                        isMatched = false;
                        break;
                    }
                }

            }
            
            // A tag with no conditions has nothing that can fail, so it is always added.
            if(isMatched){
                JSONObject tag = new JSONObject();
                tag.put("NAME", crtObj.getTagName());
                tag.put("ID", crtObj.tagId);
                new JSONArray();
                tagsList.put(tag);
            }
        }
        return tagsList;
    }
    
    /**
     * Returns whether valueFromMap satisfies the comparator against givenValues. Codes 1, 2, 3 and
     * 15 accept a match on any listed value, while 11 and 12 read only the first. Equality is
     * case-sensitive; starts-with and ends-with compare lowercased text. An unknown code returns
     * false.
     */
    private boolean compare(String valueFromMap,String [] givenValues,int comparator){
        if(valueFromMap == null){
            return false;
        }
        boolean toReturn = false;
        
        String valueFromMapInLowerCase = valueFromMap.toLowerCase();
        
        switch(comparator){
            case 1:
                for(String toCompareWith : givenValues){
                    if (valueFromMap.equals(toCompareWith)) {
                        return true;
                    }
                }
                break;
            // Returns true as soon as the value differs from one of the listed values. With a
            // single value, this is plain inequality.
            case 2:
                for(String toCompareWith : givenValues){
                    if(!valueFromMap.equals(toCompareWith)) {
                        return true;
                    }
                }
                break;
            case 3:
                for(String toCompareWith : givenValues){
                    if(valueFromMapInLowerCase.startsWith(toCompareWith.toLowerCase())) {
                        return true;
                    }
                }
                break;
            case 11:
                // Compares numerically when both sides parse as long, otherwise by String order.
                // "9" < "10" is true numerically, but "9.5" fails to parse, and
                // "9.5".compareTo("10") is positive, so the result is false.
                String givenValue = givenValues[0];

                try {
                    toReturn = (Long.parseLong(valueFromMap) < Long.parseLong(givenValue));
                } catch (Exception exp) {
                    toReturn = (valueFromMap.compareTo(givenValue) < 0);
                }

                return toReturn;
            // Uses the same numeric-then-lexicographic rule as the less-than case, with the
            // direction reversed.
            case 12 :
                givenValue = givenValues[0];

                try {
                    toReturn = (Long.parseLong(valueFromMap) > Long.parseLong(givenValue));
                    return toReturn;
                } catch (Exception exp) {
                    return (valueFromMap.compareTo(givenValue) > 0);
                }
            case 15:
                for(String toCompareWith : givenValues){
                     if(valueFromMapInLowerCase.endsWith(toCompareWith.toLowerCase())) {
                        return true;
                    }
                }
                break;
        }
        return toReturn;
    }
    
    /**
     * Returns a row iterator over TAG_NAME and TAGID for every tag, not filtered by owner. Any
     * failure becomes 65535.
     */
    public Iterator<?> getAllTagNames() throws BaseStatusCode{
        try{
            SelectQuery tableDetailsQuery = new SelectQueryImpl(Table.getTable(TableNames.ADSTagDetails.name()));
            tableDetailsQuery.addSelectColumn(Column.getColumn(TableNames.ADSTagDetails.name(), "TAG_NAME"));
            tableDetailsQuery.addSelectColumn(Column.getColumn(TableNames.ADSTagDetails.name(), "TAGID"));

            return ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(tableDetailsQuery).getRows(TableNames.ADSTagDetails.name());

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting all tagNames ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
    
    /**
     * Collects only the names, in the iterator's row order.
     */
    public JSONArray getTagNamesArray() throws BaseStatusCode{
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
     * Checks access first, then hands the delete to the feature adapter. It passes the reflective
     * Persistence.delete(Criteria) method, with the persistence object as target and the
     * primary-key criteria as argument. Any failure after the access check, including an unknown
     * tableName for an admin, becomes 7433.
     */
    public void delete(Long id,String tableName) throws BaseStatusCode{
        hasAccess(id, tableName);

        try {
            Criteria deleteCrt = new Criteria(Column.getColumn(tableName, TableNames.valueOf(tableName).pkColumn),id,0);
            ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("TAGS",false, 1L, Persistence.class.getMethod("delete", Criteria.class), DBHandler.getPersistenceObject(),deleteCrt);
        }
        catch (Exception e) {
           logger.log(Level.SEVERE, "Exception while deleting ", e);
           throw BaseStatusCode.getBaseStatusCode(7433);
        }
    }

    /**
     * Returns the tag's criteria JSON with a translated "title" added to each condition, after the
     * ownership check. A missing tag gives 7429.
     */
    public JSONObject getCriteria(Long tagId) throws BaseStatusCode {
        hasAccess(tagId, TableNames.ADSTagDetails.name());
        try {
            SelectQuery tagCritQuery = new SelectQueryImpl(Table.getTable(TableNames.ADSTagDetails.name()));
            tagCritQuery.addSelectColumn(Column.getColumn(TableNames.ADSTagDetails.name(), "*"));
            tagCritQuery.setCriteria(new Criteria(Column.getColumn(TableNames.ADSTagDetails.name(), "TAGID"), tagId, 0));
            DataObject tagCritDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(tagCritQuery);
            if (tagCritDO.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(7429);
            }
            Row tagRow = tagCritDO.getRow(TableNames.ADSTagDetails.name());
            return getCriteriaWithTitle(new JSONObject((String) tagRow.get("TAG_CRITERIA")));
        }
        catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        }
        catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception while getting tag criteria  ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting tag criteria  ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
    
    /**
     * Lists NOTE, USER and NOTE_ID for every note of the tag. A tag with no notes raises 7430
     * instead of returning an empty array. Access is checked against the tag's owner, not against
     * the notes' authors.
     */
    public JSONArray getNoteDetails(Long tagId) throws BaseStatusCode{
        hasAccess(tagId,TableNames.ADSTagDetails.name());
        
        try{
            JSONArray notes = new JSONArray();
            SelectQuery notesQuery = new SelectQueryImpl(Table.getTable(TableNames.ADSTagNote.name()));
            notesQuery.addSelectColumn(Column.getColumn(TableNames.ADSTagNote.name(), "*"));

            notesQuery.setCriteria(new Criteria(Column.getColumn(TableNames.ADSTagNote.name(), "TAGID"), tagId, 0));

            DataObject notesDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(notesQuery);
            
            if(notesDO.isEmpty()){
                throw BaseStatusCode.getBaseStatusCode(7430);
            }
            
            Iterator tagNotesRows = notesDO.getRows(TableNames.ADSTagNote.name());
            
            while(tagNotesRows.hasNext()){
                Row tagNotesRow = (Row)tagNotesRows.next();
                JSONObject note = new JSONObject();
                
                note.put("NOTE", tagNotesRow.get("TAG_NOTE"));
                note.put("USER", tagNotesRow.get("ADDED_BY"));
                note.put("NOTE_ID", tagNotesRow.get("NOTE_ID"));
                notes.put(note);
            }
            return notes;
        }
        catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        }
        catch(DataAccessException e){
            logger.log(Level.SEVERE, "Exception while getting note ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception while getting note ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
    
    /**
     * Sets one column of the row whose primary key is id, after the access check. The column name
     * and value are used as given. Any failure after the check becomes 7432.
     */
    public void update(Long id,String tableName,String cloumnName,String value) throws BaseStatusCode{
        hasAccess(id, tableName);

        try {
            Criteria updateCriteria = new Criteria(Column.getColumn(tableName, TableNames.valueOf(tableName).pkColumn), id, 0);
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            updateQuery.setCriteria(updateCriteria);
            updateQuery.setUpdateColumn(cloumnName, value);

            ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().update(updateQuery);
        }
        catch (Exception e) {
           logger.log(Level.SEVERE, "Exception while updating ", e);
           throw BaseStatusCode.getBaseStatusCode(7432);
        }
    }
    
    /**
     * Validates userInfo as the caller's label, adds a note row when note is non-empty, then
     * replaces TAG_CRITERIA when isEditable is true. The note is stored before the criteria update
     * runs, so a failing update leaves the new note in place.
     */
    public void editTag(Long tagID , String note,String userInfo,String criteria, boolean isEditable) throws BaseStatusCode{
        
        try{ 
            validateUserlabel(userInfo);
        
            DataObject tagNoteDO = DataAccess.constructDataObject();
            
            if(note !=null && !note.equals("")){
                Row tagNoteRow = new Row(TableNames.ADSTagNote.name());
                tagNoteRow.set("TAGID", tagID);
                tagNoteRow.set("TAG_NOTE",note);
                tagNoteRow.set("ADDED_BY",userInfo);
                tagNoteRow.set("USER_ID", this.userID);
                tagNoteDO.addRow(tagNoteRow);
                ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().add(tagNoteDO);
            }
            
            if (isEditable) {
                // update() performs the ownership check, so a non-owner gets 7426 at this point.
                update(tagID, TableNames.ADSTagDetails.name(), "TAG_CRITERIA", criteria);
            }
           
        }
        catch(DataAccessException dataAccessException ){
            logger.log(Level.SEVERE, "Exception while editing ", dataAccessException);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } 
        catch(BaseStatusCode baseStatusCode){
            throw baseStatusCode;
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception while editing ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
    
    /**
     * Validates the name and user label and rejects a name the caller already uses. It then passes
     * the tag row, plus an optional note row, to the feature adapter in one DataObject. A
     * duplicate raises 2000. The duplicate lookup covers only the caller's tags, so two users may
     * each have a tag with the same name.
     */
    public void addTag(String name,String note ,String userInfo,String criteria) throws BaseStatusCode {
        
        try{
            validateTagName(name);
            validateUserlabel(userInfo);
            
            SelectQuery tagsCountQuery = new SelectQueryImpl(Table.getTable(TableNames.ADSTagDetails.name()));
            Criteria tagNameCrit = new Criteria(Column.getColumn(TableNames.ADSTagDetails.name(), "USER_ID"), this.userID, 0);
            tagsCountQuery.setCriteria(tagNameCrit);
            DBUtilHandler.getTotalCount(tagsCountQuery);
            
            // Adds the name condition to the USER_ID condition, which limits the duplicate lookup
            // to the caller's own tags.
            tagNameCrit = tagNameCrit.and(new Criteria(Column.getColumn(TableNames.ADSTagDetails.name(), "TAG_NAME"), name, 0,false));
            DataObject tagNameDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(TableNames.ADSTagDetails.name(), tagNameCrit);

            if (!tagNameDO.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(2000, "ads.search.tag.errormsg.duplicate");
            }
            
            DataObject tagDO = DataAccess.constructDataObject();
            
            Row tagDetailRow = new Row(TableNames.ADSTagDetails.name());
            tagDetailRow.set("TAG_NAME", name);
            tagDetailRow.set("USER_ID",this.userID);
            tagDetailRow.set("TAG_CRITERIA",criteria);
            tagDO.addRow(tagDetailRow);
            
            // Unlike editTag, this also requires userInfo to be non-null before a note is added.
            if(note!=null && userInfo!=null && !note.equals("")){
                
                Row tagNoteRow = new Row(TableNames.ADSTagNote.name());
                // The note's TAGID is read from the detail row before anything is persisted. Both
                // rows go in tagDO, which is handed to the feature adapter together with
                // Persistence.add(DataObject).
                tagNoteRow.set("TAGID", tagDetailRow.get("TAGID"));
                tagNoteRow.set("ADDED_BY", userInfo);
                tagNoteRow.set("TAG_NOTE", note);
                tagNoteRow.set("USER_ID", this.userID);
                tagDO.addRow(tagNoteRow);
            }
            
            ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("TAGS", true, 1L,
			Persistence.class.getMethod("add", DataObject.class), DBHandler.getPersistenceObject(),
                                                                                           tagDO);
        }
        catch(DataAccessException e){
            logger.log(Level.SEVERE, "Exception while adding tag ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch(BaseStatusCode baseStatusCode){
            throw baseStatusCode;
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception while adding tag ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    
    }
    
    /**
     * userInfo must equal the caller's mail when UserHandler returns one, and the caller's display
     * name otherwise. A mismatch raises 7427 with a message key that names which of the two was
     * checked.
     */
    private void validateUserlabel(String userInfo) throws BaseStatusCode{
        try{
            String userMail = UserHandler.getUserMail(this.userID);
            if(userMail!=null){
                if(!userInfo.equals(userMail)){
                    throw BaseStatusCode.getBaseStatusCode(7427,"ads.search.tag.errormsg.invalid_usermail");
                }
            }
            else{
                if(!userInfo.equals(UserHandler.getUserDisplayName())){
                    throw BaseStatusCode.getBaseStatusCode(7427,"ads.search.tag.errormsg.invalid_username");
                }
            }
        }
        catch(BaseStatusCode baseStatusCode){
            throw baseStatusCode;
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while fetching UserLabel ", ex);
        }
    }
    
    /**
     * Accepts a name that is non-empty, at most 30 characters long and has no match of
     * SearchUtil.LOCATE_SPL_CHAR. Each rule raises 7427 with its own message key. A 31-character
     * name fails the length check before the character check runs.
     */
    private void validateTagName(String tagName) throws BaseStatusCode {
        if ("".equals(tagName)) {
            throw BaseStatusCode.getBaseStatusCode(7427,"ads.search.tag.errormsg.empty_name");
        }
        else if (tagName.length() > 30) {
            throw BaseStatusCode.getBaseStatusCode(7427,"ads.search.tag.errormsg.nameislarger");
        }
        
        else{
            Matcher m = SearchUtil.LOCATE_SPL_CHAR.matcher(tagName);
            if(m.find()){
                throw BaseStatusCode.getBaseStatusCode(7427,"ads.search.tag.errormsg.hassplchar");
            }
        }
    }
    
    /**
     * Delegates to the feature adapter when FEATURE_LIMIT_ADAPTER is enabled. Otherwise it throws
     * 7431 once count reaches MAX_TAG_LIMIT: with a limit of 100, a count of 99 passes and 100
     * fails.
     */
    public void validateFeatureLimit(long count) throws Exception{
        FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
        if (featureAdapter.isEnabled("FEATURE_LIMIT_ADAPTER")) {
            featureAdapter.validateFeatureLimit("TAGS", count);
        }
        else if (count >= MAX_TAG_LIMIT) {
            throw BaseStatusCode.getBaseStatusCode(7431, "ads.search.tag.errormsg.limit_exceeded");
        }
    }
    /**
     * Returns the full view, including IS_EDITABLE and the note text.
     */
    public JSONObject getTag(Long tagID) throws BaseStatusCode {
        return getTag(tagID, false);
    }

    /**
     * Loads the tag together with its notes through a join on TAGID, and builds TAG_NAME, CRITERIA
     * and NOTES from the result. For client data, IS_EDITABLE and the note text are left out, and
     * CRITERIA is the untranslated query string instead of the titled JSON.
     */
    public JSONObject getTag(Long tagID, boolean isDataForClient) throws BaseStatusCode {
        JSONObject tag = new JSONObject();
        try {
            Criteria tagCrit = new Criteria(Column.getColumn(TableNames.ADSTagDetails.name(), "TAGID"), tagID, 0);
            SelectQuery tagQuery = new SelectQueryImpl(Table.getTable(TableNames.ADSTagDetails.name()));
            tagQuery.setCriteria(tagCrit);
            tagQuery.addJoin(new Join(TableNames.ADSTagDetails.name(), TableNames.ADSTagNote.name(), new String[] { "TAGID" }, new String[] { "TAGID" }, 1));
            tagQuery.addSelectColumn(Column.getColumn(TableNames.ADSTagDetails.name(), "*"));
            tagQuery.addSelectColumn(Column.getColumn(TableNames.ADSTagNote.name(), "*"));
            DataObject tagDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(tagQuery);

            if (tagDO.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(7430, "ads.search.tag.errormsg.notfound");
            }
            Row row = tagDO.getRow(TableNames.ADSTagDetails.name());
            // Owner ids are compared as strings, so the Long from the row and the field compare by
            // value. Admins can always edit.
            boolean isEditable = this.isAdmin || String.valueOf((Long) row.get("USER_ID")).equals(String.valueOf(this.userID));
            tag.put("TAG_NAME", row.get("TAG_NAME"));

            if (!isDataForClient) {
                tag.put("IS_EDITABLE", Boolean.toString(isEditable));
            }
            JSONObject criteria = this.getCriteriaWithTitle(new JSONObject((String) row.get("TAG_CRITERIA")));
            tag.put("CRITERIA", isDataForClient ? (Object) getCriteriaString(criteria) : (Object) criteria);

            JSONArray notes = new JSONArray();

            if (tagDO.size(TableNames.ADSTagNote.name()) > 0) {
                Iterator<?> rows = tagDO.getRows(TableNames.ADSTagNote.name());
                while (rows.hasNext()) {
                    Row tagRow = (Row) rows.next();
                    JSONObject note = new JSONObject();
                    if (!isDataForClient) {
                        note.put("NOTE", tagRow.get("TAG_NOTE"));
                    }
                    note.put("USER", tagRow.get("ADDED_BY"));
                    note.put("NOTE_ID", tagRow.get("NOTE_ID"));
                    notes.put(note);
                }
            }
            // NOTES is omitted entirely when the tag has no note rows.
            if (notes.length() > 0) {
                tag.put("NOTES", notes);
            }
            return tag;
        }
        catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        }
        catch (DataAccessException dataAccessException) {
            logger.log(Level.SEVERE, "Exception while getting tag ", dataAccessException);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting tag ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
    
    /**
     * Adds a localized "title" to each condition in the first inner crit list, using the
     * condition's key as the bundle key. It returns the same object it modified.
     */
    public JSONObject getCriteriaWithTitle(JSONObject tagCriteria) throws Exception {
        ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
        Iterator<Object> critIterator = ((JSONObject) tagCriteria.getJSONArray("crit").get(0)).getJSONArray("crit").iterator();
        while (critIterator.hasNext()) {
            JSONObject crit = (JSONObject) critIterator.next();
            crit.put("title", adsResourceBundle.getString(crit.getString("key")));
        }
        return tagCriteria;
    }
    
    /**
     * Expects {"crit":[{"crit":[...]}]} and returns the inner list. Any other shape throws
     * JSONException.
     */
    public JSONArray getCriteriaArray(JSONObject criteria) throws JSONException{
        return criteria.getJSONArray("crit").getJSONObject(0).getJSONArray("crit");
    }
    
    public static String getCriteriaString(JSONObject criteria) throws Exception{
        return getCriteriaString(criteria, false);
    }
    
    /**
     * Renders conditions as query text. Conditions are joined by AND, and a condition's
     * comma-separated values are joined by OR inside parentheses. Example: status with condi 1 and
     * value "200,304", plus host with condi 3 and value "web", gives (status = "200" OR status =
     * "304") AND host = "web*". With isTranslated set, the field, operator and joiners come from
     * the resource bundle.
     */
    public static String getCriteriaString(JSONObject criteria, boolean isTranslated) throws Exception{
        
        ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
        
        StringBuilder criteriaString = new StringBuilder();
        JSONArray critArray = criteria.getJSONArray("crit").getJSONObject(0).getJSONArray("crit");
        for (int index = 0; index < critArray.length(); index++) {
            if (criteriaString.length() > 0) {
                criteriaString.append(" "+(isTranslated?(adsResourceBundle.getString("ads.AND")):"AND") + " ");
            }
            JSONObject critObject = critArray.getJSONObject(index);
            String field = critObject.optString("key", null);
            field = isTranslated ? adsResourceBundle.getString(field) : field;
            int operator = critObject.getInt("condi");
            String[] values = critObject.optString("value").split(",");
            StringBuilder crit = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                if (crit.length() > 0) {
                    crit.append(" " + (isTranslated?(adsResourceBundle.getString("ads.OR")):"OR") + " ");
                }
                // Untranslated starts-with and ends-with become equality with a '*' wildcard at
                // the end or the start. Translated output keeps the operator word and shows the
                // value as entered.
                if (operator == 3 && !isTranslated) {
                    crit.append(field + " ");
                    crit.append(getOperator(1) + " \"");
                    crit.append(values[i] + "*\"");
                } else if (operator == 15 && !isTranslated) {
                    crit.append(field + " ");
                    crit.append(getOperator(1) + " \"");
                    crit.append("*" + values[i] + "\"");
                } else {
                    crit.append(field + " ");
                    crit.append((isTranslated?(adsResourceBundle.getString(getOperator(operator, true))):getOperator(operator)) + " \"");
                    crit.append(values[i] + "\"");
                }
            }
            // Parentheses are added only for a multi-value condition, so a single value renders
            // bare.
            if (values.length > 1) {
                crit.insert(0, "(").append(")");
            }
            criteriaString.append(crit.toString());
        }
        return criteriaString.toString();
    }
    
    public static String getOperator(int condition){
        return getOperator(condition, false);
    }
    
    /**
     * Maps comparator codes to operator text. Codes 3 and 15 give a bundle key when isTranslated
     * is set and a plain word otherwise. Any other code returns null.
     */
    public static String getOperator(int condition, boolean isTranslated) {
        String operator = null;
        switch(condition){
            case 1:
                operator = "=";
                break;
            case 2:
                    operator = "!=";
                    break;
            case 3:
                operator = isTranslated ? "ads.common.condition.starts_with" : "starts_with";
                break;
            case 15:
                operator = isTranslated ? "ads.common.condition.ends_with" :"ends_with";
                break;
            case 11:
                operator = "<";
                break;
            case 12:
                operator = ">";
                break;
        }
        return operator;
    }
    
    /**
     * Fills the list once from the comma-separated property. An empty property gives a single
     * empty-string entry, which also keeps the list from being refilled.
     */
    private List<String> getLogTypeKeys(){
        if(logTypeKeys.isEmpty()){
            String [] logTypeKey = ObjectFactory.getServiceProperty("ads.search.logtype.keys", "").split(",");
            for(String key :logTypeKey){
                logTypeKeys.add(key);
            }
        }
        return this.logTypeKeys;
    }
    
    /**
     * Each constant's name is a table name. pkColumn and userIdColumn let hasAccess, delete and
     * update build key and owner conditions from a table name through valueOf.
     */
    private enum TableNames{
        ADSTagDetails("TAGID","USER_ID"),
        ADSTagNote("NOTE_ID","USER_ID");
        
        private final String pkColumn;
        private final String userIdColumn;
        private TableNames(String pkColumn,String userIdColumn){
            this.pkColumn = pkColumn;
            this.userIdColumn = userIdColumn;
        }
    }

    /**
     * Returns the tag's name, or null when no row has that TAGID or the lookup fails. Failures are
     * logged at INFO rather than thrown.
     */
    public static String getTagName(Long tagId){
       try{
            Criteria criteria = new Criteria(Column.getColumn(TableNames.ADSTagDetails.name(), "TAGID"), tagId, 0);
            DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(TableNames.ADSTagDetails.name(), criteria);
            return dataObject.isEmpty() ? null : (String) dataObject.getRow(TableNames.ADSTagDetails.name()).get("TAG_NAME");
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception while getTagName", e);
            return null;
        }
    }
}
