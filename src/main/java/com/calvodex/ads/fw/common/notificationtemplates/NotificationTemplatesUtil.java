/*
 * Reads notification-template reference data from the database and keeps it in static fields; it
 * also looks up single templates by id without caching. Each cached getter returns its field when
 * set. Otherwise it queries, and only a non-empty result creates and fills the collection, so an
 * empty table or an exception before creation leaves the field null, returns null, and makes the
 * next call query again. Once filled, a field is never reloaded here, and callers get the cached
 * object itself, so a change one caller makes is seen by every later caller. The getters are
 * unsynchronized, so simultaneous first calls may each query.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.delegation.EndpointInterface;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.bidimap.DualTreeBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper; all of its state lives in the static fields below and is shared by every
 * caller.
 */
public class NotificationTemplatesUtil
{
    private static final Logger LOGGER = Logger.getLogger(NotificationTemplatesUtil.class.getName());

    /**
     * Caches, each null until its getter below loads a non-empty result. A null field means "not
     * loaded yet", not "known empty".
     */
    private static Hashtable<String, String> notificationTemplatesParameters = null;
    private static Hashtable<String, String> notificationTemplatesParametersWithCriteria = null;
    private static Hashtable<Long, Hashtable<String, String>> notificationTemplatesModulesParameters = null;
    private static JSONArray notificationTemplatesAttachmentFormats = null;
    private static Map<String, Long> notificationTemplateTypesMap = null;
    private static DualTreeBidiMap<Long, String> notificationTemplatesConfig = null;
    private static Map<String, Long> configIdMap = null;

    /**
     * Maps PARAM_NAME to PARAM_VALUE for every row of the params table, with no endpoint filter;
     * if two rows share a name, the row iterated last wins. Hashtable rejects null keys and
     * values, so a row with a null name or value throws inside the loop. Because the field was
     * assigned before the loop, the entries added so far stay cached.
     */
    public static Hashtable getNotificationTemplatesParams()
    {
        if (notificationTemplatesParameters != null)
        {
            return notificationTemplatesParameters;
        }

        try
        {
            // A null Criteria fetches every row of the table.
            DataObject dataObject = DBHandler.getPersistenceLiteObject().get(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_PARAMS, (Criteria)null);

            if (!dataObject.isEmpty())
            {
                notificationTemplatesParameters = new Hashtable<>();

                Iterator rows = dataObject.getRows(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_PARAMS);
                while (rows.hasNext())
                {
                    Row row = (Row) rows.next();

                    String paramName = (String) row.get(NotificationTemplatesConstants.PARAM_NAME);
                    String paramValue = (String) row.get(NotificationTemplatesConstants.PARAM_VALUE);
                   
                    notificationTemplatesParameters.put(paramName, paramValue);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "getNotificationTemplatesParams:: Exception:: ", e);
        }

        return notificationTemplatesParameters;
    }
    
    /**
     * Builds the same name-to-value map as getNotificationTemplatesParams, but only for params
     * linked to endpoints, and caches it in a field of its own so the two results never mix.
     * Params are reached through params-vs-endpoints, then endpoints, modules-vs-endpoints and
     * modules, each joined with type 1. A param appears only as far as those joins admit its rows.
     */
    public static Hashtable getNotificationTemplatesParamsByEndpoint()
    {
        if (notificationTemplatesParametersWithCriteria != null)
        {
            return notificationTemplatesParametersWithCriteria;
        }

        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_PARAMS_VS_ENDPOINTS));

