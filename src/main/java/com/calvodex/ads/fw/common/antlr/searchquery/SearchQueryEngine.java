/*
 * Parses a search query string with the generated lexer and parser, throws if any syntax error was
 * reported, and otherwise walks the parse tree with a listener that writes its output into an
 * object handed to it up front. One method fills a StringBuilder through a listener that can be
 * swapped by configuration; the other always fills a JSONObject. Each call builds its own lexer,
 * parser and listener.
 */
package com.calvodex.ads.fw.common.antlr.searchquery;

import com.calvodex.ads.fw.common.antlr.common.parser.SyntaxErrorListener;
import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryBaseListener;
import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryLexer;
import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryParser;
import com.calvodex.ads.fw.common.antlr.searchquery.listener.AdvancedCriteriaGenerator;
import com.calvodex.ads.fw.common.antlr.searchquery.listener.ZLQueryGenerator;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.json.JSONObject;

/**
 * class to convert the query to DS based query using Antlr.
 */
public class SearchQueryEngine
{
	/**
	 * Static, so a value set through setDeploymentType is shared by every caller, and the last
	 * call wins.
	 */
	private static String deploymentType;
	
	public static void setDeploymentType(String depType) {
		deploymentType = depType;
	}
    private static final Logger LOGGER = Logger.getLogger(SearchQueryEngine.class.getName());

    public static String translateToDSQuery(String query) throws Exception
    {
        LOGGER.log(Level.FINEST, "Query before translation:{0}", query);

        StringBuilder translatedQuery = new StringBuilder();
        // The custom listener gets the same StringBuilder as its constructor argument, so whatever
        // it appends is what this method returns; when the lookup yields null, ZLQueryGenerator is
        // used on that buffer instead.
        SearchQueryBaseListener listener = (SearchQueryBaseListener) ObjectFactory.getInstance().getInstance("CUSTOM_ZL_QUERY_GENERATOR_IMPL", new Object[] {translatedQuery});
        if(listener == null) {
        	listener = new ZLQueryGenerator(translatedQuery);
        }

        CharStream charStream = CharStreams.fromString(query);

        SearchQueryLexer lexer = new SearchQueryLexer(charStream);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        SearchQueryParser parser = new SearchQueryParser(tokens);

        SyntaxErrorListener errorListener = new SyntaxErrorListener();
        parser.addErrorListener(errorListener);

        ParseTree tree = parser.query();
        // Errors are checked only after the whole query has been parsed, and the walk runs only
        // when the collected text is empty. So a query with a syntax error throws with that text
        // and never yields a partial translation.
        String errors = errorListener.toString();
        if (!errors.isEmpty())
        {
            throw new Exception(errors);
        }

        ParseTreeWalker walker = ParseTreeWalker.DEFAULT;
        walker.walk(listener, tree);

        LOGGER.log(Level.FINEST, "Query after translation:{0}", translatedQuery.toString());
        return translatedQuery.toString();
    }
    
    public static JSONObject translateToAdvancedCriteria(String query) throws Exception
    {
        LOGGER.log(Level.FINEST, "Query before convertion:{0}", query);

        JSONObject queryObject = new JSONObject();
        // Unlike translateToDSQuery, there is no factory lookup here; AdvancedCriteriaGenerator is
        // always used.
        SearchQueryBaseListener listener =new AdvancedCriteriaGenerator(queryObject);
        				
        CharStream charStream = CharStreams.fromString(query);

        SearchQueryLexer lexer = new SearchQueryLexer(charStream);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        SearchQueryParser parser = new SearchQueryParser(tokens);

        SyntaxErrorListener errorListener = new SyntaxErrorListener();
        parser.addErrorListener(errorListener);

        ParseTree tree = parser.query();
        String errors = errorListener.toString();
        if (!errors.isEmpty())
        {
            throw new Exception(errors);
        }

        ParseTreeWalker walker = ParseTreeWalker.DEFAULT;
        // The walk fills queryObject in place, and that same object is returned.
        walker.walk(listener, tree);

        LOGGER.log(Level.FINEST, "Query after convertion:{0}", queryObject.toString());
        return queryObject;
    }
}
