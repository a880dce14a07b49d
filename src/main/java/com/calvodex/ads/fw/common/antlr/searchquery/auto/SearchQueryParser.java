// Generated from SearchQuery.g4 by ANTLR 4.13.2
package com.calvodex.ads.fw.common.antlr.searchquery.auto;
import org.antlr.v4.runtime.atn.*;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.misc.*;
import org.antlr.v4.runtime.tree.*;
import java.util.List;
import java.util.Iterator;
import java.util.ArrayList;

@SuppressWarnings({"all", "warnings", "unchecked", "unused", "cast", "CheckReturnValue", "this-escape"})
public class SearchQueryParser extends Parser {
	static { RuntimeMetaData.checkVersion("4.13.2", RuntimeMetaData.VERSION); }

	protected static final DFA[] _decisionToDFA;
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	public static final int
		AND=1, OR=2, TO=3, NOT_CONTAINS=4, CONTAINS=5, EQUALS=6, NOT_EQUALS=7, 
		LESS_THAN_OR_EQUALS=8, GREATER_THAN_OR_EQUALS=9, LESS_THAN=10, GREATER_THAN=11, 
		LEFT_PAR=12, RIGHT_PAR=13, LEFT_BRACKET=14, RIGHT_BRACKET=15, DOUBLE_QUOTED_VALUE=16, 
		NUMS=17, WORD=18, WS=19;
	public static final int
		RULE_query = 0, RULE_expression = 1, RULE_regCriteria = 2, RULE_rangeCriteria = 3, 
		RULE_rangeKey = 4, RULE_rangeBound = 5, RULE_operator = 6, RULE_leftPar = 7, 
		RULE_rightPar = 8, RULE_key = 9, RULE_comparator = 10, RULE_value = 11, 
		RULE_defaultValue = 12, RULE_quotedValue = 13, RULE_unQuotedValue = 14, 
		RULE_defaultQuotedValue = 15, RULE_defaultUnQuotedValue = 16;
	private static String[] makeRuleNames() {
		return new String[] {
			"query", "expression", "regCriteria", "rangeCriteria", "rangeKey", "rangeBound", 
			"operator", "leftPar", "rightPar", "key", "comparator", "value", "defaultValue", 
			"quotedValue", "unQuotedValue", "defaultQuotedValue", "defaultUnQuotedValue"
		};
	}
	public static final String[] ruleNames = makeRuleNames();

