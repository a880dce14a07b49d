package com.calvodex.rmp.sharepoint.explorer;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.sharepoint.SPConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields of backed up SharePoint items: the fixed fields of each list base type, the attachment fields,
 * and the fields of one list as its backed up properties (Fields of the list's LIST_PROPERTIES_CT document) hold
 * them.
 */
public class FieldValuesHandler {

    /** Fields every backed up item carries for the backup's own use; never shown. */
    private static final String[] SYSTEM_FIELDS = {"Id", "UniqueId", "ParentUniqueId", "GUID", "FileRef", "FileDirRef", "FileSystemObjectType",
            "VersionId", "owshiddenversion", "HasUniqueRoleAssignments", "IsDeleted", "BACKUP_OPERATION_ID", "COUNTER", "PATH_ID", "ItemType"};

    /** Fields of a channel post that are kept but not shown. */
    private static final String[] POST_SYSTEM_FIELDS = {"id", "replyToId", "channelGuid", "teamGuid", "ItemType", "attachments", "FileDirRef",
            "BACKUP_OPERATION_ID", "COUNTER", "PATH_ID", "IsDeleted", "hostedContents"};

    /**
     * Shared and mutable: a caller that changes this list changes it for every later caller.
     */
    public static final List<Field> attachmentFields = new ArrayList<>(Arrays.asList(
            new Field("FileName", "Name", "Text", false, false),
            new Field("Length", "Size", "Number", false, false),
            new Field("ItemUniqueId", "ItemUniqueId", "Guid", true, false),
            new Field("UniqueId", "UniqueId", "Guid", true, false),
            new Field("FileRef", "FileRef", "Text", true, false),
            new Field("IsDeleted", "IsDeleted", "Boolean", true, false),
            new Field("BACKUP_OPERATION_ID", "BACKUP_OPERATION_ID", "Number", true, false),
            new Field("COUNTER", "COUNTER", "Text", true, false),
            new Field("PATH_ID", "PATH_ID", "Number", true, false)));

    /**
     * The fixed fields of the base type; with onlyVersionFields, only those shown in the versions table.
     */
    public static List<Field> getBaseFieldsByBaseType(SPConstants.BaseType baseType, boolean onlyVersionFields) {
        // A new list on every call, so callers such as getListFields may add to it.
        List<Field> fields = new ArrayList<>();
        if (baseType == SPConstants.BaseType.Posts) {
            fields.add(new Field("subject", "Subject", "Text", false, true));
            fields.add(new Field("body", "Message", "Note", false, true));
            fields.add(new Field("from", "From", "User", false, false));
            fields.add(new Field("createdDateTime", "Created", "DateTime", false, false));
            fields.add(new Field("lastModifiedDateTime", "Modified", "DateTime", false, true));
            // Post system fields are all hidden, typed Text, and never in the versions table.
            for (String name : POST_SYSTEM_FIELDS) {
                fields.add(new Field(name, name, "Text", true, false));
            }
        } else {
            // Any base type other than Posts and DocumentLibrary gets Title as its name field.
            if (baseType == SPConstants.BaseType.DocumentLibrary) {
                fields.add(new Field("FileLeafRef", "Name", "File", false, false));
                fields.add(new Field("Length", "File Size", "Number", false, true));
            } else {
                fields.add(new Field("Title", "Title", "Text", false, false));
            }
            fields.add(new Field("Modified", "Modified", "DateTime", false, true));
            fields.add(new Field("Editor", "Modified By", "User", false, true));
            fields.add(new Field("Created", "Created", "DateTime", false, false));
            fields.add(new Field("Author", "Created By", "User", false, false));
            for (String name : SYSTEM_FIELDS) {
                fields.add(new Field(name, name, "Text", true, false));
            }
        }
        if (onlyVersionFields) {
            // Keeps, for Posts: subject, body, lastModifiedDateTime; for DocumentLibrary: Length,
            // Modified, Editor; otherwise: Modified, Editor.
            fields.removeIf(field -> !field.showInVersionsTable);
        }
        return fields;
    }

    public static String[] getFieldInternalNamesByBaseType(SPConstants.BaseType baseType) {
        // Same order as getBaseFieldsByBaseType, hidden fields included.
        return getBaseFieldsByBaseType(baseType, false).stream().map(field -> field.name).toArray(String[]::new);
    }

    /**
     * The base type's fields followed by the list's own fields (its backed up Fields: InternalName, Title,
     * TypeAsString, Hidden) as of the backup operation.
     */
    public static List<Field> getListFields(long backupJobId, long backupOperationId, long webId, String listId, SPConstants.BaseType baseType) {
        List<Field> fields = getBaseFieldsByBaseType(baseType, false);
        // A list field whose InternalName is already taken is skipped. The base definition wins,
        // and a name repeated in the list's Fields is added once.
        Set<String> names = new LinkedHashSet<>();
        for (Field field : fields) {
            names.add(field.name);
        }
        try {
            JSONObject listProperties = SPExplorerServer.getDocumentBySPFileType(webId, backupJobId, backupOperationId,
                    SPConstants.SPFileType.LIST_PROPERTIES_CT.ordinal(), new String[]{"*"}, ESQueryUtil.getTermQueryBuilder("LIST_ID", listId));
            JSONArray listFields = listProperties != null ? listProperties.optJSONArray("Fields") : null;
            if (listFields != null) {
                for (int i = 0; i < listFields.length(); i++) {
                    JSONObject listField = listFields.getJSONObject(i);
                    String name = listField.optString("InternalName", null);
                    // A field with no InternalName is skipped.
                    if (name != null && names.add(name)) {
                        // Title falls back to the internal name and the type to Text. List fields
                        // are never in the versions table.
                        fields.add(new Field(name, listField.optString("Title", name), listField.optString("TypeAsString", "Text"),
                                listField.optBoolean("Hidden", false), false));
                    }
                }
            }
        } catch (Exception e) {
            // On failure the base fields, plus list fields added before it, are answered.
            LogWriter.sharepoint.severe("FieldValuesHandler.getListFields: " + LogWriter.getStackTrace(e));
        }
        return fields;
    }
}
