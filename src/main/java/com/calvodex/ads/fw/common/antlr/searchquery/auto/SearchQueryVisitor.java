package com.calvodex.ads.fw.common.antlr.searchquery.auto;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link SearchQueryParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface SearchQueryVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#query}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQuery(SearchQueryParser.QueryContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression(SearchQueryParser.ExpressionContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#regCriteria}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRegCriteria(SearchQueryParser.RegCriteriaContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#rangeCriteria}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRangeCriteria(SearchQueryParser.RangeCriteriaContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#rangeKey}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRangeKey(SearchQueryParser.RangeKeyContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#rangeBound}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRangeBound(SearchQueryParser.RangeBoundContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#operator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOperator(SearchQueryParser.OperatorContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#leftPar}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLeftPar(SearchQueryParser.LeftParContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#rightPar}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRightPar(SearchQueryParser.RightParContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#key}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitKey(SearchQueryParser.KeyContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#comparator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComparator(SearchQueryParser.ComparatorContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#value}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValue(SearchQueryParser.ValueContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#defaultValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDefaultValue(SearchQueryParser.DefaultValueContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#quotedValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQuotedValue(SearchQueryParser.QuotedValueContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#unQuotedValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnQuotedValue(SearchQueryParser.UnQuotedValueContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#defaultQuotedValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDefaultQuotedValue(SearchQueryParser.DefaultQuotedValueContext ctx);

	/**
	 * Visit a parse tree produced by {@link SearchQueryParser#defaultUnQuotedValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDefaultUnQuotedValue(SearchQueryParser.DefaultUnQuotedValueContext ctx);
}
