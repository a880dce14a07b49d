package com.calvodex.ads.fw.common.antlr.common.parser;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Collects the syntax errors reported while parsing instead of printing them; toString gives the
 * collected messages, one a line, or an empty string when there were none.
 */
public class SyntaxErrorListener extends BaseErrorListener
{
    private final StringBuilder errors = new StringBuilder();

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e)
    {
        // A newline goes only between messages, so there is no trailing newline.
        if (errors.length() > 0)
        {
            errors.append('\n');
        }
        errors.append("line ").append(line).append(':').append(charPositionInLine).append(' ').append(msg);
    }

    @Override
    public String toString()
    {
        return errors.toString();
    }
}
