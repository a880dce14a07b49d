package com.calvodex.rmp.azure;

/**
 * One backed-up attribute of an Azure object type. Its values are kept in the aggregated change
 * data of an object version under "b" + id (backed-up value) and "o" + id (value before the
 * change). Relational attributes carry the id of their relation (see AzureConstants).
 */
public class AzureAttribute {

	private static final String BACKUP_VALUE_PREFIX = "b";
	private static final String OLD_VALUE_PREFIX = "o";

	private final int attributeId;
	private final String name;
	private final AzureConstants.AzureObjectType azureObjectType;
	private final boolean relational;
	private final boolean forwardRelational;

	public AzureAttribute(int attributeId, String name, AzureConstants.AzureObjectType azureObjectType, boolean relational, boolean forwardRelational) {
		this.attributeId = attributeId;
		this.name = name;
		this.azureObjectType = azureObjectType;
		this.relational = relational;
		// A plain attribute is never forward, whatever is passed, so isForwardRelational implies
		// isRelational.
		this.forwardRelational = relational && forwardRelational;
	}

	public int getAttributeId() {
		return attributeId;
	}

	public String getName() {
		return name;
	}

	public AzureConstants.AzureObjectType getAzureObjectType() {
		return azureObjectType;
	}

	public boolean isRelational() {
		return relational;
	}

	public boolean isForwardRelational() {
		return forwardRelational;
	}

	/**
	 * For example, USER displayName (id 1) keeps "b1" and "o1", while relation 901 keeps "b901".
	 * The separate id ranges keep the keys apart.
	 */
	public String getBackupValueKey() {
		return BACKUP_VALUE_PREFIX + attributeId;
	}

	public String getOldValueKey() {
		return OLD_VALUE_PREFIX + attributeId;
	}
}
