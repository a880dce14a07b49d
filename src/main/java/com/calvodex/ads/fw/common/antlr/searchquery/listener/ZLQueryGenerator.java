/*
 * Walks a parsed search expression and writes an equivalent filter string into a caller-supplied
 * StringBuilder, one listener callback per token kind, in the order the tree walker enters them.
 * For each criterion the key and comparator are appended first. The value callback then formats
 * the value with quotes, lowercasing and * wildcards, while getComparator turns wildcard or
 * contains comparisons into like or notcontains. On configured time and size fields, = and != are
 * replaced by a numeric range built from getFieldFormatDetails. The isFieldFormatQuery flag set in
 * enterComparator stops the later value callback from appending that value again. Bare values
 * without a key are searched against the message field.
 */
package com.calvodex.ads.fw.common.antlr.searchquery.listener;

import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryBaseListener;
import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryParser;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ZLQueryGenerator extends SearchQueryBaseListener {

	private static final Logger LOGGER = Logger.getLogger(ZLQueryGenerator.class.getName());

	private static final String MESSAGE = "message", EVENT_ID = "eventid";
	private static final String LIKE = " like ", NOT_LIKE = " notcontains ", CONTAINS = "contains", NOT = "not",
			EQUALS = " = ";
	private static final String WS = " ";
	/**
	 * Values of these keys are written without double quotes, so they compare as numbers.
	 */
	private static final Set<String> NUM_FIELDS = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList(new String[] { EVENT_ID })));

	/**
	 * Read once at class load from comma-separated service properties; enterComparator matches
	 * them against the lowercased key.
	 */
	private static final List<String> FIELDFORMAT_TIME_FIELDS = Arrays.asList(ObjectFactory.getServiceProperty("ads.zlogs.fieldformat.time.fields", "").split(",")),
					FIELDFORMAT_SIZE_FIELDS = Arrays.asList(ObjectFactory.getServiceProperty("ads.zlogs.fieldformat.size.fields", "").split(","));
	
	/**
	 * Finds the first letter of a value, which is where the number ends and its unit begins, e.g.
	 * the M in 4.5MB.
	 */
	private static final Pattern LOCATE_FIELD_FORMAT = Pattern.compile("\\p{L}");

	/**
	 * Shared with the caller, which reads the finished string after the walk; callbacks only
	 * append to it, except for formFieldFormatQuery's insert.
	 */
	protected StringBuilder query;
	protected boolean isFieldFormatQuery;

	public ZLQueryGenerator(StringBuilder query) {
		this.query = query;
	}

	@Override
	public void enterRangeCriteria(SearchQueryParser.RangeCriteriaContext ctx) {
		String key = ctx.rangeKey().getText();
		SearchQueryParser.RangeBoundContext lowerBoundContext = ctx.rangeBound(0),
				upperBoundContext = ctx.rangeBound(1); 
		String lowerBound, upperBound;
		// Quoting is decided by the lower bound alone: when it is neither a number token nor
		// already double-quoted, both bounds are wrapped in quotes.
		if (lowerBoundContext.NUMS() == null && lowerBoundContext.DOUBLE_QUOTED_VALUE() == null) {
			lowerBound = "\"" + lowerBoundContext.getText() + "\"";
			upperBound = "\"" + upperBoundContext.getText() + "\"";
		} else {
			lowerBound = lowerBoundContext.getText();
			upperBound = upperBoundContext.getText();
		}
		// A negated range becomes the outside of the interval, joined with "or". Both endpoints
		// are excluded from each side.
		if (ctx.NOT_CONTAINS() == null) {
			query.append("( ");
			query.append(key.toLowerCase()).append(" >= ").append(lowerBound);
			query.append(" and ");
			query.append(key.toLowerCase()).append(" <= ").append(upperBound);
			query.append(" )");
		} else {
			query.append("( ");
			query.append(key.toLowerCase()).append(" < ").append(lowerBound);
			query.append(" or ");
			query.append(key.toLowerCase()).append(" > ").append(upperBound);
			query.append(" )");
		}
	}

	@Override
	public void enterKey(SearchQueryParser.KeyContext ctx) {
		query.append(ctx.getText().toLowerCase());
	}

	@Override
	public void enterComparator(SearchQueryParser.ComparatorContext ctx) {//File Size <= 4.5MB
		// Children 0 and 2 of the parent criterion are the key and the value, read here so the
		// chosen comparator can depend on wildcards in the value.
		String value = ctx.getParent().getChild(2).getText(), key = ctx.getParent().getChild(0).getText().toLowerCase();
		// The flag is kept for enterQuotedValue and enterUnQuotedValue, which must not append the
		// value again once a field-format range has already been written.
		isFieldFormatQuery = formFieldFormatQuery(value, ctx.getText(), key);
		if(!isFieldFormatQuery) 
			query.append(getComparator(value, ctx.getText(), key));
	}

	@Override
	public void enterUnQuotedValue(SearchQueryParser.UnQuotedValueContext ctx) {
		if (isFieldFormatQuery)
			return;
		// The grandparent is the criterion, whose children 0 and 1 are the key and the comparator.
		String del = NUM_FIELDS.contains(ctx.getParent().getParent().getChild(0).getText().toLowerCase()) ? ""
				: "\"", key = ctx.getParent().getParent().getChild(0).getText(), comparator = ctx.getParent()
						.getParent().getChild(1).getText();
		// Keys other than message are lowercased and, for contains comparators, wrapped in * on
		// both sides, so user contains Admin becomes "*admin*"; message keeps its original case.
		if (!MESSAGE.equals(key.toLowerCase()))
			if (comparator.contains(CONTAINS))
				query.append(del).append("*").append(ctx.getText().toLowerCase()).append("*").append(del);
			else
				query.append(del).append(ctx.getText().toLowerCase()).append(del);
		else
			query.append(del).append(ctx.getText()).append(del);
	}

	@Override
	public void enterQuotedValue(SearchQueryParser.QuotedValueContext ctx) {
		String key = ctx.getParent().getParent().getChild(0).getText(),
			   comparator = ctx.getParent().getParent().getChild(1).getText();
		if(!isFieldFormatQuery) {
			if (!MESSAGE.equals(key.toLowerCase()))
				if (comparator.contains(CONTAINS)) {
					// The text still carries its quotes, so * goes after the first character and
					// before the last: "Foo" becomes "*foo*".
					StringBuilder value = new StringBuilder(ctx.getText().toLowerCase());
					value.insert(1, "*");
					value.insert(value.length() - 1, "*");
					query.append(value);
				} else
					query.append(ctx.getText().toLowerCase());
			else
				query.append(ctx.getText());
		}
	}

	@Override
	public void enterOperator(SearchQueryParser.OperatorContext ctx) {
		query.append(ctx.getText());
	}

	@Override
	public void enterDefaultQuotedValue(SearchQueryParser.DefaultQuotedValueContext ctx) {
		// A bare value is searched on message; with the " = " default, getComparator returns the
		// comparator unchanged.
		String value = ctx.getText();
		query.append(MESSAGE).append(WS).append(getComparator(value, EQUALS, MESSAGE)).append(WS).append(value);
	}

	@Override
	public void enterDefaultUnQuotedValue(SearchQueryParser.DefaultUnQuotedValueContext ctx) {
		String value = ctx.getText();
		query.append(MESSAGE).append(WS).append(getComparator(value, EQUALS, MESSAGE)).append(WS).append("\"")
				.append(ctx.getText()).append("\"");
	}

	@Override
	public void enterLeftPar(SearchQueryParser.LeftParContext ctx) {
		query.append(ctx.getText());
	}

	@Override
	public void enterRightPar(SearchQueryParser.RightParContext ctx) {
		query.append(ctx.getText());
	}

	private String getComparator(String value, String defaultComp, String key) {
		if (!MESSAGE.equals(key)) {
			// Outside message, a * or ? in the value or a contains comparator switches to a
			// pattern match, negated when the comparator has != or not, e.g. != adm* gives
			// notcontains.
			if ((value.contains("*") || value.contains("?")) || defaultComp.contains(CONTAINS)) {
				LOGGER.log(Level.SEVERE, "defaultComp.contains(\"!=\") = {0}", defaultComp.contains("!="));
				if (defaultComp.contains("!=") || defaultComp.contains(NOT))
					return NOT_LIKE;
				else
					return LIKE;
			} else
				return defaultComp;
		} else {
			// For message, contains and not contains are written as plain = and != instead of
			// like.
			if (defaultComp.contains(CONTAINS)) {
				if (defaultComp.contains(NOT))
					return "!=";
				else
					return "=";
			} else
				return defaultComp;
		}
	}

	/**
	 * Only = and != on configured time or size fields become a range. The value's precision is
	 * widened into bounds, so "4.5MB" matches values that display as 4.5MB. The key itself was
	 * already appended by enterKey; for != a parenthesis is inserted before that key.
	 */
	private boolean formFieldFormatQuery(String value, String defaultComp, String key) {
		if(defaultComp.equals("!=") || defaultComp.equals("=")) {
			JSONObject fieldFormatDetails = getFieldFormatDetails(key, value, true);
			if(fieldFormatDetails != null) {
				String unit = fieldFormatDetails.getString("unit"), 
					   lowerBound = "\"" + fieldFormatDetails.getString("lowerBound") + unit + "\"", //Escape all the field values with ""
					   upperBound = "\"" + fieldFormatDetails.getString("upperBound") + unit + "\"";
				if(defaultComp.equals("!=")) {
					// enterKey has just appended the key, so the parenthesis goes right before it,
					// opening the or group that is closed after the upper bound.
					query.insert(query.length() - key.length(), "( ");
					// Size fields exclude the lower bound itself and time fields include it; the =
					// branch mirrors this with > or >=.
					query.append(fieldFormatDetails.optBoolean("isSizeField") ? " <= ": " < ").append(lowerBound);
					query.append(" or ");
					query.append(key.toLowerCase()).append(" > ").append(upperBound).append(" )");
				}
				else {
					query.append(fieldFormatDetails.optBoolean("isSizeField") ? " > ": " >= ").append(lowerBound);
					query.append(" and ");
					query.append(key.toLowerCase()).append(" <= ").append(upperBound);
				}
			return true;
			}
		}
		return false;
	}

	/**
	 * Returns null unless the key is a configured time or size field and the value contains a
	 * letter. Otherwise it splits the value at its first letter into number and unit and
	 * normalizes the number, e.g. 4.50MB gives value 4.5 and unit MB. A prefix that is not a
	 * number makes the BigDecimal constructor throw NumberFormatException.
	 */
	public static JSONObject getFieldFormatDetails(String key, String value, boolean includeRange) {
		boolean isTimeField = FIELDFORMAT_TIME_FIELDS.contains(key), 
				isSizeField = FIELDFORMAT_SIZE_FIELDS.contains(key);
		if(isTimeField || isSizeField) {
			JSONObject result = new JSONObject();
			value = value.replaceAll("\"", ""); //No I18n
            Matcher matcher = LOCATE_FIELD_FORMAT.matcher(value);
            if(matcher.find()) {
                String numValue = value.substring(0, matcher.start()).trim();
                numValue = new BigDecimal(numValue).stripTrailingZeros().toPlainString();
                String unit = value.substring(matcher.start());
                if(includeRange) {
	                // Both bounds start from the unpadded number; the padding below only feeds the
	                // size lower bound and the stored value.
	                String lowerVal = numValue, upperVal = numValue;
	                int decimalIndex = numValue.indexOf(".");
	                if(decimalIndex > -1) {
	                	String decimalVal = numValue.substring(decimalIndex+1);
	                	// Pads a single decimal place to two, e.g. 4.5 to 4.50.
	                	numValue += (decimalVal.length() == 0) ? "00" : (decimalVal.length() == 1) ? "0" : "";
	                	// For a size field, one unit of the last place is subtracted, e.g. 4.50
	                	// minus 0.01 gives 4.49, and 4.125 minus 0.001 gives 4.124.
	                	if(isSizeField)
	                		lowerVal = new BigDecimal(numValue).subtract(new BigDecimal(1/Math.pow(10, decimalVal.length() <= 1 ? 2 : decimalVal.length()), new MathContext(1))).toPlainString();
	                }
	                else {
	                	// Whole sizes are bracketed from just below, e.g. 4 gives 3.99 and 4.00;
	                	// decimalIndex is set to 0 so the size suffix is used below.
	                	if(isSizeField) {
	                		lowerVal = ((Long.parseLong(numValue)-1) + ".99");
	                		upperVal = (numValue + ".00");
	                		decimalIndex = 0;
	                	}
	                }
                	// A size of 4.5 gives bounds 4.495 and 4.55, a time of 4.5 gives 4.50 and
                	// 4.59, and a whole time value of 4 gives 4.000 and 4.009.
                	String lowerBound = lowerVal + (decimalIndex > -1 ? (isSizeField?"5":"0") : ".000"), 
                		   upperBound = upperVal + (decimalIndex > -1 ? (isSizeField?"5":"9") : ".009");
	                result.put("lowerBound", lowerBound); //No I18N
	                result.put("upperBound", upperBound); //No I18N
                }
                result.put("unit", unit); //No I18N
                result.put("value", numValue); //No I18N
                result.put("isTimeField", isTimeField); //No I18N
                result.put("isSizeField", isSizeField); //No I18N
                return result;
            }
		}
		return null;
	}
}
