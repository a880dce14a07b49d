package com.calvodex.ads.fw.common.templates.namingformat.expressionparser.g4;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link ExpressionParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface ExpressionVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression(ExpressionParser.ExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#stringExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringExpression(ExpressionParser.StringExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#integerExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntegerExpression(ExpressionParser.IntegerExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#concatenationExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConcatenationExpression(ExpressionParser.ConcatenationExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#stringFunctionParam}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringFunctionParam(ExpressionParser.StringFunctionParamContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#paranthrizedStringFunctionParam}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParanthrizedStringFunctionParam(ExpressionParser.ParanthrizedStringFunctionParamContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#stringTernary}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringTernary(ExpressionParser.StringTernaryContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#stringConcatenation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringConcatenation(ExpressionParser.StringConcatenationContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#ldapAttributes}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLdapAttributes(ExpressionParser.LdapAttributesContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#plainText}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPlainText(ExpressionParser.PlainTextContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#integerFunctionParam}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntegerFunctionParam(ExpressionParser.IntegerFunctionParamContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#integerTernary}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntegerTernary(ExpressionParser.IntegerTernaryContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#ldapIntegerAttributes}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLdapIntegerAttributes(ExpressionParser.LdapIntegerAttributesContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#integer}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInteger(ExpressionParser.IntegerContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#substringFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSubstringFunction(ExpressionParser.SubstringFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#substringAfterFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSubstringAfterFunction(ExpressionParser.SubstringAfterFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#substringBeforeFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSubstringBeforeFunction(ExpressionParser.SubstringBeforeFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#retrieveWordFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRetrieveWordFunction(ExpressionParser.RetrieveWordFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#leftFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLeftFunction(ExpressionParser.LeftFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#rightFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRightFunction(ExpressionParser.RightFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#upperFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUpperFunction(ExpressionParser.UpperFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#lowerFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLowerFunction(ExpressionParser.LowerFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#appendFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAppendFunction(ExpressionParser.AppendFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#joinFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJoinFunction(ExpressionParser.JoinFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#replaceFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReplaceFunction(ExpressionParser.ReplaceFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#replaceFirstFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReplaceFirstFunction(ExpressionParser.ReplaceFirstFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#replaceLastFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReplaceLastFunction(ExpressionParser.ReplaceLastFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#trimSpacesFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTrimSpacesFunction(ExpressionParser.TrimSpacesFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#stripFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStripFunction(ExpressionParser.StripFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#randomStringFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRandomStringFunction(ExpressionParser.RandomStringFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#capitalizeFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCapitalizeFunction(ExpressionParser.CapitalizeFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#incrementFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIncrementFunction(ExpressionParser.IncrementFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#timeNowFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTimeNowFunction(ExpressionParser.TimeNowFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#stringFunctionParams}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringFunctionParams(ExpressionParser.StringFunctionParamsContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#lParen}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLParen(ExpressionParser.LParenContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#rParen}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRParen(ExpressionParser.RParenContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#comma}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComma(ExpressionParser.CommaContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#integerFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntegerFunction(ExpressionParser.IntegerFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#concatenation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConcatenation(ExpressionParser.ConcatenationContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#stringRelationParam}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringRelationParam(ExpressionParser.StringRelationParamContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#integerRelationParam}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntegerRelationParam(ExpressionParser.IntegerRelationParamContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#nullComparisonParam}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNullComparisonParam(ExpressionParser.NullComparisonParamContext ctx);
	/**
	 * Visit a parse tree produced by {@link ExpressionParser#ternaryOperation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTernaryOperation(ExpressionParser.TernaryOperationContext ctx);
	/**
	 * Visit a parse tree produced by the {@code substring}
	 * labeled alternative in {@link ExpressionParser#substringFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSubstring(ExpressionParser.SubstringContext ctx);
	/**
	 * Visit a parse tree produced by the {@code substringAfter}
	 * labeled alternative in {@link ExpressionParser#substringAfterFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSubstringAfter(ExpressionParser.SubstringAfterContext ctx);
	/**
	 * Visit a parse tree produced by the {@code substringBefore}
	 * labeled alternative in {@link ExpressionParser#substringBeforeFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSubstringBefore(ExpressionParser.SubstringBeforeContext ctx);
	/**
	 * Visit a parse tree produced by the {@code retrieveWord}
	 * labeled alternative in {@link ExpressionParser#retrieveWordFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRetrieveWord(ExpressionParser.RetrieveWordContext ctx);
	/**
	 * Visit a parse tree produced by the {@code left}
	 * labeled alternative in {@link ExpressionParser#leftFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLeft(ExpressionParser.LeftContext ctx);
	/**
	 * Visit a parse tree produced by the {@code right}
	 * labeled alternative in {@link ExpressionParser#rightFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRight(ExpressionParser.RightContext ctx);
	/**
	 * Visit a parse tree produced by the {@code upper}
	 * labeled alternative in {@link ExpressionParser#upperFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUpper(ExpressionParser.UpperContext ctx);
	/**
	 * Visit a parse tree produced by the {@code lower}
	 * labeled alternative in {@link ExpressionParser#lowerFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLower(ExpressionParser.LowerContext ctx);
	/**
	 * Visit a parse tree produced by the {@code append}
	 * labeled alternative in {@link ExpressionParser#appendFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAppend(ExpressionParser.AppendContext ctx);
	/**
	 * Visit a parse tree produced by the {@code join}
	 * labeled alternative in {@link ExpressionParser#joinFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJoin(ExpressionParser.JoinContext ctx);
	/**
	 * Visit a parse tree produced by the {@code replace}
	 * labeled alternative in {@link ExpressionParser#replaceFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReplace(ExpressionParser.ReplaceContext ctx);
	/**
	 * Visit a parse tree produced by the {@code replaceFirst}
	 * labeled alternative in {@link ExpressionParser#replaceFirstFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReplaceFirst(ExpressionParser.ReplaceFirstContext ctx);
	/**
	 * Visit a parse tree produced by the {@code replaceLast}
	 * labeled alternative in {@link ExpressionParser#replaceLastFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReplaceLast(ExpressionParser.ReplaceLastContext ctx);
	/**
	 * Visit a parse tree produced by the {@code trimSpaces}
	 * labeled alternative in {@link ExpressionParser#trimSpacesFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTrimSpaces(ExpressionParser.TrimSpacesContext ctx);
	/**
	 * Visit a parse tree produced by the {@code strip}
	 * labeled alternative in {@link ExpressionParser#stripFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStrip(ExpressionParser.StripContext ctx);
	/**
	 * Visit a parse tree produced by the {@code randomString}
	 * labeled alternative in {@link ExpressionParser#randomStringFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRandomString(ExpressionParser.RandomStringContext ctx);
	/**
	 * Visit a parse tree produced by the {@code capitalize}
	 * labeled alternative in {@link ExpressionParser#capitalizeFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCapitalize(ExpressionParser.CapitalizeContext ctx);
	/**
	 * Visit a parse tree produced by the {@code increment}
	 * labeled alternative in {@link ExpressionParser#incrementFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIncrement(ExpressionParser.IncrementContext ctx);
	/**
	 * Visit a parse tree produced by the {@code now}
	 * labeled alternative in {@link ExpressionParser#timeNowFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNow(ExpressionParser.NowContext ctx);
}
