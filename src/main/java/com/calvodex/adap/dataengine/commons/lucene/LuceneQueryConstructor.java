/*
 * Parses a compact filter string into a Lucene Query. constructMultiQuery scans left to right: a
 * "[...]" group, bounded by getMultiQueryEndIndex, is parsed recursively; a "(...)" condition goes
 * to constructSingleQuery; "AND" or "OR" decides how clauses join. constructSingleQuery builds
 * numeric ranges through longRangeQuery and text matches through MultiFieldQueryParser with
 * CaseInsensitiveWhitespaceAnalyzer over escaped values. Both construct methods print and swallow
 * exceptions, returning what they built so far or null.
 */
package com.calvodex.adap.dataengine.commons.lucene;

import java.util.Stack;

import org.apache.lucene.document.LongPoint;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneQueryConstructor
{
	private static final Logger LOGGER = LoggerFactory.getLogger("DataEngineLogger");

	/**
	 * Example: "(a=1)OR(b=2)" gives two SHOULD clauses; "(a=1)AND(b=2)" or "(a=1)(b=2)" gives two
	 * MUST clauses.
	 */
	public static Query constructMultiQuery(String queryStr)
	{
		BooleanQuery.Builder booleanQuery = new BooleanQuery.Builder();

		try
		{
			int len = queryStr.length();

			String oper = null;

			for(int index = 0, endIndex = 0; index < len; index = endIndex + 1)
			{
				endIndex = index;

				Query query = null;

				if(queryStr.charAt(index) == '[' || queryStr.charAt(index) == '(')
				{
					if(queryStr.charAt(index) == '[')
					{
						// The recursive call gets the group's inside without its outer brackets,
						// and scanning resumes after the matching ']'.
						endIndex = getMultiQueryEndIndex(queryStr, index);

						query = constructMultiQuery(queryStr.substring(index + 1, endIndex));
					}
					else if(queryStr.charAt(index) == '(')
					{
						// Conditions do not nest: one runs from '(' to the first ')' after it.
						endIndex = queryStr.indexOf(')', index);

						query = constructSingleQuery(queryStr.substring(index + 1, endIndex));
					}
				}
				else
				{
					// Any character that is not a bracket or an operator, such as a space, sets
					// oper to null and is skipped alone. An operator therefore applies only when
					// written directly against the next bracket, as in ")OR(".
					oper = getOperator(queryStr, index);

					if(oper != null)
					{
						endIndex = index + oper.length() - 1;
					}
				}

				if(query != null)
				{
					if(oper == null)
					{
						// With no operator before a clause, the one right after it decides, so the
						// first clause of "(a=1)OR(b=2)" is SHOULD too.
						oper = getOperator(queryStr, endIndex + 1);
					}

					if(oper == null)
					{
						booleanQuery.add(query, BooleanClause.Occur.MUST);
					}
					else if(oper.equals("AND"))
					{
						booleanQuery.add(query, BooleanClause.Occur.MUST);
					}
					else
					{
						booleanQuery.add(query, BooleanClause.Occur.SHOULD);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return booleanQuery.build();
	}

	/**
	 * Returns null when no operator is found or parsing fails. Longer operators are tested first,
	 * since "!=" contains "=" and "<=" contains both "<" and "=".
	 */
	public static Query constructSingleQuery(String queryStr)
	{
		String[] queryTokens = null;
		Query query = null;

		try
		{
			if(queryStr.contains("!="))
			{
				queryTokens = queryStr.split("!=");

				// A comma-separated left side, e.g. "name,title!=foo", searches every listed
				// field.
				String[] fields = queryTokens[0].split(",");

				MultiFieldQueryParser parser = new MultiFieldQueryParser(fields, new CaseInsensitiveWhitespaceAnalyzer());
				parser.setAllowLeadingWildcard(true);

				BooleanQuery.Builder booleanQuery = new BooleanQuery.Builder();
				// In Lucene, a boolean query made only of MUST_NOT clauses matches nothing, so
				// match-all supplies the documents that the exclusion removes from.
				booleanQuery.add(new BooleanClause(new MatchAllDocsQuery(), BooleanClause.Occur.SHOULD));
				booleanQuery.add(new BooleanClause(parser.parse(escape(queryTokens[1])), BooleanClause.Occur.MUST_NOT));
				query = booleanQuery.build();
			}
			else if(queryStr.contains("<="))
			{
				queryTokens = queryStr.split("<=");
				// Example: "size<=5" becomes the inclusive range from Long.MIN_VALUE to 5. A
				// non-numeric right side throws NumberFormatException, and the method returns
				// null.
				query = longRangeQuery(queryTokens[0], null, Long.parseLong(queryTokens[1]), false, true);
			}
			else if(queryStr.contains(">="))
			{
				queryTokens = queryStr.split(">=");
				query = longRangeQuery(queryTokens[0], Long.parseLong(queryTokens[1]), null, true, false);
			}
			else if(queryStr.contains("<"))
			{
				queryTokens = queryStr.split("<");
				query = longRangeQuery(queryTokens[0], null, Long.parseLong(queryTokens[1]), false, false);
			}
			else if(queryStr.contains(">"))
			{
				queryTokens = queryStr.split(">");
				// Strict bounds pass false for inclusion, so "size>5" ends up as the range 6 to
				// Long.MAX_VALUE.
				query = longRangeQuery(queryTokens[0], Long.parseLong(queryTokens[1]), null, false, false);
			}
			else if(queryStr.contains("="))
			{
				queryTokens = queryStr.split("=");

				String[] fields = queryTokens[0].split(",");

				MultiFieldQueryParser parser = new MultiFieldQueryParser(fields, new CaseInsensitiveWhitespaceAnalyzer());
				parser.setAllowLeadingWildcard(true);

				// '*' and '?' are left unescaped, so they still work as wildcards, even at the
				// start of a term.
				query = parser.parse(escape(queryTokens[1]));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return query;
	}

	/**
	 * LongPoint ranges include both ends, so an exclusive bound moves one step inward. A null
	 * bound stays open at Long.MIN_VALUE or Long.MAX_VALUE.
	 */
	public static Query longRangeQuery(String field, Long lowerTerm, Long upperTerm, boolean includeLower, boolean includeUpper)
	{
		long l = Long.MIN_VALUE;
		long u = Long.MAX_VALUE;

		if (lowerTerm != null)
		{
			l = lowerTerm;
			if (includeLower == false)
			{
				// Incrementing MAX_VALUE would wrap to MIN_VALUE, and no value lies above it, so
				// no document can match.
				if (l == Long.MAX_VALUE)
				{
					return new MatchNoDocsQuery();
				}
				++l;
			}
		}

		if (upperTerm != null)
		{
			u = upperTerm;
			if (includeUpper == false)
			{
				if (u == Long.MIN_VALUE)
				{
					return new MatchNoDocsQuery();
				}
				--u;
			}
		}

		return LongPoint.newRangeQuery(field, l, u);
	}

	// Strips square brackets that enclose at most one parenthesised term, and redundant nested brackets.
	public static String removeExtraBrac(final String queryStr)
	{
		String prosQueryStr = queryStr;

		boolean more = true;

		// Repeats full scans until a scan unwraps nothing.
		while(more)
		{
			more = false;
			int closeBracIndex = 0;
			int openBracIndex = 0;

			while(openBracIndex != -1 && closeBracIndex != -1)
			{
				closeBracIndex = prosQueryStr.indexOf("]", closeBracIndex + 1);

				openBracIndex = prosQueryStr.lastIndexOf("[", closeBracIndex);

				if(openBracIndex != -1 && closeBracIndex != -1)
				{
					String subTerm = prosQueryStr.substring(openBracIndex, closeBracIndex + 1);

					int firstOpenParanthesis = subTerm.indexOf("(");
					int lastOpenParanthesis = subTerm.lastIndexOf("(");

					// True when the term holds one '(' or none (both indexes are then -1), and
					// only such a term loses its brackets. Example: "[[(a=1)]]" becomes "(a=1)":
					// the inner term is unwrapped and the loop below drops the outer pair.
					if(firstOpenParanthesis == lastOpenParanthesis)
					{
						subTerm = subTerm.substring(1,subTerm.length()-1);

						more = true; // re-check with the new string.
					}

					String startph = openBracIndex == 0 ? "" : prosQueryStr.substring(0,openBracIndex);
					String endPh = closeBracIndex == prosQueryStr.length()-1 ? "" : prosQueryStr.substring(closeBracIndex+1);

					while(startph.endsWith("[") && endPh.startsWith("]"))
					{
						startph = startph.substring(0,startph.length()-1);
						endPh = endPh.substring(1);
					}

					prosQueryStr = startph + subTerm + endPh;
				}
			}
		}

		return prosQueryStr;
	}

	/**
	 * Counts bracket depth from beginIndex and returns the index of the ']' that brings it back to
	 * zero, or -1 if the string ends first. A ']' with no '[' open throws. Example: "[a[b]]c" from
	 * 0 gives 5.
	 */
	private static int getMultiQueryEndIndex(String queryStr, int beginIndex) throws Exception
	{
		Stack<Character> stack = new Stack<>();

		int queryStrLen = queryStr.length();

		int endIndex = -1;

		for(int i = beginIndex; i < queryStrLen; i++)
		{
			char curChar = queryStr.charAt(i);

			if(curChar == '[')
			{
				stack.push(curChar);
			}
			else if (curChar == ']')
			{
				if(!stack.isEmpty() && stack.pop() != null)
				{
					if(stack.isEmpty())
					{
						endIndex = i;
						break;
					}
				}
				else
				{
					throw new Exception("Query - bracket parsing exception");
				}
			}
		}

		return endIndex;
	}

	/**
	 * Case-sensitive prefix match, so "and" is not an operator; an index past the end gives null.
	 */
	private static String getOperator(String queryStr, int beginIndex) throws Exception
	{
		String oper = null;

		if(queryStr != null)
		{
			int len = queryStr.length();

			if(beginIndex < len)
			{
				String subStr = queryStr.substring(beginIndex);

				if(subStr.startsWith("AND"))
				{
					oper = "AND";
				}
				else if(subStr.startsWith("OR"))
				{
					oper = "OR";
				}
			}
		}

		return oper;
	}

	/**
	 * Backslash-escapes Lucene syntax characters, e.g. "a-b" becomes "a\-b"; other characters pass
	 * through, including '*', '?', quotes and spaces.
	 */
	private static String escape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// These characters are part of the query syntax and must be escaped
			if (c == '\\' || c == '+' || c == '-' || c == '!' || c == '(' || c == ')' || c == ':'
				|| c == '^' || c == '[' || c == ']' || c == '{' || c == '}' || c == '~'
				|| c == '|' || c == '&' || c == '/')
			{
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
