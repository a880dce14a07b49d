/*
 * Names two Lucene analyzer set-ups and builds a new analyzer for a constant each time analyzer()
 * is called. get maps a configuration string to a constant by comparing it case-insensitively with
 * toString. analyzer() assembles the chain with CustomAnalyzer's builder, which is why it declares
 * IOException.
 */
package com.calvodex.adap.dataengine.commons.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordTokenizerFactory;
import org.apache.lucene.analysis.core.LowerCaseFilterFactory;
import org.apache.lucene.analysis.core.WhitespaceTokenizerFactory;
import org.apache.lucene.analysis.custom.CustomAnalyzer;

public enum LuceneAnalyzer
{
	/**
	 * Treats the whole input as one token and then lowercases it, so "New York" matches only that
	 * exact value, ignoring case.
	 */
	KEYWORD_LOWERCASE
		{
			@Override
			public Analyzer analyzer() throws IOException
			{
				Analyzer analyzer = CustomAnalyzer.builder()
							.withTokenizer(KeywordTokenizerFactory.class)
							.addTokenFilter(LowerCaseFilterFactory.class)
							.build();

				return analyzer;
			}

			@Override
			public String toString()
			{
				return "KEYWORD_LOWERCASE";
			}
		},

	/**
	 * Splits on whitespace before lowercasing, so each word becomes its own token.
	 */
	WHITESPACE_LOWERCASE
		{
			@Override
			public Analyzer analyzer() throws IOException
			{
				Analyzer analyzer = CustomAnalyzer.builder()
							.withTokenizer(WhitespaceTokenizerFactory.class)
							.addTokenFilter(LowerCaseFilterFactory.class)
							.build();

				return analyzer;
			}

			@Override
			public String toString()
			{
				return "WHITESPACE_LOWERCASE";
			}
		};

	/**
	 * Returns null when no name matches, including for null input, so callers must check the
	 * result.
	 */
	public static LuceneAnalyzer get(String analyzerStr)
	{
		for (LuceneAnalyzer analyzer : values())
		{
			if (analyzer.toString().equalsIgnoreCase(analyzerStr))
			{
				return analyzer;
			}
		}

		return null;
	}

	public abstract Analyzer analyzer() throws IOException;
}
