/*
 * Turns one input row into values of an output row for a data processor, one configured operation
 * at a time. executeOperation maps the operation code to a static helper. Each helper reads source
 * columns named in the action-to-columns map, may look up a cached record through CacheSpace or a
 * Recipient lookup, and mostly writes a single output column. Several helpers find their cache
 * record by a key already sitting in the output row, so the operations that fill that key column
 * must run first. Most helpers log a caught exception and return false, but the hash, recipient
 * and default-value helpers let exceptions reach the caller.
 */
package com.calvodex.o365.server.dataprocessor.operations;

import com.calvodex.o365.server.cache.CacheSpace;
import com.calvodex.o365.server.cache.objects.IndexedDiskCacheObject;
import com.calvodex.o365.server.cache.objects.Recipient;
import com.calvodex.o365.server.db.ColumnDataType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class DataOperation extends ProcessorOperation {

    /**
     * Parses text that must carry an offset or zone, such as a trailing Z or +02:00. Text without
     * one fails to parse, and the calling helper logs the error and returns false.
     */
    private static DateTimeFormatter df = DateTimeFormatter.ISO_ZONED_DATE_TIME;
    /**
     * Formats the UTC day that starts each hash as year-month-day, so all rows from one UTC day
     * share that prefix.
     */
    private static DateTimeFormatter userDf = DateTimeFormatter.ISO_DATE;
    /**
     * Shared by every helper that catches exceptions, so a failing helper logs at INFO level and
     * returns false instead of throwing.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Builds an operation whose inputs are columns of the current row, grouped by the role
     * (ColumnAction) each column plays in the helpers below.
     */
    public DataOperation(int type, HashMap<ColumnAction, ArrayList<String>> actionVsColumns, String outputColumnName, ColumnDataType outputDataType, boolean isUniqueOutputColumn) {
        super(type, actionVsColumns, outputColumnName, outputDataType, isUniqueOutputColumn);
    }

    /**
     * Builds an operation tied to parent operations, each mapped to a string. There are no
     * instance fields here, so all state sits in the superclass.
     */
    public DataOperation(int type, String outputColumnName, ColumnDataType outputDataType, HashMap<ProcessorOperation, String> parentOperationAndActionMap, boolean isUniqueOutputColumn) {
        super(type, outputColumnName, outputDataType, parentOperationAndActionMap, isUniqueOutputColumn);
    }

    /**
     * Each case hands this operation to a static helper that reads its configuration through the
     * ProcessorOperation getters. A code with no case here falls through to false, so a new
     * Operation constant does nothing until a case is added.
     */
    @Override
    public boolean executeOperation(Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) throws Exception {
        switch (Operation.getCode(this.getOperationCode())) {
            case COPY_COLUMN:
                return copyData(this, currentRow, outputRow, cacheSpace);

            case COMPUTE_HASH_FOR_USER_EMAIL_ACTIVITY:
                return computeHashForUserEmailActivity(this, currentRow, outputRow, cacheSpace);

            case COMBINE_KEY_VALUE_BY_COMPARE_WITH_CACHE:
                return combineKeyValueByCompareWithCache(this, currentRow, outputRow, cacheSpace);

            case ADD_NUMBER_BY_COMPARE_WITH_CACHE:
                return addNumberByCompareWithCache(this, currentRow, outputRow, cacheSpace);

            case LEXICO_COMPARE_COMPUTE_HASH:
                return computeHashForUserToUserEmailActivity(this, currentRow, outputRow, cacheSpace);

            case COMPARE_IN_CACHE_ASSIGN_IF_NOT_PRESENT:
                return compareInCacheAndAssignIfNotPresent(this, currentRow, outputRow, cacheSpace);

            case COMPARE_IN_CACHE_ASSIGN_IF_PRESENT:
                return compareInCacheAndAssignIfPresent(this, currentRow, outputRow, cacheSpace);

            case COMPARE_IN_CACHE_FIND_LATEST_DATE:
                return compareInCacheAndFindLatestDate(this, currentRow, outputRow, cacheSpace);

            case COMPARE_IN_CACHE_ASSIGN_STATUS:
                return compareInCacheAndAssignStatus(this, currentRow, outputRow, cacheSpace);

            case SET_RECIPIENT_TYPE:
                return setRecipientType(this, currentRow, outputRow, cacheSpace);

            case COMPARE_IN_CACHE_ASSIGN_REMOVE_IF_PRESENT:
                return compareInCacheAndRemoveUniqueIfNotPresent(this, currentRow, outputRow, cacheSpace);

            case COMPARE_IN_CACHE_INCREMENT_NUMBER:
                return compareInCacheAndIncrementNumber(this, currentRow, outputRow, cacheSpace);

            case COPY_DATE_AS_MILLIS:
                return copyDateAsMillis(this, currentRow, outputRow, cacheSpace);

            case SET_OBJECT_ID:
                return setObjectId(this, currentRow, outputRow, cacheSpace);

            case COMPUTE_HASH_FOR_DOMAIN_TRAFFIC_SUMMARY:
                return computeHashForDomainTrafficSummary(this, currentRow, outputRow, cacheSpace);

            case SET_DEFAULT_VALUE:
                return setDefaultValue(this, currentRow, outputRow, cacheSpace);

        }
        return false;
    }

    /**
     * Copies each COPY_STRING column into the one output column, or, if that action is absent,
     * each COPY_STRING_WITH_LOWER_CASE column lowercased. Because every column writes the same
     * output key, only the last column's value remains. With neither action configured nothing is
     * written and the result is still true. A null or non-string value under the lowercase action
     * throws inside the try and gives false.
     */
    private static boolean copyData(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) {
        try {
            if (operation.getActionVsColumns().get(ColumnAction.COPY_STRING) != null) {
                ArrayList<String> copyColumns = operation.getActionVsColumns().get(ColumnAction.COPY_STRING);
                for (String columnName : copyColumns) {
                    outputRow.put(operation.getOutputColumnName(), currentRow.get(columnName));
                }
            } else if (operation.getActionVsColumns().get(ColumnAction.COPY_STRING_WITH_LOWER_CASE) != null) {
                ArrayList<String> copyColumns = operation.getActionVsColumns().get(ColumnAction.COPY_STRING_WITH_LOWER_CASE);
                for (String columnName : copyColumns) {
                    outputRow.put(operation.getOutputColumnName(), ((String) currentRow.get(columnName)).toLowerCase());
                }
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while copying data ", e);
        }
        return false;
    }

    private static boolean computeHashForUserEmailActivity(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) {
        StringBuilder hash = new StringBuilder();
        LocalDate dt = Instant.ofEpochMilli((long) currentRow.get(operation.getActionVsColumns().get(ColumnAction.DATE_COLUMN_HASH).get(0))).atZone(ZoneOffset.UTC).toLocalDate();
        hash.append(dt.format(userDf));
        // Lowercasing makes the key ignore case in the user value.
        hash.append(((String) currentRow.get(operation.getActionVsColumns().get(ColumnAction.COMPUTE_HASH).get(0))).toLowerCase());

        outputRow.put(operation.getOutputColumnName(), DigestUtils.sha256Hex(hash.toString()));
        return true;
    }

    // SHOULD BE USED IF YOU WANT TO MAKE ONE COLUMN AS KEY AND ONE AS VALUE TO BE STORED IN CACHE
    private static boolean combineKeyValueByCompareWithCache(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) {
        // Finds the cached record and reads the JSON text stored under the output column name,
        // then adds this row's key and value to it. For example, cached {"a":"1"} with key column
        // b and value column 2 yields {"a":"1","b":"2"}, and a repeated key replaces its old
        // value. With no cached record or field it starts from an empty object. A missing column,
        // null value or bad JSON is logged and gives false.
        try {
            String keyColumnName = operation.getActionVsColumns().get(ColumnAction.SET_AS_KEY).get(0);
            String valueColumnName = operation.getActionVsColumns().get(ColumnAction.SET_AS_VALUE).get(0);
            // The lookup key is the value an earlier operation placed in the output row under the
            // column named by CACHE_COMPARE_COLUMN_NAME. If CUSTOM_PARAMS or CUSTOM_COLUMNS is
            // absent, the chain throws NullPointerException, which is caught below.
            IndexedDiskCacheObject valueMap = (IndexedDiskCacheObject) cacheSpace.get(outputRow.get(operation.getCustomParams().optJSONObject("CUSTOM_PARAMS").optJSONObject("CUSTOM_COLUMNS").optString("CACHE_COMPARE_COLUMN_NAME", null)));
            JSONObject jsonObject;
            if (valueMap != null && valueMap.get(operation.getOutputColumnName()) != null) {
                // The cached value is reparsed from its string form, so it must hold JSON object
                // text.
                jsonObject = new JSONObject(valueMap.get(operation.getOutputColumnName()).toString());
            } else jsonObject = new JSONObject();
            jsonObject.put(currentRow.get(keyColumnName).toString(), currentRow.get(valueColumnName).toString());
            // The output column holds a JSONObject, not a string.
            outputRow.put(operation.getOutputColumnName(), jsonObject);

            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while performing operation combineKeyValueByCompareWithCache", e);
        }
        return false;
    }

    /**
     * Adds this row's ADD_NUMBER value to the total cached under the output column name, finding
     * the record through the output-row key as in combineKeyValueByCompareWithCache. A Double is
     * truncated toward zero first, so 3.9 with a cached 10 gives 13. With no cached total, the row
     * value alone is written. The cached total must be a String of digits, and a value of another
     * type or text is logged and gives false.
     */
    private static boolean addNumberByCompareWithCache(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) {
        try {
            IndexedDiskCacheObject valueMap = (IndexedDiskCacheObject) cacheSpace.get(outputRow.get(operation.getCustomParams().optJSONObject("CUSTOM_PARAMS").optJSONObject("CUSTOM_COLUMNS").optString("CACHE_COMPARE_COLUMN_NAME", null)));
            Long newValue = currentRow.get(operation.getActionVsColumns().get(ColumnAction.ADD_NUMBER).get(0)) instanceof Double ? ((Double) currentRow.get(operation.getActionVsColumns().get(ColumnAction.ADD_NUMBER).get(0))).longValue() : ((Long) currentRow.get(operation.getActionVsColumns().get(ColumnAction.ADD_NUMBER).get(0))).longValue();
            if (valueMap != null && valueMap.get(operation.getOutputColumnName()) != null) {
                String longString = (String) valueMap.get(operation.getOutputColumnName());
                newValue = newValue + Long.parseLong(longString);
            }
            outputRow.put(operation.getOutputColumnName(), newValue);
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while performing operation addNumberByCompareWithCache", e);
        }
        return false;
    }

    private static boolean computeHashForUserToUserEmailActivity(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) {
        StringBuilder hash = new StringBuilder();
        LocalDate date = Instant.ofEpochMilli((long) currentRow.get(operation.getActionVsColumns().get(ColumnAction.DATE_COLUMN_HASH).get(0))).atZone(ZoneOffset.UTC).toLocalDate();
        hash.append(date.format(userDf));
        String userA = ((String) currentRow.get(operation.getActionVsColumns().get(ColumnAction.COMPARE_STRING).get(0))).toLowerCase();
        String userB = ((String) currentRow.get(operation.getActionVsColumns().get(ColumnAction.COMPARE_STRING).get(1))).toLowerCase();
        // compareTo orders by UTF-16 code units, and equal users append the same text twice.
        if (userA.compareTo(userB) > 0) {
            hash.append(userB);
            hash.append(userA);
        } else {
            hash.append(userA);
            hash.append(userB);
        }

        outputRow.put(operation.getOutputColumnName(), DigestUtils.sha256Hex(hash.toString()));
        return true;
    }

    // SHOULD BE USED IF YOU WANT TO COPY GIVEN COLUMN VALUE TO OUTPUT COLUMN ONLY IF COMPARE STRING IS NOT PRESENT IN INDEXED CACHE KEY
    private static boolean compareInCacheAndAssignIfNotPresent(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) {
        // Only a cache miss for the output-row key copies the COPY_STRING column. On a hit the
        // output column is left as it was, and both cases return true.
        try {
            IndexedDiskCacheObject valueMap = (IndexedDiskCacheObject) cacheSpace.get(outputRow.get(operation.getCustomParams().optJSONObject("CUSTOM_PARAMS").optJSONObject("CUSTOM_COLUMNS").optString("CACHE_COMPARE_COLUMN_NAME", null)));
            if (valueMap == null) {
                outputRow.put(operation.getOutputColumnName(), currentRow.get(operation.getActionVsColumns().get(ColumnAction.COPY_STRING).get(0)));
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while performing operation compareInCacheAndAssignIfNotPresent", e);
        }
        return false;
    }

    // SHOULD BE USED IF YOU WANT TO COPY GIVEN COLUMN VALUE TO OUTPUT COLUMN ONLY IF COMPARE STRING IS PRESENT IN INDEXED CACHE KEY
    private static boolean compareInCacheAndAssignIfPresent(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) {
        // Mirrors compareInCacheAndAssignIfNotPresent: it copies the COPY_STRING column only when
        // a cached record exists for the output-row key, leaving the output untouched on a miss.
        try {
            IndexedDiskCacheObject valueMap = (IndexedDiskCacheObject) cacheSpace.get(outputRow.get(operation.getCustomParams().optJSONObject("CUSTOM_PARAMS").optJSONObject("CUSTOM_COLUMNS").optString("CACHE_COMPARE_COLUMN_NAME", null)));
            if (valueMap != null) {
                outputRow.put(operation.getOutputColumnName(), currentRow.get(operation.getActionVsColumns().get(ColumnAction.COPY_STRING).get(0)));
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while performing operation compareInCacheAndAssignIfPresent", e);
        }
        return false;
    }

    /**
     * Unlike the other cache helpers, this one keys the cache by the current row's
     * CACHE_COMPARE_COLUMN value, not by the output row. On a hit it writes the later of the row's
     * date and the millis cached under the CACHE_COMPARE_DATE_COLUMN field, and on a miss it
     * writes nothing. For example, a cached 5000 against a row date of 3000 writes 5000. If that
     * cached field is absent, it writes 3000.
     */
    private static boolean compareInCacheAndFindLatestDate(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) {
        try {
            IndexedDiskCacheObject valueMap = (IndexedDiskCacheObject) cacheSpace.get(currentRow.get(operation.getActionVsColumns().get(ColumnAction.CACHE_COMPARE_COLUMN).get(0)));
            if (valueMap != null) {
                // The zone is dropped and the wall-clock time is read as UTC. So a time of 10:00
                // with offset +02:00 becomes the millis of 10:00 UTC, two hours after the instant
                // the text names.
                long d2 = LocalDateTime.parse(currentRow.get(operation.getActionVsColumns().get(ColumnAction.COMPARE_STRING).get(0)).toString(), df).toInstant(ZoneOffset.UTC).toEpochMilli();
                if (valueMap.get(operation.getCustomParams().optJSONObject("CUSTOM_PARAMS").optJSONObject("CUSTOM_COLUMNS").optString("CACHE_COMPARE_DATE_COLUMN", null)) != null) {
                    // The cached date must be a String of epoch millis, and a parse failure is
                    // logged and gives false.
                    long d1 = Long.parseLong((String) valueMap.get(operation.getCustomParams().optJSONObject("CUSTOM_PARAMS").optJSONObject("CUSTOM_COLUMNS").optString("CACHE_COMPARE_DATE_COLUMN", null)));
                    if (d1 > d2) {
                        outputRow.put(operation.getOutputColumnName(), d1);
                    } else {
                        outputRow.put(operation.getOutputColumnName(), d2);
                    }
                } else outputRow.put(operation.getOutputColumnName(), d2);
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while performing operation compareInCacheAndFindLatestDate", e);
        }
        return false;
    }

    /**
     * Writes the copy column under a name chosen by comparing the cached COMPARE_STRING field with
     * this row's value. On a match the name is IF_PRESENT_COLUMN_NAME followed by the concat
     * column value. On a mismatch it is IF_NOT_PRESENT_COLUMN_NAME followed by that value. With no
     * cached record or field, nothing is written. For example, prefix seen_ and concat value 3 on
     * a match writes column seen_3.
     */
    private static boolean compareInCacheAndAssignStatus(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) {
        try {
            String compareColumn = operation.getActionVsColumns().get(ColumnAction.COMPARE_STRING).get(0);
            String concatColumn = operation.getActionVsColumns().get(ColumnAction.CONCAT_STRING).get(0);
            String copyColumn = operation.getActionVsColumns().get(ColumnAction.COPY_STRING).get(0);
            IndexedDiskCacheObject valueMap = (IndexedDiskCacheObject) cacheSpace.get(outputRow.get(operation.getCustomParams().optJSONObject("CUSTOM_PARAMS").optJSONObject("CUSTOM_COLUMNS").optString("CACHE_COMPARE_COLUMN_NAME", null)));
            // equals compares the objects as stored, so a String and a Long holding the same
            // digits do not match and fall to the second branch.
            if (valueMap != null && valueMap.get(compareColumn) != null && valueMap.get(compareColumn).equals(currentRow.get(compareColumn))) {
                outputRow.put(operation.getCustomParams().optJSONObject("CUSTOM_PARAMS").optJSONObject("CUSTOM_COLUMNS").optString("IF_PRESENT_COLUMN_NAME", null) + currentRow.get(concatColumn), currentRow.get(copyColumn));
            } else if (valueMap != null && valueMap.get(compareColumn) != null) {
                outputRow.put(operation.getCustomParams().optJSONObject("CUSTOM_PARAMS").optJSONObject("CUSTOM_COLUMNS").optString("IF_NOT_PRESENT_COLUMN_NAME", null) + currentRow.get(concatColumn), currentRow.get(copyColumn));
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while performing operation compareInCacheAndAssignStatus", e);
        }
        return false;
    }

    /**
     * Looks up the recipient for the lowercased COMPARE_STRING value, within the account given by
     * O365_ACCOUNT_ID in QUERY_PARAMS, and writes its recipient type details. An unknown recipient
     * leaves the output unset. getJSONObject throws when QUERY_PARAMS is missing, and that
     * exception, like any from the lookup, reaches the caller instead of becoming false.
     */
    private static boolean setRecipientType(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) throws Exception {
        Recipient obj = Recipient.getRecipientFor(((String) currentRow.get(operation.getActionVsColumns().get(ColumnAction.COMPARE_STRING).get(0))).toLowerCase(), operation.getCustomParams().getJSONObject("QUERY_PARAMS").optLong("O365_ACCOUNT_ID"));
        if (obj != null) {
            outputRow.put(operation.getOutputColumnName(), obj.getRecipientTypeDetails());
        }
        return true;
    }

    /**
     * Decides whether the row keeps its unique-key column. The cache is keyed by the current row's
     * CURRENT_ROW_COMPARE_COLUMN value, lowercased when COMPARE_WITH_LOWERCASE is true. On a hit,
     * the COPY_STRING date is written as millis. On a miss, the REMOVE_UNIQUE_KEY column is
     * removed from the output row.
     */
    private static boolean compareInCacheAndRemoveUniqueIfNotPresent(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) {
        try {
            String cacheSpaceKey = (String) currentRow.get(operation.getCustomParams().optJSONObject("CUSTOM_PARAMS").optJSONObject("CUSTOM_COLUMNS").optString("CURRENT_ROW_COMPARE_COLUMN", null));
            // With lowercasing, the lowered key is also stored under REMOVE_UNIQUE_KEY, so a miss
            // below removes that same entry.
            if (operation.getCustomParams().optJSONObject("CUSTOM_PARAMS").optJSONObject("CUSTOM_COLUMNS").optBoolean("COMPARE_WITH_LOWERCASE", false) == true) {
                cacheSpaceKey = cacheSpaceKey.toLowerCase();
                outputRow.put(operation.getCustomParams().optJSONObject("CUSTOM_PARAMS").optJSONObject("CUSTOM_COLUMNS").getString("REMOVE_UNIQUE_KEY"), cacheSpaceKey);
            }
            IndexedDiskCacheObject valueMap = (IndexedDiskCacheObject) cacheSpace.get(cacheSpaceKey);
            if (valueMap != null) {
                // Uses the same zone-dropping parse as compareInCacheAndFindLatestDate.
                outputRow.put(operation.getOutputColumnName(), LocalDateTime.parse(currentRow.get(operation.getActionVsColumns().get(ColumnAction.COPY_STRING).get(0)).toString(), df).toInstant(ZoneOffset.UTC).toEpochMilli());
            } else {
                outputRow.remove(operation.getCustomParams().optJSONObject("CUSTOM_PARAMS").optJSONObject("CUSTOM_COLUMNS").optString("REMOVE_UNIQUE_KEY", null));
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while performing operation compareInCacheAndRemoveUniqueIfNotPresent", e);
        }
        return false;
    }

    /**
     * Counts rows per cached record. The output is INCREMENT_BY, read directly under CUSTOM_PARAMS
     * rather than CUSTOM_COLUMNS and defaulting to 1, plus the count cached under the output
     * column name. For example, a cached "4" gives 5, and no record or no field gives 1. The
     * cached count must be a String of digits, otherwise the error is logged and false is
     * returned.
     */
    private static boolean compareInCacheAndIncrementNumber(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) {
        try {
            IndexedDiskCacheObject valueMap = (IndexedDiskCacheObject) cacheSpace.get(outputRow.get(operation.getCustomParams().optJSONObject("CUSTOM_PARAMS").optJSONObject("CUSTOM_COLUMNS").optString("CACHE_COMPARE_COLUMN_NAME")));
            Long finalValue = operation.getCustomParams().optJSONObject("CUSTOM_PARAMS").optLong("INCREMENT_BY", 1);
            if (valueMap != null && valueMap.get(operation.getOutputColumnName()) != null) {
                finalValue = Long.parseLong((String) valueMap.get(operation.getOutputColumnName())) + finalValue;
            }
            outputRow.put(operation.getOutputColumnName(), finalValue);
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while performing operation compareInCacheAndIncrementNumber", e);
        }
        return false;
    }

    /**
     * Converts each COPY_STRING date text to epoch millis, dropping the zone and reading the time
     * as UTC. With several columns, the last one wins. A missing action list or a null value
     * throws inside the try and gives false.
     */
    private static boolean copyDateAsMillis(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) {
        try {
            ArrayList<String> copyColumns = operation.getActionVsColumns().get(ColumnAction.COPY_STRING);
            for (String columnName : copyColumns) {
                outputRow.put(operation.getOutputColumnName(), LocalDateTime.parse(currentRow.get(columnName).toString(), df).toInstant(ZoneOffset.UTC).toEpochMilli());
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while performing operation copyDateAsMillis", e);
        }
        return false;
    }

    /**
     * Uses the same recipient lookup as setRecipientType but writes the recipient's object id. Its
     * exceptions also reach the caller.
     */
    private static boolean setObjectId(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) throws Exception {
        Recipient obj = Recipient.getRecipientFor(((String) currentRow.get(operation.getActionVsColumns().get(ColumnAction.COMPARE_STRING).get(0))).toLowerCase(), operation.getCustomParams().getJSONObject("QUERY_PARAMS").optLong("O365_ACCOUNT_ID"));
        if (obj != null) {
            outputRow.put(operation.getOutputColumnName(), obj.getObjectId());
        }
        return true;
    }

    /**
     * Hashes the UTC day, the lowercased Domain value already in the output row, and the account
     * id, so the same domain on the same day gets a separate key per account. Domain must be
     * filled by an earlier operation. getJSONObject and getLong throw if QUERY_PARAMS or the id is
     * missing, and nothing here catches that.
     */
    private static boolean computeHashForDomainTrafficSummary(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) {
        StringBuilder hash = new StringBuilder();
        LocalDate dt = Instant.ofEpochMilli((long) currentRow.get(operation.getActionVsColumns().get(ColumnAction.DATE_COLUMN_HASH).get(0))).atZone(ZoneOffset.UTC).toLocalDate();
        hash.append(dt.format(userDf));
        hash.append(((String) outputRow.get("Domain")).toLowerCase());
        // The long is appended in decimal with no separator, so the hashed text is day, domain and
        // digits run together.
        hash.append(operation.getCustomParams().getJSONObject("QUERY_PARAMS").getLong("O365_ACCOUNT_ID"));

        outputRow.put(operation.getOutputColumnName(), DigestUtils.sha256Hex(hash.toString()));
        return true;
    }

    /**
     * Writes DEFAULT_VALUE from CUSTOM_PARAMS, keeping its JSON type. JSONObject.get throws when
     * the key is absent, and that exception reaches the caller.
     */
    private static boolean setDefaultValue(ProcessorOperation operation, Map<String, Object> currentRow, Map<String, Object> outputRow, CacheSpace cacheSpace) {
        outputRow.put(operation.getOutputColumnName(), operation.getCustomParams().getJSONObject("CUSTOM_PARAMS").get("DEFAULT_VALUE"));
        return true;
    }
}
