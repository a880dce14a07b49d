// Generated from Expression.g4 by ANTLR 4.13.2
package com.calvodex.ads.fw.common.templates.namingformat.expressionparser.g4;
import org.antlr.v4.runtime.atn.*;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.misc.*;
import org.antlr.v4.runtime.tree.*;
import java.util.List;
import java.util.Iterator;
import java.util.ArrayList;

@SuppressWarnings({"all", "warnings", "unchecked", "unused", "cast", "CheckReturnValue", "this-escape"})
public class ExpressionParser extends Parser {
	static { RuntimeMetaData.checkVersion("4.13.2", RuntimeMetaData.VERSION); }

	protected static final DFA[] _decisionToDFA;
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	public static final int
		SUBSTRING_AFTER=1, SUBSTRING_BEFORE=2, SUBSTRING=3, RETRIEVE_WORD=4, LEFT=5, 
		RIGHT=6, UPPER=7, LOWER=8, APPEND=9, JOIN=10, REPLACE_FIRST=11, REPLACE_LAST=12, 
		REPLACE=13, TRIM_SPACES=14, STRIP=15, RANDOM_STRING=16, CAPITALIZE=17, 
		INCREMENT=18, NOW=19, NULL=20, COMPARISON=21, CONDITIONALS=22, LPAREN=23, 
		RPAREN=24, COMMA=25, PLUS=26, QUESTION=27, COLON=28, LDAP_ATTRIBUTE=29, 
		PLAIN_TEXT=30, INTEGER=31, WS=32;
	public static final int
		RULE_expression = 0, RULE_param = 1, RULE_stringParam = 2, RULE_integerParam = 3, 
		RULE_stringFunction = 4, RULE_substring = 5, RULE_substringAfter = 6, 
		RULE_substringBefore = 7, RULE_retrieveWord = 8, RULE_left = 9, RULE_right = 10, 
		RULE_upper = 11, RULE_lower = 12, RULE_append = 13, RULE_join = 14, RULE_replace = 15, 
		RULE_replaceFirst = 16, RULE_replaceLast = 17, RULE_trimSpaces = 18, RULE_strip = 19, 
		RULE_randomString = 20, RULE_capitalize = 21, RULE_increment = 22, RULE_now = 23, 
		RULE_stringFunctionParams = 24, RULE_lParen = 25, RULE_rParen = 26, RULE_comma = 27, 
		RULE_integerFunction = 28, RULE_concatenation = 29, RULE_relationOperation = 30, 
		RULE_ternaryOperation = 31;
	private static String[] makeRuleNames() {
		return new String[] {
			"expression", "param", "stringParam", "integerParam", "stringFunction", 
			"substring", "substringAfter", "substringBefore", "retrieveWord", "left", 
			"right", "upper", "lower", "append", "join", "replace", "replaceFirst", 
			"replaceLast", "trimSpaces", "strip", "randomString", "capitalize", "increment", 
			"now", "stringFunctionParams", "lParen", "rParen", "comma", "integerFunction", 
			"concatenation", "relationOperation", "ternaryOperation"
		};
	}
	public static final String[] ruleNames = makeRuleNames();

	private static String[] makeLiteralNames() {
		return new String[] {
			null, "'substringAfter'", "'substringBefore'", "'substring'", "'retrieveWord'", 
			"'left'", "'right'", "'upper'", "'lower'", "'append'", "'join'", "'replaceFirst'", 
			"'replaceLast'", "'replace'", "'trimSpaces'", "'strip'", "'randomString'", 
			"'capitalize'", "'increment'", "'now'", "'null'", null, null, "'('", 
			"')'", "','", "'+'", "'?'", "':'"
		};
	}
	private static final String[] _LITERAL_NAMES = makeLiteralNames();
	private static String[] makeSymbolicNames() {
		return new String[] {
			null, "SUBSTRING_AFTER", "SUBSTRING_BEFORE", "SUBSTRING", "RETRIEVE_WORD", 
			"LEFT", "RIGHT", "UPPER", "LOWER", "APPEND", "JOIN", "REPLACE_FIRST", 
			"REPLACE_LAST", "REPLACE", "TRIM_SPACES", "STRIP", "RANDOM_STRING", "CAPITALIZE", 
			"INCREMENT", "NOW", "NULL", "COMPARISON", "CONDITIONALS", "LPAREN", "RPAREN", 
			"COMMA", "PLUS", "QUESTION", "COLON", "LDAP_ATTRIBUTE", "PLAIN_TEXT", 
			"INTEGER", "WS"
		};
	}
	private static final String[] _SYMBOLIC_NAMES = makeSymbolicNames();
	public static final Vocabulary VOCABULARY = new VocabularyImpl(_LITERAL_NAMES, _SYMBOLIC_NAMES);

	/**
	 * @deprecated Use {@link #VOCABULARY} instead.
	 */
	@Deprecated
	public static final String[] tokenNames;
	static {
		tokenNames = new String[_SYMBOLIC_NAMES.length];
		for (int i = 0; i < tokenNames.length; i++) {
			tokenNames[i] = VOCABULARY.getLiteralName(i);
			if (tokenNames[i] == null) {
				tokenNames[i] = VOCABULARY.getSymbolicName(i);
			}

			if (tokenNames[i] == null) {
				tokenNames[i] = "<INVALID>";
			}
		}
	}

	@Override
	@Deprecated
	public String[] getTokenNames() {
		return tokenNames;
	}

	@Override

	public Vocabulary getVocabulary() {
		return VOCABULARY;
	}

	@Override
	public String getGrammarFileName() { return "Expression.g4"; }

	@Override
	public String[] getRuleNames() { return ruleNames; }

	@Override
	public String getSerializedATN() { return _serializedATN; }

	@Override
	public ATN getATN() { return _ATN; }

	public ExpressionParser(TokenStream input) {
		super(input);
		_interp = new ParserATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}

