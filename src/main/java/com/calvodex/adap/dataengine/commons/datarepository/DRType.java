/*
 * Lists the repository types, each with a lowercase text form used by toString and get, and its
 * own default range and time fields.
 */
package com.calvodex.adap.dataengine.commons.datarepository;

public enum DRType
{
	GENERIC("generic"){
		@Override
		public String getDefaultRangeField()
		{
			return "TIME_GENERATED";
		}
		@Override
		public String getDefaultTimeField()
		{
			return "TIME_GENERATED";
		}
	},
	AUDIT_LOG("audit-log") {
		@Override
		public String getDefaultRangeField()
		{
			return "TIME_GENERATED";
		}

		@Override
		public String getDefaultTimeField()
		{
			return "TIME_GENERATED";
		}
	};

	private String typeText;
	private DRType(String typeText){
		this.typeText = typeText;
	}
	@Override
	public String toString(){
		return this.typeText;
	}
	/**
	 * Matching is case-insensitive, so "AUDIT-LOG" gives AUDIT_LOG. Unknown text or null returns
	 * null, because equalsIgnoreCase(null) is false.
	 */
	public static DRType get(String typeText){
		for(DRType drType : DRType.values())
		{
			if(drType.typeText.equalsIgnoreCase(typeText))
				return drType;
		}
		return null;
	}
	public abstract String getDefaultRangeField();
	public abstract String getDefaultTimeField();
}
