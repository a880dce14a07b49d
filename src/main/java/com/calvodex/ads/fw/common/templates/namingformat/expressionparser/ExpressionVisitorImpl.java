/*
 * Evaluates a parsed naming-format expression tree into a single string. Each visit method returns
 * its node's value as text, so integers travel as decimal strings and conditions as
 * "true"/"false", and they are parsed back where they are used. Wrapper rules hand off to their
 * child through visit or visitChildren. Leaf and function methods do the real work: attribute
 * references are looked up in attributeValues, literals lose their enclosing characters, and
 * string functions transform their evaluated arguments. When an argument is invalid, most
 * functions append a JSON entry to parseErrors through addParserError and then throw
 * ParseCancellationException, which stops the walk.
 */
package com.calvodex.ads.fw.common.templates.namingformat.expressionparser;

import com.calvodex.ads.fw.common.templates.namingformat.expressionparser.g4.ExpressionParser;
import com.calvodex.ads.fw.common.templates.namingformat.expressionparser.g4.ExpressionVisitor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Level;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AbstractParseTreeVisitor supplies visit and visitChildren. Its default aggregation keeps the
 * last child's result and returns null for a node with no children, so every method below that
 * calls visitChildren yields whatever its final child evaluates to.
 */
public class ExpressionVisitorImpl extends AbstractParseTreeVisitor<String> implements ExpressionVisitor<String> {
    /**
     * Holds one object per recorded error, shaped as detail plus a source object with startIndex,
     * stopIndex and charPosition. Entries are only ever appended, so errors from several walks on
     * the same instance accumulate. The field has package visibility, so code in this package can
     * read it.
     */
    JSONArray parseErrors = new JSONArray();
    /**
     * Lookup table for attribute references, keyed by the name with its enclosing characters
     * removed. It starts empty, so every attribute evaluates to "" until entries are put here
     * before the walk.
     */
    JSONObject attributeValues = new JSONObject();

    @Override
    public String visitExpression(ExpressionParser.ExpressionContext ctx) {
        return visit(ctx.param());
    }

    @Override
    public String visitStringExpression(ExpressionParser.StringExpressionContext ctx) {
        return visit(ctx.stringParam());
    }

    @Override
    public String visitIntegerExpression(ExpressionParser.IntegerExpressionContext ctx) {
        // The value is whatever visitChildren aggregates, which is the last child's result.
        return visitChildren(ctx);
    }

    @Override
    public String visitConcatenationExpression(ExpressionParser.ConcatenationExpressionContext ctx) {
        return visit(ctx.concatenation());
    }

    @Override
    public String visitStringFunctionParam(ExpressionParser.StringFunctionParamContext ctx) {
        return visit(ctx.stringFunction());
    }

    @Override
    public String visitParanthrizedStringFunctionParam(ExpressionParser.ParanthrizedStringFunctionParamContext ctx) {
        return visit(ctx.stringParam());
    }

    @Override
    public String visitStringTernary(ExpressionParser.StringTernaryContext ctx) {
        // Returns the last child's result, as aggregated by visitChildren.
        return visitChildren(ctx);
    }

    @Override
    public String visitStringConcatenation(ExpressionParser.StringConcatenationContext ctx) {
        return visit(ctx.concatenation());
    }

    @Override
    public String visitLdapAttributes(ExpressionParser.LdapAttributesContext ctx) {
        // The token text still carries one enclosing character on each side. For a token of length
        // 6, substring(1, 5) keeps characters 1 to 4 as the lookup key.
        String attribute = ctx.getText();
        return getAttributeValue(attribute.substring(1, attribute.length() - 1));
    }

    @Override
    public String visitPlainText(ExpressionParser.PlainTextContext ctx) {
        // Drops the first and last characters of the token and returns the inside unchanged. A
        // token shorter than two characters would make substring throw
        // StringIndexOutOfBoundsException.
        return ctx.getText().substring(1, ctx.getText().length() - 1);
    }

