package com.calvodex.rmp.bmr.configure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * The bare-metal backup machines (BMRDomainControllers): domain controllers and member servers.
 */
public class BMRDatabase
{
	private static final String DC_TABLE = "BMRDomainControllers";

	/** OBJECT_TYPE of the machine ("DC" for a domain controller, else a server). */
	public static String getObjectTypeFromId(long dcId) throws Exception
	{
		// Looks up by DC_ID alone, so the id must match a row.
		DataObject dataObject = CommonUtil.getPersistence().get(DC_TABLE, new Criteria(Column.getColumn(DC_TABLE, "DC_ID"), dcId, QueryConstants.EQUAL));
		// When several rows match, the first one's OBJECT_TYPE is used; a null OBJECT_TYPE comes
		// back as the text "null".
		return String.valueOf(dataObject.getFirstRow(DC_TABLE).get("OBJECT_TYPE"));
	}
}