	@SuppressWarnings("CheckReturnValue")
	public static class ExpressionContext extends ParserRuleContext {
		public ParamContext param() {
			return getRuleContext(ParamContext.class,0);
		}
		public TerminalNode EOF() { return getToken(ExpressionParser.EOF, 0); }
		public ExpressionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_expression; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitExpression(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ExpressionContext expression() throws RecognitionException {
		ExpressionContext _localctx = new ExpressionContext(_ctx, getState());
		enterRule(_localctx, 0, RULE_expression);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(64);
			param();
			setState(65);
			match(EOF);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class ParamContext extends ParserRuleContext {
		public ParamContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_param; }
	 
		public ParamContext() { }
		public void copyFrom(ParamContext ctx) {
			super.copyFrom(ctx);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class StringExpressionContext extends ParamContext {
		public StringParamContext stringParam() {
			return getRuleContext(StringParamContext.class,0);
		}
		public StringExpressionContext(ParamContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterStringExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitStringExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitStringExpression(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class IntegerExpressionContext extends ParamContext {
		public IntegerParamContext integerParam() {
			return getRuleContext(IntegerParamContext.class,0);
		}
		public IntegerExpressionContext(ParamContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterIntegerExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitIntegerExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitIntegerExpression(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class ConcatenationExpressionContext extends ParamContext {
		public ConcatenationContext concatenation() {
			return getRuleContext(ConcatenationContext.class,0);
		}
		public ConcatenationExpressionContext(ParamContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterConcatenationExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitConcatenationExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitConcatenationExpression(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ParamContext param() throws RecognitionException {
		ParamContext _localctx = new ParamContext(_ctx, getState());
		enterRule(_localctx, 2, RULE_param);
		try {
			setState(70);
			_errHandler.sync(this);
			switch ( getInterpreter().adaptivePredict(_input,0,_ctx) ) {
			case 1:
				_localctx = new StringExpressionContext(_localctx);
				enterOuterAlt(_localctx, 1);
				{
				setState(67);
				stringParam();
				}
				break;
			case 2:
				_localctx = new IntegerExpressionContext(_localctx);
				enterOuterAlt(_localctx, 2);
				{
				setState(68);
				integerParam();
				}
				break;
			case 3:
				_localctx = new ConcatenationExpressionContext(_localctx);
				enterOuterAlt(_localctx, 3);
				{
				setState(69);
				concatenation();
				}
				break;
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class StringParamContext extends ParserRuleContext {
		public StringParamContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_stringParam; }
	 
		public StringParamContext() { }
		public void copyFrom(StringParamContext ctx) {
			super.copyFrom(ctx);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class LdapAttributesContext extends StringParamContext {
		public TerminalNode LDAP_ATTRIBUTE() { return getToken(ExpressionParser.LDAP_ATTRIBUTE, 0); }
		public LdapAttributesContext(StringParamContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterLdapAttributes(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitLdapAttributes(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitLdapAttributes(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class StringFunctionParamContext extends StringParamContext {
		public StringFunctionContext stringFunction() {
			return getRuleContext(StringFunctionContext.class,0);
		}
		public StringFunctionParamContext(StringParamContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterStringFunctionParam(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitStringFunctionParam(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitStringFunctionParam(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class PlainTextContext extends StringParamContext {
		public TerminalNode PLAIN_TEXT() { return getToken(ExpressionParser.PLAIN_TEXT, 0); }
		public PlainTextContext(StringParamContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterPlainText(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitPlainText(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitPlainText(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class ParanthrizedStringFunctionParamContext extends StringParamContext {
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringParamContext stringParam() {
			return getRuleContext(StringParamContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public ParanthrizedStringFunctionParamContext(StringParamContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterParanthrizedStringFunctionParam(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitParanthrizedStringFunctionParam(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitParanthrizedStringFunctionParam(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class StringTernaryContext extends StringParamContext {
		public TernaryOperationContext ternaryOperation() {
			return getRuleContext(TernaryOperationContext.class,0);
		}
		public StringTernaryContext(StringParamContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterStringTernary(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitStringTernary(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitStringTernary(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class StringConcatenationContext extends StringParamContext {
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public ConcatenationContext concatenation() {
			return getRuleContext(ConcatenationContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public StringConcatenationContext(StringParamContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterStringConcatenation(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitStringConcatenation(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitStringConcatenation(this);
			else return visitor.visitChildren(this);
		}
	}

	public final StringParamContext stringParam() throws RecognitionException {
		StringParamContext _localctx = new StringParamContext(_ctx, getState());
		enterRule(_localctx, 4, RULE_stringParam);
		try {
			setState(84);
			_errHandler.sync(this);
			switch ( getInterpreter().adaptivePredict(_input,1,_ctx) ) {
			case 1:
				_localctx = new StringFunctionParamContext(_localctx);
				enterOuterAlt(_localctx, 1);
				{
				setState(72);
				stringFunction();
				}
				break;
			case 2:
				_localctx = new ParanthrizedStringFunctionParamContext(_localctx);
				enterOuterAlt(_localctx, 2);
				{
				setState(73);
				lParen();
				setState(74);
				stringParam();
				setState(75);
				rParen();
				}
				break;
			case 3:
				_localctx = new StringTernaryContext(_localctx);
				enterOuterAlt(_localctx, 3);
				{
				setState(77);
				ternaryOperation();
				}
				break;
			case 4:
				_localctx = new StringConcatenationContext(_localctx);
				enterOuterAlt(_localctx, 4);
				{
				setState(78);
				lParen();
				setState(79);
				concatenation();
				setState(80);
				rParen();
				}
				break;
			case 5:
				_localctx = new LdapAttributesContext(_localctx);
				enterOuterAlt(_localctx, 5);
				{
				setState(82);
				match(LDAP_ATTRIBUTE);
				}
				break;
			case 6:
				_localctx = new PlainTextContext(_localctx);
				enterOuterAlt(_localctx, 6);
				{
				setState(83);
				match(PLAIN_TEXT);
				}
				break;
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class IntegerParamContext extends ParserRuleContext {
		public IntegerParamContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_integerParam; }
	 
		public IntegerParamContext() { }
		public void copyFrom(IntegerParamContext ctx) {
			super.copyFrom(ctx);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class IntegerFunctionParamContext extends IntegerParamContext {
		public IntegerFunctionContext integerFunction() {
			return getRuleContext(IntegerFunctionContext.class,0);
		}
		public IntegerFunctionParamContext(IntegerParamContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterIntegerFunctionParam(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitIntegerFunctionParam(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitIntegerFunctionParam(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class IntegerTernaryContext extends IntegerParamContext {
		public TernaryOperationContext ternaryOperation() {
			return getRuleContext(TernaryOperationContext.class,0);
		}
		public IntegerTernaryContext(IntegerParamContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterIntegerTernary(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitIntegerTernary(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitIntegerTernary(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class IntegerContext extends IntegerParamContext {
		public TerminalNode INTEGER() { return getToken(ExpressionParser.INTEGER, 0); }
		public IntegerContext(IntegerParamContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterInteger(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitInteger(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitInteger(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class LdapIntegerAttributesContext extends IntegerParamContext {
		public TerminalNode LDAP_ATTRIBUTE() { return getToken(ExpressionParser.LDAP_ATTRIBUTE, 0); }
		public LdapIntegerAttributesContext(IntegerParamContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterLdapIntegerAttributes(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitLdapIntegerAttributes(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitLdapIntegerAttributes(this);
			else return visitor.visitChildren(this);
		}
	}

	public final IntegerParamContext integerParam() throws RecognitionException {
		IntegerParamContext _localctx = new IntegerParamContext(_ctx, getState());
		enterRule(_localctx, 6, RULE_integerParam);
		try {
			setState(90);
			_errHandler.sync(this);
			switch (_input.LA(1)) {
			case SUBSTRING_AFTER:
			case SUBSTRING_BEFORE:
			case SUBSTRING:
			case RETRIEVE_WORD:
			case LEFT:
			case RIGHT:
			case UPPER:
			case LOWER:
			case APPEND:
			case JOIN:
			case REPLACE_FIRST:
			case REPLACE_LAST:
			case REPLACE:
			case TRIM_SPACES:
			case STRIP:
			case RANDOM_STRING:
			case CAPITALIZE:
			case INCREMENT:
			case NOW:
				_localctx = new IntegerFunctionParamContext(_localctx);
				enterOuterAlt(_localctx, 1);
				{
				setState(86);
				integerFunction();
				}
				break;
			case LPAREN:
				_localctx = new IntegerTernaryContext(_localctx);
				enterOuterAlt(_localctx, 2);
				{
				setState(87);
				ternaryOperation();
				}
				break;
			case LDAP_ATTRIBUTE:
				_localctx = new LdapIntegerAttributesContext(_localctx);
				enterOuterAlt(_localctx, 3);
				{
				setState(88);
				match(LDAP_ATTRIBUTE);
				}
				break;
			case INTEGER:
				_localctx = new IntegerContext(_localctx);
				enterOuterAlt(_localctx, 4);
				{
				setState(89);
				match(INTEGER);
				}
				break;
			default:
				throw new NoViableAltException(this);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class StringFunctionContext extends ParserRuleContext {
		public StringFunctionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_stringFunction; }
	 
		public StringFunctionContext() { }
		public void copyFrom(StringFunctionContext ctx) {
			super.copyFrom(ctx);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class LowerFunctionContext extends StringFunctionContext {
		public LowerContext lower() {
			return getRuleContext(LowerContext.class,0);
		}
		public LowerFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterLowerFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitLowerFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitLowerFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class CapitalizeFunctionContext extends StringFunctionContext {
		public CapitalizeContext capitalize() {
			return getRuleContext(CapitalizeContext.class,0);
		}
		public CapitalizeFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterCapitalizeFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitCapitalizeFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitCapitalizeFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class TimeNowFunctionContext extends StringFunctionContext {
		public NowContext now() {
			return getRuleContext(NowContext.class,0);
		}
		public TimeNowFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterTimeNowFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitTimeNowFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitTimeNowFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class RetrieveWordFunctionContext extends StringFunctionContext {
		public RetrieveWordContext retrieveWord() {
			return getRuleContext(RetrieveWordContext.class,0);
		}
		public RetrieveWordFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterRetrieveWordFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitRetrieveWordFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitRetrieveWordFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class LeftFunctionContext extends StringFunctionContext {
		public LeftContext left() {
			return getRuleContext(LeftContext.class,0);
		}
		public LeftFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterLeftFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitLeftFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitLeftFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class IncrementFunctionContext extends StringFunctionContext {
		public IncrementContext increment() {
			return getRuleContext(IncrementContext.class,0);
		}
		public IncrementFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterIncrementFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitIncrementFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitIncrementFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class SubstringBeforeFunctionContext extends StringFunctionContext {
		public SubstringBeforeContext substringBefore() {
			return getRuleContext(SubstringBeforeContext.class,0);
		}
		public SubstringBeforeFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterSubstringBeforeFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitSubstringBeforeFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitSubstringBeforeFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class JoinFunctionContext extends StringFunctionContext {
		public JoinContext join() {
			return getRuleContext(JoinContext.class,0);
		}
		public JoinFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterJoinFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitJoinFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitJoinFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class SubstringFunctionContext extends StringFunctionContext {
		public SubstringContext substring() {
			return getRuleContext(SubstringContext.class,0);
		}
		public SubstringFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterSubstringFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitSubstringFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitSubstringFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class RandomStringFunctionContext extends StringFunctionContext {
		public RandomStringContext randomString() {
			return getRuleContext(RandomStringContext.class,0);
		}
		public RandomStringFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterRandomStringFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitRandomStringFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitRandomStringFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class ReplaceFirstFunctionContext extends StringFunctionContext {
		public ReplaceFirstContext replaceFirst() {
			return getRuleContext(ReplaceFirstContext.class,0);
		}
		public ReplaceFirstFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterReplaceFirstFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitReplaceFirstFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitReplaceFirstFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class RightFunctionContext extends StringFunctionContext {
		public RightContext right() {
			return getRuleContext(RightContext.class,0);
		}
		public RightFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterRightFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitRightFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitRightFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class AppendFunctionContext extends StringFunctionContext {
		public AppendContext append() {
			return getRuleContext(AppendContext.class,0);
		}
		public AppendFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterAppendFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitAppendFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitAppendFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class ReplaceLastFunctionContext extends StringFunctionContext {
		public ReplaceLastContext replaceLast() {
			return getRuleContext(ReplaceLastContext.class,0);
		}
		public ReplaceLastFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterReplaceLastFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitReplaceLastFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitReplaceLastFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class SubstringAfterFunctionContext extends StringFunctionContext {
		public SubstringAfterContext substringAfter() {
			return getRuleContext(SubstringAfterContext.class,0);
		}
		public SubstringAfterFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterSubstringAfterFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitSubstringAfterFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitSubstringAfterFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class TrimSpacesFunctionContext extends StringFunctionContext {
		public TrimSpacesContext trimSpaces() {
			return getRuleContext(TrimSpacesContext.class,0);
		}
		public TrimSpacesFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterTrimSpacesFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitTrimSpacesFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitTrimSpacesFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class StripFunctionContext extends StringFunctionContext {
		public StripContext strip() {
			return getRuleContext(StripContext.class,0);
		}
		public StripFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterStripFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitStripFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitStripFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class ReplaceFunctionContext extends StringFunctionContext {
		public ReplaceContext replace() {
			return getRuleContext(ReplaceContext.class,0);
		}
		public ReplaceFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterReplaceFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitReplaceFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitReplaceFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class UpperFunctionContext extends StringFunctionContext {
		public UpperContext upper() {
			return getRuleContext(UpperContext.class,0);
		}
		public UpperFunctionContext(StringFunctionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterUpperFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitUpperFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitUpperFunction(this);
			else return visitor.visitChildren(this);
		}
	}

	public final StringFunctionContext stringFunction() throws RecognitionException {
		StringFunctionContext _localctx = new StringFunctionContext(_ctx, getState());
		enterRule(_localctx, 8, RULE_stringFunction);
		try {
			setState(111);
			_errHandler.sync(this);
			switch (_input.LA(1)) {
			case SUBSTRING:
				_localctx = new SubstringFunctionContext(_localctx);
				enterOuterAlt(_localctx, 1);
				{
				setState(92);
				substring();
				}
				break;
			case SUBSTRING_AFTER:
				_localctx = new SubstringAfterFunctionContext(_localctx);
				enterOuterAlt(_localctx, 2);
				{
				setState(93);
				substringAfter();
				}
				break;
			case SUBSTRING_BEFORE:
				_localctx = new SubstringBeforeFunctionContext(_localctx);
				enterOuterAlt(_localctx, 3);
				{
				setState(94);
				substringBefore();
				}
				break;
			case RETRIEVE_WORD:
				_localctx = new RetrieveWordFunctionContext(_localctx);
				enterOuterAlt(_localctx, 4);
				{
				setState(95);
				retrieveWord();
				}
				break;
			case LEFT:
				_localctx = new LeftFunctionContext(_localctx);
				enterOuterAlt(_localctx, 5);
				{
				setState(96);
				left();
				}
				break;
			case RIGHT:
				_localctx = new RightFunctionContext(_localctx);
				enterOuterAlt(_localctx, 6);
				{
				setState(97);
				right();
				}
				break;
			case UPPER:
				_localctx = new UpperFunctionContext(_localctx);
				enterOuterAlt(_localctx, 7);
				{
				setState(98);
				upper();
				}
				break;
			case LOWER:
				_localctx = new LowerFunctionContext(_localctx);
				enterOuterAlt(_localctx, 8);
				{
				setState(99);
				lower();
				}
				break;
			case APPEND:
				_localctx = new AppendFunctionContext(_localctx);
				enterOuterAlt(_localctx, 9);
				{
				setState(100);
				append();
				}
				break;
			case JOIN:
				_localctx = new JoinFunctionContext(_localctx);
				enterOuterAlt(_localctx, 10);
				{
				setState(101);
				join();
				}
				break;
			case REPLACE:
				_localctx = new ReplaceFunctionContext(_localctx);
				enterOuterAlt(_localctx, 11);
				{
				setState(102);
				replace();
				}
				break;
			case REPLACE_FIRST:
				_localctx = new ReplaceFirstFunctionContext(_localctx);
				enterOuterAlt(_localctx, 12);
				{
				setState(103);
				replaceFirst();
				}
				break;
			case REPLACE_LAST:
				_localctx = new ReplaceLastFunctionContext(_localctx);
				enterOuterAlt(_localctx, 13);
				{
				setState(104);
				replaceLast();
				}
				break;
			case TRIM_SPACES:
				_localctx = new TrimSpacesFunctionContext(_localctx);
				enterOuterAlt(_localctx, 14);
				{
				setState(105);
				trimSpaces();
				}
				break;
			case STRIP:
				_localctx = new StripFunctionContext(_localctx);
				enterOuterAlt(_localctx, 15);
				{
				setState(106);
				strip();
				}
				break;
			case RANDOM_STRING:
				_localctx = new RandomStringFunctionContext(_localctx);
				enterOuterAlt(_localctx, 16);
				{
				setState(107);
				randomString();
				}
				break;
			case CAPITALIZE:
				_localctx = new CapitalizeFunctionContext(_localctx);
				enterOuterAlt(_localctx, 17);
				{
				setState(108);
				capitalize();
				}
				break;
			case INCREMENT:
				_localctx = new IncrementFunctionContext(_localctx);
				enterOuterAlt(_localctx, 18);
				{
				setState(109);
				increment();
				}
				break;
			case NOW:
				_localctx = new TimeNowFunctionContext(_localctx);
				enterOuterAlt(_localctx, 19);
				{
				setState(110);
				now();
				}
				break;
			default:
				throw new NoViableAltException(this);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class SubstringContext extends ParserRuleContext {
		public TerminalNode SUBSTRING() { return getToken(ExpressionParser.SUBSTRING, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public List<CommaContext> comma() {
			return getRuleContexts(CommaContext.class);
		}
		public CommaContext comma(int i) {
			return getRuleContext(CommaContext.class,i);
		}
		public List<IntegerParamContext> integerParam() {
			return getRuleContexts(IntegerParamContext.class);
		}
		public IntegerParamContext integerParam(int i) {
			return getRuleContext(IntegerParamContext.class,i);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public SubstringContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_substring; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterSubstring(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitSubstring(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitSubstring(this);
			else return visitor.visitChildren(this);
		}
	}

	public final SubstringContext substring() throws RecognitionException {
		SubstringContext _localctx = new SubstringContext(_ctx, getState());
		enterRule(_localctx, 10, RULE_substring);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(113);
			match(SUBSTRING);
			setState(114);
			lParen();
			setState(115);
			stringFunctionParams();
			setState(116);
			comma();
			setState(117);
			integerParam();
			setState(118);
			comma();
			setState(119);
			integerParam();
			setState(120);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class SubstringAfterContext extends ParserRuleContext {
		public TerminalNode SUBSTRING_AFTER() { return getToken(ExpressionParser.SUBSTRING_AFTER, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public SubstringAfterContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_substringAfter; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterSubstringAfter(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitSubstringAfter(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitSubstringAfter(this);
			else return visitor.visitChildren(this);
		}
	}

	public final SubstringAfterContext substringAfter() throws RecognitionException {
		SubstringAfterContext _localctx = new SubstringAfterContext(_ctx, getState());
		enterRule(_localctx, 12, RULE_substringAfter);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(122);
			match(SUBSTRING_AFTER);
			setState(123);
			lParen();
			setState(124);
			stringFunctionParams();
			setState(125);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class SubstringBeforeContext extends ParserRuleContext {
		public TerminalNode SUBSTRING_BEFORE() { return getToken(ExpressionParser.SUBSTRING_BEFORE, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public SubstringBeforeContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_substringBefore; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterSubstringBefore(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitSubstringBefore(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitSubstringBefore(this);
			else return visitor.visitChildren(this);
		}
	}

	public final SubstringBeforeContext substringBefore() throws RecognitionException {
		SubstringBeforeContext _localctx = new SubstringBeforeContext(_ctx, getState());
		enterRule(_localctx, 14, RULE_substringBefore);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(127);
			match(SUBSTRING_BEFORE);
			setState(128);
			lParen();
			setState(129);
			stringFunctionParams();
			setState(130);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class RetrieveWordContext extends ParserRuleContext {
		public TerminalNode RETRIEVE_WORD() { return getToken(ExpressionParser.RETRIEVE_WORD, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public CommaContext comma() {
			return getRuleContext(CommaContext.class,0);
		}
		public IntegerParamContext integerParam() {
			return getRuleContext(IntegerParamContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public RetrieveWordContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_retrieveWord; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterRetrieveWord(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitRetrieveWord(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitRetrieveWord(this);
			else return visitor.visitChildren(this);
		}
	}

	public final RetrieveWordContext retrieveWord() throws RecognitionException {
		RetrieveWordContext _localctx = new RetrieveWordContext(_ctx, getState());
		enterRule(_localctx, 16, RULE_retrieveWord);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(132);
			match(RETRIEVE_WORD);
			setState(133);
			lParen();
			setState(134);
			stringFunctionParams();
			setState(135);
			comma();
			setState(136);
			integerParam();
			setState(137);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class LeftContext extends ParserRuleContext {
		public TerminalNode LEFT() { return getToken(ExpressionParser.LEFT, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public CommaContext comma() {
			return getRuleContext(CommaContext.class,0);
		}
		public IntegerParamContext integerParam() {
			return getRuleContext(IntegerParamContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public LeftContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_left; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterLeft(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitLeft(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitLeft(this);
			else return visitor.visitChildren(this);
		}
	}

	public final LeftContext left() throws RecognitionException {
		LeftContext _localctx = new LeftContext(_ctx, getState());
		enterRule(_localctx, 18, RULE_left);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(139);
			match(LEFT);
			setState(140);
			lParen();
			setState(141);
			stringFunctionParams();
			setState(142);
			comma();
			setState(143);
			integerParam();
			setState(144);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class RightContext extends ParserRuleContext {
		public TerminalNode RIGHT() { return getToken(ExpressionParser.RIGHT, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public CommaContext comma() {
			return getRuleContext(CommaContext.class,0);
		}
		public IntegerParamContext integerParam() {
			return getRuleContext(IntegerParamContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public RightContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_right; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterRight(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitRight(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitRight(this);
			else return visitor.visitChildren(this);
		}
	}

	public final RightContext right() throws RecognitionException {
		RightContext _localctx = new RightContext(_ctx, getState());
		enterRule(_localctx, 20, RULE_right);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(146);
			match(RIGHT);
			setState(147);
			lParen();
			setState(148);
			stringFunctionParams();
			setState(149);
			comma();
			setState(150);
			integerParam();
			setState(151);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class UpperContext extends ParserRuleContext {
		public TerminalNode UPPER() { return getToken(ExpressionParser.UPPER, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public UpperContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_upper; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterUpper(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitUpper(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitUpper(this);
			else return visitor.visitChildren(this);
		}
	}

	public final UpperContext upper() throws RecognitionException {
		UpperContext _localctx = new UpperContext(_ctx, getState());
		enterRule(_localctx, 22, RULE_upper);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(153);
			match(UPPER);
			setState(154);
			lParen();
			setState(155);
			stringFunctionParams();
			setState(156);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class LowerContext extends ParserRuleContext {
		public TerminalNode LOWER() { return getToken(ExpressionParser.LOWER, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public LowerContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_lower; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterLower(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitLower(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitLower(this);
			else return visitor.visitChildren(this);
		}
	}

	public final LowerContext lower() throws RecognitionException {
		LowerContext _localctx = new LowerContext(_ctx, getState());
		enterRule(_localctx, 24, RULE_lower);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(158);
			match(LOWER);
			setState(159);
			lParen();
			setState(160);
			stringFunctionParams();
			setState(161);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class AppendContext extends ParserRuleContext {
		public TerminalNode APPEND() { return getToken(ExpressionParser.APPEND, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public AppendContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_append; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterAppend(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitAppend(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitAppend(this);
			else return visitor.visitChildren(this);
		}
	}

	public final AppendContext append() throws RecognitionException {
		AppendContext _localctx = new AppendContext(_ctx, getState());
		enterRule(_localctx, 26, RULE_append);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(163);
			match(APPEND);
			setState(164);
			lParen();
			setState(165);
			stringFunctionParams();
			setState(166);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class JoinContext extends ParserRuleContext {
		public TerminalNode JOIN() { return getToken(ExpressionParser.JOIN, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public List<StringParamContext> stringParam() {
			return getRuleContexts(StringParamContext.class);
		}
		public StringParamContext stringParam(int i) {
			return getRuleContext(StringParamContext.class,i);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public List<CommaContext> comma() {
			return getRuleContexts(CommaContext.class);
		}
		public CommaContext comma(int i) {
			return getRuleContext(CommaContext.class,i);
		}
		public JoinContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_join; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterJoin(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitJoin(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitJoin(this);
			else return visitor.visitChildren(this);
		}
	}

	public final JoinContext join() throws RecognitionException {
		JoinContext _localctx = new JoinContext(_ctx, getState());
		enterRule(_localctx, 28, RULE_join);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(168);
			match(JOIN);
			setState(169);
			lParen();
			setState(170);
			stringParam();
			setState(176);
			_errHandler.sync(this);
			_la = _input.LA(1);
			while (_la==COMMA) {
				{
				{
				setState(171);
				comma();
				setState(172);
				stringParam();
				}
				}
				setState(178);
				_errHandler.sync(this);
				_la = _input.LA(1);
			}
			setState(179);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class ReplaceContext extends ParserRuleContext {
		public TerminalNode REPLACE() { return getToken(ExpressionParser.REPLACE, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public ReplaceContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_replace; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterReplace(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitReplace(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitReplace(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ReplaceContext replace() throws RecognitionException {
		ReplaceContext _localctx = new ReplaceContext(_ctx, getState());
		enterRule(_localctx, 30, RULE_replace);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(181);
			match(REPLACE);
			setState(182);
			lParen();
			setState(183);
			stringFunctionParams();
			setState(184);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class ReplaceFirstContext extends ParserRuleContext {
		public TerminalNode REPLACE_FIRST() { return getToken(ExpressionParser.REPLACE_FIRST, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public ReplaceFirstContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_replaceFirst; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterReplaceFirst(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitReplaceFirst(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitReplaceFirst(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ReplaceFirstContext replaceFirst() throws RecognitionException {
		ReplaceFirstContext _localctx = new ReplaceFirstContext(_ctx, getState());
		enterRule(_localctx, 32, RULE_replaceFirst);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(186);
			match(REPLACE_FIRST);
			setState(187);
			lParen();
			setState(188);
			stringFunctionParams();
			setState(189);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class ReplaceLastContext extends ParserRuleContext {
		public TerminalNode REPLACE_LAST() { return getToken(ExpressionParser.REPLACE_LAST, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public ReplaceLastContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_replaceLast; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterReplaceLast(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitReplaceLast(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitReplaceLast(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ReplaceLastContext replaceLast() throws RecognitionException {
		ReplaceLastContext _localctx = new ReplaceLastContext(_ctx, getState());
		enterRule(_localctx, 34, RULE_replaceLast);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(191);
			match(REPLACE_LAST);
			setState(192);
			lParen();
			setState(193);
			stringFunctionParams();
			setState(194);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class TrimSpacesContext extends ParserRuleContext {
		public TerminalNode TRIM_SPACES() { return getToken(ExpressionParser.TRIM_SPACES, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public TrimSpacesContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_trimSpaces; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterTrimSpaces(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitTrimSpaces(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitTrimSpaces(this);
			else return visitor.visitChildren(this);
		}
	}

	public final TrimSpacesContext trimSpaces() throws RecognitionException {
		TrimSpacesContext _localctx = new TrimSpacesContext(_ctx, getState());
		enterRule(_localctx, 36, RULE_trimSpaces);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(196);
			match(TRIM_SPACES);
			setState(197);
			lParen();
			setState(198);
			stringFunctionParams();
			setState(199);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class StripContext extends ParserRuleContext {
		public TerminalNode STRIP() { return getToken(ExpressionParser.STRIP, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public StripContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_strip; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterStrip(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitStrip(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitStrip(this);
			else return visitor.visitChildren(this);
		}
	}

	public final StripContext strip() throws RecognitionException {
		StripContext _localctx = new StripContext(_ctx, getState());
		enterRule(_localctx, 38, RULE_strip);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(201);
			match(STRIP);
			setState(202);
			lParen();
			setState(203);
			stringFunctionParams();
			setState(204);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class RandomStringContext extends ParserRuleContext {
		public TerminalNode RANDOM_STRING() { return getToken(ExpressionParser.RANDOM_STRING, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public List<IntegerParamContext> integerParam() {
			return getRuleContexts(IntegerParamContext.class);
		}
		public IntegerParamContext integerParam(int i) {
			return getRuleContext(IntegerParamContext.class,i);
		}
		public List<CommaContext> comma() {
			return getRuleContexts(CommaContext.class);
		}
		public CommaContext comma(int i) {
			return getRuleContext(CommaContext.class,i);
		}
		public StringParamContext stringParam() {
			return getRuleContext(StringParamContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public RandomStringContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_randomString; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterRandomString(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitRandomString(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitRandomString(this);
			else return visitor.visitChildren(this);
		}
	}

	public final RandomStringContext randomString() throws RecognitionException {
		RandomStringContext _localctx = new RandomStringContext(_ctx, getState());
		enterRule(_localctx, 40, RULE_randomString);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(206);
			match(RANDOM_STRING);
			setState(207);
			lParen();
			setState(208);
			integerParam();
			setState(209);
			comma();
			setState(210);
			integerParam();
			setState(211);
			comma();
			setState(212);
			integerParam();
			setState(213);
			comma();
			setState(214);
			integerParam();
			setState(215);
			comma();
			setState(216);
			integerParam();
			setState(217);
			comma();
			setState(218);
			stringParam();
			setState(219);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class CapitalizeContext extends ParserRuleContext {
		public TerminalNode CAPITALIZE() { return getToken(ExpressionParser.CAPITALIZE, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public CapitalizeContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_capitalize; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterCapitalize(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitCapitalize(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitCapitalize(this);
			else return visitor.visitChildren(this);
		}
	}

	public final CapitalizeContext capitalize() throws RecognitionException {
		CapitalizeContext _localctx = new CapitalizeContext(_ctx, getState());
		enterRule(_localctx, 42, RULE_capitalize);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(221);
			match(CAPITALIZE);
			setState(222);
			lParen();
			setState(223);
			stringFunctionParams();
			setState(224);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class IncrementContext extends ParserRuleContext {
		public TerminalNode INCREMENT() { return getToken(ExpressionParser.INCREMENT, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public StringParamContext stringParam() {
			return getRuleContext(StringParamContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public CommaContext comma() {
			return getRuleContext(CommaContext.class,0);
		}
		public IntegerParamContext integerParam() {
			return getRuleContext(IntegerParamContext.class,0);
		}
		public IncrementContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_increment; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterIncrement(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitIncrement(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitIncrement(this);
			else return visitor.visitChildren(this);
		}
	}

	public final IncrementContext increment() throws RecognitionException {
		IncrementContext _localctx = new IncrementContext(_ctx, getState());
		enterRule(_localctx, 44, RULE_increment);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(226);
			match(INCREMENT);
			setState(227);
			lParen();
			setState(228);
			stringParam();
			setState(232);
			_errHandler.sync(this);
			_la = _input.LA(1);
			if (_la==COMMA) {
				{
				setState(229);
				comma();
				setState(230);
				integerParam();
				}
			}

			setState(234);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class NowContext extends ParserRuleContext {
		public TerminalNode NOW() { return getToken(ExpressionParser.NOW, 0); }
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public StringFunctionParamsContext stringFunctionParams() {
			return getRuleContext(StringFunctionParamsContext.class,0);
		}
		public NowContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_now; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterNow(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitNow(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitNow(this);
			else return visitor.visitChildren(this);
		}
	}

	public final NowContext now() throws RecognitionException {
		NowContext _localctx = new NowContext(_ctx, getState());
		enterRule(_localctx, 46, RULE_now);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(236);
			match(NOW);
			setState(237);
			lParen();
			setState(239);
			_errHandler.sync(this);
			_la = _input.LA(1);
			if ((((_la) & ~0x3f) == 0 && ((1L << _la) & 1620049918L) != 0)) {
				{
				setState(238);
				stringFunctionParams();
				}
			}

			setState(241);
			rParen();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class StringFunctionParamsContext extends ParserRuleContext {
		public List<StringParamContext> stringParam() {
			return getRuleContexts(StringParamContext.class);
		}
		public StringParamContext stringParam(int i) {
			return getRuleContext(StringParamContext.class,i);
		}
		public List<CommaContext> comma() {
			return getRuleContexts(CommaContext.class);
		}
		public CommaContext comma(int i) {
			return getRuleContext(CommaContext.class,i);
		}
		public StringFunctionParamsContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_stringFunctionParams; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterStringFunctionParams(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitStringFunctionParams(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitStringFunctionParams(this);
			else return visitor.visitChildren(this);
		}
	}

	public final StringFunctionParamsContext stringFunctionParams() throws RecognitionException {
		StringFunctionParamsContext _localctx = new StringFunctionParamsContext(_ctx, getState());
		enterRule(_localctx, 48, RULE_stringFunctionParams);
		try {
			int _alt;
			enterOuterAlt(_localctx, 1);
			{
			setState(243);
			stringParam();
			setState(249);
			_errHandler.sync(this);
			_alt = getInterpreter().adaptivePredict(_input,7,_ctx);
			while ( _alt!=2 && _alt!=org.antlr.v4.runtime.atn.ATN.INVALID_ALT_NUMBER ) {
				if ( _alt==1 ) {
					{
					{
					setState(244);
					comma();
					setState(245);
					stringParam();
					}
					} 
				}
				setState(251);
				_errHandler.sync(this);
				_alt = getInterpreter().adaptivePredict(_input,7,_ctx);
			}
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class LParenContext extends ParserRuleContext {
		public TerminalNode LPAREN() { return getToken(ExpressionParser.LPAREN, 0); }
		public LParenContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_lParen; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterLParen(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitLParen(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitLParen(this);
			else return visitor.visitChildren(this);
		}
	}

	public final LParenContext lParen() throws RecognitionException {
		LParenContext _localctx = new LParenContext(_ctx, getState());
		enterRule(_localctx, 50, RULE_lParen);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(252);
			match(LPAREN);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class RParenContext extends ParserRuleContext {
		public TerminalNode RPAREN() { return getToken(ExpressionParser.RPAREN, 0); }
		public RParenContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_rParen; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterRParen(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitRParen(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitRParen(this);
			else return visitor.visitChildren(this);
		}
	}

	public final RParenContext rParen() throws RecognitionException {
		RParenContext _localctx = new RParenContext(_ctx, getState());
		enterRule(_localctx, 52, RULE_rParen);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(254);
			match(RPAREN);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class CommaContext extends ParserRuleContext {
		public TerminalNode COMMA() { return getToken(ExpressionParser.COMMA, 0); }
		public CommaContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_comma; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterComma(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitComma(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitComma(this);
			else return visitor.visitChildren(this);
		}
	}

	public final CommaContext comma() throws RecognitionException {
		CommaContext _localctx = new CommaContext(_ctx, getState());
		enterRule(_localctx, 54, RULE_comma);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(256);
			match(COMMA);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class IntegerFunctionContext extends ParserRuleContext {
		public StringFunctionContext stringFunction() {
			return getRuleContext(StringFunctionContext.class,0);
		}
		public IntegerFunctionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_integerFunction; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterIntegerFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitIntegerFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitIntegerFunction(this);
			else return visitor.visitChildren(this);
		}
	}

	public final IntegerFunctionContext integerFunction() throws RecognitionException {
		IntegerFunctionContext _localctx = new IntegerFunctionContext(_ctx, getState());
		enterRule(_localctx, 56, RULE_integerFunction);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(258);
			stringFunction();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class ConcatenationContext extends ParserRuleContext {
		public List<StringParamContext> stringParam() {
			return getRuleContexts(StringParamContext.class);
		}
		public StringParamContext stringParam(int i) {
			return getRuleContext(StringParamContext.class,i);
		}
		public List<TerminalNode> PLUS() { return getTokens(ExpressionParser.PLUS); }
		public TerminalNode PLUS(int i) {
			return getToken(ExpressionParser.PLUS, i);
		}
		public ConcatenationContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_concatenation; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterConcatenation(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitConcatenation(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitConcatenation(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ConcatenationContext concatenation() throws RecognitionException {
		ConcatenationContext _localctx = new ConcatenationContext(_ctx, getState());
		enterRule(_localctx, 58, RULE_concatenation);
		try {
			int _alt;
			enterOuterAlt(_localctx, 1);
			{
			setState(260);
			stringParam();
			setState(263); 
			_errHandler.sync(this);
			_alt = 1;
			do {
				switch (_alt) {
				case 1:
					{
					{
					setState(261);
					match(PLUS);
					setState(262);
					stringParam();
					}
					}
					break;
				default:
					throw new NoViableAltException(this);
				}
				setState(265); 
				_errHandler.sync(this);
				_alt = getInterpreter().adaptivePredict(_input,8,_ctx);
			} while ( _alt!=2 && _alt!=org.antlr.v4.runtime.atn.ATN.INVALID_ALT_NUMBER );
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class RelationOperationContext extends ParserRuleContext {
		public RelationOperationContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_relationOperation; }
	 
		public RelationOperationContext() { }
		public void copyFrom(RelationOperationContext ctx) {
			super.copyFrom(ctx);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class IntegerRelationParamContext extends RelationOperationContext {
		public List<IntegerParamContext> integerParam() {
			return getRuleContexts(IntegerParamContext.class);
		}
		public IntegerParamContext integerParam(int i) {
			return getRuleContext(IntegerParamContext.class,i);
		}
		public TerminalNode CONDITIONALS() { return getToken(ExpressionParser.CONDITIONALS, 0); }
		public IntegerRelationParamContext(RelationOperationContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterIntegerRelationParam(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitIntegerRelationParam(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitIntegerRelationParam(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class StringRelationParamContext extends RelationOperationContext {
		public List<StringParamContext> stringParam() {
			return getRuleContexts(StringParamContext.class);
		}
		public StringParamContext stringParam(int i) {
			return getRuleContext(StringParamContext.class,i);
		}
		public TerminalNode CONDITIONALS() { return getToken(ExpressionParser.CONDITIONALS, 0); }
		public List<ConcatenationContext> concatenation() {
			return getRuleContexts(ConcatenationContext.class);
		}
		public ConcatenationContext concatenation(int i) {
			return getRuleContext(ConcatenationContext.class,i);
		}
		public StringRelationParamContext(RelationOperationContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterStringRelationParam(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitStringRelationParam(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitStringRelationParam(this);
			else return visitor.visitChildren(this);
		}
	}
	@SuppressWarnings("CheckReturnValue")
	public static class NullComparisonParamContext extends RelationOperationContext {
		public StringParamContext stringParam() {
			return getRuleContext(StringParamContext.class,0);
		}
		public TerminalNode COMPARISON() { return getToken(ExpressionParser.COMPARISON, 0); }
		public TerminalNode NULL() { return getToken(ExpressionParser.NULL, 0); }
		public IntegerParamContext integerParam() {
			return getRuleContext(IntegerParamContext.class,0);
		}
		public NullComparisonParamContext(RelationOperationContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterNullComparisonParam(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitNullComparisonParam(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitNullComparisonParam(this);
			else return visitor.visitChildren(this);
		}
	}

	public final RelationOperationContext relationOperation() throws RecognitionException {
		RelationOperationContext _localctx = new RelationOperationContext(_ctx, getState());
		enterRule(_localctx, 60, RULE_relationOperation);
		try {
			setState(287);
			_errHandler.sync(this);
			switch ( getInterpreter().adaptivePredict(_input,9,_ctx) ) {
			case 1:
				_localctx = new StringRelationParamContext(_localctx);
				enterOuterAlt(_localctx, 1);
				{
				setState(267);
				stringParam();
				setState(268);
				match(CONDITIONALS);
				setState(269);
				stringParam();
				}
				break;
			case 2:
				_localctx = new StringRelationParamContext(_localctx);
				enterOuterAlt(_localctx, 2);
				{
				setState(271);
				concatenation();
				setState(272);
				match(CONDITIONALS);
				setState(273);
				concatenation();
				}
				break;
			case 3:
				_localctx = new IntegerRelationParamContext(_localctx);
				enterOuterAlt(_localctx, 3);
				{
				setState(275);
				integerParam();
				setState(276);
				match(CONDITIONALS);
				setState(277);
				integerParam();
				}
				break;
			case 4:
				_localctx = new NullComparisonParamContext(_localctx);
				enterOuterAlt(_localctx, 4);
				{
				setState(279);
				stringParam();
				setState(280);
				match(COMPARISON);
				setState(281);
				match(NULL);
				}
				break;
			case 5:
				_localctx = new NullComparisonParamContext(_localctx);
				enterOuterAlt(_localctx, 5);
				{
				setState(283);
				integerParam();
				setState(284);
				match(COMPARISON);
				setState(285);
				match(NULL);
				}
				break;
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	@SuppressWarnings("CheckReturnValue")
	public static class TernaryOperationContext extends ParserRuleContext {
		public LParenContext lParen() {
			return getRuleContext(LParenContext.class,0);
		}
		public RelationOperationContext relationOperation() {
			return getRuleContext(RelationOperationContext.class,0);
		}
		public RParenContext rParen() {
			return getRuleContext(RParenContext.class,0);
		}
		public TerminalNode QUESTION() { return getToken(ExpressionParser.QUESTION, 0); }
		public List<ParamContext> param() {
			return getRuleContexts(ParamContext.class);
		}
		public ParamContext param(int i) {
			return getRuleContext(ParamContext.class,i);
		}
		public TerminalNode COLON() { return getToken(ExpressionParser.COLON, 0); }
		public TernaryOperationContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_ternaryOperation; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).enterTernaryOperation(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof ExpressionListener ) ((ExpressionListener)listener).exitTernaryOperation(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof ExpressionVisitor ) return ((ExpressionVisitor<? extends T>)visitor).visitTernaryOperation(this);
			else return visitor.visitChildren(this);
		}
	}

	public final TernaryOperationContext ternaryOperation() throws RecognitionException {
		TernaryOperationContext _localctx = new TernaryOperationContext(_ctx, getState());
		enterRule(_localctx, 62, RULE_ternaryOperation);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(289);
			lParen();
			setState(290);
			relationOperation();
			setState(291);
			rParen();
			setState(292);
			match(QUESTION);
			setState(293);
			param();
			setState(294);
			match(COLON);
			setState(295);
			param();
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	public static final String _serializedATN =
		"\u0004\u0001 \u012a\u0002\u0000\u0007\u0000\u0002\u0001\u0007\u0001\u0002"+
		"\u0002\u0007\u0002\u0002\u0003\u0007\u0003\u0002\u0004\u0007\u0004\u0002"+
		"\u0005\u0007\u0005\u0002\u0006\u0007\u0006\u0002\u0007\u0007\u0007\u0002"+
		"\b\u0007\b\u0002\t\u0007\t\u0002\n\u0007\n\u0002\u000b\u0007\u000b\u0002"+
		"\f\u0007\f\u0002\r\u0007\r\u0002\u000e\u0007\u000e\u0002\u000f\u0007\u000f"+
		"\u0002\u0010\u0007\u0010\u0002\u0011\u0007\u0011\u0002\u0012\u0007\u0012"+
		"\u0002\u0013\u0007\u0013\u0002\u0014\u0007\u0014\u0002\u0015\u0007\u0015"+
		"\u0002\u0016\u0007\u0016\u0002\u0017\u0007\u0017\u0002\u0018\u0007\u0018"+
		"\u0002\u0019\u0007\u0019\u0002\u001a\u0007\u001a\u0002\u001b\u0007\u001b"+
		"\u0002\u001c\u0007\u001c\u0002\u001d\u0007\u001d\u0002\u001e\u0007\u001e"+
		"\u0002\u001f\u0007\u001f\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0001"+
		"\u0001\u0001\u0001\u0001\u0003\u0001G\b\u0001\u0001\u0002\u0001\u0002"+
		"\u0001\u0002\u0001\u0002\u0001\u0002\u0001\u0002\u0001\u0002\u0001\u0002"+
		"\u0001\u0002\u0001\u0002\u0001\u0002\u0001\u0002\u0003\u0002U\b\u0002"+
		"\u0001\u0003\u0001\u0003\u0001\u0003\u0001\u0003\u0003\u0003[\b\u0003"+
		"\u0001\u0004\u0001\u0004\u0001\u0004\u0001\u0004\u0001\u0004\u0001\u0004"+
		"\u0001\u0004\u0001\u0004\u0001\u0004\u0001\u0004\u0001\u0004\u0001\u0004"+
		"\u0001\u0004\u0001\u0004\u0001\u0004\u0001\u0004\u0001\u0004\u0001\u0004"+
		"\u0001\u0004\u0003\u0004p\b\u0004\u0001\u0005\u0001\u0005\u0001\u0005"+
		"\u0001\u0005\u0001\u0005\u0001\u0005\u0001\u0005\u0001\u0005\u0001\u0005"+
		"\u0001\u0006\u0001\u0006\u0001\u0006\u0001\u0006\u0001\u0006\u0001\u0007"+
		"\u0001\u0007\u0001\u0007\u0001\u0007\u0001\u0007\u0001\b\u0001\b\u0001"+
		"\b\u0001\b\u0001\b\u0001\b\u0001\b\u0001\t\u0001\t\u0001\t\u0001\t\u0001"+
		"\t\u0001\t\u0001\t\u0001\n\u0001\n\u0001\n\u0001\n\u0001\n\u0001\n\u0001"+
		"\n\u0001\u000b\u0001\u000b\u0001\u000b\u0001\u000b\u0001\u000b\u0001\f"+
		"\u0001\f\u0001\f\u0001\f\u0001\f\u0001\r\u0001\r\u0001\r\u0001\r\u0001"+
		"\r\u0001\u000e\u0001\u000e\u0001\u000e\u0001\u000e\u0001\u000e\u0001\u000e"+
		"\u0005\u000e\u00af\b\u000e\n\u000e\f\u000e\u00b2\t\u000e\u0001\u000e\u0001"+
		"\u000e\u0001\u000f\u0001\u000f\u0001\u000f\u0001\u000f\u0001\u000f\u0001"+
		"\u0010\u0001\u0010\u0001\u0010\u0001\u0010\u0001\u0010\u0001\u0011\u0001"+
		"\u0011\u0001\u0011\u0001\u0011\u0001\u0011\u0001\u0012\u0001\u0012\u0001"+
		"\u0012\u0001\u0012\u0001\u0012\u0001\u0013\u0001\u0013\u0001\u0013\u0001"+
		"\u0013\u0001\u0013\u0001\u0014\u0001\u0014\u0001\u0014\u0001\u0014\u0001"+
		"\u0014\u0001\u0014\u0001\u0014\u0001\u0014\u0001\u0014\u0001\u0014\u0001"+
		"\u0014\u0001\u0014\u0001\u0014\u0001\u0014\u0001\u0014\u0001\u0015\u0001"+
		"\u0015\u0001\u0015\u0001\u0015\u0001\u0015\u0001\u0016\u0001\u0016\u0001"+
		"\u0016\u0001\u0016\u0001\u0016\u0001\u0016\u0003\u0016\u00e9\b\u0016\u0001"+
		"\u0016\u0001\u0016\u0001\u0017\u0001\u0017\u0001\u0017\u0003\u0017\u00f0"+
		"\b\u0017\u0001\u0017\u0001\u0017\u0001\u0018\u0001\u0018\u0001\u0018\u0001"+
		"\u0018\u0005\u0018\u00f8\b\u0018\n\u0018\f\u0018\u00fb\t\u0018\u0001\u0019"+
		"\u0001\u0019\u0001\u001a\u0001\u001a\u0001\u001b\u0001\u001b\u0001\u001c"+
		"\u0001\u001c\u0001\u001d\u0001\u001d\u0001\u001d\u0004\u001d\u0108\b\u001d"+
		"\u000b\u001d\f\u001d\u0109\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e"+
		"\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e"+
		"\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e"+
		"\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e\u0003\u001e\u0120\b\u001e"+
		"\u0001\u001f\u0001\u001f\u0001\u001f\u0001\u001f\u0001\u001f\u0001\u001f"+
		"\u0001\u001f\u0001\u001f\u0001\u001f\u0000\u0000 \u0000\u0002\u0004\u0006"+
		"\b\n\f\u000e\u0010\u0012\u0014\u0016\u0018\u001a\u001c\u001e \"$&(*,."+
		"02468:<>\u0000\u0000\u012e\u0000@\u0001\u0000\u0000\u0000\u0002F\u0001"+
		"\u0000\u0000\u0000\u0004T\u0001\u0000\u0000\u0000\u0006Z\u0001\u0000\u0000"+
		"\u0000\bo\u0001\u0000\u0000\u0000\nq\u0001\u0000\u0000\u0000\fz\u0001"+
		"\u0000\u0000\u0000\u000e\u007f\u0001\u0000\u0000\u0000\u0010\u0084\u0001"+
		"\u0000\u0000\u0000\u0012\u008b\u0001\u0000\u0000\u0000\u0014\u0092\u0001"+
		"\u0000\u0000\u0000\u0016\u0099\u0001\u0000\u0000\u0000\u0018\u009e\u0001"+
		"\u0000\u0000\u0000\u001a\u00a3\u0001\u0000\u0000\u0000\u001c\u00a8\u0001"+
		"\u0000\u0000\u0000\u001e\u00b5\u0001\u0000\u0000\u0000 \u00ba\u0001\u0000"+
		"\u0000\u0000\"\u00bf\u0001\u0000\u0000\u0000$\u00c4\u0001\u0000\u0000"+
		"\u0000&\u00c9\u0001\u0000\u0000\u0000(\u00ce\u0001\u0000\u0000\u0000*"+
		"\u00dd\u0001\u0000\u0000\u0000,\u00e2\u0001\u0000\u0000\u0000.\u00ec\u0001"+
		"\u0000\u0000\u00000\u00f3\u0001\u0000\u0000\u00002\u00fc\u0001\u0000\u0000"+
		"\u00004\u00fe\u0001\u0000\u0000\u00006\u0100\u0001\u0000\u0000\u00008"+
		"\u0102\u0001\u0000\u0000\u0000:\u0104\u0001\u0000\u0000\u0000<\u011f\u0001"+
		"\u0000\u0000\u0000>\u0121\u0001\u0000\u0000\u0000@A\u0003\u0002\u0001"+
		"\u0000AB\u0005\u0000\u0000\u0001B\u0001\u0001\u0000\u0000\u0000CG\u0003"+
		"\u0004\u0002\u0000DG\u0003\u0006\u0003\u0000EG\u0003:\u001d\u0000FC\u0001"+
		"\u0000\u0000\u0000FD\u0001\u0000\u0000\u0000FE\u0001\u0000\u0000\u0000"+
		"G\u0003\u0001\u0000\u0000\u0000HU\u0003\b\u0004\u0000IJ\u00032\u0019\u0000"+
		"JK\u0003\u0004\u0002\u0000KL\u00034\u001a\u0000LU\u0001\u0000\u0000\u0000"+
		"MU\u0003>\u001f\u0000NO\u00032\u0019\u0000OP\u0003:\u001d\u0000PQ\u0003"+
		"4\u001a\u0000QU\u0001\u0000\u0000\u0000RU\u0005\u001d\u0000\u0000SU\u0005"+
		"\u001e\u0000\u0000TH\u0001\u0000\u0000\u0000TI\u0001\u0000\u0000\u0000"+
		"TM\u0001\u0000\u0000\u0000TN\u0001\u0000\u0000\u0000TR\u0001\u0000\u0000"+
		"\u0000TS\u0001\u0000\u0000\u0000U\u0005\u0001\u0000\u0000\u0000V[\u0003"+
		"8\u001c\u0000W[\u0003>\u001f\u0000X[\u0005\u001d\u0000\u0000Y[\u0005\u001f"+
		"\u0000\u0000ZV\u0001\u0000\u0000\u0000ZW\u0001\u0000\u0000\u0000ZX\u0001"+
		"\u0000\u0000\u0000ZY\u0001\u0000\u0000\u0000[\u0007\u0001\u0000\u0000"+
		"\u0000\\p\u0003\n\u0005\u0000]p\u0003\f\u0006\u0000^p\u0003\u000e\u0007"+
		"\u0000_p\u0003\u0010\b\u0000`p\u0003\u0012\t\u0000ap\u0003\u0014\n\u0000"+
		"bp\u0003\u0016\u000b\u0000cp\u0003\u0018\f\u0000dp\u0003\u001a\r\u0000"+
		"ep\u0003\u001c\u000e\u0000fp\u0003\u001e\u000f\u0000gp\u0003 \u0010\u0000"+
		"hp\u0003\"\u0011\u0000ip\u0003$\u0012\u0000jp\u0003&\u0013\u0000kp\u0003"+
		"(\u0014\u0000lp\u0003*\u0015\u0000mp\u0003,\u0016\u0000np\u0003.\u0017"+
		"\u0000o\\\u0001\u0000\u0000\u0000o]\u0001\u0000\u0000\u0000o^\u0001\u0000"+
		"\u0000\u0000o_\u0001\u0000\u0000\u0000o`\u0001\u0000\u0000\u0000oa\u0001"+
		"\u0000\u0000\u0000ob\u0001\u0000\u0000\u0000oc\u0001\u0000\u0000\u0000"+
		"od\u0001\u0000\u0000\u0000oe\u0001\u0000\u0000\u0000of\u0001\u0000\u0000"+
		"\u0000og\u0001\u0000\u0000\u0000oh\u0001\u0000\u0000\u0000oi\u0001\u0000"+
		"\u0000\u0000oj\u0001\u0000\u0000\u0000ok\u0001\u0000\u0000\u0000ol\u0001"+
		"\u0000\u0000\u0000om\u0001\u0000\u0000\u0000on\u0001\u0000\u0000\u0000"+
		"p\t\u0001\u0000\u0000\u0000qr\u0005\u0003\u0000\u0000rs\u00032\u0019\u0000"+
		"st\u00030\u0018\u0000tu\u00036\u001b\u0000uv\u0003\u0006\u0003\u0000v"+
		"w\u00036\u001b\u0000wx\u0003\u0006\u0003\u0000xy\u00034\u001a\u0000y\u000b"+
		"\u0001\u0000\u0000\u0000z{\u0005\u0001\u0000\u0000{|\u00032\u0019\u0000"+
		"|}\u00030\u0018\u0000}~\u00034\u001a\u0000~\r\u0001\u0000\u0000\u0000"+
		"\u007f\u0080\u0005\u0002\u0000\u0000\u0080\u0081\u00032\u0019\u0000\u0081"+
		"\u0082\u00030\u0018\u0000\u0082\u0083\u00034\u001a\u0000\u0083\u000f\u0001"+
		"\u0000\u0000\u0000\u0084\u0085\u0005\u0004\u0000\u0000\u0085\u0086\u0003"+
		"2\u0019\u0000\u0086\u0087\u00030\u0018\u0000\u0087\u0088\u00036\u001b"+
		"\u0000\u0088\u0089\u0003\u0006\u0003\u0000\u0089\u008a\u00034\u001a\u0000"+
		"\u008a\u0011\u0001\u0000\u0000\u0000\u008b\u008c\u0005\u0005\u0000\u0000"+
		"\u008c\u008d\u00032\u0019\u0000\u008d\u008e\u00030\u0018\u0000\u008e\u008f"+
		"\u00036\u001b\u0000\u008f\u0090\u0003\u0006\u0003\u0000\u0090\u0091\u0003"+
		"4\u001a\u0000\u0091\u0013\u0001\u0000\u0000\u0000\u0092\u0093\u0005\u0006"+
		"\u0000\u0000\u0093\u0094\u00032\u0019\u0000\u0094\u0095\u00030\u0018\u0000"+
		"\u0095\u0096\u00036\u001b\u0000\u0096\u0097\u0003\u0006\u0003\u0000\u0097"+
		"\u0098\u00034\u001a\u0000\u0098\u0015\u0001\u0000\u0000\u0000\u0099\u009a"+
		"\u0005\u0007\u0000\u0000\u009a\u009b\u00032\u0019\u0000\u009b\u009c\u0003"+
		"0\u0018\u0000\u009c\u009d\u00034\u001a\u0000\u009d\u0017\u0001\u0000\u0000"+
		"\u0000\u009e\u009f\u0005\b\u0000\u0000\u009f\u00a0\u00032\u0019\u0000"+
		"\u00a0\u00a1\u00030\u0018\u0000\u00a1\u00a2\u00034\u001a\u0000\u00a2\u0019"+
		"\u0001\u0000\u0000\u0000\u00a3\u00a4\u0005\t\u0000\u0000\u00a4\u00a5\u0003"+
		"2\u0019\u0000\u00a5\u00a6\u00030\u0018\u0000\u00a6\u00a7\u00034\u001a"+
		"\u0000\u00a7\u001b\u0001\u0000\u0000\u0000\u00a8\u00a9\u0005\n\u0000\u0000"+
		"\u00a9\u00aa\u00032\u0019\u0000\u00aa\u00b0\u0003\u0004\u0002\u0000\u00ab"+
		"\u00ac\u00036\u001b\u0000\u00ac\u00ad\u0003\u0004\u0002\u0000\u00ad\u00af"+
		"\u0001\u0000\u0000\u0000\u00ae\u00ab\u0001\u0000\u0000\u0000\u00af\u00b2"+
		"\u0001\u0000\u0000\u0000\u00b0\u00ae\u0001\u0000\u0000\u0000\u00b0\u00b1"+
		"\u0001\u0000\u0000\u0000\u00b1\u00b3\u0001\u0000\u0000\u0000\u00b2\u00b0"+
		"\u0001\u0000\u0000\u0000\u00b3\u00b4\u00034\u001a\u0000\u00b4\u001d\u0001"+
		"\u0000\u0000\u0000\u00b5\u00b6\u0005\r\u0000\u0000\u00b6\u00b7\u00032"+
		"\u0019\u0000\u00b7\u00b8\u00030\u0018\u0000\u00b8\u00b9\u00034\u001a\u0000"+
		"\u00b9\u001f\u0001\u0000\u0000\u0000\u00ba\u00bb\u0005\u000b\u0000\u0000"+
		"\u00bb\u00bc\u00032\u0019\u0000\u00bc\u00bd\u00030\u0018\u0000\u00bd\u00be"+
		"\u00034\u001a\u0000\u00be!\u0001\u0000\u0000\u0000\u00bf\u00c0\u0005\f"+
		"\u0000\u0000\u00c0\u00c1\u00032\u0019\u0000\u00c1\u00c2\u00030\u0018\u0000"+
		"\u00c2\u00c3\u00034\u001a\u0000\u00c3#\u0001\u0000\u0000\u0000\u00c4\u00c5"+
		"\u0005\u000e\u0000\u0000\u00c5\u00c6\u00032\u0019\u0000\u00c6\u00c7\u0003"+
		"0\u0018\u0000\u00c7\u00c8\u00034\u001a\u0000\u00c8%\u0001\u0000\u0000"+
		"\u0000\u00c9\u00ca\u0005\u000f\u0000\u0000\u00ca\u00cb\u00032\u0019\u0000"+
		"\u00cb\u00cc\u00030\u0018\u0000\u00cc\u00cd\u00034\u001a\u0000\u00cd\'"+
		"\u0001\u0000\u0000\u0000\u00ce\u00cf\u0005\u0010\u0000\u0000\u00cf\u00d0"+
		"\u00032\u0019\u0000\u00d0\u00d1\u0003\u0006\u0003\u0000\u00d1\u00d2\u0003"+
		"6\u001b\u0000\u00d2\u00d3\u0003\u0006\u0003\u0000\u00d3\u00d4\u00036\u001b"+
		"\u0000\u00d4\u00d5\u0003\u0006\u0003\u0000\u00d5\u00d6\u00036\u001b\u0000"+
		"\u00d6\u00d7\u0003\u0006\u0003\u0000\u00d7\u00d8\u00036\u001b\u0000\u00d8"+
		"\u00d9\u0003\u0006\u0003\u0000\u00d9\u00da\u00036\u001b\u0000\u00da\u00db"+
		"\u0003\u0004\u0002\u0000\u00db\u00dc\u00034\u001a\u0000\u00dc)\u0001\u0000"+
		"\u0000\u0000\u00dd\u00de\u0005\u0011\u0000\u0000\u00de\u00df\u00032\u0019"+
		"\u0000\u00df\u00e0\u00030\u0018\u0000\u00e0\u00e1\u00034\u001a\u0000\u00e1"+
		"+\u0001\u0000\u0000\u0000\u00e2\u00e3\u0005\u0012\u0000\u0000\u00e3\u00e4"+
		"\u00032\u0019\u0000\u00e4\u00e8\u0003\u0004\u0002\u0000\u00e5\u00e6\u0003"+
		"6\u001b\u0000\u00e6\u00e7\u0003\u0006\u0003\u0000\u00e7\u00e9\u0001\u0000"+
		"\u0000\u0000\u00e8\u00e5\u0001\u0000\u0000\u0000\u00e8\u00e9\u0001\u0000"+
		"\u0000\u0000\u00e9\u00ea\u0001\u0000\u0000\u0000\u00ea\u00eb\u00034\u001a"+
		"\u0000\u00eb-\u0001\u0000\u0000\u0000\u00ec\u00ed\u0005\u0013\u0000\u0000"+
		"\u00ed\u00ef\u00032\u0019\u0000\u00ee\u00f0\u00030\u0018\u0000\u00ef\u00ee"+
		"\u0001\u0000\u0000\u0000\u00ef\u00f0\u0001\u0000\u0000\u0000\u00f0\u00f1"+
		"\u0001\u0000\u0000\u0000\u00f1\u00f2\u00034\u001a\u0000\u00f2/\u0001\u0000"+
		"\u0000\u0000\u00f3\u00f9\u0003\u0004\u0002\u0000\u00f4\u00f5\u00036\u001b"+
		"\u0000\u00f5\u00f6\u0003\u0004\u0002\u0000\u00f6\u00f8\u0001\u0000\u0000"+
		"\u0000\u00f7\u00f4\u0001\u0000\u0000\u0000\u00f8\u00fb\u0001\u0000\u0000"+
		"\u0000\u00f9\u00f7\u0001\u0000\u0000\u0000\u00f9\u00fa\u0001\u0000\u0000"+
		"\u0000\u00fa1\u0001\u0000\u0000\u0000\u00fb\u00f9\u0001\u0000\u0000\u0000"+
		"\u00fc\u00fd\u0005\u0017\u0000\u0000\u00fd3\u0001\u0000\u0000\u0000\u00fe"+
		"\u00ff\u0005\u0018\u0000\u0000\u00ff5\u0001\u0000\u0000\u0000\u0100\u0101"+
		"\u0005\u0019\u0000\u0000\u01017\u0001\u0000\u0000\u0000\u0102\u0103\u0003"+
		"\b\u0004\u0000\u01039\u0001\u0000\u0000\u0000\u0104\u0107\u0003\u0004"+
		"\u0002\u0000\u0105\u0106\u0005\u001a\u0000\u0000\u0106\u0108\u0003\u0004"+
		"\u0002\u0000\u0107\u0105\u0001\u0000\u0000\u0000\u0108\u0109\u0001\u0000"+
		"\u0000\u0000\u0109\u0107\u0001\u0000\u0000\u0000\u0109\u010a\u0001\u0000"+
		"\u0000\u0000\u010a;\u0001\u0000\u0000\u0000\u010b\u010c\u0003\u0004\u0002"+
		"\u0000\u010c\u010d\u0005\u0016\u0000\u0000\u010d\u010e\u0003\u0004\u0002"+
		"\u0000\u010e\u0120\u0001\u0000\u0000\u0000\u010f\u0110\u0003:\u001d\u0000"+
		"\u0110\u0111\u0005\u0016\u0000\u0000\u0111\u0112\u0003:\u001d\u0000\u0112"+
		"\u0120\u0001\u0000\u0000\u0000\u0113\u0114\u0003\u0006\u0003\u0000\u0114"+
		"\u0115\u0005\u0016\u0000\u0000\u0115\u0116\u0003\u0006\u0003\u0000\u0116"+
		"\u0120\u0001\u0000\u0000\u0000\u0117\u0118\u0003\u0004\u0002\u0000\u0118"+
		"\u0119\u0005\u0015\u0000\u0000\u0119\u011a\u0005\u0014\u0000\u0000\u011a"+
		"\u0120\u0001\u0000\u0000\u0000\u011b\u011c\u0003\u0006\u0003\u0000\u011c"+
		"\u011d\u0005\u0015\u0000\u0000\u011d\u011e\u0005\u0014\u0000\u0000\u011e"+
		"\u0120\u0001\u0000\u0000\u0000\u011f\u010b\u0001\u0000\u0000\u0000\u011f"+
		"\u010f\u0001\u0000\u0000\u0000\u011f\u0113\u0001\u0000\u0000\u0000\u011f"+
		"\u0117\u0001\u0000\u0000\u0000\u011f\u011b\u0001\u0000\u0000\u0000\u0120"+
		"=\u0001\u0000\u0000\u0000\u0121\u0122\u00032\u0019\u0000\u0122\u0123\u0003"+
		"<\u001e\u0000\u0123\u0124\u00034\u001a\u0000\u0124\u0125\u0005\u001b\u0000"+
		"\u0000\u0125\u0126\u0003\u0002\u0001\u0000\u0126\u0127\u0005\u001c\u0000"+
		"\u0000\u0127\u0128\u0003\u0002\u0001\u0000\u0128?\u0001\u0000\u0000\u0000"+
		"\nFTZo\u00b0\u00e8\u00ef\u00f9\u0109\u011f";
	public static final ATN _ATN =
		new ATNDeserializer().deserialize(_serializedATN.toCharArray());
	static {
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}