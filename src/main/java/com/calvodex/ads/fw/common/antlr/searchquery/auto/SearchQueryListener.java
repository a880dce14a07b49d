package com.calvodex.ads.fw.common.antlr.searchquery.auto;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link SearchQueryParser}.
 */
public interface SearchQueryListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#query}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterQuery(SearchQueryParser.QueryContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#query}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitQuery(SearchQueryParser.QueryContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#expression}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterExpression(SearchQueryParser.ExpressionContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#expression}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitExpression(SearchQueryParser.ExpressionContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#regCriteria}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterRegCriteria(SearchQueryParser.RegCriteriaContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#regCriteria}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitRegCriteria(SearchQueryParser.RegCriteriaContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#rangeCriteria}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterRangeCriteria(SearchQueryParser.RangeCriteriaContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#rangeCriteria}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitRangeCriteria(SearchQueryParser.RangeCriteriaContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#rangeKey}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterRangeKey(SearchQueryParser.RangeKeyContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#rangeKey}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitRangeKey(SearchQueryParser.RangeKeyContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#rangeBound}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterRangeBound(SearchQueryParser.RangeBoundContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#rangeBound}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitRangeBound(SearchQueryParser.RangeBoundContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#operator}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterOperator(SearchQueryParser.OperatorContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#operator}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitOperator(SearchQueryParser.OperatorContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#leftPar}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterLeftPar(SearchQueryParser.LeftParContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#leftPar}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitLeftPar(SearchQueryParser.LeftParContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#rightPar}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterRightPar(SearchQueryParser.RightParContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#rightPar}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitRightPar(SearchQueryParser.RightParContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#key}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterKey(SearchQueryParser.KeyContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#key}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitKey(SearchQueryParser.KeyContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#comparator}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterComparator(SearchQueryParser.ComparatorContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#comparator}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitComparator(SearchQueryParser.ComparatorContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#value}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterValue(SearchQueryParser.ValueContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#value}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitValue(SearchQueryParser.ValueContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#defaultValue}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterDefaultValue(SearchQueryParser.DefaultValueContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#defaultValue}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitDefaultValue(SearchQueryParser.DefaultValueContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#quotedValue}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterQuotedValue(SearchQueryParser.QuotedValueContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#quotedValue}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitQuotedValue(SearchQueryParser.QuotedValueContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#unQuotedValue}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterUnQuotedValue(SearchQueryParser.UnQuotedValueContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#unQuotedValue}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitUnQuotedValue(SearchQueryParser.UnQuotedValueContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#defaultQuotedValue}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterDefaultQuotedValue(SearchQueryParser.DefaultQuotedValueContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#defaultQuotedValue}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitDefaultQuotedValue(SearchQueryParser.DefaultQuotedValueContext ctx);

	/**
	 * Enter a parse tree produced by {@link SearchQueryParser#defaultUnQuotedValue}.
	 * 
	 * @param ctx the parse tree
	 */
	void enterDefaultUnQuotedValue(SearchQueryParser.DefaultUnQuotedValueContext ctx);

	/**
	 * Exit a parse tree produced by {@link SearchQueryParser#defaultUnQuotedValue}.
	 * 
	 * @param ctx the parse tree
	 */
	void exitDefaultUnQuotedValue(SearchQueryParser.DefaultUnQuotedValueContext ctx);
}
