/*
 * Enumerates how data-repository blocks are rotated; each constant supplies its name and a
 * Joda-Time pattern that DRBlockUtil uses to format and parse block-name periods.
 */
package com.calvodex.adap.dataengine.commons.datarepository;

public enum DRBlockRotationType {
	TIME_HOUR {
		@Override
		public String toString(){
			return "TIME_HOUR";
		}

		@Override
		public String getTimeFormat() {
			return "yyyy.MM.dd.HH";
		}
	},
	TIME_DAY {
		@Override
		public String toString(){
			return "TIME_DAY";
		}

		@Override
		public String getTimeFormat() {
			return "yyyy.MM.dd";
		}
	},
	TIME_WEEK {
		@Override
		public String toString(){
			return "TIME_WEEK";
		}

		@Override
		public String getTimeFormat() {
			// xxxx is the week-based year and ww its week, so a late-December date may fall in
			// next year's week 01.
			return "xxxx.ww";
		}
	},
	TIME_MONTH {
		@Override
		public String toString(){
			return "TIME_MONTH";
		}

		@Override
		public String getTimeFormat() {
			return "yyyy.MM";
		}
	},
	TIME_MONTH_3 {
		@Override
		public String toString(){
			return "TIME_MONTH_3";
		}

		@Override
		public String getTimeFormat() {
			// DRBlockUtil does not format with this pattern; it builds these names from yyyy.MM
			// plus the closing month.
			return "yyyy.MM-MM";
		}
	},
	TIME_MONTH_6 {
		@Override
		public String toString(){
			return "TIME_MONTH_6";
		}

		@Override
		public String getTimeFormat() {
			return "yyyy.MM-MM";
		}
	},
	TIME_YEAR {
		@Override
		public String toString(){
			return "TIME_YEAR";
		}

		@Override
		public String getTimeFormat() {
			return "yyyy";
		}
	},
	SIZE {
		@Override
		public String toString(){
			return "SIZE";
		}

		@Override
		public String getTimeFormat() {
			return "yyyy";
		}
	};

	public abstract String getTimeFormat();
}
