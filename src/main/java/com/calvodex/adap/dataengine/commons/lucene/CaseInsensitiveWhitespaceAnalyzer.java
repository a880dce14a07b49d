/*
 * Lucene analyzer that splits text on whitespace and lowercases each token, so "Foo BAR" is
 * analyzed as "foo" and "bar"; the query constructor uses it to parse field values.
 */
package com.calvodex.adap.dataengine.commons.lucene;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;

public class CaseInsensitiveWhitespaceAnalyzer extends Analyzer
{
	@Override
	protected TokenStreamComponents createComponents(String fieldName)
	{
		final Tokenizer source = new WhitespaceTokenizer();
		final TokenStream filter = new LowerCaseFilter(source);
		return new TokenStreamComponents(source, filter);
	}
}
