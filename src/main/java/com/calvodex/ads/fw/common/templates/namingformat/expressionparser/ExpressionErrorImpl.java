package com.calvodex.ads.fw.common.templates.namingformat.expressionparser;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the syntax errors of a parse in parseErrors, in the same form as the evaluation errors
 * of ExpressionVisitorImpl: "detail" and a "source" object with startIndex, stopIndex and
 * charPosition.
 */
public class ExpressionErrorImpl extends BaseErrorListener {

    JSONArray parseErrors = new JSONArray();

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
        // Without a token, as for lexer errors, both indices fall back to the column in the line.
        int start = charPositionInLine;
        int stop = charPositionInLine;
        if (offendingSymbol instanceof Token) {
            Token token = (Token) offendingSymbol;
            start = token.getStartIndex();
            // Indices into the whole input, stop inclusive: a token "abc" at index 4 gives
            // startIndex 4 and stopIndex 6.
            stop = token.getStopIndex();
        }
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("detail", msg);
        JSONObject source = new JSONObject();
        source.put("startIndex", start);
        source.put("stopIndex", stop);
        source.put("charPosition", charPositionInLine);
        jsonObj.put("source", source);
        parseErrors.put(jsonObj);
    }
}
