package com.calvodex.wsmfw.apf.acf.event.execution;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * To Validate the input parameter of each event action by
 * evaluating the condition string (e.g. "1 and ( 2 or 3 )")
 */
public class APFEventActionInputValidator {

    /**
     * To validate the input parameters of an action by
     * evaluating the infix condition string
     *
     * @param paramsDO                An APFEventsVsActionInputParams DataObject
     * @param properties              Input properties of the event
     * @param previousActionResult    Output HashMap from the execution of previous action.
     * @param inputParamsMetaDataCond Infix condition string
     * @return True or False
     * @throws Exception if runtime error occurs
     */
    public static boolean validate(DataObject paramsDO, HashMap<Object, Object> properties, HashMap<Object, Object> previousActionResult, String inputParamsMetaDataCond) throws Exception {

        // The condition is parsed on every call; no parsed form is cached between validations.
        List<String> postFixStack = infixToPostfix(inputParamsMetaDataCond);
        return evaluatePostfix(paramsDO, properties, previousActionResult, postFixStack);
    }

    /**
     * Converts the infix condition to a list of tokens in postfix order. The list will not contain any brackets or spaces
     *
     * @param inputParamsMetaDataCond infix condition. Each input param is referred by its position in the condition string.
     * @return List of String tokens in postfix order
     */
    public static List<String> infixToPostfix(String inputParamsMetaDataCond) {
        List<String> result = new ArrayList<>();
        Deque<String> stack = new ArrayDeque<>();
        for (int i = 0; i < inputParamsMetaDataCond.length(); ) {
            char c = inputParamsMetaDataCond.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c)) {
                int startIdx = i;
                while (i < inputParamsMetaDataCond.length() && Character.isDigit(inputParamsMetaDataCond.charAt(i))) {
                    i++;
                }
                result.add(inputParamsMetaDataCond.substring(startIdx, i));
            } else if (c == '(') {
                stack.push(String.valueOf(c));
                i++;
            } else if (c == ')') {
                // A ')' with no matching '(' empties the stack, so peek returns null and the pop
                // below throws NoSuchElementException.
                while (!"(".equals(stack.peek())) {
                    result.add(stack.pop());
                }
                stack.pop();
                i++;
            } else {
                // Any other character starts a word made only of letters; a character that is
                // neither letter, digit, space nor bracket is taken alone as a one-character token.
                int startIdx = i;
                while (i < inputParamsMetaDataCond.length() && Character.isLetter(inputParamsMetaDataCond.charAt(i))) {
                    i++;
                }
                if (i == startIdx) {
                    i++;
                }
                String token = inputParamsMetaDataCond.substring(startIdx, i);
                // Operators of equal precedence are popped first, so "and" and "or" are
                // left-associative; an unknown word has precedence -1 and never pops anything.
                while (!stack.isEmpty() && precedence(token) <= precedence(stack.peek())) {
                    result.add(stack.pop());
                }
                stack.push(token);
            }
        }
        // Leftover '(' from an unclosed bracket is emitted here as a token, and evaluatePostfix
        // then treats it as an operator.
        while (!stack.isEmpty()) {
            result.add(stack.pop());
        }
        return result;
    }

    /**
     * "and" binds tighter than "or", so "1 or 2 and 3" yields 1 2 3 and or.
     */
    private static int precedence(String op) {
        switch (op) {
            case "or":
                return 1;
            case "and":
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Check for the availability of the parameter specified in the input condition.
     *
     * @param paramsDO             An APFEventsVsActionInputParams DataObject
     * @param properties           Input properties of the event
     * @param previousActionResult Output HashMap from the execution of previous action.
     * @param postfixTokens        Condition tokens in postfix order
     * @return True or False
     * @throws Exception if runtime error occurs
     */
    public static boolean evaluatePostfix(DataObject paramsDO, HashMap<Object, Object> properties, HashMap<Object, Object> previousActionResult, List<String> postfixTokens) throws Exception {
        BooleanStack stack = new BooleanStack();
        for (String token : postfixTokens) {
            // Digit tokens are param positions and push one boolean; any other token is treated as
            // a binary operator that consumes two.
            if (Character.isDigit(token.charAt(0))) {
                // getRow returns null when no row has this PARAM_POSITION, and the next line would
                // then fail.
                Row paramRow = paramsDO.getRow("APFEventsVsActionInputParams", new Criteria(Column.getColumn("APFEventsVsActionInputParams", "PARAM_POSITION"), Integer.parseInt(token), QueryConstants.EQUAL));
                int sourceLocation = (int) paramRow.get("SOURCE_LOCATION");
                HashMap<Object, Object> values = null;
                if (sourceLocation == APFEventEngineUtil.SOURCE_LOCATION.EVENT_PROPERTIES) {
                    values = properties;
                } else if (sourceLocation == APFEventEngineUtil.SOURCE_LOCATION.PREV_ACTION_RESULT) {
                    values = previousActionResult;
                }
                // A source location other than 1 or 2 pushes nothing, which leaves the stack short
                // for the next operator or the final pop.
                if (values != null) {
                    // A direct key match counts as present even if its value is null; otherwise
                    // the name is resolved as a path through the map as JSON.
                    if (values.containsKey((String) paramRow.get("SOURCE_PARAM_NAME"))) {
                        stack.push(true);
                    } else {
                        Object result = JSONTransformerUtil.transform((String) paramRow.get("SOURCE_PARAM_NAME"), new JSONObject(values));
                        stack.push(!result.equals(JSONObject.NULL) && !result.equals(JSONTransformerUtil.NOT_FOUND));
                    }
                }
            } else {
                // Operand order does not matter because both operators are commutative; an unknown
                // operator word consumes two values and pushes none.
                boolean b1 = stack.pop();
                boolean b2 = stack.pop();
                if ("and".equals(token)) {
                    stack.push(b1 && b2);
                } else if ("or".equals(token)) {
                    stack.push(b1 || b2);
                }
            }
        }
        // Only the top value is returned; extra values left by an operand list without operators
        // are ignored, and an empty condition throws here.
        return stack.pop();
    }

    /**
     * A simple boolean stack implementation using ArrayList
     */
    private static class BooleanStack {
        private final List<Boolean> list;

        public BooleanStack() {
            list = new ArrayList<>();
        }

        public void push(boolean value) {
            list.add(value);
        }

        /**
         * Popping an empty stack throws IndexOutOfBoundsException, which a malformed condition
         * surfaces as a runtime error.
         */
        public boolean pop() {
            int lastIndex = list.size() - 1;
            boolean value = list.remove(lastIndex);
            return value;
        }
    }
}
