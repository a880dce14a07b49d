package com.calvodex.ads.fw.common.templates.namingformat.expressionparser.g4;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link ExpressionParser}.
 */
public interface ExpressionListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterExpression(ExpressionParser.ExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitExpression(ExpressionParser.ExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterStringExpression(ExpressionParser.StringExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitStringExpression(ExpressionParser.StringExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterIntegerExpression(ExpressionParser.IntegerExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitIntegerExpression(ExpressionParser.IntegerExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterConcatenationExpression(ExpressionParser.ConcatenationExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitConcatenationExpression(ExpressionParser.ConcatenationExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterStringFunctionParam(ExpressionParser.StringFunctionParamContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitStringFunctionParam(ExpressionParser.StringFunctionParamContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterParanthrizedStringFunctionParam(ExpressionParser.ParanthrizedStringFunctionParamContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitParanthrizedStringFunctionParam(ExpressionParser.ParanthrizedStringFunctionParamContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterStringTernary(ExpressionParser.StringTernaryContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitStringTernary(ExpressionParser.StringTernaryContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterStringConcatenation(ExpressionParser.StringConcatenationContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitStringConcatenation(ExpressionParser.StringConcatenationContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterLdapAttributes(ExpressionParser.LdapAttributesContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitLdapAttributes(ExpressionParser.LdapAttributesContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterPlainText(ExpressionParser.PlainTextContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitPlainText(ExpressionParser.PlainTextContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterIntegerFunctionParam(ExpressionParser.IntegerFunctionParamContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitIntegerFunctionParam(ExpressionParser.IntegerFunctionParamContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterIntegerTernary(ExpressionParser.IntegerTernaryContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitIntegerTernary(ExpressionParser.IntegerTernaryContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterLdapIntegerAttributes(ExpressionParser.LdapIntegerAttributesContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitLdapIntegerAttributes(ExpressionParser.LdapIntegerAttributesContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterInteger(ExpressionParser.IntegerContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitInteger(ExpressionParser.IntegerContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterSubstringFunction(ExpressionParser.SubstringFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitSubstringFunction(ExpressionParser.SubstringFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterSubstringAfterFunction(ExpressionParser.SubstringAfterFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitSubstringAfterFunction(ExpressionParser.SubstringAfterFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterSubstringBeforeFunction(ExpressionParser.SubstringBeforeFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitSubstringBeforeFunction(ExpressionParser.SubstringBeforeFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterRetrieveWordFunction(ExpressionParser.RetrieveWordFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitRetrieveWordFunction(ExpressionParser.RetrieveWordFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterLeftFunction(ExpressionParser.LeftFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitLeftFunction(ExpressionParser.LeftFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterRightFunction(ExpressionParser.RightFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitRightFunction(ExpressionParser.RightFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterUpperFunction(ExpressionParser.UpperFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitUpperFunction(ExpressionParser.UpperFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterLowerFunction(ExpressionParser.LowerFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitLowerFunction(ExpressionParser.LowerFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterAppendFunction(ExpressionParser.AppendFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitAppendFunction(ExpressionParser.AppendFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterJoinFunction(ExpressionParser.JoinFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitJoinFunction(ExpressionParser.JoinFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterReplaceFunction(ExpressionParser.ReplaceFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitReplaceFunction(ExpressionParser.ReplaceFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterReplaceFirstFunction(ExpressionParser.ReplaceFirstFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitReplaceFirstFunction(ExpressionParser.ReplaceFirstFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterReplaceLastFunction(ExpressionParser.ReplaceLastFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitReplaceLastFunction(ExpressionParser.ReplaceLastFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterTrimSpacesFunction(ExpressionParser.TrimSpacesFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitTrimSpacesFunction(ExpressionParser.TrimSpacesFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterStripFunction(ExpressionParser.StripFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitStripFunction(ExpressionParser.StripFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterRandomStringFunction(ExpressionParser.RandomStringFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitRandomStringFunction(ExpressionParser.RandomStringFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterCapitalizeFunction(ExpressionParser.CapitalizeFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitCapitalizeFunction(ExpressionParser.CapitalizeFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterIncrementFunction(ExpressionParser.IncrementFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitIncrementFunction(ExpressionParser.IncrementFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterTimeNowFunction(ExpressionParser.TimeNowFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitTimeNowFunction(ExpressionParser.TimeNowFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterStringFunctionParams(ExpressionParser.StringFunctionParamsContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitStringFunctionParams(ExpressionParser.StringFunctionParamsContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterLParen(ExpressionParser.LParenContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitLParen(ExpressionParser.LParenContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterRParen(ExpressionParser.RParenContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitRParen(ExpressionParser.RParenContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterComma(ExpressionParser.CommaContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitComma(ExpressionParser.CommaContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterIntegerFunction(ExpressionParser.IntegerFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitIntegerFunction(ExpressionParser.IntegerFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterConcatenation(ExpressionParser.ConcatenationContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitConcatenation(ExpressionParser.ConcatenationContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterStringRelationParam(ExpressionParser.StringRelationParamContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitStringRelationParam(ExpressionParser.StringRelationParamContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterIntegerRelationParam(ExpressionParser.IntegerRelationParamContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitIntegerRelationParam(ExpressionParser.IntegerRelationParamContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterNullComparisonParam(ExpressionParser.NullComparisonParamContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitNullComparisonParam(ExpressionParser.NullComparisonParamContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterTernaryOperation(ExpressionParser.TernaryOperationContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitTernaryOperation(ExpressionParser.TernaryOperationContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterSubstring(ExpressionParser.SubstringContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitSubstring(ExpressionParser.SubstringContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterSubstringAfter(ExpressionParser.SubstringAfterContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitSubstringAfter(ExpressionParser.SubstringAfterContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterSubstringBefore(ExpressionParser.SubstringBeforeContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitSubstringBefore(ExpressionParser.SubstringBeforeContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterRetrieveWord(ExpressionParser.RetrieveWordContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitRetrieveWord(ExpressionParser.RetrieveWordContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterLeft(ExpressionParser.LeftContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitLeft(ExpressionParser.LeftContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterRight(ExpressionParser.RightContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitRight(ExpressionParser.RightContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterUpper(ExpressionParser.UpperContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitUpper(ExpressionParser.UpperContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterLower(ExpressionParser.LowerContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitLower(ExpressionParser.LowerContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterAppend(ExpressionParser.AppendContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitAppend(ExpressionParser.AppendContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterJoin(ExpressionParser.JoinContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitJoin(ExpressionParser.JoinContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterReplace(ExpressionParser.ReplaceContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitReplace(ExpressionParser.ReplaceContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterReplaceFirst(ExpressionParser.ReplaceFirstContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitReplaceFirst(ExpressionParser.ReplaceFirstContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterReplaceLast(ExpressionParser.ReplaceLastContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitReplaceLast(ExpressionParser.ReplaceLastContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterTrimSpaces(ExpressionParser.TrimSpacesContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitTrimSpaces(ExpressionParser.TrimSpacesContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterStrip(ExpressionParser.StripContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitStrip(ExpressionParser.StripContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterRandomString(ExpressionParser.RandomStringContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitRandomString(ExpressionParser.RandomStringContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterCapitalize(ExpressionParser.CapitalizeContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitCapitalize(ExpressionParser.CapitalizeContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterIncrement(ExpressionParser.IncrementContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitIncrement(ExpressionParser.IncrementContext ctx);
	/**
	 * Enter a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void enterNow(ExpressionParser.NowContext ctx);
	/**
	 * Exit a parse tree produced by {@link ExpressionParser}.
	 * @param ctx the parse tree
	 */
	void exitNow(ExpressionParser.NowContext ctx);
}
