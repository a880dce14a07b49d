package com.calvodex.ads.fw.criteriabuilder.util;

import com.calvodex.ads.fw.criteriabuilder.constants.LogicOperator;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;

import org.json.JSONObject;

public class CriteriaProcessorUtil {
    private static java.util.logging.Logger out = java.util.logging.Logger.getLogger(CriteriaProcessorUtil.class.getName());

    /**
     * Builds a "#" placeholder criteria string from per-row nesting levels and operators, for
     * example levels [1,1,2] with operators [AND,OR,AND] give "(#|(#&#))" after regrouping. Both
     * lists are changed in place.
     */
    public static StringBuilder getHashString(List<Integer> processingLevels, List<LogicOperator> logicOperators) {
        StringBuilder criteriaString = new StringBuilder();
        // An empty list or lists of different lengths give an empty string rather than an
        // exception.
        if (logicOperators.size() == 0 || logicOperators.size() != processingLevels.size()) {
            return criteriaString;
        }
        if (logicOperators.size() == 1 || processingLevels.size() == 1) {
            //This means that there is only one criteria.
            //Expected Criteria String - "(#)"
            criteriaString.append("(#)");
            return criteriaString;
        } else {
            // The first operator and level belong to the first row and carry no meaning, so both
            // are dropped and each later operator joins a row to the one before it.
            processingLevels.remove(0);
            logicOperators.remove(0);
        }
        for (int i = 0; i < processingLevels.size(); i++) {
            //Verifying whether the processingLevel is valid or not.
            if (processingLevels.get(i) < 1 || processingLevels.get(i) > 3) { //valid processingLevels are 1, 2, 3
                // Any level outside 1 to 3 makes the whole result empty.
                return criteriaString;
            }
        }
        HashSet<Integer> set = new HashSet<>(processingLevels);
        if (set.size() <= 1) {
            //Set contains only one value.
            criteriaString.append("(");
            // When all levels are equal, only one outer parenthesis is opened, so every level is
            // reset to 1 to keep the closing count in step with it.
            Collections.fill(processingLevels, 1);
        } else {
            //Set contains more than one distinct value
            for (int i = 0; i < processingLevels.get(0); i++) {
                criteriaString.append("(");
            }
        }
        //Pre-processing before main logic begins.
        int operatorCount = 0;
        // Anything other than OR is written as "&".
        String operatorString = logicOperators.get(operatorCount).equals(LogicOperator.OR)? "|" : "&";
        criteriaString.append("#" + operatorString);
        operatorCount += 1;
        //Main logic begins.
        int previousProcessingLevel = processingLevels.get(0);
        for (int i = 1; i < processingLevels.size(); i++) {
            operatorString = logicOperators.get(operatorCount).equals(LogicOperator.OR)? "|" : "&";
            int currentProcessingLevel = processingLevels.get(i);
            if (previousProcessingLevel == currentProcessingLevel) { //Equal operator : Equal Parenthesis
                criteriaString.append("#" + operatorString);
            } else if (previousProcessingLevel > currentProcessingLevel) { //Greater operator : Closing Parenthesis
                criteriaString.append("#");
                // Stepping down one or more levels closes one parenthesis per level after the
                // operand, before the operator.
                while (previousProcessingLevel > currentProcessingLevel) {
                    criteriaString.append(")");
                    previousProcessingLevel -= 1;
                }
                criteriaString.append(operatorString);
            } else { //Lesser operator : Opening Parenthesis
                // Stepping up opens one parenthesis per level before the next operand.
                while (previousProcessingLevel < currentProcessingLevel) {
                    criteriaString.append("(");
                    previousProcessingLevel += 1;
                }
                criteriaString.append("#" + operatorString);
            }
            operatorCount += 1;
        }
        criteriaString.append("#");
        // Closes whatever depth is still open, so the opening and closing counts match.
        while (previousProcessingLevel > 0) {
            previousProcessingLevel -= 1;
            criteriaString.append(")");
        }
        String s = "Generated criteria string: " + criteriaString;
        out.log(Level.INFO, s);
        // "(#)" and "(#&#)" are at most 5 characters and are already fully bracketed. Longer
        // strings are converted to postfix and back so that each binary operation gets its own
        // pair of parentheses.
        if (criteriaString.length() > 5) {
            criteriaString = getInfixCriteriaString(getPostfixCriteriaString(criteriaString));
            s = "Generated criteria string with proper parenthesis: " + criteriaString;
            out.log(Level.INFO, s);
        }
        return criteriaString;
    }

