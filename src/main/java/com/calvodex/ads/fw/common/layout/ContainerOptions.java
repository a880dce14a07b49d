/*
 * Builds JSON models of the options for one container, grouped under TYPE and DURATION keys. The
 * layout adapter is created once in the static initializer and shared by all calls. getDataModel
 * reads the container's types from ADSContainerVsType, takes durations from WidgetOptions and adds
 * extra options from the adapter. getDataModelWithHiddenOptions reads both types and durations
 * straight from their mapping tables and does not use the adapter. Both methods log failures and
 * return what they have built.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ContainerOptions implements LayoutConstants
{
    private static final Logger LOGGER;
    /**
     * If the adapter cannot be created, the finally block still assigns this field, leaving it
     * null. getDataModel then fails before any key is put and returns an empty object.
     */
    private static final LayoutAdapter LAYOUT_ADAPTER_IMPL;
    
    static {
        LOGGER = Logger.getLogger(ContainerOptions.class.getName());
        LayoutAdapter customLayoutAdapter = null;
        try {
            customLayoutAdapter = (LayoutAdapter)ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS");
        }
        catch (final Exception e) {
            ContainerOptions.LOGGER.log(Level.SEVERE, "Exception in creating layout adapter instance ", e);
        }
        finally {
            LAYOUT_ADAPTER_IMPL = customLayoutAdapter;
        }
    }
    
    /**
     * All three parts are fetched before anything is put, so a failure in any of them leaves the
     * returned object empty, not partly filled.
     */
    public JSONObject getDataModel(final Long conId) {
        final JSONObject optionDataModel = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSContainerVsType", "CONTAINER_ID"), (Object)conId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsType", c);
            final JSONObject typeDataModel = new JSONObject();
            // The counter advances once per row in the loop update. With three rows lacking
            // PRIORITY_ID, the keys are "1", "2" and "3".
            Long priority = 1L;
            for (Iterator<Row> it = (Iterator<Row>)dO.getRows("ADSContainerVsType"); it.hasNext(); priority = priority + 1L) {
                final JSONObject type = new JSONObject();
                final Row typeRow = it.next();
                final List<String> columns = (List<String>)typeRow.getColumns();
                for (final String col : columns) {
                    type.put(col, typeRow.get(col));
                }
                // Rows without a PRIORITY_ID are keyed by their position
                final Long l = priority;
                // The org.json put drops null values, so a row whose PRIORITY_ID is null also
                // falls back to its position.
                typeDataModel.put(type.optString("PRIORITY_ID", String.valueOf(l)), (Object)type);
            }
            // Durations are supplied by WidgetOptions for this container rather than read from
            // ADSContainerVsDuration as in the other method.
            final JSONObject durationDataModel = WidgetOptions.getAvailableDurations(conId);
            // The adapter adds options for this container, placed under ADDITIONAL_OPTIONS.
            final JSONObject additionalContainerOptions = ContainerOptions.LAYOUT_ADAPTER_IMPL.getContainerOptions(conId);
            optionDataModel.put("TYPE", (Object)typeDataModel);
            optionDataModel.put("DURATION", (Object)durationDataModel);
            optionDataModel.put("ADDITIONAL_OPTIONS", (Object)additionalContainerOptions);
        }
        catch (final Exception e) {
            ContainerOptions.LOGGER.log(Level.SEVERE, "Exception occured at ContainerOptions : ", e);
        }
        return optionDataModel;
    }
    
    /**
     * Returns the TYPE and DURATION groups as read directly from ADSContainerVsType and
     * ADSContainerVsDuration, with no adapter options.
     */
    public JSONObject getDataModelWithHiddenOptions(final Long conId) {
        final JSONObject optionDataModel = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSContainerVsType", "CONTAINER_ID"), (Object)conId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsType", c);
            final JSONObject typeDataModel = new JSONObject();
            final Iterator<Row> it = (Iterator<Row>)dO.getRows("ADSContainerVsType");
            while (it.hasNext()) {
                final JSONObject type = new JSONObject();
                final Row typeRow = it.next();
                final List<String> columns = (List<String>)typeRow.getColumns();
                for (final String col : columns) {
                    type.put(col, typeRow.get(col));
                }
                // There is no positional fallback here, so rows lacking a PRIORITY_ID share one
                // key and later rows replace earlier ones.
                typeDataModel.put(type.optString("PRIORITY_ID"), (Object)type);
            }
            // The same Criteria and DataObject variables are reused for the duration table,
            // filtered again on this container.
            c = new Criteria(Column.getColumn("ADSContainerVsDuration", "CONTAINER_ID"), (Object)conId, 0);
            dO = CommonUtil.getPersistence().get("ADSContainerVsDuration", c);
            final JSONObject durationDataModel = new JSONObject();
            final Iterator<Row> it1 = (Iterator<Row>)dO.getRows("ADSContainerVsDuration");
            while (it1.hasNext()) {
                final JSONObject duration = new JSONObject();
                final Row durationRow = it1.next();
                final List<String> columns = (List<String>)durationRow.getColumns();
                for (final String col : columns) {
                    duration.put(col, durationRow.get(col));
                }
                // Duration rows are keyed by PRIORITY_ID in the same way, with the same collision
                // rule as the type rows above.
                durationDataModel.put(duration.optString("PRIORITY_ID"), (Object)duration);
            }
            // Both groups are put only after both reads succeed, so a failure in either read
            // returns an empty object.
            optionDataModel.put("TYPE", (Object)typeDataModel);
            optionDataModel.put("DURATION", (Object)durationDataModel);
        }
        catch (final Exception e) {
            ContainerOptions.LOGGER.log(Level.SEVERE, "Exception occured at ContainerOptions : ", e);
        }
        return optionDataModel;
    }
}