            // Links each params-vs-endpoints row to its param: NOTIFICATION_TEMPLATE_PARAM_ID on
            // the left matches UNIQUE_ID on the params table.
            selectQuery.addJoin(new Join(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_PARAMS_VS_ENDPOINTS, NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_PARAMS,
                                        new String[]
                                        {
                                            NotificationTemplatesConstants.NOTIFICATION_TEMPLATE_PARAM_ID
                                        },
                                        new String[]
                                        {
                                            NotificationTemplatesConstants.UNIQUE_ID
                                        }, 1));
            selectQuery.addJoin(new Join(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_PARAMS_VS_ENDPOINTS, "ADSEndpoints",
                                        new String[]
                                        {
                                            NotificationTemplatesConstants.ENDPOINT_ID
                                        },
                                        new String[]
                                        {
                                            NotificationTemplatesConstants.ENDPOINT_ID
                                        }, 1));
            selectQuery.addJoin(new Join("ADSEndpoints", NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_MODULES_VS_ENDPOINTS,
                                        new String[]
                                        {
                                            NotificationTemplatesConstants.ENDPOINT_ID
                                        },
                                        new String[]
                                        {
                                            NotificationTemplatesConstants.ENDPOINT_ID
                                        }, 1));
            selectQuery.addJoin(new Join(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_MODULES_VS_ENDPOINTS, NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_MODULES,
                                        new String[]
                                        {
                                            NotificationTemplatesConstants.MODULE_ID
                                        },
                                        new String[]
                                        {
                                            NotificationTemplatesConstants.MODULE_ID
                                        }, 1));
            // All columns of the five tables are selected, but only the params table's rows are
            // read below. The other tables take part only through the joins and the endpoint
            // criteria.
            selectQuery.addSelectColumn(Column.getColumn(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_PARAMS_VS_ENDPOINTS, "*"));
            selectQuery.addSelectColumn(Column.getColumn(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_PARAMS, "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSEndpoints", "*"));
            selectQuery.addSelectColumn(Column.getColumn(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_MODULES_VS_ENDPOINTS, "*"));
            selectQuery.addSelectColumn(Column.getColumn(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_MODULES, "*"));
            // The endpoint criteria, when ObjectFactory supplies an endpoint, are applied only on
            // the loading call. Afterwards the cached map is returned without asking ObjectFactory
            // again, so its contents reflect the criteria in force at the first successful load.
            // With no endpoint, every linked param is loaded.
            EndpointInterface ep = ObjectFactory.getEndpoint();
            if (ep != null)
            {
            	selectQuery.setCriteria(ep.getEndpointNameCriteria());
            }
            
            DataObject dataObject = DBHandler.getPersistenceLiteObject().get(selectQuery);

            if (!dataObject.isEmpty())
            {
                notificationTemplatesParametersWithCriteria = new Hashtable<>();

                Iterator rows = dataObject.getRows(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_PARAMS);
                while (rows.hasNext())
                {
                    Row row = (Row) rows.next();

                    String paramName = (String) row.get(NotificationTemplatesConstants.PARAM_NAME);
                    String paramValue = (String) row.get(NotificationTemplatesConstants.PARAM_VALUE);
                   
                    notificationTemplatesParametersWithCriteria.put(paramName, paramValue);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "getNotificationTemplatesParamsByEndpoint :: Exception:: ", e);
        }

