/*
 * Evaluates naming-format expressions by running the generated ExpressionLexer and
 * ExpressionParser over a string, then either visiting the tree with ExpressionVisitorImpl to
 * compute a string result or walking it with ExpressionListenerImpl to collect attribute names.
 * evaluate and testExpression return the result in a JSONObject together with errors from
 * ExpressionErrorImpl and the visitor, merged by getErrorArray. Each call builds its own lexer,
 * parser, listener and visitor, so only LOGGER is shared, and RandomString logs through it too.
 */
package com.calvodex.ads.fw.common.templates.namingformat.expressionparser;

import com.calvodex.ads.fw.common.templates.namingformat.expressionparser.g4.ExpressionLexer;
import com.calvodex.ads.fw.common.templates.namingformat.expressionparser.g4.ExpressionParser;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CodePointCharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.atn.ParserATNSimulator;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.json.JSONArray;
import org.json.JSONObject;

public class ParseExpression {

    public static final Logger LOGGER = Logger.getLogger(ParseExpression.class.getName());

    /**
     * Parses with fast SLL prediction first and, only when that attempt bails, rewinds the tokens
     * and reparses with full LL; the visitor then computes the result from attributeValues. Other
     * failures are logged, and the finally block still fills the reply, so callers always get an
     * Errors array.
     */
    public static JSONObject evaluate(String expression, JSONObject attributeValues) {
        JSONObject jsonObj = new JSONObject();
        String result = null;
        ExpressionErrorImpl errorListener = new ExpressionErrorImpl();
        ExpressionVisitorImpl visitor = new ExpressionVisitorImpl();
        visitor.attributeValues = attributeValues;
        try {
            CodePointCharStream input = CharStreams.fromString(expression);
            CommonTokenStream tokens = new CommonTokenStream(new ExpressionLexer(input));
            ExpressionParser parser = new ExpressionParser(tokens);
            parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
            parser.removeErrorListeners();
            parser.addErrorListener(errorListener);
            // BailErrorStrategy stops at the first syntax error by throwing
            // ParseCancellationException instead of recovering, which is what starts the LL retry
            // below.
            parser.setErrorHandler(new BailErrorStrategy());
            ParseTree tree = null;
            // parser.expression() is where we invoke the parser by calling the rule method
            try {
                tree = parser.expression();
            } catch (Exception ex) {
                // The class checks are exact, so a subclass of RuntimeException or any other
                // exception skips the retry and leaves tree null.
                if ((ex.getClass() == RuntimeException.class) && (ex.getCause() instanceof RecognitionException)
                        || (ex.getClass() == ParseCancellationException.class)) {
                    tokens.reset(); 

                    parser.getInterpreter().setPredictionMode(PredictionMode.LL);
                    // The fresh listener means Errors reports only the LL pass; the SLL listener
                    // stays attached but is no longer read.
                    errorListener = new ExpressionErrorImpl();
                    parser.addErrorListener(errorListener);
                    tree = parser.expression();
                }
            }
            result = visitor.visit(tree);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            // With org.json, putting a null value removes the key, so RESULT is absent whenever
            // evaluation failed.
            jsonObj.put("RESULT", result);
            JSONArray parseErrors = getErrorArray(errorListener.parseErrors, visitor.parseErrors);
            jsonObj.put("Errors", parseErrors);
        }
        return jsonObj;
    }

    /**
     * Method to get all the attributes in the given expression
     *
     * @param {String} expression
     * @returns {ArrayList<String>} String array of all attributes in the
     * expression
     */
    public static ArrayList<String> getAttributes(String expression) {
        // Created before the try so its list is returned even when parsing throws; in that case no
        // walk has run.
        ExpressionListenerImpl expressionListener = new ExpressionListenerImpl();
        try {
            CodePointCharStream input = CharStreams.fromString(expression);
            CommonTokenStream tokens = new CommonTokenStream(new ExpressionLexer(input));
            ExpressionParser parser = new ExpressionParser(tokens);
            // Unlike evaluate, default error listeners are kept and prediction mode stays at the
            // parser default.
            parser.addErrorListener(new ExpressionErrorImpl());

            // use a error strategy that bails out of the parser  
            // first error
            parser.setErrorHandler(new BailErrorStrategy());
            ParseTree tree = parser.expression(); // begin parsing at init rule
            ParseTreeWalker walker = new ParseTreeWalker();
            walker.walk(expressionListener, tree);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return expressionListener.attributes;
    }

    /**
     * Concatenates in argument order, so parser errors come before visitor errors; every element
     * must be a JSONObject or getJSONObject throws.
     */
    public static JSONArray getErrorArray(JSONArray... errorArrays) {
        JSONArray jsonArray = new JSONArray();
        for (JSONArray array : errorArrays) {
            for (int i = 0; i < array.length(); i++) {
                jsonArray.put(array.getJSONObject(i));
            }
        }
        return jsonArray;
    }

    /**
     * Parses once in LL mode, walks the tree to find the attributes it names, and narrows
     * attributeValues to exactly those keys before visiting; if parsing fails first, the caller's
     * original object is returned as AttributeValues.
     */
    public static JSONObject testExpression(String expression, JSONObject attributeValues) {
        JSONObject jsonObj = new JSONObject();
        ArrayList<String> attributes = new ArrayList<>();
        String result = null;
        ExpressionErrorImpl errorListener = new ExpressionErrorImpl();
        ExpressionListenerImpl expressionListener = new ExpressionListenerImpl();
        ExpressionVisitorImpl visitor = new ExpressionVisitorImpl();
        try {
            CodePointCharStream input = CharStreams.fromString(expression);
            CommonTokenStream tokens = new CommonTokenStream(new ExpressionLexer(input));
            ExpressionParser parser = new ExpressionParser(tokens);

            // ensure prediction mode is LL in test
            parser.getInterpreter().setPredictionMode(PredictionMode.LL);
            parser.removeErrorListeners();
            parser.addErrorListener(errorListener);

            // use a error strategy that bails out of the parser  
            // first error
            parser.setErrorHandler(new BailErrorStrategy());
            ParseTree tree = parser.expression(); // begin parsing at init rule
            ParseTreeWalker walker = new ParseTreeWalker();
            walker.walk(expressionListener, tree);
            attributes = expressionListener.attributes;
            JSONObject newAttributeValues = new JSONObject();
            // For attributes [a, b] and input {a:"x", c:"y"} this builds {a:"x", b:""}, so missing
            // attributes become empty strings and extra keys are dropped.
            for (String attributeKey : attributes) {
                newAttributeValues.put(attributeKey, attributeValues.optString(attributeKey, ""));
            }
            attributeValues = newAttributeValues;
            visitor.attributeValues = attributeValues;

            result = visitor.visit(tree);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while parsing the expression", e);
        } finally {
            jsonObj.put("RESULT", result);
            jsonObj.put("AttributeValues", attributeValues);
            JSONArray parseErrors = getErrorArray(errorListener.parseErrors, visitor.parseErrors);
            jsonObj.put("Errors", parseErrors);
        }
        return jsonObj;
    }

    /**
     * Checked exception whose message names the missing attribute and asks for a value.
     */
    public static class MissingParameterException extends Exception {

        public MissingParameterException(String attributeName) {
            super("Attribute: '" + attributeName + "' is missing. Please provide a value for this attribute to evaluate the format.");
        }
    }
}
