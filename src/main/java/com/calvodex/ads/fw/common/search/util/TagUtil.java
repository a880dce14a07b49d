/*
 * Shared checks and helpers for tags and tag notes. They confirm ownership against ADSTagDetails
 * or ADSTagNote, validate tag names and the tag limit, pick a label for the current user, and map
 * condition codes to operator strings. TableNames ties each table name to its primary-key and
 * owner columns, so hasAccess can build its query from the table name alone. LOCATE_TAG_NAME
 * matches '#' followed by non-whitespace, for example "#urgent" in "see #urgent now".
 */
package com.calvodex.ads.fw.common.search.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.search.SearchDataFactory;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagUtil {

	private static final Logger LOGGER = Logger.getLogger(TagUtil.class.getName());
	public static final Pattern LOCATE_TAG_NAME = Pattern.compile("(#(?:[^\\s]+))");

	/**
	 * Constant names must equal the table names passed to hasAccess, because valueOf(tableName)
	 * looks them up. Any other name throws IllegalArgumentException, which hasAccess turns into
	 * the generic 65535 error.
	 */
	public enum TableNames {
		ADSTagDetails("TAGID", "USER_ID"),
		ADSTagNote("NOTE_ID","USER_ID");

		public final String pkColumn;
		public final String userIdColumn;

		TableNames(String pkColumn, String userIdColumn) {
			this.pkColumn = pkColumn;
			this.userIdColumn = userIdColumn;
		}
	}

	/**
	 * Users with full read access pass without a query. Everyone else passes only when a row with
	 * this id has their user id in the owner column; otherwise 7426 is thrown.
	 */
	public static void hasAccess(Long tagId, String tableName) throws BaseStatusCode {
		try {
			if(!UserHandler.hasFullReadAccess()) {
				Criteria tagCrit =  new Criteria(Column.getColumn(tableName, TableNames.valueOf(tableName).pkColumn), tagId, 0);
				tagCrit = tagCrit.and(Column.getColumn(tableName, TableNames.valueOf(tableName).userIdColumn), UserHandler.getUserId(), 0);
				SelectQuery tagQuery = new SelectQueryImpl(Table.getTable(tableName));
				tagQuery.addSelectColumn(Column.getColumn(tableName, "*"));
				tagQuery.setCriteria(tagCrit);
				DataObject tagsDO = DBHandler.getPersistenceObject().get(tagQuery);
				if(tagsDO.isEmpty())
					throw BaseStatusCode.getBaseStatusCode(7426);
			}
		} catch (BaseStatusCode baseStatusCode) {
			// BaseStatusCode is rethrown on its own so that the 7426 denial is not caught below
			// and replaced by the logged generic 65535 error.
			throw baseStatusCode;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while checking Access ", e);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}

	public static void validateTagName(String tagName) throws BaseStatusCode {
		// The empty check comes before the length check; a null tagName gets past equals and then
		// throws NullPointerException at length().
		if("".equals(tagName)){
			throw BaseStatusCode.getBaseStatusCode(7427, "ads.search.tag.errormsg.empty_name");
		}

		if(tagName.length() > 30) {
			throw BaseStatusCode.getBaseStatusCode(7427, "ads.search.tag.errormsg.nameislarger");
		}

		Matcher m = SearchUtil.LOCATE_SPL_CHAR.matcher(tagName);

		if (m.find()) {
			throw BaseStatusCode.getBaseStatusCode(7427, "ads.search.tag.errormsg.hassplchar");
		}
	}

	/**
	 * Follows the same rule as saved searches, but with the TAGS key, MAX_TAG_LIMIT, and the
	 * adapter taken from ObjectFactory.
	 */
	public static void validateFeatureLimit(long count) throws Exception {
		FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
		if (featureAdapter.isEnabled("FEATURE_LIMIT_ADAPTER")) {
			featureAdapter.validateFeatureLimit("TAGS", count);
		} else {
			if (count >= SearchDataFactory.MAX_TAG_LIMIT) {
				throw BaseStatusCode.getBaseStatusCode(7431, "ads.search.tag.errormsg.limit_exceeded");
			}
		}
	}

	public static String getUserInfo() throws Exception {
		String userMail = UserHandler.getUserMail(UserHandler.getUserId());
		// Falls back to the display name only when the mail is the empty string; a null mail is
		// returned as it is.
		return "".equals(userMail) ? UserHandler.getUserDisplayName() : userMail ;
	}

	/**
	 * Condition codes 1, 2, 11 and 12 map to symbolic operators, while 3 and 15 map to the word
	 * operators starts_with and ends_with. Any other code, for example 4, returns null.
	 */
	public static String getOperator(int condition) {
		String operator = null;
		switch(condition) {
			case 1 : operator = "=";
				break;
			case 2 : operator = "!=";
				break;
			case 3 : operator = "starts_with";
				break;
			case 15 : operator = "ends_with";
				break;
			case 11 : operator = "<";
				break;
			case 12 : operator = ">";
				break;
		}
		return operator;
	}
}