        return notificationTemplatesParametersWithCriteria;
    }

    /**
     * Returns the attachment file formats as an array of {SERVER_VALUE: format name, CLIENT_VALUE:
     * display value}, the same keys the enums' getMap methods use, in the order of the PRIORITY
     * sort below. The display value is taken from the row as stored, not from a resource bundle,
     * so it is the same for every user.
     */
    public static JSONArray getNotificationTemplateAttachmentFormats()
    {
        if (notificationTemplatesAttachmentFormats != null)
        {
            return notificationTemplatesAttachmentFormats;
        }

        try
        {
            DataObject dataObject = DBHandler.getPersistenceLiteObject().get(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_FILE_FORMATS, (Criteria) null);
            // The sort runs in memory on the fetched DataObject, before the rows are iterated, so
            // the array order follows PRIORITY.
            SortColumn sortColumn = new SortColumn(Column.getColumn(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_FILE_FORMATS, NotificationTemplatesConstants.PRIORITY), true);
            dataObject.sortRows(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_FILE_FORMATS, new SortColumn[]{sortColumn});

            if (!dataObject.isEmpty())
            {
                notificationTemplatesAttachmentFormats = new JSONArray();

                Iterator rows = dataObject.getRows(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_FILE_FORMATS);
                while (rows.hasNext())
                {
                    Row row = (Row) rows.next();

                    String format = (String) row.get(NotificationTemplatesConstants.FILE_FORMAT_NAME);
                    String displayValue = (String) row.get(NotificationTemplatesConstants.FILE_FORMAT_DISPLAY_VALUE);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("SERVER_VALUE", format);
                    jsonObject.put("CLIENT_VALUE", displayValue);
                    notificationTemplatesAttachmentFormats.put(jsonObject);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "getNotificationTemplateFileFormats:: Exception: ", e);
        }

        return notificationTemplatesAttachmentFormats;
    }

    /**
     * Maps NOTIFICATION_TEMPLATE_TYPE_NAME to its id; for example, a row with id 3 and name X lets
     * callers find 3 under X. A repeated name keeps the id of the last row iterated. The casts
     * require a String name and a Long id; any other type throws after the map was assigned, which
     * leaves a partial map cached.
     */
    public static Map<String, Long> getNotificationTemplateTypesMap()
    {
        if (notificationTemplateTypesMap != null)
        {
            return notificationTemplateTypesMap;
        }

        try
        {
            DataObject dataObject = DBHandler.getPersistenceLiteObject().get(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATE_TYPES, (Criteria) null);

            if (!dataObject.isEmpty())
            {
                notificationTemplateTypesMap = new HashMap<>();

                Iterator rows = dataObject.getRows(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATE_TYPES);
                while (rows.hasNext())
                {
                    Row row = (Row) rows.next();

                    notificationTemplateTypesMap.put((String) row.get(NotificationTemplatesConstants.NOTIFICATION_TEMPLATE_TYPE_NAME), (Long) row.get(NotificationTemplatesConstants.NOTIFICATION_TEMPLATE_TYPE_ID));
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "getNotificationTemplateTypesMap:: Exception:: ", e);
        }

        return notificationTemplateTypesMap;
    }

    /**
     * Keeps CONFIG_ID and CONFIG_NAME in a DualTreeBidiMap, so callers can go from id to name with
     * get and from name to id with getKey. Both directions are sorted trees of unique entries.
     * Putting a name already present under another id drops that earlier pair, so of two ids
     * sharing a name only the later-iterated one survives. A null id or name cannot be stored.
     */
    public static DualTreeBidiMap<Long, String> getNotificationTemplatesConfig()
    {
        if (notificationTemplatesConfig != null)
        {
            return notificationTemplatesConfig;
        }

        try
        {
            DataObject dataObject = DBHandler.getPersistenceLiteObject().get(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_CONFIG, (Criteria) null);

            if (!dataObject.isEmpty())
            {
                notificationTemplatesConfig = new DualTreeBidiMap();

                Iterator rows = dataObject.getRows(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_CONFIG);
                while (rows.hasNext())
                {
                    Row row = (Row) rows.next();

                    notificationTemplatesConfig.put((Long) row.get(NotificationTemplatesConstants.CONFIG_ID), (String) row.get(NotificationTemplatesConstants.CONFIG_NAME));
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "getNotificationTemplatesConfig:: Exception:: ", e);
        }

        return notificationTemplatesConfig;
    }

    /**
     * Queries on every call, without caching, for the templates row matched on
     * NOTIFICATION_TEMPLATE_ID against the argument with comparator 0, and returns its
     * TEMPLATE_NAME. It returns null both when no row matches and when the lookup throws, so a
     * null result alone does not tell a missing template from a failure.
     */
    public static String getTemplateName(Long notificationTemplateId)
    {
        String notificationTemplateName = null;

        try
        {
            Row notificationTemplateRow = DBUtil.getRowFromTable(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES, new Criteria(Column.getColumn(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES, NotificationTemplatesConstants.NOTIFICATION_TEMPLATE_ID), notificationTemplateId, 0));
            if (notificationTemplateRow != null)
            {
                notificationTemplateName = (String) notificationTemplateRow.get(NotificationTemplatesConstants.TEMPLATE_NAME);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "getNotificationTemplateName:: Exception:: ", e);
        }

        return notificationTemplateName;
    }

    /**
     * Uncached lookup of the module a template belongs to. The templates table is joined to the
     * modules table on MODULE_ID and filtered on the template id, and MODULE_NAME is read from the
     * single modules row.
     */
    public static String getTemplateModuleName(Long notificationTemplateId)
    {
        String moduleName = null;

        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES));
            selectQuery.addJoin(new Join(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES, NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_MODULES,
                                        new String[]
                                        {
                                            NotificationTemplatesConstants.MODULE_ID
                                        },
                                        new String[]
                                        {
                                            NotificationTemplatesConstants.MODULE_ID
                                        }, 1));
            selectQuery.addSelectColumn(Column.getColumn(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES, NotificationTemplatesConstants.NOTIFICATION_TEMPLATE_ID));
            selectQuery.addSelectColumn(Column.getColumn(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES, NotificationTemplatesConstants.MODULE_ID));
            selectQuery.addSelectColumn(Column.getColumn(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_MODULES, NotificationTemplatesConstants.MODULE_ID));
            selectQuery.addSelectColumn(Column.getColumn(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_MODULES, NotificationTemplatesConstants.MODULE_NAME));
            selectQuery.setCriteria(new Criteria(Column.getColumn(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES, NotificationTemplatesConstants.NOTIFICATION_TEMPLATE_ID), notificationTemplateId, 0));
            DataObject dataObject = DBHandler.getPersistenceLiteObject().get(selectQuery);

            // With no matching template, nothing assigns moduleName, so null is returned. Any
            // exception from reading the row, including one caused by a missing modules row, is
            // caught and logged.
            Row moduleRow = dataObject.getRow(NotificationTemplatesConstants.ADS_NOTIFICATION_TEMPLATES_MODULES);
            moduleName = (String) moduleRow.get(NotificationTemplatesConstants.MODULE_NAME);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "getNotificationTemplateModuleName:: Exception:: ", e);
        }

        return moduleName;
    }

}
