// Generated from SearchQuery.g4 by ANTLR 4.13.2
package com.calvodex.ads.fw.common.antlr.searchquery.auto;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.atn.*;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.misc.*;

@SuppressWarnings({"all", "warnings", "unchecked", "unused", "cast", "CheckReturnValue", "this-escape"})
public class SearchQueryLexer extends Lexer {
	static { RuntimeMetaData.checkVersion("4.13.2", RuntimeMetaData.VERSION); }

	protected static final DFA[] _decisionToDFA;
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	public static final int
		AND=1, OR=2, TO=3, NOT_CONTAINS=4, CONTAINS=5, EQUALS=6, NOT_EQUALS=7, 
		LESS_THAN_OR_EQUALS=8, GREATER_THAN_OR_EQUALS=9, LESS_THAN=10, GREATER_THAN=11, 
		LEFT_PAR=12, RIGHT_PAR=13, LEFT_BRACKET=14, RIGHT_BRACKET=15, DOUBLE_QUOTED_VALUE=16, 
		NUMS=17, WORD=18, WS=19;
	public static String[] channelNames = {
		"DEFAULT_TOKEN_CHANNEL", "HIDDEN"
	};

	public static String[] modeNames = {
		"DEFAULT_MODE"
	};

	private static String[] makeRuleNames() {
		return new String[] {
			"AND", "OR", "TO", "NOT_CONTAINS", "CONTAINS", "EQUALS", "NOT_EQUALS", 
			"LESS_THAN_OR_EQUALS", "GREATER_THAN_OR_EQUALS", "LESS_THAN", "GREATER_THAN", 
			"LEFT_PAR", "RIGHT_PAR", "LEFT_BRACKET", "RIGHT_BRACKET", "DOUBLE_QUOTED_VALUE", 
			"NUMS", "WORD", "WS", "BLANK"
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


	public SearchQueryLexer(CharStream input) {
		super(input);
		_interp = new LexerATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}

	@Override
	public String getGrammarFileName() { return "SearchQuery.g4"; }

	@Override
	public String[] getRuleNames() { return ruleNames; }

	@Override
	public String getSerializedATN() { return _serializedATN; }

	@Override
	public String[] getChannelNames() { return channelNames; }

	@Override
	public String[] getModeNames() { return modeNames; }

	@Override
	public ATN getATN() { return _ATN; }

	public static final String _serializedATN =
		"\u0004\u0000\u0013\u00a7\u0006\uffff\uffff\u0002\u0000\u0007\u0000\u0002"+
		"\u0001\u0007\u0001\u0002\u0002\u0007\u0002\u0002\u0003\u0007\u0003\u0002"+
		"\u0004\u0007\u0004\u0002\u0005\u0007\u0005\u0002\u0006\u0007\u0006\u0002"+
		"\u0007\u0007\u0007\u0002\b\u0007\b\u0002\t\u0007\t\u0002\n\u0007\n\u0002"+
		"\u000b\u0007\u000b\u0002\f\u0007\f\u0002\r\u0007\r\u0002\u000e\u0007\u000e"+
		"\u0002\u000f\u0007\u000f\u0002\u0010\u0007\u0010\u0002\u0011\u0007\u0011"+
		"\u0002\u0012\u0007\u0012\u0002\u0013\u0007\u0013\u0001\u0000\u0004\u0000"+
		"+\b\u0000\u000b\u0000\f\u0000,\u0001\u0000\u0001\u0000\u0001\u0000\u0001"+
		"\u0000\u0004\u00003\b\u0000\u000b\u0000\f\u00004\u0001\u0001\u0004\u0001"+
		"8\b\u0001\u000b\u0001\f\u00019\u0001\u0001\u0001\u0001\u0001\u0001\u0004"+
		"\u0001?\b\u0001\u000b\u0001\f\u0001@\u0001\u0002\u0004\u0002D\b\u0002"+
		"\u000b\u0002\f\u0002E\u0001\u0002\u0001\u0002\u0001\u0002\u0004\u0002"+
		"K\b\u0002\u000b\u0002\f\u0002L\u0001\u0003\u0001\u0003\u0001\u0003\u0001"+
		"\u0003\u0001\u0003\u0005\u0003T\b\u0003\n\u0003\f\u0003W\t\u0003\u0001"+
		"\u0003\u0001\u0003\u0001\u0003\u0001\u0003\u0001\u0003\u0001\u0003\u0001"+
		"\u0003\u0001\u0003\u0001\u0003\u0001\u0004\u0001\u0004\u0001\u0004\u0001"+
		"\u0004\u0001\u0004\u0001\u0004\u0001\u0004\u0001\u0004\u0001\u0004\u0001"+
		"\u0005\u0001\u0005\u0001\u0006\u0001\u0006\u0001\u0006\u0001\u0007\u0001"+
		"\u0007\u0001\u0007\u0001\b\u0001\b\u0001\b\u0001\t\u0001\t\u0001\n\u0001"+
		"\n\u0001\u000b\u0001\u000b\u0001\f\u0001\f\u0001\r\u0001\r\u0001\u000e"+
		"\u0001\u000e\u0001\u000f\u0001\u000f\u0001\u000f\u0001\u000f\u0005\u000f"+
		"\u0086\b\u000f\n\u000f\f\u000f\u0089\t\u000f\u0001\u000f\u0001\u000f\u0001"+
		"\u0010\u0004\u0010\u008e\b\u0010\u000b\u0010\f\u0010\u008f\u0001\u0010"+
		"\u0001\u0010\u0004\u0010\u0094\b\u0010\u000b\u0010\f\u0010\u0095\u0003"+
		"\u0010\u0098\b\u0010\u0001\u0011\u0004\u0011\u009b\b\u0011\u000b\u0011"+
		"\f\u0011\u009c\u0001\u0012\u0004\u0012\u00a0\b\u0012\u000b\u0012\f\u0012"+
		"\u00a1\u0001\u0012\u0001\u0012\u0001\u0013\u0001\u0013\u0000\u0000\u0014"+
		"\u0001\u0001\u0003\u0002\u0005\u0003\u0007\u0004\t\u0005\u000b\u0006\r"+
		"\u0007\u000f\b\u0011\t\u0013\n\u0015\u000b\u0017\f\u0019\r\u001b\u000e"+
		"\u001d\u000f\u001f\u0010!\u0011#\u0012%\u0013\'\u0000\u0001\u0000\n\u0002"+
		"\u0000AAaa\u0002\u0000NNnn\u0002\u0000DDdd\u0002\u0000OOoo\u0002\u0000"+
		"RRrr\u0002\u0000TTtt\u0002\u0000\"\"\\\\\u0001\u000009\u0007\u0000\t\n"+
		"\r\r \"()<>[[]]\u0003\u0000\t\n\r\r  \u00b3\u0000\u0001\u0001\u0000\u0000"+
		"\u0000\u0000\u0003\u0001\u0000\u0000\u0000\u0000\u0005\u0001\u0000\u0000"+
		"\u0000\u0000\u0007\u0001\u0000\u0000\u0000\u0000\t\u0001\u0000\u0000\u0000"+
		"\u0000\u000b\u0001\u0000\u0000\u0000\u0000\r\u0001\u0000\u0000\u0000\u0000"+
		"\u000f\u0001\u0000\u0000\u0000\u0000\u0011\u0001\u0000\u0000\u0000\u0000"+
		"\u0013\u0001\u0000\u0000\u0000\u0000\u0015\u0001\u0000\u0000\u0000\u0000"+
		"\u0017\u0001\u0000\u0000\u0000\u0000\u0019\u0001\u0000\u0000\u0000\u0000"+
		"\u001b\u0001\u0000\u0000\u0000\u0000\u001d\u0001\u0000\u0000\u0000\u0000"+
		"\u001f\u0001\u0000\u0000\u0000\u0000!\u0001\u0000\u0000\u0000\u0000#\u0001"+
		"\u0000\u0000\u0000\u0000%\u0001\u0000\u0000\u0000\u0001*\u0001\u0000\u0000"+
		"\u0000\u00037\u0001\u0000\u0000\u0000\u0005C\u0001\u0000\u0000\u0000\u0007"+
		"N\u0001\u0000\u0000\u0000\ta\u0001\u0000\u0000\u0000\u000bj\u0001\u0000"+
		"\u0000\u0000\rl\u0001\u0000\u0000\u0000\u000fo\u0001\u0000\u0000\u0000"+
		"\u0011r\u0001\u0000\u0000\u0000\u0013u\u0001\u0000\u0000\u0000\u0015w"+
		"\u0001\u0000\u0000\u0000\u0017y\u0001\u0000\u0000\u0000\u0019{\u0001\u0000"+
		"\u0000\u0000\u001b}\u0001\u0000\u0000\u0000\u001d\u007f\u0001\u0000\u0000"+
		"\u0000\u001f\u0081\u0001\u0000\u0000\u0000!\u008d\u0001\u0000\u0000\u0000"+
		"#\u009a\u0001\u0000\u0000\u0000%\u009f\u0001\u0000\u0000\u0000\'\u00a5"+
		"\u0001\u0000\u0000\u0000)+\u0003\'\u0013\u0000*)\u0001\u0000\u0000\u0000"+
		"+,\u0001\u0000\u0000\u0000,*\u0001\u0000\u0000\u0000,-\u0001\u0000\u0000"+
		"\u0000-.\u0001\u0000\u0000\u0000./\u0007\u0000\u0000\u0000/0\u0007\u0001"+
		"\u0000\u000002\u0007\u0002\u0000\u000013\u0003\'\u0013\u000021\u0001\u0000"+
		"\u0000\u000034\u0001\u0000\u0000\u000042\u0001\u0000\u0000\u000045\u0001"+
		"\u0000\u0000\u00005\u0002\u0001\u0000\u0000\u000068\u0003\'\u0013\u0000"+
		"76\u0001\u0000\u0000\u000089\u0001\u0000\u0000\u000097\u0001\u0000\u0000"+
		"\u00009:\u0001\u0000\u0000\u0000:;\u0001\u0000\u0000\u0000;<\u0007\u0003"+
		"\u0000\u0000<>\u0007\u0004\u0000\u0000=?\u0003\'\u0013\u0000>=\u0001\u0000"+
		"\u0000\u0000?@\u0001\u0000\u0000\u0000@>\u0001\u0000\u0000\u0000@A\u0001"+
		"\u0000\u0000\u0000A\u0004\u0001\u0000\u0000\u0000BD\u0003\'\u0013\u0000"+
		"CB\u0001\u0000\u0000\u0000DE\u0001\u0000\u0000\u0000EC\u0001\u0000\u0000"+
		"\u0000EF\u0001\u0000\u0000\u0000FG\u0001\u0000\u0000\u0000GH\u0007\u0005"+
		"\u0000\u0000HJ\u0007\u0003\u0000\u0000IK\u0003\'\u0013\u0000JI\u0001\u0000"+
		"\u0000\u0000KL\u0001\u0000\u0000\u0000LJ\u0001\u0000\u0000\u0000LM\u0001"+
		"\u0000\u0000\u0000M\u0006\u0001\u0000\u0000\u0000NO\u0005n\u0000\u0000"+
		"OP\u0005o\u0000\u0000PQ\u0005t\u0000\u0000QU\u0001\u0000\u0000\u0000R"+
		"T\u0003\'\u0013\u0000SR\u0001\u0000\u0000\u0000TW\u0001\u0000\u0000\u0000"+
		"US\u0001\u0000\u0000\u0000UV\u0001\u0000\u0000\u0000VX\u0001\u0000\u0000"+
		"\u0000WU\u0001\u0000\u0000\u0000XY\u0005c\u0000\u0000YZ\u0005o\u0000\u0000"+
		"Z[\u0005n\u0000\u0000[\\\u0005t\u0000\u0000\\]\u0005a\u0000\u0000]^\u0005"+
		"i\u0000\u0000^_\u0005n\u0000\u0000_`\u0005s\u0000\u0000`\b\u0001\u0000"+
		"\u0000\u0000ab\u0005c\u0000\u0000bc\u0005o\u0000\u0000cd\u0005n\u0000"+
		"\u0000de\u0005t\u0000\u0000ef\u0005a\u0000\u0000fg\u0005i\u0000\u0000"+
		"gh\u0005n\u0000\u0000hi\u0005s\u0000\u0000i\n\u0001\u0000\u0000\u0000"+
		"jk\u0005=\u0000\u0000k\f\u0001\u0000\u0000\u0000lm\u0005!\u0000\u0000"+
		"mn\u0005=\u0000\u0000n\u000e\u0001\u0000\u0000\u0000op\u0005<\u0000\u0000"+
		"pq\u0005=\u0000\u0000q\u0010\u0001\u0000\u0000\u0000rs\u0005>\u0000\u0000"+
		"st\u0005=\u0000\u0000t\u0012\u0001\u0000\u0000\u0000uv\u0005<\u0000\u0000"+
		"v\u0014\u0001\u0000\u0000\u0000wx\u0005>\u0000\u0000x\u0016\u0001\u0000"+
		"\u0000\u0000yz\u0005(\u0000\u0000z\u0018\u0001\u0000\u0000\u0000{|\u0005"+
		")\u0000\u0000|\u001a\u0001\u0000\u0000\u0000}~\u0005[\u0000\u0000~\u001c"+
		"\u0001\u0000\u0000\u0000\u007f\u0080\u0005]\u0000\u0000\u0080\u001e\u0001"+
		"\u0000\u0000\u0000\u0081\u0087\u0005\"\u0000\u0000\u0082\u0083\u0005\\"+
		"\u0000\u0000\u0083\u0086\t\u0000\u0000\u0000\u0084\u0086\b\u0006\u0000"+
		"\u0000\u0085\u0082\u0001\u0000\u0000\u0000\u0085\u0084\u0001\u0000\u0000"+
		"\u0000\u0086\u0089\u0001\u0000\u0000\u0000\u0087\u0085\u0001\u0000\u0000"+
		"\u0000\u0087\u0088\u0001\u0000\u0000\u0000\u0088\u008a\u0001\u0000\u0000"+
		"\u0000\u0089\u0087\u0001\u0000\u0000\u0000\u008a\u008b\u0005\"\u0000\u0000"+
		"\u008b \u0001\u0000\u0000\u0000\u008c\u008e\u0007\u0007\u0000\u0000\u008d"+
		"\u008c\u0001\u0000\u0000\u0000\u008e\u008f\u0001\u0000\u0000\u0000\u008f"+
		"\u008d\u0001\u0000\u0000\u0000\u008f\u0090\u0001\u0000\u0000\u0000\u0090"+
		"\u0097\u0001\u0000\u0000\u0000\u0091\u0093\u0005.\u0000\u0000\u0092\u0094"+
		"\u0007\u0007\u0000\u0000\u0093\u0092\u0001\u0000\u0000\u0000\u0094\u0095"+
		"\u0001\u0000\u0000\u0000\u0095\u0093\u0001\u0000\u0000\u0000\u0095\u0096"+
		"\u0001\u0000\u0000\u0000\u0096\u0098\u0001\u0000\u0000\u0000\u0097\u0091"+
		"\u0001\u0000\u0000\u0000\u0097\u0098\u0001\u0000\u0000\u0000\u0098\"\u0001"+
		"\u0000\u0000\u0000\u0099\u009b\b\b\u0000\u0000\u009a\u0099\u0001\u0000"+
		"\u0000\u0000\u009b\u009c\u0001\u0000\u0000\u0000\u009c\u009a\u0001\u0000"+
		"\u0000\u0000\u009c\u009d\u0001\u0000\u0000\u0000\u009d$\u0001\u0000\u0000"+
		"\u0000\u009e\u00a0\u0003\'\u0013\u0000\u009f\u009e\u0001\u0000\u0000\u0000"+
		"\u00a0\u00a1\u0001\u0000\u0000\u0000\u00a1\u009f\u0001\u0000\u0000\u0000"+
		"\u00a1\u00a2\u0001\u0000\u0000\u0000\u00a2\u00a3\u0001\u0000\u0000\u0000"+
		"\u00a3\u00a4\u0006\u0012\u0000\u0000\u00a4&\u0001\u0000\u0000\u0000\u00a5"+
		"\u00a6\u0007\t\u0000\u0000\u00a6(\u0001\u0000\u0000\u0000\u000f\u0000"+
		",49@ELU\u0085\u0087\u008f\u0095\u0097\u009c\u00a1\u0001\u0006\u0000\u0000";
	public static final ATN _ATN =
		new ATNDeserializer().deserialize(_serializedATN.toCharArray());
	static {
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}