/*
 * Checks a record against a list of conditions and combines their outcomes with a boolean pattern.
 * Each validate variant runs every condition against one field of a JSON object or map and stores
 * true or false under the condition's id. It then passes that map and the rule pattern to
 * validateResultMap, a two-stack evaluator over ids, and, or, and parentheses. When no pattern is
 * set, the conditions are joined with and. execute picks the action callback from the result, and
 * failed conditions can add their error messages to a caller's list.
 */
package com.calvodex.o365.server.rules;

import com.calvodex.o365.server.db.ColumnDataType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class Rule
{
  private static Logger                 logger       = Logger.getLogger("O365Logger");

  /**
   * Conditions in evaluation order; their ids are the numbers that the rule pattern refers to.
   */
  List<Condition>                       conditions   = new ArrayList<Condition>();
  /**
   * Boolean expression over condition ids such as "(1 and 2) or 3"; null means every condition is
   * and-ed together.
   */
  String                                rulePattern  = null;
  String                                ruleName;
  RuleAction                            ruleAction   = null;
  String                                errorMsg     = null;
  private Integer                   ruleType;

  public Rule(final String ruleName)
  {
    this.ruleName = ruleName;
  }

  /**
   * Evaluates the pattern with an operand stack and an operator stack, reading each run of digits
   * as one id and looking it up by its string form. Trace for "(1 and 2) or 3" with 1=true,
   * 2=false and 3=true: "(1&2)|3" pushes "(", true, "&" and false. The ")" applies & and gives
   * false. Then "|" is pushed, 3 pushes true, and the final loop gives false|true = true.
   */
  public static boolean validateResultMap(HashMap resultMap, String pattern)
  {
    Stack<Character> operator = new Stack<Character>();
    Stack<Boolean> values = new Stack<Boolean>();

    // The replacements match those letters anywhere in the text, so only ids, and, or, and
    // parentheses belong in a pattern. Lowercasing first lets AND and Or match too.
    pattern = pattern.toLowerCase().replaceAll("and", "&");
    pattern = pattern.toLowerCase().replaceAll("or", "|");
    pattern = pattern.replaceAll("\\s", "");
    int length = pattern.length();

    // Maps the start index of each digit run to its end, so only the first digit of a multi-digit
    // id such as "12" pushes a value, and the rest are passed over.
    HashMap<Integer, Integer> positions = new HashMap();
    String regex = "[0-9]+";
    Pattern regPattern = Pattern.compile(regex);
    Matcher matcher = regPattern.matcher(pattern);
    while (matcher.find())
    {
      positions.put(matcher.start(), matcher.end());
    }
    for (int i = 0; i < length; i++)
    {
      char c = pattern.charAt(i);
      if (c == '(')
      {
        operator.push(c);
      }
      else if (Character.isDigit(c))
      {
        if (positions.containsKey(i))
        {
          String str = pattern.substring(i, positions.get(i));
          values.push(((Boolean) resultMap.get(str)));
        }
      }
      else if (c == ')')
      {
        // Reduces everything back to the matching "(" and then discards that parenthesis.
        while (operator.peek() != '(')
        {
          // An operand missing from the stack is taken as false, because
          // Boolean.parseBoolean(null) returns false.
          values.push(
              applyOperation(operator.pop().charValue(), values.empty() ? Boolean.parseBoolean(null) : values.pop(),
                  values.empty() ? Boolean.parseBoolean(null) : values.pop()));
        }
        operator.pop();
      }
      else if (c == '&' || c == '|')
      {
        // hasPrecedence is true for any operator but a parenthesis, so a pending & or | is applied
        // before the new one is pushed. Both therefore share one precedence and run left to right:
        // "1|2&3" means "(1|2)&3".
        while (!operator.empty() && Rule.hasPrecedence(c, operator.peek()))
        {
          values.push(
              applyOperation(operator.pop().charValue(), values.empty() ? Boolean.parseBoolean(null) : values.pop(),
                  values.empty() ? Boolean.parseBoolean(null) : values.pop()));
        }
        operator.push(c);
      }

    }
    // Applies the operators still pending after the scan, leaving the single result on the value
    // stack.
    while (!operator.empty())
    {
      values.push(
          applyOperation(operator.pop().charValue(), values.empty() ? Boolean.parseBoolean(null) : values.pop(),
              values.empty() ? Boolean.parseBoolean(null) : values.pop()));
    }
    return values.pop();

  }

  /**
   * Returns false only when op2 is a parenthesis, which stops reduction at a group boundary.
   */
  private static boolean hasPrecedence(char op1, char op2)
  {
    if (op2 == '(' || op2 == ')')
    {
      return false;
    }
    return true;
  }

  /**
   * c1 is the right operand and c2 the left, in the order they were popped; the order does not
   * change && or ||. Any other operator character throws.
   */
  private static boolean applyOperation(char c, Boolean c1, Boolean c2)
  {
    if (c == '&')
    {
      return c1 && c2;
    }
    else if (c == '|')
    {
      return c1 || c2;
    }
    throw new UnsupportedOperationException("Invalid Criteria");

  }

  public void addCondition(final Condition c)
  {
    conditions.add(c);
  }

  public List<Condition> getConditions()
  {
    return conditions;
  }

  public void setConditions(final List<Condition> conditions)
  {
    this.conditions = conditions;
  }

  /**
   * Validates without an error list and calls the action's success or failure callback, so
   * setRuleAction must have been called first.
   */
  public void execute(final JSONObject obj) throws JSONException
  {
    if (validate(obj))
    {
      ruleAction.whenSuccess();
    }
    else
    {
      ruleAction.whenFailure();
    }
  }

  /**
   * Succeeds as soon as any one condition passes, ignoring the pattern. Fields absent from obj are
   * skipped, and values are reduced to their text by Jsoup before checking. The result is false
   * when no condition passes or no condition's field is present.
   */
  public boolean validatePartially(final JSONObject obj) throws JSONException
  {
    boolean result = false;

    for (final Condition c : conditions)
    {
      final String field = c.getField();

      if (!obj.has(field))
      {
        continue;
      }
      Object j = obj.get(c.getField());

      j = Jsoup.parse(j.toString()).text();
      result = result || c.validate(j);

      if (result)
      {
        break;
      }
    }
    return result;
  }

  public boolean validate(final JSONObject obj) throws JSONException
  {
    return validate(obj, null);
  }

  /**
   * Each condition's outcome goes into resultMap under its id, and the pattern then decides the
   * answer. Failed conditions add their own error messages, each only once.
   */
  public boolean validate(final JSONObject obj, final List<String> errors)
  {
    int index = 0;
    HashMap<String, Boolean> resultMap = new HashMap();
    for (final Condition c : conditions)
    {
      final String field = c.getField();
      Object j = null;
      boolean result = false;
      Object temp = null;

      // Tries the field name as given, then fully lowercased, then with only its first character
      // lowercased, e.g. "DisplayName", "displayname", "displayName". If none is present, the
      // condition counts as false and adds no message.
      if ((temp = obj.opt(field)) == null
          && (temp = obj.opt(field.toLowerCase())) == null
          && (temp = obj.opt(field.replaceFirst(field.substring(0, 1),
              field.substring(0, 1).toLowerCase()))) == null)
      {
        resultMap.put(c.getId(), result);
        continue;
      }
      j = temp;

      // HTML values are reduced to their visible text; all other values are compared as their
      // string form.
      if (ColumnDataType.HTML_STRING.equals(c.getDataType()))
      {
        j = Jsoup.parse(j.toString()).text();
      }
      else
      {
        j = j.toString();
      }

      // Data types whose code is at or above DATETIME are parsed as UTC timestamps in the pattern
      // below and checked as epoch milliseconds.
      if (c.getDataType()
        .getColumnDataType() >= ColumnDataType.DATETIME
          .getColumnDataType())
      {
        try
        {
          // The pattern uses "HH", which is the 0-23 hour field. If parsing throws, false is
          // stored for this id.
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
          sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
          Date d = sdf.parse((String) j);
          result = c.validate(d.getTime());
          resultMap.put(c.getId(), result);
        }
        catch (Exception e)
        {
          logger.log(Level.SEVERE, "", e);
          resultMap.put(c.getId(), result);
        }
        
      }
      else
      {
        result = c.validate(j);
        resultMap.put(c.getId(), result);
      }

      if (!result && errors != null && c.getErrorMsg() != null)
      {
        final String msg = c.getErrorMsg();

        if (!errors.contains(msg))
        {
          errors.add(msg);
        }
      }
    }
    String rule = rulePattern;
    // Without a pattern, the ids 1 to n are chained with and: three conditions give "((1 and 2)
    // and 3)".
    if (rule == null)
    {
      for (int i = 0; i < conditions.size(); i++)
      {
        if (i > 0)
        {
          rule = "(" + rule + " and " + (i + 1) + ")";
        }
        else
        {
          rule = "1";
        }
      }
    }
    boolean c = Rule.validateResultMap(resultMap, rule);
    if (c && errors != null)
    {
      errors.subList(0, index).clear();
    }
    // When the rule fails with an error list that is still empty, the rule's own message, or else
    // a fallback key, is added, so the caller gets at least one reason.
    if (!c && errors != null && errors.size() == 0)
    {
      String msg = getErrorMsg() != null ? getErrorMsg() : "o365.mgmt.error_msg.error.invalid_attrib_set";;
      if (!errors.contains(msg))
      {
        errors.add(msg);
      }
    }
    return c;
  }

  /**
   * This is a Map-based variant. A null value counts as missing, and there is no case-insensitive
   * lookup here.
   */
  public boolean validate(Map<String, Object> obj, final List<String> errors)
  {
    // index counts the missing-field messages inserted at the front of errors. If the rule passes,
    // those first index entries are cleared, while messages from present but failing conditions
    // remain.
    int index = 0;
    HashMap<String, Boolean> resultMap = new HashMap();
    for (final Condition c : conditions)
    {
      final String field = c.getField();
      Object j = null;
      boolean result = false;

      if (obj.get(field) != null)
      {
        j = obj.get(field);

        if (ColumnDataType.HTML_STRING.equals(c.getDataType()))
        {
          j = Jsoup.parse(j.toString()).text();
        }
        else
        {
          j = j.toString();
        }

        if (c.getDataType()
          .getColumnDataType() >= ColumnDataType.DATETIME
            .getColumnDataType())
        {
          try
          {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = sdf.parse((String) j);
            result = c.validate(d.getTime());
            resultMap.put(c.getId(), result);
          }
          catch (Exception e)
          {
            logger.log(Level.SEVERE, "", e);
            resultMap.put(c.getId(), result);
          }
        }
        else
        {
          result = c.validate(j);
          resultMap.put(c.getId(), result);
        }

        if (!result && errors != null && c.getErrorMsg() != null)
        {
          final String msg = c.getErrorMsg();

          if (!errors.contains(msg))
          {
            errors.add(msg);
          }
        }
      }
      else
      {
        // A missing field counts as false, and unlike in the JSON variant, its condition message
        // is recorded.
        resultMap.put(c.getId(), result);
        if (c.getErrorMsg() != null && errors != null)
        {
          final String msg = c.getErrorMsg();

          if (!errors.contains(msg))
          {
            errors.add(index++, msg);
          }
        }
      }
    }
    String rule = rulePattern;
    if (rule == null)
    {
      for (int i = 0; i < conditions.size(); i++)
      {
        if (i > 0)
        {
          rule = "(" + rule + " and " + (i + 1) + ")";
        }
        else
        {
          rule = "1";
        }
      }
    }
    boolean c = Rule.validateResultMap(resultMap, rule);
    if (c && errors != null)
    {
      errors.subList(0, index).clear();
    }

    // Unlike the JSON variant, no rule-level fallback message is added when the rule fails without
    // any messages.
    return c;
  }

  public String getErrorMsg()
  {
    return errorMsg;
  }

  public void setErrorMsg(final String errorMsg)
  {
    this.errorMsg = errorMsg;
  }

  public String getRulePattern()
  {
    return rulePattern;
  }

  public void setRulePattern(final String pattern)
  {
    this.rulePattern = pattern;
  }

  public String getRuleName()
  {
    return ruleName;
  }

  public void setRuleName(final String ruleName)
  {
    this.ruleName = ruleName;
  }

  public void setRuleAction(final RuleAction ruleAction)
  {
    this.ruleAction = ruleAction;
  }

  @Override
  public String toString()
  {
    // Builds the pattern, defaulting to an and-chain over the actual condition ids, then replaces
    // each id in the text with that condition's string form to give a readable expression.
    String rule = rulePattern;
    String conditionIndex;

    if (rule == null)
    {
      for (int i = 0; i < conditions.size(); i++)
      {
        conditionIndex = conditions.get(i).id;
        if (i > 0)
        {
          rule = "(" + rule + " and " + conditionIndex + ")";
        }
        else
        {
          rule = conditionIndex;
        }
      }
    }
    for (Condition condition : conditions)
    {
      rule = rule.replace(condition.id, condition.toString());
    }
    return rule;
  }

  public JSONObject toJSON() throws JSONException
  {
    // Serialises the pattern, name and error message, with each condition's JSON under CONDITIONS;
    // ruleType is not written.
    JSONObject rule = new JSONObject();

    rule.put("RULE_PATTERN", this.rulePattern);
    rule.put("RULE_NAME", this.ruleName);
    rule.put("RULE_ERROR", this.errorMsg);

    JSONArray conditions = new JSONArray();

    for (final Condition c : this.conditions)
    {
      final JSONObject condition = c.toJSON();

      conditions.put(condition);
    }
    rule.put("CONDITIONS", conditions);
    return rule;
  }

  public int getRuleType()
  {
    return ruleType;
  }

  public void setRuleType(int ruleType)
  {
    this.ruleType = ruleType;
  }
}
