package com.calvodex.ads.fw.common.antlr.searchquery.listener;

import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryBaseListener;
import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryParser;
import com.calvodex.ads.fw.common.search.SearchDataFactory;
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

/**
 * Class ZLQueryGenerator.
 */
public class ZLQueryGenerator extends SearchQueryBaseListener
{

	/** Logger instance */
	private static final Logger LOGGER = Logger.getLogger(ZLQueryGenerator.class.getName());

	/** String constants */
	private static final String MESSAGE = "message";

	/** String constants */
	private static final String EVENT_ID = "eventid";

	/** String constants */
	private static final String LIKE = " like ";

	/** String constants */
	private static final String NOT_LIKE = " notcontains ";

	/** String constants */
	private static final String CONTAINS = "contains";

	/** String constants */
	private static final String NOT = "not";

	/** String constants */
	private static final String EQUALS = " = ";

	/** String constants */
	private static final String WS = " ";

	/**
	 * Constant holding field names whose values are not surrounded with double quotes
	 */
	private static final Set<String> NUM_FIELDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(EVENT_ID)));

	/**
	 * Constant holding Time Fields
	 */
	private static final List<String> FIELDFORMAT_TIME_FIELDS = Arrays.asList(ObjectFactory.getServiceProperty("ads.zlogs.fieldformat.time.fields", "").split(","));

	/**
	 * Constant holding Size Fields
	 */
	private static final List<String> FIELDFORMAT_SIZE_FIELDS = Arrays.asList(ObjectFactory.getServiceProperty("ads.zlogs.fieldformat.size.fields", "").split(","));

	/**
	 * Constant holding regex string for locating field format
	 */
	private static final Pattern LOCATE_FIELD_FORMAT = Pattern.compile("\\p{L}");

	/**
	 * Holds the resultant query
	 */
	protected StringBuilder query;

	/**
	 * Parameter to hold if the query contains field format value.
	 */
	protected boolean isFieldFormatQuery;

	/**
	 * Instantiates a new ZL query generator.
	 *
	 * @param query
	 *            the builder the query is appended to
	 */
	public ZLQueryGenerator(StringBuilder query)
	{
		// The builder is appended to in place; listener callbacks write to it in tree-walk order,
		// so it is complete only after the walk ends.
		this.query = query;
	}

	/**
	 * Enter range criteria.
	 *
	 * @param ctx
	 *            the RangeCriteriaContext
	 */
	@Override
	public void enterRangeCriteria(SearchQueryParser.RangeCriteriaContext ctx)
	{
		String key = ctx.rangeKey().getText(), lowerBound, upperBound;
		SearchQueryParser.RangeBoundContext lowerBoundContext = ctx.rangeBound(0);
		SearchQueryParser.RangeBoundContext upperBoundContext = ctx.rangeBound(1);

		// Only the lower bound is checked. If it is neither a number nor already quoted, both
		// bounds are wrapped in double quotes.
		if (lowerBoundContext.NUMS() == null && lowerBoundContext.DOUBLE_QUOTED_VALUE() == null)
		{
			lowerBound = "\"" + lowerBoundContext.getText() + "\"";
			upperBound = "\"" + upperBoundContext.getText() + "\"";
		}
		else
		{
			lowerBound = lowerBoundContext.getText();
			upperBound = upperBoundContext.getText();
		}

		if (ctx.NOT_CONTAINS() == null)
		{
			this.query.append("( ");
			this.query.append(key.toLowerCase()).append(" >= ").append(lowerBound);
			this.query.append(" and ");
			this.query.append(key.toLowerCase()).append(" <= ").append(upperBound);
			this.query.append(" )");
		}
		else
		{
			// The negated range tests outside the bounds, and the bounds themselves also match
			// because of the inclusive comparisons.
			this.query.append("( ");
			this.query.append(key.toLowerCase()).append(" <= ").append(lowerBound);
			this.query.append(" or ");
			this.query.append(key.toLowerCase()).append(" >= ").append(upperBound);
			this.query.append(" )");
		}
	}

	/**
	 * Enter key.
	 *
	 * @param ctx
	 *            the KeyContext
	 */
	@Override
	public void enterKey(SearchQueryParser.KeyContext ctx)
	{
		this.query.append(ctx.getText().toLowerCase());
	}

	/**
	 * Enter comparator.
	 *
	 * @param ctx
	 *            the ComparatorContext
	 */
	@Override
	public void enterComparator(SearchQueryParser.ComparatorContext ctx)
	{
		// Children 0 and 2 of the parent are taken as key and value. The field-format check must
		// run here, before the value callbacks, because they read isFieldFormatQuery to skip their
		// own output.
		String value = ctx.getParent().getChild(2).getText();
		String key = ctx.getParent().getChild(0).getText().toLowerCase();
		this.isFieldFormatQuery = formFieldFormatQuery(value, ctx.getText(), key);
		if (!this.isFieldFormatQuery)
		{
			this.query.append(getComparator(value, ctx.getText(), key));
		}
	}

	/**
	 * Enter un quoted value.
	 *
	 * @param ctx
	 *            the UnQuotedValueContext
	 */
	@Override
	public void enterUnQuotedValue(SearchQueryParser.UnQuotedValueContext ctx)
	{
		if (!this.isFieldFormatQuery)
		{
			// Fields in NUM_FIELDS are written unquoted. The value is lower-cased except for the
			// message field, and a contains comparator wraps it in asterisks.
			String del = NUM_FIELDS.contains(ctx.getParent().getParent().getChild(0).getText().toLowerCase()) ? "" : "\"", key, comparator;
			key = ctx.getParent().getParent().getChild(0).getText();
			comparator = ctx.getParent().getParent().getChild(1).getText();

			if (!MESSAGE.equals(key.toLowerCase()))
			{
				if (comparator.contains(CONTAINS))
				{
					this.query.append(del).append("*").append(ctx.getText().toLowerCase()).append("*").append(del);
				}
				else
				{
					this.query.append(del).append(ctx.getText().toLowerCase()).append(del);
				}
			}
			else
			{
				this.query.append(del).append(ctx.getText()).append(del);
			}
		}
	}

	/**
	 * Enter quoted value.
	 *
	 * @param ctx
	 *            the QuotedValueContext
	 */
	@Override
	public void enterQuotedValue(SearchQueryParser.QuotedValueContext ctx)
	{
		String key, comparator;
		key = ctx.getParent().getParent().getChild(0).getText();
		comparator = ctx.getParent().getParent().getChild(1).getText();
		if (!this.isFieldFormatQuery)
		{
			if (!MESSAGE.equals(key.toLowerCase()))
			{
				if (comparator.contains(CONTAINS))
				{
					// The text still has its quotes, so the asterisks go just inside them: "abc"
					// becomes "*abc*".
					StringBuilder value = new StringBuilder(ctx.getText().toLowerCase());
					value.insert(1, "*");
					value.insert(value.length() - 1, "*");
					this.query.append(value);
				}
				else
				{
					this.query.append(ctx.getText().toLowerCase());
				}
			}
			else
			{
				this.query.append(ctx.getText());
			}
		}
	}

	/**
	 * Enter operator.
	 *
	 * @param ctx
	 *            the OperatorContext
	 */
	@Override
	public void enterOperator(SearchQueryParser.OperatorContext ctx)
	{
		this.query.append(ctx.getText());
	}

	/**
	 * Enter default quoted value.
	 *
	 * @param ctx
	 *            the DefaultQuotedValueContext
	 */
	@Override
	public void enterDefaultQuotedValue(SearchQueryParser.DefaultQuotedValueContext ctx)
	{
		String value = ctx.getText();
		this.query.append(MESSAGE).append(WS).append(getComparator(value, EQUALS, MESSAGE)).append(WS).append(value);
	}

	/**
	 * Enter default un quoted value.
	 *
	 * @param ctx
	 *            the DefaultUnQuotedValueContext
	 */
	@Override
	public void enterDefaultUnQuotedValue(SearchQueryParser.DefaultUnQuotedValueContext ctx)
	{
		String value = ctx.getText();
		this.query.append(MESSAGE).append(WS).append(getComparator(value, EQUALS, MESSAGE)).append(WS).append("\"").append(ctx.getText()).append("\"");
	}

	/**
	 * Enter left par.
	 *
	 * @param ctx
	 *            the LeftParContext
	 */
	@Override
	public void enterLeftPar(SearchQueryParser.LeftParContext ctx)
	{
		this.query.append(ctx.getText());
	}

	/**
	 * Enter right par.
	 *
	 * @param ctx
	 *            the RightParContext
	 */
	@Override
	public void enterRightPar(SearchQueryParser.RightParContext ctx)
	{
		this.query.append(ctx.getText());
	}

	/**
	 * Get comparator string.
	 *
	 * @param value
	 *            token value
	 * @param defaultComp
	 *            token comparator value
	 * @param key
	 *            token key
	 * @return comparator string
	 */
	private String getComparator(String value, String defaultComp, String key)
	{
		// For fields other than message, a wildcard in the value or a contains comparator turns
		// into like or notcontains. For message, contains maps to = or != and other comparators
		// pass through unchanged.
		if (!MESSAGE.equals(key))
		{
			if (value.contains("*") || value.contains("?") || defaultComp.contains(CONTAINS))
			{
				LOGGER.log(Level.FINE, "defaultComp.contains(\"!=\") = {0}", new Object[]{defaultComp.contains("!=")});
				if (defaultComp.contains("!=") || defaultComp.contains(NOT))
				{
					return NOT_LIKE;
				}
				else
				{
					return LIKE;
				}
			}
			else
			{
				return defaultComp;
			}
		}
		else
		{
			if (defaultComp.contains(CONTAINS))
			{
				if (defaultComp.contains(NOT))
				{
					return "!=";
				}
				else
				{
					return "=";
				}
			}
			else
			{
				return defaultComp;
			}
		}
	}

	/**
	 * Form field format query.
	 *
	 * @param value
	 *            token value
	 * @param defaultComp
	 *            token comparator value
	 * @param key
	 *            token key
	 * @return true if a field format query was appended
	 */
	private boolean formFieldFormatQuery(String value, String defaultComp, String key)
	{
		// Only = and != on a configured time or size field are rewritten, as a range around the
		// value. The key was already appended by enterKey, so output starts with the comparator;
		// for != a parenthesis is inserted before that key.
		if (defaultComp.equals("!=") || defaultComp.equals("="))
		{
			JSONObject fieldFormatDetails = getFieldFormatDetails(key, value, true);
			if (fieldFormatDetails != null)
			{
				String unit = fieldFormatDetails.getString("unit");
				String lowerBound = "\"" + fieldFormatDetails.getString("lowerBound") + unit + "\"";
				String upperBound = "\"" + fieldFormatDetails.getString("upperBound") + unit + "\"";

				if (defaultComp.equals("!="))
				{
					this.query.insert(this.query.length() - key.length(), "( ");
					this.query.append(fieldFormatDetails.optBoolean("isSizeField") ? " <= " : " < ").append(lowerBound);
					this.query.append(" or ");
					this.query.append(key.toLowerCase()).append(" > ").append(upperBound).append(" )");
				}
				else
				{
					this.query.append(fieldFormatDetails.optBoolean("isSizeField") ? " > " : " >= ").append(lowerBound);
					this.query.append(" and ");
					this.query.append(key.toLowerCase()).append(" <= ").append(upperBound);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Get fieldFormatDetails
	 *
	 * @param key
	 *            Any key
	 * @param value
	 *            Any value
	 * @param includeRange
	 *            If Equal Range Value is needed
	 * @return fieldFormatDetails related with key
	 */
	public static JSONObject getFieldFormatDetails(String key, String value, boolean includeRange)
	{
		// Returns null when the key is not a configured field, or when the value has no letter to
		// mark where the unit starts.
		boolean isTimeField = FIELDFORMAT_TIME_FIELDS.contains(key);
		boolean isSizeField = FIELDFORMAT_SIZE_FIELDS.contains(key);

		if (isTimeField || isSizeField)
		{
			JSONObject result = new JSONObject();
			value = value.replaceAll("\"", "");
			Matcher matcher = LOCATE_FIELD_FORMAT.matcher(value);
			if (matcher.find())
			{
				// The number is the text before the first letter and the unit is the rest: "2.5MB"
				// gives "2.5" and "MB". If the value starts with a letter, the empty number makes
				// BigDecimal throw NumberFormatException.
				String numValue = value.substring(0, matcher.start()).trim();
				// Trailing zeros are stripped, so "2.0" becomes "2" and takes the whole-number
				// path below.
				numValue = new BigDecimal(numValue).stripTrailingZeros().toPlainString();
				String unit = value.substring(matcher.start());
				if (SearchDataFactory.BYTE_FIELDS.contains(key))
				{
					unit = unit.toUpperCase();
				}

				// Builds bounds one digit finer than the value. For a time field, "3" gives 3.000
				// to 3.009 and "1.5" gives 1.50 to 1.59.
				if (includeRange)
				{
					String lowerVal = numValue, upperVal = numValue;
					int decimalIndex = numValue.indexOf(".");
					if (decimalIndex > -1)
					{
						String decimalVal = numValue.substring(decimalIndex + 1);
						numValue += (decimalVal.length() == 0 ? "00" : (decimalVal.length() == 1 ? "0" : ""));
						if (isSizeField)
						{
							// Subtracts one unit in the last place, using at least two decimals:
							// "2.50" minus 0.01 gives 2.49, so the lower bound is 2.495.
							lowerVal = new BigDecimal(numValue).subtract(new BigDecimal((1.0 / Math.pow(10, decimalVal.length() <= 1 ? 2 : decimalVal.length())), new MathContext(1))).toPlainString();
						}
					}
					else if (isSizeField)
					{
						// For a whole-number size such as "3", the bounds become 2.995 and 3.005.
						// Setting decimalIndex to 0 makes the suffixes below use "5" instead of
						// ".000" and ".009".
						lowerVal = (Long.parseLong(numValue) - 1) + ".99";
						upperVal = numValue + ".00";
						decimalIndex = 0;
					}
					String lowerBound = lowerVal + (decimalIndex > -1 ? (isSizeField ? "5" : "0") : ".000");
					String upperBound = upperVal + (decimalIndex > -1 ? (isSizeField ? "5" : "9") : ".009");
					result.put("lowerBound", lowerBound);
					result.put("upperBound", upperBound);
				}

				result.put("unit", unit);
				result.put("value", numValue);
				result.put("isTimeField", isTimeField);
				result.put("isSizeField", isSizeField);
				return result;
			}
		}
		return null;
	}
}