	private static String[] makeLiteralNames() {
		return new String[] {
			null, null, null, null, null, "'contains'", "'='", "'!='", "'<='", "'>='", 
			"'<'", "'>'", "'('", "')'", "'['", "']'"
		};
	}
	private static final String[] _LITERAL_NAMES = makeLiteralNames();
	private static String[] makeSymbolicNames() {
		return new String[] {
			null, "AND", "OR", "TO", "NOT_CONTAINS", "CONTAINS", "EQUALS", "NOT_EQUALS", 
			"LESS_THAN_OR_EQUALS", "GREATER_THAN_OR_EQUALS", "LESS_THAN", "GREATER_THAN", 
			"LEFT_PAR", "RIGHT_PAR", "LEFT_BRACKET", "RIGHT_BRACKET", "DOUBLE_QUOTED_VALUE", 
			"NUMS", "WORD", "WS"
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
	public String getGrammarFileName() { return "SearchQuery.g4"; }

	@Override
	public String[] getRuleNames() { return ruleNames; }

	@Override
	public String getSerializedATN() { return _serializedATN; }

	@Override
	public ATN getATN() { return _ATN; }

	public SearchQueryParser(TokenStream input) {
		super(input);
		_interp = new ParserATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}

	@SuppressWarnings("CheckReturnValue")
	public static class QueryContext extends ParserRuleContext {
		public List<ExpressionContext> expression() {
			return getRuleContexts(ExpressionContext.class);
		}
		public ExpressionContext expression(int i) {
			return getRuleContext(ExpressionContext.class,i);
		}
		public TerminalNode EOF() { return getToken(SearchQueryParser.EOF, 0); }
		public List<OperatorContext> operator() {
			return getRuleContexts(OperatorContext.class);
		}
		public OperatorContext operator(int i) {
			return getRuleContext(OperatorContext.class,i);
		}
		public QueryContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_query; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterQuery(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitQuery(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitQuery(this);
			else return visitor.visitChildren(this);
		}
	}

	public final QueryContext query() throws RecognitionException {
		QueryContext _localctx = new QueryContext(_ctx, getState());
		enterRule(_localctx, 0, RULE_query);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(34);
			expression();
			setState(40);
			_errHandler.sync(this);
			_la = _input.LA(1);
			while (_la==AND || _la==OR) {
				{
				{
				setState(35);
				operator();
				setState(36);
				expression();
				}
				}
				setState(42);
				_errHandler.sync(this);
				_la = _input.LA(1);
			}
			setState(43);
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
	public static class ExpressionContext extends ParserRuleContext {
		public LeftParContext leftPar() {
			return getRuleContext(LeftParContext.class,0);
		}
		public List<ExpressionContext> expression() {
			return getRuleContexts(ExpressionContext.class);
		}
		public ExpressionContext expression(int i) {
			return getRuleContext(ExpressionContext.class,i);
		}
		public RightParContext rightPar() {
			return getRuleContext(RightParContext.class,0);
		}
		public List<OperatorContext> operator() {
			return getRuleContexts(OperatorContext.class);
		}
		public OperatorContext operator(int i) {
			return getRuleContext(OperatorContext.class,i);
		}
		public RangeCriteriaContext rangeCriteria() {
			return getRuleContext(RangeCriteriaContext.class,0);
		}
		public RegCriteriaContext regCriteria() {
			return getRuleContext(RegCriteriaContext.class,0);
		}
		public ExpressionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_expression; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterExpression(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitExpression(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitExpression(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ExpressionContext expression() throws RecognitionException {
		ExpressionContext _localctx = new ExpressionContext(_ctx, getState());
		enterRule(_localctx, 2, RULE_expression);
		int _la;
		try {
			setState(59);
			_errHandler.sync(this);
			switch ( getInterpreter().adaptivePredict(_input,2,_ctx) ) {
			case 1:
				enterOuterAlt(_localctx, 1);
				{
				setState(45);
				leftPar();
				setState(46);
				expression();
				setState(52);
				_errHandler.sync(this);
				_la = _input.LA(1);
				while (_la==AND || _la==OR) {
					{
					{
					setState(47);
					operator();
					setState(48);
					expression();
					}
					}
					setState(54);
					_errHandler.sync(this);
					_la = _input.LA(1);
				}
				setState(55);
				rightPar();
				}
				break;
			case 2:
				enterOuterAlt(_localctx, 2);
				{
				setState(57);
				rangeCriteria();
				}
				break;
			case 3:
				enterOuterAlt(_localctx, 3);
				{
				setState(58);
				regCriteria();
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
	public static class RegCriteriaContext extends ParserRuleContext {
		public KeyContext key() {
			return getRuleContext(KeyContext.class,0);
		}
		public ComparatorContext comparator() {
			return getRuleContext(ComparatorContext.class,0);
		}
		public ValueContext value() {
			return getRuleContext(ValueContext.class,0);
		}
		public DefaultValueContext defaultValue() {
			return getRuleContext(DefaultValueContext.class,0);
		}
		public RegCriteriaContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_regCriteria; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterRegCriteria(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitRegCriteria(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitRegCriteria(this);
			else return visitor.visitChildren(this);
		}
	}

	public final RegCriteriaContext regCriteria() throws RecognitionException {
		RegCriteriaContext _localctx = new RegCriteriaContext(_ctx, getState());
		enterRule(_localctx, 4, RULE_regCriteria);
		try {
			setState(66);
			_errHandler.sync(this);
			switch ( getInterpreter().adaptivePredict(_input,3,_ctx) ) {
			case 1:
				enterOuterAlt(_localctx, 1);
				{
				setState(61);
				key();
				setState(62);
				comparator();
				setState(63);
				value();
				}
				break;
			case 2:
				enterOuterAlt(_localctx, 2);
				{
				setState(65);
				defaultValue();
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
	public static class RangeCriteriaContext extends ParserRuleContext {
		public RangeKeyContext rangeKey() {
			return getRuleContext(RangeKeyContext.class,0);
		}
		public TerminalNode LEFT_BRACKET() { return getToken(SearchQueryParser.LEFT_BRACKET, 0); }
		public List<RangeBoundContext> rangeBound() {
			return getRuleContexts(RangeBoundContext.class);
		}
		public RangeBoundContext rangeBound(int i) {
			return getRuleContext(RangeBoundContext.class,i);
		}
		public TerminalNode TO() { return getToken(SearchQueryParser.TO, 0); }
		public TerminalNode RIGHT_BRACKET() { return getToken(SearchQueryParser.RIGHT_BRACKET, 0); }
		public TerminalNode CONTAINS() { return getToken(SearchQueryParser.CONTAINS, 0); }
		public TerminalNode NOT_CONTAINS() { return getToken(SearchQueryParser.NOT_CONTAINS, 0); }
		public RangeCriteriaContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_rangeCriteria; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterRangeCriteria(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitRangeCriteria(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitRangeCriteria(this);
			else return visitor.visitChildren(this);
		}
	}

	public final RangeCriteriaContext rangeCriteria() throws RecognitionException {
		RangeCriteriaContext _localctx = new RangeCriteriaContext(_ctx, getState());
		enterRule(_localctx, 6, RULE_rangeCriteria);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(68);
			rangeKey();
			setState(69);
			_la = _input.LA(1);
			if ( !(_la==NOT_CONTAINS || _la==CONTAINS) ) {
			_errHandler.recoverInline(this);
			}
			else {
				if ( _input.LA(1)==Token.EOF ) matchedEOF = true;
				_errHandler.reportMatch(this);
				consume();
			}
			setState(70);
			match(LEFT_BRACKET);
			setState(71);
			rangeBound();
			setState(72);
			match(TO);
			setState(73);
			rangeBound();
			setState(74);
			match(RIGHT_BRACKET);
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
	public static class RangeKeyContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SearchQueryParser.WORD, 0); }
		public RangeKeyContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_rangeKey; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterRangeKey(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitRangeKey(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitRangeKey(this);
			else return visitor.visitChildren(this);
		}
	}

	public final RangeKeyContext rangeKey() throws RecognitionException {
		RangeKeyContext _localctx = new RangeKeyContext(_ctx, getState());
		enterRule(_localctx, 8, RULE_rangeKey);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(76);
			match(WORD);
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
	public static class RangeBoundContext extends ParserRuleContext {
		public TerminalNode NUMS() { return getToken(SearchQueryParser.NUMS, 0); }
		public TerminalNode DOUBLE_QUOTED_VALUE() { return getToken(SearchQueryParser.DOUBLE_QUOTED_VALUE, 0); }
		public TerminalNode WORD() { return getToken(SearchQueryParser.WORD, 0); }
		public RangeBoundContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_rangeBound; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterRangeBound(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitRangeBound(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitRangeBound(this);
			else return visitor.visitChildren(this);
		}
	}

	public final RangeBoundContext rangeBound() throws RecognitionException {
		RangeBoundContext _localctx = new RangeBoundContext(_ctx, getState());
		enterRule(_localctx, 10, RULE_rangeBound);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(78);
			_la = _input.LA(1);
			if ( !((((_la) & ~0x3f) == 0 && ((1L << _la) & 458752L) != 0)) ) {
			_errHandler.recoverInline(this);
			}
			else {
				if ( _input.LA(1)==Token.EOF ) matchedEOF = true;
				_errHandler.reportMatch(this);
				consume();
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
	public static class OperatorContext extends ParserRuleContext {
		public TerminalNode AND() { return getToken(SearchQueryParser.AND, 0); }
		public TerminalNode OR() { return getToken(SearchQueryParser.OR, 0); }
		public OperatorContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_operator; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterOperator(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitOperator(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitOperator(this);
			else return visitor.visitChildren(this);
		}
	}

	public final OperatorContext operator() throws RecognitionException {
		OperatorContext _localctx = new OperatorContext(_ctx, getState());
		enterRule(_localctx, 12, RULE_operator);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(80);
			_la = _input.LA(1);
			if ( !(_la==AND || _la==OR) ) {
			_errHandler.recoverInline(this);
			}
			else {
				if ( _input.LA(1)==Token.EOF ) matchedEOF = true;
				_errHandler.reportMatch(this);
				consume();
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
	public static class LeftParContext extends ParserRuleContext {
		public TerminalNode LEFT_PAR() { return getToken(SearchQueryParser.LEFT_PAR, 0); }
		public LeftParContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_leftPar; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterLeftPar(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitLeftPar(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitLeftPar(this);
			else return visitor.visitChildren(this);
		}
	}

	public final LeftParContext leftPar() throws RecognitionException {
		LeftParContext _localctx = new LeftParContext(_ctx, getState());
		enterRule(_localctx, 14, RULE_leftPar);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(82);
			match(LEFT_PAR);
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
	public static class RightParContext extends ParserRuleContext {
		public TerminalNode RIGHT_PAR() { return getToken(SearchQueryParser.RIGHT_PAR, 0); }
		public RightParContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_rightPar; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterRightPar(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitRightPar(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitRightPar(this);
			else return visitor.visitChildren(this);
		}
	}

	public final RightParContext rightPar() throws RecognitionException {
		RightParContext _localctx = new RightParContext(_ctx, getState());
		enterRule(_localctx, 16, RULE_rightPar);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(84);
			match(RIGHT_PAR);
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
	public static class KeyContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SearchQueryParser.WORD, 0); }
		public KeyContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_key; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterKey(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitKey(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitKey(this);
			else return visitor.visitChildren(this);
		}
	}

	public final KeyContext key() throws RecognitionException {
		KeyContext _localctx = new KeyContext(_ctx, getState());
		enterRule(_localctx, 18, RULE_key);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(86);
			match(WORD);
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
	public static class ComparatorContext extends ParserRuleContext {
		public TerminalNode EQUALS() { return getToken(SearchQueryParser.EQUALS, 0); }
		public TerminalNode NOT_EQUALS() { return getToken(SearchQueryParser.NOT_EQUALS, 0); }
		public TerminalNode LESS_THAN_OR_EQUALS() { return getToken(SearchQueryParser.LESS_THAN_OR_EQUALS, 0); }
		public TerminalNode GREATER_THAN_OR_EQUALS() { return getToken(SearchQueryParser.GREATER_THAN_OR_EQUALS, 0); }
		public TerminalNode LESS_THAN() { return getToken(SearchQueryParser.LESS_THAN, 0); }
		public TerminalNode GREATER_THAN() { return getToken(SearchQueryParser.GREATER_THAN, 0); }
		public TerminalNode CONTAINS() { return getToken(SearchQueryParser.CONTAINS, 0); }
		public TerminalNode NOT_CONTAINS() { return getToken(SearchQueryParser.NOT_CONTAINS, 0); }
		public ComparatorContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_comparator; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterComparator(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitComparator(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitComparator(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ComparatorContext comparator() throws RecognitionException {
		ComparatorContext _localctx = new ComparatorContext(_ctx, getState());
		enterRule(_localctx, 20, RULE_comparator);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(88);
			_la = _input.LA(1);
			if ( !((((_la) & ~0x3f) == 0 && ((1L << _la) & 4080L) != 0)) ) {
			_errHandler.recoverInline(this);
			}
			else {
				if ( _input.LA(1)==Token.EOF ) matchedEOF = true;
				_errHandler.reportMatch(this);
				consume();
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
	public static class ValueContext extends ParserRuleContext {
		public QuotedValueContext quotedValue() {
			return getRuleContext(QuotedValueContext.class,0);
		}
		public UnQuotedValueContext unQuotedValue() {
			return getRuleContext(UnQuotedValueContext.class,0);
		}
		public ValueContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_value; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterValue(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitValue(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitValue(this);
			else return visitor.visitChildren(this);
		}
	}

	public final ValueContext value() throws RecognitionException {
		ValueContext _localctx = new ValueContext(_ctx, getState());
		enterRule(_localctx, 22, RULE_value);
		try {
			setState(92);
			_errHandler.sync(this);
			switch (_input.LA(1)) {
			case DOUBLE_QUOTED_VALUE:
				enterOuterAlt(_localctx, 1);
				{
				setState(90);
				quotedValue();
				}
				break;
			case NUMS:
			case WORD:
				enterOuterAlt(_localctx, 2);
				{
				setState(91);
				unQuotedValue();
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
	public static class DefaultValueContext extends ParserRuleContext {
		public DefaultQuotedValueContext defaultQuotedValue() {
			return getRuleContext(DefaultQuotedValueContext.class,0);
		}
		public DefaultUnQuotedValueContext defaultUnQuotedValue() {
			return getRuleContext(DefaultUnQuotedValueContext.class,0);
		}
		public DefaultValueContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_defaultValue; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterDefaultValue(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitDefaultValue(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitDefaultValue(this);
			else return visitor.visitChildren(this);
		}
	}

	public final DefaultValueContext defaultValue() throws RecognitionException {
		DefaultValueContext _localctx = new DefaultValueContext(_ctx, getState());
		enterRule(_localctx, 24, RULE_defaultValue);
		try {
			setState(96);
			_errHandler.sync(this);
			switch (_input.LA(1)) {
			case DOUBLE_QUOTED_VALUE:
				enterOuterAlt(_localctx, 1);
				{
				setState(94);
				defaultQuotedValue();
				}
				break;
			case NUMS:
			case WORD:
				enterOuterAlt(_localctx, 2);
				{
				setState(95);
				defaultUnQuotedValue();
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
	public static class QuotedValueContext extends ParserRuleContext {
		public TerminalNode DOUBLE_QUOTED_VALUE() { return getToken(SearchQueryParser.DOUBLE_QUOTED_VALUE, 0); }
		public QuotedValueContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_quotedValue; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterQuotedValue(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitQuotedValue(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitQuotedValue(this);
			else return visitor.visitChildren(this);
		}
	}

	public final QuotedValueContext quotedValue() throws RecognitionException {
		QuotedValueContext _localctx = new QuotedValueContext(_ctx, getState());
		enterRule(_localctx, 26, RULE_quotedValue);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(98);
			match(DOUBLE_QUOTED_VALUE);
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
	public static class UnQuotedValueContext extends ParserRuleContext {
		public TerminalNode NUMS() { return getToken(SearchQueryParser.NUMS, 0); }
		public TerminalNode WORD() { return getToken(SearchQueryParser.WORD, 0); }
		public UnQuotedValueContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_unQuotedValue; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterUnQuotedValue(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitUnQuotedValue(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitUnQuotedValue(this);
			else return visitor.visitChildren(this);
		}
	}

	public final UnQuotedValueContext unQuotedValue() throws RecognitionException {
		UnQuotedValueContext _localctx = new UnQuotedValueContext(_ctx, getState());
		enterRule(_localctx, 28, RULE_unQuotedValue);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(100);
			_la = _input.LA(1);
			if ( !(_la==NUMS || _la==WORD) ) {
			_errHandler.recoverInline(this);
			}
			else {
				if ( _input.LA(1)==Token.EOF ) matchedEOF = true;
				_errHandler.reportMatch(this);
				consume();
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
	public static class DefaultQuotedValueContext extends ParserRuleContext {
		public TerminalNode DOUBLE_QUOTED_VALUE() { return getToken(SearchQueryParser.DOUBLE_QUOTED_VALUE, 0); }
		public DefaultQuotedValueContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_defaultQuotedValue; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterDefaultQuotedValue(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitDefaultQuotedValue(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitDefaultQuotedValue(this);
			else return visitor.visitChildren(this);
		}
	}

	public final DefaultQuotedValueContext defaultQuotedValue() throws RecognitionException {
		DefaultQuotedValueContext _localctx = new DefaultQuotedValueContext(_ctx, getState());
		enterRule(_localctx, 30, RULE_defaultQuotedValue);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(102);
			match(DOUBLE_QUOTED_VALUE);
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
	public static class DefaultUnQuotedValueContext extends ParserRuleContext {
		public TerminalNode NUMS() { return getToken(SearchQueryParser.NUMS, 0); }
		public TerminalNode WORD() { return getToken(SearchQueryParser.WORD, 0); }
		public DefaultUnQuotedValueContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_defaultUnQuotedValue; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).enterDefaultUnQuotedValue(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SearchQueryListener ) ((SearchQueryListener)listener).exitDefaultUnQuotedValue(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SearchQueryVisitor ) return ((SearchQueryVisitor<? extends T>)visitor).visitDefaultUnQuotedValue(this);
			else return visitor.visitChildren(this);
		}
	}

	public final DefaultUnQuotedValueContext defaultUnQuotedValue() throws RecognitionException {
		DefaultUnQuotedValueContext _localctx = new DefaultUnQuotedValueContext(_ctx, getState());
		enterRule(_localctx, 32, RULE_defaultUnQuotedValue);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(104);
			_la = _input.LA(1);
			if ( !(_la==NUMS || _la==WORD) ) {
			_errHandler.recoverInline(this);
			}
			else {
				if ( _input.LA(1)==Token.EOF ) matchedEOF = true;
				_errHandler.reportMatch(this);
				consume();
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

	public static final String _serializedATN =
		"\u0004\u0001\u0013k\u0002\u0000\u0007\u0000\u0002\u0001\u0007\u0001\u0002"+
		"\u0002\u0007\u0002\u0002\u0003\u0007\u0003\u0002\u0004\u0007\u0004\u0002"+
		"\u0005\u0007\u0005\u0002\u0006\u0007\u0006\u0002\u0007\u0007\u0007\u0002"+
		"\b\u0007\b\u0002\t\u0007\t\u0002\n\u0007\n\u0002\u000b\u0007\u000b\u0002"+
		"\f\u0007\f\u0002\r\u0007\r\u0002\u000e\u0007\u000e\u0002\u000f\u0007\u000f"+
		"\u0002\u0010\u0007\u0010\u0001\u0000\u0001\u0000\u0001\u0000\u0001\u0000"+
		"\u0005\u0000\'\b\u0000\n\u0000\f\u0000*\t\u0000\u0001\u0000\u0001\u0000"+
		"\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0005\u0001"+
		"3\b\u0001\n\u0001\f\u00016\t\u0001\u0001\u0001\u0001\u0001\u0001\u0001"+
		"\u0001\u0001\u0003\u0001<\b\u0001\u0001\u0002\u0001\u0002\u0001\u0002"+
		"\u0001\u0002\u0001\u0002\u0003\u0002C\b\u0002\u0001\u0003\u0001\u0003"+
		"\u0001\u0003\u0001\u0003\u0001\u0003\u0001\u0003\u0001\u0003\u0001\u0003"+
		"\u0001\u0004\u0001\u0004\u0001\u0005\u0001\u0005\u0001\u0006\u0001\u0006"+
		"\u0001\u0007\u0001\u0007\u0001\b\u0001\b\u0001\t\u0001\t\u0001\n\u0001"+
		"\n\u0001\u000b\u0001\u000b\u0003\u000b]\b\u000b\u0001\f\u0001\f\u0003"+
		"\fa\b\f\u0001\r\u0001\r\u0001\u000e\u0001\u000e\u0001\u000f\u0001\u000f"+
		"\u0001\u0010\u0001\u0010\u0001\u0010\u0000\u0000\u0011\u0000\u0002\u0004"+
		"\u0006\b\n\f\u000e\u0010\u0012\u0014\u0016\u0018\u001a\u001c\u001e \u0000"+
		"\u0005\u0001\u0000\u0004\u0005\u0001\u0000\u0010\u0012\u0001\u0000\u0001"+
		"\u0002\u0001\u0000\u0004\u000b\u0001\u0000\u0011\u0012`\u0000\"\u0001"+
		"\u0000\u0000\u0000\u0002;\u0001\u0000\u0000\u0000\u0004B\u0001\u0000\u0000"+
		"\u0000\u0006D\u0001\u0000\u0000\u0000\bL\u0001\u0000\u0000\u0000\nN\u0001"+
		"\u0000\u0000\u0000\fP\u0001\u0000\u0000\u0000\u000eR\u0001\u0000\u0000"+
		"\u0000\u0010T\u0001\u0000\u0000\u0000\u0012V\u0001\u0000\u0000\u0000\u0014"+
		"X\u0001\u0000\u0000\u0000\u0016\\\u0001\u0000\u0000\u0000\u0018`\u0001"+
		"\u0000\u0000\u0000\u001ab\u0001\u0000\u0000\u0000\u001cd\u0001\u0000\u0000"+
		"\u0000\u001ef\u0001\u0000\u0000\u0000 h\u0001\u0000\u0000\u0000\"(\u0003"+
		"\u0002\u0001\u0000#$\u0003\f\u0006\u0000$%\u0003\u0002\u0001\u0000%\'"+
		"\u0001\u0000\u0000\u0000&#\u0001\u0000\u0000\u0000\'*\u0001\u0000\u0000"+
		"\u0000(&\u0001\u0000\u0000\u0000()\u0001\u0000\u0000\u0000)+\u0001\u0000"+
		"\u0000\u0000*(\u0001\u0000\u0000\u0000+,\u0005\u0000\u0000\u0001,\u0001"+
		"\u0001\u0000\u0000\u0000-.\u0003\u000e\u0007\u0000.4\u0003\u0002\u0001"+
		"\u0000/0\u0003\f\u0006\u000001\u0003\u0002\u0001\u000013\u0001\u0000\u0000"+
		"\u00002/\u0001\u0000\u0000\u000036\u0001\u0000\u0000\u000042\u0001\u0000"+
		"\u0000\u000045\u0001\u0000\u0000\u000057\u0001\u0000\u0000\u000064\u0001"+
		"\u0000\u0000\u000078\u0003\u0010\b\u00008<\u0001\u0000\u0000\u00009<\u0003"+
		"\u0006\u0003\u0000:<\u0003\u0004\u0002\u0000;-\u0001\u0000\u0000\u0000"+
		";9\u0001\u0000\u0000\u0000;:\u0001\u0000\u0000\u0000<\u0003\u0001\u0000"+
		"\u0000\u0000=>\u0003\u0012\t\u0000>?\u0003\u0014\n\u0000?@\u0003\u0016"+
		"\u000b\u0000@C\u0001\u0000\u0000\u0000AC\u0003\u0018\f\u0000B=\u0001\u0000"+
		"\u0000\u0000BA\u0001\u0000\u0000\u0000C\u0005\u0001\u0000\u0000\u0000"+
		"DE\u0003\b\u0004\u0000EF\u0007\u0000\u0000\u0000FG\u0005\u000e\u0000\u0000"+
		"GH\u0003\n\u0005\u0000HI\u0005\u0003\u0000\u0000IJ\u0003\n\u0005\u0000"+
		"JK\u0005\u000f\u0000\u0000K\u0007\u0001\u0000\u0000\u0000LM\u0005\u0012"+
		"\u0000\u0000M\t\u0001\u0000\u0000\u0000NO\u0007\u0001\u0000\u0000O\u000b"+
		"\u0001\u0000\u0000\u0000PQ\u0007\u0002\u0000\u0000Q\r\u0001\u0000\u0000"+
		"\u0000RS\u0005\f\u0000\u0000S\u000f\u0001\u0000\u0000\u0000TU\u0005\r"+
		"\u0000\u0000U\u0011\u0001\u0000\u0000\u0000VW\u0005\u0012\u0000\u0000"+
		"W\u0013\u0001\u0000\u0000\u0000XY\u0007\u0003\u0000\u0000Y\u0015\u0001"+
		"\u0000\u0000\u0000Z]\u0003\u001a\r\u0000[]\u0003\u001c\u000e\u0000\\Z"+
		"\u0001\u0000\u0000\u0000\\[\u0001\u0000\u0000\u0000]\u0017\u0001\u0000"+
		"\u0000\u0000^a\u0003\u001e\u000f\u0000_a\u0003 \u0010\u0000`^\u0001\u0000"+
		"\u0000\u0000`_\u0001\u0000\u0000\u0000a\u0019\u0001\u0000\u0000\u0000"+
		"bc\u0005\u0010\u0000\u0000c\u001b\u0001\u0000\u0000\u0000de\u0007\u0004"+
		"\u0000\u0000e\u001d\u0001\u0000\u0000\u0000fg\u0005\u0010\u0000\u0000"+
		"g\u001f\u0001\u0000\u0000\u0000hi\u0007\u0004\u0000\u0000i!\u0001\u0000"+
		"\u0000\u0000\u0006(4;B\\`";
	public static final ATN _ATN =
		new ATNDeserializer().deserialize(_serializedATN.toCharArray());
	static {
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}