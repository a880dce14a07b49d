package com.calvodex.ads.fw.common.templates.namingformat.expressionparser.g4;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link ExpressionListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class ExpressionBaseListener implements ExpressionListener {
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterExpression(ExpressionParser.ExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitExpression(ExpressionParser.ExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterStringExpression(ExpressionParser.StringExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitStringExpression(ExpressionParser.StringExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterIntegerExpression(ExpressionParser.IntegerExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitIntegerExpression(ExpressionParser.IntegerExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterConcatenationExpression(ExpressionParser.ConcatenationExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitConcatenationExpression(ExpressionParser.ConcatenationExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterStringFunctionParam(ExpressionParser.StringFunctionParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitStringFunctionParam(ExpressionParser.StringFunctionParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterParanthrizedStringFunctionParam(ExpressionParser.ParanthrizedStringFunctionParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitParanthrizedStringFunctionParam(ExpressionParser.ParanthrizedStringFunctionParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterStringTernary(ExpressionParser.StringTernaryContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitStringTernary(ExpressionParser.StringTernaryContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterStringConcatenation(ExpressionParser.StringConcatenationContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitStringConcatenation(ExpressionParser.StringConcatenationContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterLdapAttributes(ExpressionParser.LdapAttributesContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitLdapAttributes(ExpressionParser.LdapAttributesContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterPlainText(ExpressionParser.PlainTextContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitPlainText(ExpressionParser.PlainTextContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterIntegerFunctionParam(ExpressionParser.IntegerFunctionParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitIntegerFunctionParam(ExpressionParser.IntegerFunctionParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterIntegerTernary(ExpressionParser.IntegerTernaryContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitIntegerTernary(ExpressionParser.IntegerTernaryContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterLdapIntegerAttributes(ExpressionParser.LdapIntegerAttributesContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitLdapIntegerAttributes(ExpressionParser.LdapIntegerAttributesContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterInteger(ExpressionParser.IntegerContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitInteger(ExpressionParser.IntegerContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterSubstringFunction(ExpressionParser.SubstringFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitSubstringFunction(ExpressionParser.SubstringFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterSubstringAfterFunction(ExpressionParser.SubstringAfterFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitSubstringAfterFunction(ExpressionParser.SubstringAfterFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterSubstringBeforeFunction(ExpressionParser.SubstringBeforeFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitSubstringBeforeFunction(ExpressionParser.SubstringBeforeFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterRetrieveWordFunction(ExpressionParser.RetrieveWordFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitRetrieveWordFunction(ExpressionParser.RetrieveWordFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterLeftFunction(ExpressionParser.LeftFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitLeftFunction(ExpressionParser.LeftFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterRightFunction(ExpressionParser.RightFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitRightFunction(ExpressionParser.RightFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterUpperFunction(ExpressionParser.UpperFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitUpperFunction(ExpressionParser.UpperFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterLowerFunction(ExpressionParser.LowerFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitLowerFunction(ExpressionParser.LowerFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterAppendFunction(ExpressionParser.AppendFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitAppendFunction(ExpressionParser.AppendFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterJoinFunction(ExpressionParser.JoinFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitJoinFunction(ExpressionParser.JoinFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterReplaceFunction(ExpressionParser.ReplaceFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitReplaceFunction(ExpressionParser.ReplaceFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterReplaceFirstFunction(ExpressionParser.ReplaceFirstFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitReplaceFirstFunction(ExpressionParser.ReplaceFirstFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterReplaceLastFunction(ExpressionParser.ReplaceLastFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitReplaceLastFunction(ExpressionParser.ReplaceLastFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterTrimSpacesFunction(ExpressionParser.TrimSpacesFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitTrimSpacesFunction(ExpressionParser.TrimSpacesFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterStripFunction(ExpressionParser.StripFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitStripFunction(ExpressionParser.StripFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterRandomStringFunction(ExpressionParser.RandomStringFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitRandomStringFunction(ExpressionParser.RandomStringFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterCapitalizeFunction(ExpressionParser.CapitalizeFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitCapitalizeFunction(ExpressionParser.CapitalizeFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterIncrementFunction(ExpressionParser.IncrementFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitIncrementFunction(ExpressionParser.IncrementFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterTimeNowFunction(ExpressionParser.TimeNowFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitTimeNowFunction(ExpressionParser.TimeNowFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterStringFunctionParams(ExpressionParser.StringFunctionParamsContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitStringFunctionParams(ExpressionParser.StringFunctionParamsContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterLParen(ExpressionParser.LParenContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitLParen(ExpressionParser.LParenContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterRParen(ExpressionParser.RParenContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitRParen(ExpressionParser.RParenContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterComma(ExpressionParser.CommaContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitComma(ExpressionParser.CommaContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterIntegerFunction(ExpressionParser.IntegerFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitIntegerFunction(ExpressionParser.IntegerFunctionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterConcatenation(ExpressionParser.ConcatenationContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitConcatenation(ExpressionParser.ConcatenationContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterStringRelationParam(ExpressionParser.StringRelationParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitStringRelationParam(ExpressionParser.StringRelationParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterIntegerRelationParam(ExpressionParser.IntegerRelationParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitIntegerRelationParam(ExpressionParser.IntegerRelationParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterNullComparisonParam(ExpressionParser.NullComparisonParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitNullComparisonParam(ExpressionParser.NullComparisonParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterTernaryOperation(ExpressionParser.TernaryOperationContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitTernaryOperation(ExpressionParser.TernaryOperationContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterSubstring(ExpressionParser.SubstringContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitSubstring(ExpressionParser.SubstringContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterSubstringAfter(ExpressionParser.SubstringAfterContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitSubstringAfter(ExpressionParser.SubstringAfterContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterSubstringBefore(ExpressionParser.SubstringBeforeContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitSubstringBefore(ExpressionParser.SubstringBeforeContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterRetrieveWord(ExpressionParser.RetrieveWordContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitRetrieveWord(ExpressionParser.RetrieveWordContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterLeft(ExpressionParser.LeftContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitLeft(ExpressionParser.LeftContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterRight(ExpressionParser.RightContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitRight(ExpressionParser.RightContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterUpper(ExpressionParser.UpperContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitUpper(ExpressionParser.UpperContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterLower(ExpressionParser.LowerContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitLower(ExpressionParser.LowerContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterAppend(ExpressionParser.AppendContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitAppend(ExpressionParser.AppendContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterJoin(ExpressionParser.JoinContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitJoin(ExpressionParser.JoinContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterReplace(ExpressionParser.ReplaceContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitReplace(ExpressionParser.ReplaceContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterReplaceFirst(ExpressionParser.ReplaceFirstContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitReplaceFirst(ExpressionParser.ReplaceFirstContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterReplaceLast(ExpressionParser.ReplaceLastContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitReplaceLast(ExpressionParser.ReplaceLastContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterTrimSpaces(ExpressionParser.TrimSpacesContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitTrimSpaces(ExpressionParser.TrimSpacesContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterStrip(ExpressionParser.StripContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitStrip(ExpressionParser.StripContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterRandomString(ExpressionParser.RandomStringContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitRandomString(ExpressionParser.RandomStringContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterCapitalize(ExpressionParser.CapitalizeContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitCapitalize(ExpressionParser.CapitalizeContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterIncrement(ExpressionParser.IncrementContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitIncrement(ExpressionParser.IncrementContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterNow(ExpressionParser.NowContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitNow(ExpressionParser.NowContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void enterEveryRule(ParserRuleContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void exitEveryRule(ParserRuleContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void visitTerminal(TerminalNode node) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing</p>
	 */
	@Override public void visitErrorNode(ErrorNode node) { }
}