    /**
     * This method is responsible for converting a infix criteria string to postfix criteria string.
     */
    private static StringBuilder getPostfixCriteriaString(StringBuilder criteriaString) {

        StringBuilder expression = new StringBuilder();
        Stack<String> stringStack = new Stack<>();

        try {
            String value;
            for (int i = 0; i < criteriaString.length(); i++) {
                value = String.valueOf(criteriaString.charAt(i));

                if (isOperator(value)) {
                    if (value.equals(")")) {
                        //Moving the operators to stringStack, till an "(" is encountered.
                        while (!(value = stringStack.pop()).equals("(")) {
                            expression.append(value);
                        }
                    } else if (value.equals("(")) {
                        stringStack.push(value);
                    } else {
                        //Inserting the operator to stringStack, if it best fits the current stack. Else pushing operators to expression.
                        if (getOperatorPrecedence(value) > getOperatorPrecedence(stringStack.peek())) {
                            stringStack.push(value);
                        } else {
                            // The order matters here, because peek runs before the isEmpty check
                            // and relies on a "(" staying on the stack.
                            while (getOperatorPrecedence(value) <= getOperatorPrecedence(stringStack.peek()) && !stringStack.isEmpty()) {
                                expression.append(stringStack.pop());
                            }
                            stringStack.push(value);
                        }
                    }
                } else {
                    expression.append(value);
                }
            }

            while (!stringStack.isEmpty()) {
                expression.append(stringStack.pop());
            }

            return expression;
        } catch(Exception e){
            out.log(Level.INFO, "Error while converting criteria string to postfix form.");
            return new StringBuilder();
        }
    }

    /**
     * This method is responsible for converting a postfix criteria string to infix criteria string.
     */
    private static StringBuilder getInfixCriteriaString(StringBuilder criteriaString) {
        Stack<StringBuilder> stringStack = new Stack<>();
        try {
            StringBuilder expression = new StringBuilder();
            String value;
            boolean isValid = true;
            for (int i = 0; i < criteriaString.length() && isValid; i++) {
                value = String.valueOf(criteriaString.charAt(i));

                if (isOperator(value)) {
                    //Operator found. So creating an expression using the operands present.
                    if (stringStack.size() > 0) {
                        StringBuilder firstOperandString = stringStack.pop();
                        // A stack holding a single operand makes this pop throw, and the catch
                        // returns empty.
                        StringBuilder secondOperandString = stringStack.pop();
                        expression = new StringBuilder("(" + secondOperandString + value + firstOperandString + ")");
                        stringStack.push(expression);
                    } else {
                        isValid = false;
                    }
                } else if (!isOperator(value)) {
                    //Operand found. it is pushed to the stringStack.
                    expression = new StringBuilder("" + value);
                    stringStack.push(expression);
                } else {
                    isValid = false;
                }
            }
            if (!isValid) {
                return new StringBuilder();
            }
        }catch (Exception e){
            out.log(Level.INFO, "Error while converting criteriaString to infix form.");
            return new StringBuilder();
        }
        // Returns the last expression built. Empty input makes pop throw outside the try.
        return stringStack.pop();
    }

    /**
     * This method is responsible for checking whether the received value is operator or not.
     */
    private static Boolean isOperator(String value) {
        if (!(value.equals("(") || value.equals(")") || value.equals("&") || value.equals("|"))) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * This method is responsible for providing the precedence of the received operator.
     */
    private static int getOperatorPrecedence(String value) {
        if (value.equals("&")) {
            return 2;
        } else if (value.equals("|")) {
            return 2;
        } else if (value.equals("(") || value.equals(")")) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Parses a JSON array text and trims each element, for example "[\" a\", \"e\"]" gives
     * {"a","e"}. Non-string elements make getString throw.
     */
    public static String[] getArrayValue(Object criteriaValue) {
        //"criteriaValue" will look like "[\"a\", \"e\"]"
        org.json.JSONArray jsonArray = new org.json.JSONArray(criteriaValue.toString());
        String[] arr = new String[jsonArray.length()];
        for(int i=0; i<jsonArray.length(); i++) {
            arr[i] = jsonArray.getString(i).trim();
        }
        return arr;
    }

    /**
     * Unwraps the value of the first key, which must itself be a JSON object. A null value or no
     * keys give an empty object.
     */
    public static JSONObject getJsonObjectValue(Object criteriaValue) {
        // Return an empty object if criteriaValue itself is null
        if (criteriaValue == null) {
            return new JSONObject();
        }

        // Convert to string - at this point it should not be null
        String str = criteriaValue.toString();

        // Parse JSON
        JSONObject jsonObjectValue = new JSONObject(str);

        // Return an empty object if JSON object has no keys
        if (jsonObjectValue.keySet().isEmpty()) {
            return new JSONObject();
        }

        // Extract first key
        String key = jsonObjectValue.keySet().iterator().next();

        // Return the nested JSONObject
        return jsonObjectValue.getJSONObject(key);
    }



}