    @Override
    public String visitIntegerFunctionParam(ExpressionParser.IntegerFunctionParamContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public String visitIntegerTernary(ExpressionParser.IntegerTernaryContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public String visitLdapIntegerAttributes(ExpressionParser.LdapIntegerAttributesContext ctx) {
        String attribute = ctx.getText();
        // Same stripping and lookup as visitLdapAttributes. The value comes back as text, and
        // integer consumers pass it through Integer.parseInt.
        return getAttributeValue(attribute.substring(1, attribute.length() - 1));
    }

    @Override
    public String visitInteger(ExpressionParser.IntegerContext ctx) {
        // Returns the literal's source text unparsed; each consumer converts it with
        // Integer.parseInt.
        return ctx.getText();
    }

    @Override
    public String visitSubstringFunction(ExpressionParser.SubstringFunctionContext ctx) {
        return visit(ctx.substring());
    }

    @Override
    public String visitSubstringAfterFunction(ExpressionParser.SubstringAfterFunctionContext ctx) {
        return visit(ctx.substringAfter());
    }

    @Override
    public String visitSubstringBeforeFunction(ExpressionParser.SubstringBeforeFunctionContext ctx) {
        return visit(ctx.substringBefore());
    }

    @Override
    public String visitRetrieveWordFunction(ExpressionParser.RetrieveWordFunctionContext ctx) {
        return visit(ctx.retrieveWord());
    }

    @Override
    public String visitLeftFunction(ExpressionParser.LeftFunctionContext ctx) {
        return visit(ctx.left());
    }

    @Override
    public String visitRightFunction(ExpressionParser.RightFunctionContext ctx) {
        return visit(ctx.right());
    }

    @Override
    public String visitUpperFunction(ExpressionParser.UpperFunctionContext ctx) {
        return visit(ctx.upper());
    }

    @Override
    public String visitLowerFunction(ExpressionParser.LowerFunctionContext ctx) {
        return visit(ctx.lower());
    }

    @Override
    public String visitAppendFunction(ExpressionParser.AppendFunctionContext ctx) {
        return visit(ctx.append());
    }

    @Override
    public String visitJoinFunction(ExpressionParser.JoinFunctionContext ctx) {
        return visit(ctx.join());
    }

    @Override
    public String visitReplaceFunction(ExpressionParser.ReplaceFunctionContext ctx) {
        return visit(ctx.replace());
    }

    @Override
    public String visitReplaceFirstFunction(ExpressionParser.ReplaceFirstFunctionContext ctx) {
        return visit(ctx.replaceFirst());
    }

    @Override
    public String visitReplaceLastFunction(ExpressionParser.ReplaceLastFunctionContext ctx) {
        return visit(ctx.replaceLast());
    }

    @Override
    public String visitTrimSpacesFunction(ExpressionParser.TrimSpacesFunctionContext ctx) {
        return visit(ctx.trimSpaces());
    }

    @Override
    public String visitStripFunction(ExpressionParser.StripFunctionContext ctx) {
        return visit(ctx.strip());
    }

    @Override
    public String visitRandomStringFunction(ExpressionParser.RandomStringFunctionContext ctx) {
        return visit(ctx.randomString());
    }

    @Override
    public String visitCapitalizeFunction(ExpressionParser.CapitalizeFunctionContext ctx) {
        return visit(ctx.capitalize());
    }

    @Override
    public String visitIncrementFunction(ExpressionParser.IncrementFunctionContext ctx) {
        return visit(ctx.increment());
    }

    @Override
    public String visitTimeNowFunction(ExpressionParser.TimeNowFunctionContext ctx) {
        return visit(ctx.now());
    }

    @Override
    public String visitStringFunctionParams(ExpressionParser.StringFunctionParamsContext ctx) {
        // Parameter lists, parentheses, commas and integer functions carry no logic of their own
        // here and yield their last child's result.
        return visitChildren(ctx);
    }

    @Override
    public String visitLParen(ExpressionParser.LParenContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public String visitRParen(ExpressionParser.RParenContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public String visitComma(ExpressionParser.CommaContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public String visitIntegerFunction(ExpressionParser.IntegerFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public String visitConcatenation(ExpressionParser.ConcatenationContext ctx) {
        // Evaluates each string parameter left to right and appends the results. A child that
        // returns null is appended as the text "null", because StringBuilder.append does that for
        // a null String.
        StringBuilder builder = new StringBuilder();
        for (ExpressionParser.StringParamContext stringContext : ctx.stringParam()) {
            builder.append(visit(stringContext));
        }
        return builder.toString();
    }

    /**
     * Compares two already evaluated values. "==" and "!=" (or "<>") use Objects.equals on the raw
     * text in both modes, so "05" and "5" are unequal even for integers. The ordering operators
     * compare lexicographically when isString is true and numerically otherwise. For example, "10"
     * > "9" is false as strings because '1' sorts before '9', but true as integers. An operator
     * not listed returns false, and non-numeric text in integer mode throws NumberFormatException
     * to the caller.
     */
    public static boolean stringRelationOperation(String left, String right, String relation, Boolean isString) {
        switch (relation) {
            case "==":
                return Objects.equals(left, right);
            case "!=":
            case "<>":
                return !Objects.equals(left, right);
            case ">=":
                if (isString)
                    return left.compareTo(right) >= 0;
                else
                    return Integer.parseInt(left) >= Integer.parseInt(right);
            case "<=":
                if (isString)
                    return left.compareTo(right) <= 0;
                else
                    return Integer.parseInt(left) <= Integer.parseInt(right);
            case ">":
                if (isString)
                    return left.compareTo(right) > 0;
                else
                    return Integer.parseInt(left) > Integer.parseInt(right);
            case "<":
                if (isString)
                    return left.compareTo(right) < 0;
                else
                    return Integer.parseInt(left) < Integer.parseInt(right);
            default:
                return false;
        }
    }

    @Override
    public String visitStringRelationParam(ExpressionParser.StringRelationParamContext ctx) {
        String left = "";
        String right = "";
        // The relation holds either a pair of string parameters or a pair of concatenations, so
        // whichever list is non-empty supplies the operands. If neither list is filled, two empty
        // strings are compared.
        if (!ctx.stringParam().isEmpty()) {
            left = visit(ctx.stringParam(0));
            right = visit(ctx.stringParam(1));
        } else if (!ctx.concatenation().isEmpty()) {
            left = visit(ctx.concatenation(0));
            right = visit(ctx.concatenation(1));
        }
        // The operator text is trimmed so that surrounding whitespace still matches a switch
        // label. The boolean is returned as "true" or "false" for visitTernaryOperation to parse.
        return Boolean.toString(stringRelationOperation(left, right, ctx.CONDITIONALS().getText().trim(),true));
    }

    @Override
    public String visitIntegerRelationParam(ExpressionParser.IntegerRelationParamContext ctx) {
        // Integer operands arrive as text and are parsed inside stringRelationOperation because
        // isString is false.
        return Boolean.toString(stringRelationOperation(visit(ctx.integerParam(0)), visit(ctx.integerParam(1)),
                ctx.CONDITIONALS().getText().trim(), false));
    }

    @Override
    public String visitNullComparisonParam(ExpressionParser.NullComparisonParamContext ctx) {
        // Prefers the integer operand when no string operand is present.
        Object param = ctx.stringParam().isEmpty() ? visit(ctx.integerParam()) : visit(ctx.stringParam());
        // Comparing the two booleans acts as an equivalence test. With "==" the result is true
        // only for a null value; with any other operator it is true only for a non-null value. For
        // example, "!=" with "abc" gives false == false, which is "true".
        return Boolean.toString(ctx.COMPARISON().getText().trim().equals("==") == (param == null));
    }

    @Override
    public String visitTernaryOperation(ExpressionParser.TernaryOperationContext ctx) {
        // Boolean.parseBoolean is true only for "true" (ignoring case), so any other text, or
        // null, selects the second branch.
        boolean flag = Boolean.parseBoolean(visit(ctx.relationOperation()));
        return flag ? visit(ctx.param(0)) : visit(ctx.param(1));
    }

    // STRING FUNCTIONS
    @Override
    public String visitSubstring(ExpressionParser.SubstringContext ctx) {
        String text = null;
        try {
            // The end index is exclusive, as in String.substring. For "abcdef" with 1 and 3 the
            // result is "bc".
            text = visit(ctx.stringFunctionParams().stringParam(0));
            int firstIndex = Integer.parseInt(visit(ctx.integerParam(0)));
            int lastIndex = Integer.parseInt(visit(ctx.integerParam(1)));
            // A negative start, or a start beyond the end, is recorded against the first integer's
            // source span before the walk is cancelled.
            if(firstIndex < 0 || firstIndex > lastIndex) {
                String errMsg = "Invalid Parameter Found: [" + ctx.integerParam(0).start.getStartIndex() + "-" + ctx.integerParam(0).stop.getStopIndex() + "] at position: ";  // prepare this msg and pass it to add error method
                addParserError(ctx.integerParam(0).start.getStartIndex(), ctx.integerParam(0).stop.getStopIndex(), ctx.integerParam(0).start.getStartIndex(), errMsg);
                throw new ParseCancellationException(errMsg);
            }
            if(lastIndex < 0) {
                String errMsg = "Invalid Parameter Found: [" + ctx.integerParam(1).start.getStartIndex() + "-" + ctx.integerParam(1).stop.getStopIndex() + "]"; //"Invalid Parameter Found: [31-33]"
                addParserError(ctx.integerParam(1).start.getStartIndex(), ctx.integerParam(1).stop.getStopIndex(), ctx.integerParam(1).start.getStartIndex(), errMsg);
                throw new ParseCancellationException(errMsg);
            }
            // An end index past the text length throws here. The catch below logs it and returns
            // the whole text, so "abcdef" with 2 and 10 yields "abcdef".
            return text.substring(firstIndex, lastIndex);
        } catch (StringIndexOutOfBoundsException e) {
            ParseExpression.LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return text;
        }
    }

    @Override
    public String visitSubstringAfter(ExpressionParser.SubstringAfterContext ctx) {
        String text = visit(ctx.stringFunctionParams().stringParam(0));
        String separator = visit(ctx.stringFunctionParams().stringParam(1));
        // Only the first occurrence of the separator counts. "a@b@c" with "@" gives "b@c". If the
        // separator is absent, the whole text is returned. An empty separator is found at 0, so
        // the whole text comes back.
        int pos = text.indexOf(separator);
        if(pos == -1) {
            return text;
        }
        return text.substring(pos + separator.length());
    }

    @Override
    public String visitSubstringBefore(ExpressionParser.SubstringBeforeContext ctx) {
        String text = visit(ctx.stringFunctionParams().stringParam(0));
        String separator = visit(ctx.stringFunctionParams().stringParam(1));
        // Cuts at the first occurrence. "a@b@c" with "@" gives "a", an absent separator returns
        // the whole text, and an empty separator yields "".
        int pos = text.indexOf(separator);
        if(pos == -1) {
            return text;
        }
        return text.substring(0, pos);
    }

    @Override
    public String visitRetrieveWord(ExpressionParser.RetrieveWordContext ctx) {
        String text = null;
        try {
            text = visit(ctx.stringFunctionParams().stringParam(0));
            int index = Integer.parseInt(visit(ctx.integerParam()));
            // Words are split on single spaces, so consecutive spaces produce empty words that
            // still count.
            String[] words = text.split(" ");
            // Positive indexes count from 1 on the left and negative ones count from the right.
            // For "John Ronald Smith", 2 gives "Ronald", -1 gives "Smith", and 5 or -5 give "".
            if(index < 1 && index >= -words.length)
                return words[words.length + index];
            else if(index <= 0 || index > words.length)
                return "";
            else
                return words[index - 1];
        } catch (Exception e) {
            // Any failure, such as a non-numeric index, is logged and the original text is
            // returned instead of cancelling the walk.
            ParseExpression.LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return text;
        }
    }

    @Override
    public String visitLeft(ExpressionParser.LeftContext ctx) {
        String text = visit(ctx.stringFunctionParams().stringParam(0));
        String stringIndex = visit(ctx.integerParam());
        int index = Integer.parseInt(stringIndex);
        // "-0" parses to 0, so the prefix test is what rejects it along with ordinary negatives.
        if (stringIndex.startsWith("-") || index < 0) {
            String errMsg = "Invalid Parameter Found: [" + ctx.integerParam().start.getStartIndex() + "-" + ctx.integerParam().stop.getStopIndex() + "]";
            addParserError(ctx.integerParam().start.getStartIndex(), ctx.integerParam().stop.getStopIndex(), ctx.integerParam().start.getStartIndex(), errMsg);
            throw new ParseCancellationException(errMsg);
        }
        // Returns the first index characters, so "abcdef" with 2 gives "ab". An index at or beyond
        // the length returns the whole text.
        if(index < text.length()) {
            return text.substring(0, index);
        }
        return text;
    }

    @Override
    public String visitRight(ExpressionParser.RightContext ctx) {
        String text = visit(ctx.stringFunctionParams().stringParam(0));
        String stringIndex = visit(ctx.integerParam());
        int index = Integer.parseInt(stringIndex);
        if (stringIndex.startsWith("-") || index < 0) {
            String errMsg = "Invalid Parameter Found: [" + ctx.integerParam().start.getStartIndex() + "-" + ctx.integerParam().stop.getStopIndex() + "]";
            addParserError(ctx.integerParam().start.getStartIndex(), ctx.integerParam().stop.getStopIndex(), ctx.integerParam().start.getStartIndex(), errMsg);
            throw new ParseCancellationException(errMsg);
        }
        if(index < text.length()) {
            // Returns the last index characters, so "abcdef" with 2 gives "ef". An index of 0
            // gives "", and one at or beyond the length gives the whole text.
            return text.substring(text.length() - index);
        }
        return text;
    }

    @Override
    public String visitUpper(ExpressionParser.UpperContext ctx) {
        // toUpperCase and toLowerCase without arguments follow the JVM default locale.
        return visit(ctx.stringFunctionParams().stringParam(0)).toUpperCase();
    }

    @Override
    public String visitLower(ExpressionParser.LowerContext ctx) {
        return visit(ctx.stringFunctionParams().stringParam(0)).toLowerCase();
    }

    @Override
    public String visitAppend(ExpressionParser.AppendContext ctx) {
        // Unlike the replace functions, this check throws without adding an entry to parseErrors.
        // Parameters beyond the second are ignored.
        if (ctx.stringFunctionParams().stringParam().size() < 2)
            throw new ParseCancellationException("Missing Parameters: [" + ctx.start.getStartIndex() +
                    " , " + ctx.start.getStopIndex() + "]");
        String first = visit(ctx.stringFunctionParams().stringParam(0));
        String second = visit(ctx.stringFunctionParams().stringParam(1));
        return first + second;
    }

    @Override
    public String visitJoin(ExpressionParser.JoinContext ctx) {
        // The first parameter is the separator and is evaluated once. The rest are joined with it
        // between them, so a separator of "-" with "a", "b", "c" gives "a-b-c". A separator alone
        // yields "".
        String separator = visit(ctx.stringParam(0));
        StringBuilder builder = new StringBuilder();
        int paramsLength = ctx.stringParam().size();
        for(int i = 1; i< paramsLength; ++i) {
           builder.append(visit(ctx.stringParam(i)));
           if(i != paramsLength - 1)
               builder.append(separator);
        }
        return builder.toString();
    }

    @Override
    public String visitReplace(ExpressionParser.ReplaceContext ctx) {
        // Fewer than three arguments is recorded against the start token's span before cancelling.
        if (ctx.stringFunctionParams().stringParam().size() < 3) {
            String errMsg = "Missing Parameters: [" + ctx.start.getStartIndex() + " , " + ctx.start.getStopIndex() + "]";
            addParserError(ctx.start.getStartIndex(), ctx.start.getStopIndex(), ctx.start.getStopIndex(), errMsg);
            throw new ParseCancellationException(errMsg);
        }

        String text =visit(ctx.stringFunctionParams().stringParam(0));
        String target =visit(ctx.stringFunctionParams().stringParam(1));
        String replacement =visit(ctx.stringFunctionParams().stringParam(2));

        // String.replace treats the target literally and replaces every occurrence. Skipping an
        // empty target leaves the text unchanged, where String.replace would insert the
        // replacement between every character.
        if(!target.isEmpty())
            text = text.replace(target, replacement);
        return text;
    }

    @Override
    public String visitReplaceFirst(ExpressionParser.ReplaceFirstContext ctx) {
        if (ctx.stringFunctionParams().stringParam().size() < 3) {
            // prepare errMsg and pass to addParserError();
            String errMsg = "Missing Parameters: [" + ctx.start.getStartIndex() + " , " + ctx.start.getStopIndex() + "]";
            addParserError(ctx.start.getStartIndex(), ctx.start.getStopIndex(), ctx.start.getStopIndex(), errMsg);
            throw new ParseCancellationException("Missing Parameters: [" + ctx.start.getStartIndex() +
                    " , " + ctx.start.getStopIndex() + "]");
        }
        String text =visit(ctx.stringFunctionParams().stringParam(0));
        String target =visit(ctx.stringFunctionParams().stringParam(1));
        String replacement =visit(ctx.stringFunctionParams().stringParam(2));

        if(!target.isEmpty()) {
            // Uses indexOf rather than String.replaceFirst so that the target is matched literally
            // instead of as a regular expression. "a.b.c" with "." and "-" gives "a-b.c".
            int firstIndex = text.indexOf(target);
            if (firstIndex == -1) {
                return text;
            }
            return text.substring(0, firstIndex) + replacement + text.substring(firstIndex + target.length());
        }
        return text;
    }

    @Override
    public String visitReplaceLast(ExpressionParser.ReplaceLastContext ctx) {
        if (ctx.stringFunctionParams().stringParam().size() < 3) {
            // prepare errMsg and pass to addParserError();
            String errMsg = "Missing Parameters: [" + ctx.start.getStartIndex() + " , " + ctx.start.getStopIndex() + "]";
            addParserError(ctx.start.getStartIndex(), ctx.start.getStopIndex(), ctx.start.getStopIndex(), errMsg);
            throw new ParseCancellationException("Missing Parameters: [" + ctx.start.getStartIndex() +
                    " , " + ctx.start.getStopIndex() + "]");
        }
        String text =visit(ctx.stringFunctionParams().stringParam(0));
        String target =visit(ctx.stringFunctionParams().stringParam(1));
        String replacement =visit(ctx.stringFunctionParams().stringParam(2));
        if(!target.isEmpty()) {
            // Mirrors visitReplaceFirst but at the last occurrence, so "a.b.c" with "." and "-"
            // gives "a.b-c".
            int lastIndex = text.lastIndexOf(target);
            if (lastIndex == -1) {
                return text;
            }
            return text.substring(0, lastIndex) + replacement + text.substring(lastIndex + target.length());
        }
        return text;
    }

    @Override
    public String visitTrimSpaces(ExpressionParser.TrimSpacesContext ctx) {
        // String.trim removes leading and trailing characters up to U+0020, not only spaces.
        return visit(ctx.stringFunctionParams().stringParam(0)).trim();
    }

    @Override
    public String visitStrip(ExpressionParser.StripContext ctx) {
        // Removes every literal occurrence of the second parameter. An empty second parameter
        // leaves the text unchanged.
        return visit(ctx.stringFunctionParams().stringParam(0)).replace(visit(ctx.stringFunctionParams().stringParam(1)), "");
    }

    @Override
    public String visitRandomString(ExpressionParser.RandomStringContext ctx) {
        // All five integer parameters must be non-negative. Each one is evaluated here and again
        // below, so each is computed twice.
        for (int i = 0; i <= 4; i++) {
            if (isNegativeInteger(visit(ctx.integerParam(i)))) {
                String errMsg = "Invalid Parameter Found: [" + ctx.integerParam(i).start.getStartIndex() + "-" + ctx.integerParam(i).stop.getStopIndex() + "]";
                addParserError(ctx.integerParam(i).start.getStartIndex(), ctx.integerParam(i).stop.getStopIndex(), ctx.integerParam(i).start.getStartIndex(), errMsg);
                throw new ParseCancellationException(errMsg);
            }
        }
        int minLength = Integer.parseInt(visit(ctx.integerParam(0)));
        int minSmallAlpha = Integer.parseInt(visit(ctx.integerParam(1)));
        int minCapAlpha = Integer.parseInt(visit(ctx.integerParam(2)));
        int minNum = Integer.parseInt(visit(ctx.integerParam(3)));
        int minSplChars = Integer.parseInt(visit(ctx.integerParam(4)));

        // The length must cover the sum of the category minimums. For example, 8 with 2, 2, 2, 2
        // passes, while 6 with 2, 2, 2, 1 (sum 7) is recorded as an error spanning the first
        // through fifth integer.
        if (minLength < minSmallAlpha + minCapAlpha + minNum + minSplChars) {
            String errMsg = "Invalid Parameter Found: [" + ctx.integerParam(0).start.getStartIndex() + "-" + ctx.integerParam(4).stop.getStopIndex() + "]";
            addParserError(ctx.integerParam(0).start.getStartIndex(), ctx.integerParam(4).stop.getStopIndex(), ctx.integerParam(0).start.getStartIndex(), errMsg);
            throw new ParseCancellationException(errMsg);
        }
        // The string parameter is evaluated and passed through as the last argument.
        return RandomString.genRandomString(minLength, minSmallAlpha, minCapAlpha, minNum, minSplChars, visit(ctx.stringParam()));
    }

    private boolean isNegativeInteger(String stringInteger) {
        // Integer.parseInt throws NumberFormatException on non-integer text. The prefix test also
        // treats "-0" as negative.
        int intValue = Integer.parseInt(stringInteger);
        if (stringInteger.startsWith("-") || intValue < 0) {
            return true;
        }
        return false;
    }

    @Override
    public String visitCapitalize(ExpressionParser.CapitalizeContext ctx) {
        String text = visit(ctx.stringFunctionParams().stringParam(0));
        if (text.isEmpty()) {
            return text;
        }
        char[] charArray = text.toCharArray();
        boolean capitalizeNext = true;
        // A whitespace character marks the next letter for upper case, and every other character
        // is lowercased. A non-letter does not clear the mark, so "hELLO (wORLD" becomes "Hello
        // (World".
        for (int i = 0; i < charArray.length; i++) {
            if (Character.isWhitespace(charArray[i])) {
                capitalizeNext = true;
            } else if (capitalizeNext && Character.isLetter(charArray[i])){
                charArray[i] = Character.toUpperCase(charArray[i]);
                capitalizeNext = false;
            } else {
                charArray[i] = Character.toLowerCase(charArray[i]);
            }
        }
        return String.valueOf(charArray);
    }

    @Override
    public String visitIncrement(ExpressionParser.IncrementContext ctx) {
        String text = visit(ctx.stringParam());
        int integerParam=1;
        if(ctx.integerParam() != null) {
            // The count is read from the parameter's source text, not evaluated, so only literal
            // digits parse here. It must lie between 0 and 256 inclusive.
            integerParam = Integer.parseInt(ctx.integerParam().getText());
            if (integerParam < 0 || integerParam > 256) {
                String errMsg = "Invalid Parameter Found: [" + ctx.integerParam().start.getStartIndex() + "-" + ctx.integerParam().stop.getStopIndex() + "]";
                addParserError(ctx.integerParam().start.getStartIndex(), ctx.integerParam().stop.getStopIndex(), ctx.integerParam().start.getStartIndex(), errMsg);
                throw new ParseCancellationException(errMsg);
            }
        }
        // When the text ends in a digit, the whole trailing digit run is taken as the number.
        // Otherwise the increment is appended, so "abc" with the default 1 gives "abc1".
        if (text.matches(".*\\d$")) {
            int lastIndex = text.length() - 1;
            while (lastIndex >= 0 && Character.isDigit(text.charAt(lastIndex))) {
                lastIndex--;
            }
            String numericPart = text.substring(lastIndex + 1);
            // Leading zeros are lost in the round trip, so "user09" plus 1 gives "user10" and
            // "user007" plus 1 gives "user8". A digit run beyond the int range throws
            // NumberFormatException.
            int oldValue = Integer.parseInt(numericPart);
            int newValue = oldValue + integerParam;
            String newString = text.substring(0, lastIndex + 1) + newValue;
            return newString;
        } else {
            return text + integerParam;
        }
    }

    @Override
    public String visitNow(ExpressionParser.NowContext ctx) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        if (ctx.stringFunctionParams() != null && ctx.stringFunctionParams().stringParam().size() >= 1) {
            String zone = visit(ctx.stringFunctionParams().stringParam(0));
            // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
            timeZone = TimeZone.getTimeZone(zone);
        }
        Date now = new Date();

        // The zone is applied only when a format pattern is also given as exactly the second
        // parameter. Without it, Date.toString renders in the JVM default zone and the chosen zone
        // has no effect.
        if (ctx.stringFunctionParams() != null && ctx.stringFunctionParams().stringParam().size() == 2) {
            String format = visit(ctx.stringFunctionParams().stringParam(1));
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            sdf.setTimeZone(timeZone);
            return sdf.format(now);
        }
        return now.toString();
    }

    // ------- supporting methods ----------
    private String getAttributeValue(String attributeName){
        try {
            // An attribute with no entry evaluates to "" rather than failing. A present entry is
            // returned through optString.
            if(!attributeValues.has(attributeName)){
                return "";
            }
            return attributeValues.optString(attributeName, null);
        }
        catch(Exception e){
            ParseExpression.LOGGER.log(Level.SEVERE, e.getMessage(), e);
            // Any lookup failure is logged and turned into a cancellation that names the
            // attribute.
            throw new ParseCancellationException("Missing attribute: " + attributeName);
        }
    }

    protected void addParserError(int start, int stop, int charPositionInLine, String errorMsg) {
        // Callers pass the error's source span and a character position. The detail text and the
        // three numbers are stored as given.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("detail", errorMsg);
        JSONObject source = new JSONObject();
        source.put("startIndex", start);
        source.put("stopIndex", stop);
        source.put("charPosition", charPositionInLine);
        jsonObj.put("source", source);
        parseErrors.put(jsonObj);
    }
}
