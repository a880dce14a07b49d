/*
 * Assigns each query type a bit mask so combined aggregations can be encoded as one int and
 * decoded back, with the SEARCH_ONLY bit always ORed in on lookup.
 */
package com.calvodex.adap.dataengine.commons.datarepository;

/**
 * Enum to list out the query types
 */
public enum DRQueryType
{
	SEARCH_ONLY,
	COUNT,
	UNIQUE_COUNT,
	AGGR_STATS,
	AGGR_DATE_HISTOGRAM,
	AGGR_TERMS_COUNT,
	AGGR_TERMS_STATS{										//AGGR_TERMS_COUNT|AGGR_STATS
		@Override
		public int bitMask()
		{
			// Ordinals give AGGR_TERMS_COUNT 32 and AGGR_STATS 8, so this mask is 40.
			return AGGR_TERMS_COUNT.bitMask() | AGGR_STATS.bitMask();
		}
	},
	AGGR_TERMS_DATE_HISTOGRAM{								//AGGR_TERMS_COUNT|AGGR_DATE_HISTOGRAM
		@Override
		public int bitMask()
		{
			return AGGR_TERMS_COUNT.bitMask() | AGGR_DATE_HISTOGRAM.bitMask();
		}
	},
	AGGR_TERMS_SUMMARY{										//AGGR_TERMS_COUNT|own ordinal bit
		@Override
		public int bitMask()
		{
			// super.bitMask() is this constant's own bit, 2^8 = 256, so the result is 256 | 32 =
			// 288.
			return AGGR_TERMS_COUNT.bitMask() | super.bitMask();
		}
	};

	public static DRQueryType get(int bitMask)
	{
		for(DRQueryType drQueryType : DRQueryType.values())
		{
			// SEARCH_ONLY (1) is ORed in first, so get(41) returns AGGR_TERMS_STATS, and any even
			// argument returns null.
			if((drQueryType.bitMask() | SEARCH_ONLY.bitMask()) == bitMask)
			{	return drQueryType;		}
		}
		return null;
	}

	public int bitMask()
	{
		return (int) Math.pow(2, this.ordinal());
	}
}
