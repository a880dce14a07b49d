/*
 * Describes one credential kind by its auth type name, handler class name and config table name,
 * read either from explicit values or from an ADSAuthCredentialTypes row. The JSONPropertyName
 * annotations make org.json serialise the getters under the database column names.
 */
package com.calvodex.ads.fw.common.credentials.handler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONPropertyName;

public class CredentialType {

	private static final Logger LOGGER = Logger.getLogger(CredentialType.class.getName());

	String type;
	String handlerClass;
	String configTableName;

	@JSONPropertyName("AUTH_TYPE_NAME")
	public String getType() {
		return type;
	}

	@JSONPropertyName("HANDLER_CLASS")
	public String getHandlerClass() {
		return handlerClass;
	}

	@JSONPropertyName("CONFIG_TABLE_NAME")
	public String getConfigTableName() {
		return configTableName;
	}

	public CredentialType(String handlerClass, String configTableName, String type) {
		this.handlerClass = handlerClass;
		this.configTableName = configTableName;
		this.type = type;
	}

	/**
	 * Looks up the row whose AUTH_TYPE_NAME matches; any failure, such as no matching row, is
	 * logged and rethrown as a RuntimeException carrying only the message.
	 */
	public CredentialType(String type) {
		try {
			DataObject dataObject = DBUtil.getDataObject("ADSAuthCredentialTypes", "AUTH_TYPE_NAME", type);
			loadDBDetails(dataObject.getRow("ADSAuthCredentialTypes"));
		} catch(Exception e) {
			LOGGER.log(Level.INFO, "Exception occurred while getting credential handler instance", e);
			throw new RuntimeException(e.getMessage());
		}
	}

	public CredentialType(Row row) {
		loadDBDetails(row);
	}

	/**
	 * Copies the three columns as strings; the row must come from ADSAuthCredentialTypes.
	 */
	private void loadDBDetails(Row row) {
		this.handlerClass = (String) row.get("HANDLER_CLASS");
		this.configTableName = (String) row.get("CONFIG_TABLE_NAME");
		this.type = (String) row.get("AUTH_TYPE_NAME");
	}
}
