/*
 * Builds and evaluates expressions that combine filters. Lists of bracket levels and and/or words
 * become a pattern of '#' placeholders, '&', '|' and brackets. That pattern is then normalised by
 * a round trip through postfix form into infix text where every single operation has its own
 * brackets. The evaluators rely on that one-bracket-per-operation shape: they combine the two
 * latest values on each ')' and take one list element per '#' in order. The other helpers rewrite
 * the same pattern as numbered hashes, inserted texts, prefix form or AND/OR words.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CriteriaBuilderUtil
{

	private static Logger out = Logger.getLogger(CriteriaBuilderUtil.class.getName());

	/**
	 * Returns the criteriaFilterString which is used to apply the criteria on the criteria filters
	 * @param processingLevels ArrayList containing the levels of brackets that can be used for filters.
	 * @param processMatchCriteria ArrayList contains the operators which can be used to connect two filters present at a particular level.
	*/

	public static String getCriteriaString(ArrayList<Integer> processingLevels,
			ArrayList<String> processMatchCriteria) {

		// Operators pair with filters by index: operator i joins filter i-1 to filter i, so
		// operator 0 is used only to join groups. The levels are read from index 1 on, and each
		// rise or fall between neighbours opens or closes that many brackets.
		StringBuilder criteriaString;
		String operatorString;
		int processingLevelsSize = processingLevels.size();
		int processMatchCriteriaSize = processMatchCriteria.size();
		ArrayList<ArrayList<Integer>> groupCriteriaFilters; 
		if (processMatchCriteriaSize == 0 || processingLevelsSize == 0) {
			return "";
		}
		
		// A single entry in either list returns the one-filter form before the sizes are compared,
		// so a length mismatch there goes unnoticed.
		if (processMatchCriteriaSize == 1 || processingLevelsSize == 1) {
			return "(#)";
		}
		
		if (processMatchCriteriaSize != processingLevelsSize) {
			return "";
		}
		
		// Runs whose neighbouring levels differ by more than one are built separately. For
		// example, levels [1,2,3,1,2] with operators [and,or,and,or,and] split into [1,2,3] and
		// [1,2], giving "((#|(#&#))|(#&#))".
		groupCriteriaFilters = getGroupCriteriaFilters(processingLevels);

		if (groupCriteriaFilters.size() > 1) {
			int k = 0;
			int curGroupCriteriaIndex = 0;
			StringBuilder groupCriteriaString = new StringBuilder();
			for (ArrayList<Integer> groupCriteria : groupCriteriaFilters) {
				ArrayList<String> curGroupProcessMatchCriteria = new ArrayList<>();
				String groupOperator;
				for (k = 0 ; k < groupCriteria.size() ; k++) {
					// curGroupCriteriaIndex carries across groups, so each group takes the
					// operators at the same positions as its levels.
					curGroupProcessMatchCriteria.add(processMatchCriteria.get(curGroupCriteriaIndex));
					curGroupCriteriaIndex++;
				}
				if (groupCriteriaString.toString().equals("")) {
					groupCriteriaString = new StringBuilder(getCriteriaString(groupCriteria, curGroupProcessMatchCriteria));
				}
				else {
					// The first operator of a later group joins it to everything built so far, and
					// each join adds one bracket pair, so groups nest to the left.
					groupOperator = curGroupProcessMatchCriteria.get(0);
					groupOperator = (groupOperator.equalsIgnoreCase("or")) ? "|" : "&";
					groupCriteriaString = new StringBuilder("(" + groupCriteriaString + groupOperator
							+ getCriteriaString(groupCriteria, curGroupProcessMatchCriteria) + ")");
				}
			}
			return groupCriteriaString.toString();
		}
		// This mutates the caller's lists. Dropping the first entry of both leaves n-1 operators
		// for n filters, and the loop emits one '#' per remaining entry plus a trailing '#'.
		processingLevels.remove(0);
		processMatchCriteria.remove(0);
		processingLevelsSize--;
		processMatchCriteriaSize--;
		/* Brackets are opened or closed according to the difference between successive levels;
		 * an equal level only adds an operator. Levels below 1 make the input invalid.
		 * */

		for(Integer processingLevel : processingLevels) {
			if (processingLevel < 1) {
				return "";
			}
		}

		HashSet<Integer> processingLevelsSet = new HashSet<>(processingLevels);
		criteriaString = new StringBuilder();
		// When all remaining levels are equal, depth carries no grouping. So one bracket is opened
		// and every level is reset to 1, which makes the closing loop emit exactly one ')'.
		if (processingLevelsSet.size() <= 1) {
			criteriaString.append("(");
			for (int i = 0; i < processingLevelsSize; i++) {
				processingLevels.set(i, 1);
			}
		}
		else {
			// Otherwise, as many brackets are opened as the first remaining level.
			for (int i = 0; i < processingLevels.get(0); i++) {
				criteriaString.append("(");
			}
		}
		operatorString = (processMatchCriteria.get(0).equalsIgnoreCase("or")) ? "|" : "&";
		criteriaString.append("#").append(operatorString);
		int operatorCount = 1;
		int previousLevel = processingLevels.get(0);

		// Trace for levels [1,1,2,2] and operators [x,and,or,and]: after the drop the levels are
		// [1,2,2], giving "(#&(#|#&#))" once the trailing hash and two closing brackets are added.
		for (int i = 1; i < processingLevelsSize; i++) {
			operatorString = (processMatchCriteria.get(operatorCount).equalsIgnoreCase("or")) ? "|" : "&";
			int currentLevel = processingLevels.get(i);
			if (previousLevel == currentLevel) {
				criteriaString.append("#").append(operatorString);
			}
			else if (previousLevel > currentLevel) { 
				criteriaString.append("#"); 
				while (previousLevel > currentLevel) {
					criteriaString.append(")");
					previousLevel--;
					if(previousLevel < 1) {
						return "";
					}
				}
				criteriaString.append(operatorString);
			}
			else {
				while (previousLevel < currentLevel) {
					criteriaString.append("(");
					previousLevel++;
				}
				criteriaString.append("#").append(operatorString);
			}
			operatorCount ++;
		}
		criteriaString.append("#"); 
		// Closes whatever depth is still open so that the brackets balance.
		for (; previousLevel > 0; previousLevel--) {
			criteriaString.append(")");
		}
		out.log(Level.INFO, "Generated criteria string: "+criteriaString);
		if (criteriaString.toString().equalsIgnoreCase("") || criteriaString.toString().equalsIgnoreCase("(#)")) {
			return criteriaString.toString();
		}
		// The postfix round trip applies precedence ('&' over '|') and wraps each operation in its
		// own brackets, so the trace above becomes "(#&(#|(#&#)))".
		criteriaString = new StringBuilder(getInfixCriteriaString(getPostfixCriteriaString(criteriaString.toString())));
		out.log(Level.INFO, "Generated criteria string with proper parenthesis: "+criteriaString);
		return criteriaString.toString();
	}

	/**
	 * Rebuilds infix text from postfix. Each character isOperator rejects is pushed as its own
	 * operand, and each one it accepts pops two entries and pushes "(left op right)". For example,
	 * "##&#|" gives "((#&#)|#)". Too few operands give "" through the flag or the caught stack
	 * error.
	 */
	public static String getInfixCriteriaString(String criteriaString) {
		Stack<String> stringStack = new Stack<>();
		try {
			String value;
			String expression="";
			String firstOperandString = "";
			String secondOperandString = "";
			boolean isValid = true;
			boolean validOperator;
			for(int i = 0; i < criteriaString.length() && isValid; i++) { 
				value = String.valueOf(criteriaString.charAt(i));   		
				validOperator = isOperator(value);
				if(validOperator) 
				{
					if(stringStack.size() > 0)
					{
						firstOperandString = stringStack.pop(); 
						secondOperandString = stringStack.pop();
						expression="("+secondOperandString+value+firstOperandString+")";
						stringStack.push(expression);
					}
					else 
					{
						isValid = false;
					}
				}
				else if(!validOperator)
				{
					expression=value;
					stringStack.push(expression);
				}
				else 
				{
					isValid = false;
				}
			}
			if (!isValid) {
				return "";
			}
		}	
		catch(Exception e)
		{
			out.log(Level.INFO,"Error while converting criteriaString to infix form.");
			e.printStackTrace();
			return "";		    	
		}
		// When the input is well formed, the stack top holds the whole expression.
		return stringStack.pop();

	}

	/**
	 * Operands go straight to the output. An operator is pushed when it outranks the stack top;
	 * otherwise the entries ranking as high or higher are popped first. A ')' pops down to its
	 * '('. Because '(' ranks below both operators, an operator always stacks on an open bracket.
	 */
	public static String getPostfixCriteriaString(String criteriaString) {
		StringBuilder expression = new StringBuilder();	
		Stack<String> stringStack = new Stack<>();
		String value ;
		try
		{
			for (int i = 0;i < criteriaString.length(); i++) {
				value = String.valueOf(criteriaString.charAt(i)); 
				if (isOperator(value)) { 
					if(value.equals(")")) {
						while (!((value = stringStack.pop()).equals("(")))
							expression.append(value); 
					}     
					else if(value.equals("(")){
						stringStack.push(value); 
					}
					else {      
						// This peeks the stack top, so an operator with no '(' beneath it raises
						// an empty-stack error, which the catch turns into an empty result.
						if(getOperatorPrecedence(value) > getOperatorPrecedence(stringStack.peek())) {                      
							stringStack.push(value); 
						}
						else {      
							while(getOperatorPrecedence(value)<=getOperatorPrecedence(stringStack.peek()) && !stringStack.isEmpty()) {
								expression.append(stringStack.pop()); 
							}
							stringStack.push(value); 
						} 
					}
				}
				else { 
					expression.append(value);
				} 
			} 
			// Operators left after the last character are appended in the order they pop from the
			// stack.
			while(!stringStack.isEmpty())
				expression.append(stringStack.pop()); 
		}
		catch(Exception e) {
			e.printStackTrace();
			out.log(Level.INFO,"Error while converting criteria string to postfix form.");
			return "";
		} 
		return expression.toString();
	}

	/**
	 * Expects the fully parenthesised form with '#' or numeric operands. "((#&#)|#)"
	 * becomes "(|(&##)#)".
	 */
	public static String getPrefixCriteriaString(String criteriaString) {
		if (criteriaString.equalsIgnoreCase(""))
		{
			return criteriaString;
		}
		try
		{
			String value;
			String operator;
			String firstOperandString;
			String secondOperandString;
			String stackTop;
			Stack<String> stringStack = new Stack<>();
			Stack<String> operatorStack = new Stack<>();
			// A single filter has no operator, and its ')' would find only one operand, so it is
			// returned as it is.
			if(criteriaString.equalsIgnoreCase("(#)") || criteriaString.equalsIgnoreCase("(1)"))
			{
				return criteriaString;
			}
			for (int i = 0;i < criteriaString.length(); i++) {  
				value = String.valueOf(criteriaString.charAt(i)); 
				switch(value){
				case "(":
				case "#":
					stringStack.push(value);
					break;
				case "&":
				case "|":
					operatorStack.push(value);
					break;
				default:
					// Consecutive digits are merged into one operand, so a number such as 12 from
					// replaceHashesWithProcessingOrders stays one filter.
					if (i > 0 && Character.isDigit(criteriaString.charAt(i)) && Character.isDigit(criteriaString.charAt(i - 1))) {
						stringStack.push(stringStack.pop() + value);
					}
					else {
						stringStack.push(value);
					}
					break;
				// Each ')' closes one binary operation: the two top operands (the right one on
				// top) and the latest operator become "(op left right)", and the '(' beneath them
				// is discarded.
				case ")":
					firstOperandString = stringStack.pop();
					secondOperandString = stringStack.pop();
					operator = operatorStack.pop();
					stackTop = stringStack.peek();
					if(stackTop.equals("("))
					{
						stringStack.pop();
					}
					stringStack.push("("+operator+secondOperandString+firstOperandString+")");
					break;
				}
			}
			criteriaString=stringStack.pop();
			out.log(Level.INFO,"Generated prefix criteriaString: "+criteriaString);
		}	
		catch(Exception e)
		{
			e.printStackTrace();
			out.log(Level.INFO,"Error while converting the criteriaString to prefix from");
			criteriaString="";
		}
		return criteriaString;
	}

	/**
	 * Walks the fully bracketed infix form, taking one Criteria per '#' in list order and joining
	 * the two latest on each ')'. The earlier operand stays on the left. Characters other than
	 * brackets, '#', '&' and '|' are skipped, so numbered or worded forms yield nothing here.
	 */
	public static Criteria evaluateCriteriaFilters(String criteriaString, ArrayList<Criteria> criteriaList)  {

		if (criteriaString == null || criteriaString.equalsIgnoreCase("")) {
			return null;
		}
		// "(#)" has no operator, so the general loop would pop an empty operator stack at its ')'.
		if (criteriaString.equalsIgnoreCase("(#)")) {
			return criteriaList.get(0);
		}
		Stack<Criteria> criteriaStack = new Stack<>();
		Stack<String> operatorStack = new Stack<>();
		String operator;
		Criteria secondOperand;
		Criteria firstOperand;
		String value;
		int criteriaCount = 0;
		for (int i = 0;i < criteriaString.length(); i++) {  
			value = String.valueOf(criteriaString.charAt(i));
			switch (value) {
			case "(":
				break;
			case ")": 
				operator = operatorStack.pop(); 
				secondOperand = criteriaStack.pop();
				firstOperand = criteriaStack.pop(); 
				if(operator.equalsIgnoreCase("&")) { 
					criteriaStack.push(firstOperand.and(secondOperand)); 
				}
				else {
					criteriaStack.push(firstOperand.or(secondOperand)); 
				}
				break;
			case "#":
				criteriaStack.push(criteriaList.get(criteriaCount));
				criteriaCount++;
				break;
			case "&":
			case "|":
				operatorStack.push(value);
				break;			            
			}
		}
		return criteriaStack.pop();
	}


	/**
	 * Same walk as evaluateCriteriaFilters, but over Boolean values, and an absent expression
	 * counts as true. For example, "((#&#)|#)" with [true,false,true] gives (true&&false)||true,
	 * which is true.
	 */
	public static Boolean evaluateBooleanFilters(String criteriaString, ArrayList<Boolean> booleanCriteriaList)  {
		
		if (criteriaString == null || criteriaString.equalsIgnoreCase("")) {
			return true;
		}
		if (criteriaString.equalsIgnoreCase("(#)")) {
			return booleanCriteriaList.get(0);
		}
		Stack<Boolean> booleanCriteriaStack = new Stack<>();
		Stack<String> operatorStack = new Stack<>();
		String operator;
		Boolean firstOperand;
		Boolean secondOperand;
		String value;
		int criteriaCount = 0;
		for (int i = 0;i < criteriaString.length(); i++) {  
			value = String.valueOf(criteriaString.charAt(i)); 
			switch(value) {
			case "(": 
				break;
			case ")": 
				operator = operatorStack.pop(); 
				secondOperand = booleanCriteriaStack.pop(); 
				firstOperand = booleanCriteriaStack.pop(); 
				if(operator.equalsIgnoreCase("&")) { 
					booleanCriteriaStack.push(firstOperand && secondOperand); 
				}
				else {
					booleanCriteriaStack.push(firstOperand || secondOperand); 
				} 
				break;
			case "#":
				booleanCriteriaStack.push(booleanCriteriaList.get(criteriaCount));
				criteriaCount++;
				break;
			case "&":
			case "|":
				operatorStack.push(value);
				break;
			}
		}
		return booleanCriteriaStack.pop();
	}

	/**
	 * Numbers hashes left to right from 1, so "(#&(#|#))" becomes "(1&(2|3))". Each pass replaces
	 * the first remaining '#' with the next count.
	 */
	public static String replaceHashesWithProcessingOrders(String criteriaString) {
		int i = 1;
		out.log(Level.INFO,"The criteriaString before replacing hashes with filter number: "+criteriaString);
		while(criteriaString.indexOf('#')!=-1) {
			criteriaString = criteriaString.replaceFirst("#", Integer.toString(i));
			i++;
		}
		out.log(Level.INFO,"The criteriaString after replacing hashes with filter number: "+criteriaString);
		return criteriaString;
	}

	/**
	 * Substitutes the list entries for the hashes in order. The scan resumes after each inserted
	 * text, so a '#' inside an entry is not replaced again. Returns "" when the list has more
	 * entries than the string has hashes; extra hashes are left as they are.
	 */
	public static String replaceHashesWithCriteriaStrings(String criteriaString, ArrayList<String> criteriaStringList) {
		if( criteriaString.equals("")) {
			return criteriaString;
		}
		int hashIndex = 0;
		char value;
		for(String s : criteriaStringList) {
			if (hashIndex >= criteriaString.length()) {
				return "";
			}
			value = criteriaString.charAt(hashIndex);
			while(value != '#') {
				hashIndex++;
				if (hashIndex >= criteriaString.length()) {
					return "";
				}
				value = criteriaString.charAt(hashIndex);
			}
			criteriaString = criteriaString.substring(0,hashIndex)+s+criteriaString.substring(hashIndex+1);
			hashIndex += s.length();
		}
		out.log(Level.INFO,"Generated Criteria String after replacing hashes: "+criteriaString);
		return criteriaString;
	}

	/**
	 * The pipe is escaped because replaceAll takes a regex, where a bare "|" would match the empty
	 * string at every position.
	 */
	public static String replaceOperatorSymbols(String criteriaString, boolean isLowerCase) {
		if(criteriaString.equals("") || criteriaString.equalsIgnoreCase("(#)")) {
			return criteriaString;
		}
		String AndString = isLowerCase ? " and ":" AND ";
		String orString = isLowerCase ? " or ":" OR ";
		criteriaString = criteriaString.replaceAll("&", AndString);
		criteriaString = criteriaString.replaceAll("\\|", orString);
		return criteriaString;
	}

	/**
	 * '&' ranks above '|', so "and" binds tighter during postfix conversion. Brackets at 1 sit
	 * below both operators so that operators stack on an open bracket, and operands rank 0.
	 */
	public static int getOperatorPrecedence(String value) {
		switch(value) { 
		case ")":
		case "(":
			return 1 ;
		case "|":
			return 2 ; 
		case "&":
			return 3 ; 
		default:
			return 0 ;
		} 
	} 
	
	/**
	 * Brackets count as operators so that getPostfixCriteriaString handles them on its stack
	 * instead of writing them to the output.
	 */
	public static Boolean isOperator( String value) {
		switch(value) {
		case "&":
		case "|":
		case "(":
		case ")":
			return true;
		}
		return false;
	}

	/**
	 * Splits the levels into maximal runs in which each level is within one of the level before
	 * it, and every level lands in exactly one run, in order. For example, [1,2,3,1,2] gives
	 * [[1,2,3],[1,2]] and [1,3] gives [[1],[3]].
	 */
	public static ArrayList<ArrayList<Integer>> getGroupCriteriaFilters(ArrayList<Integer> processingLevels) {
		ArrayList<ArrayList<Integer>> groupCriteriaFilters = new ArrayList<>();
		int i = 0;
		while(i < processingLevels.size()) {
			ArrayList<Integer> group = new ArrayList<>();
			int previousLevel = processingLevels.get(i);
			while (i < processingLevels.size() && (processingLevels.get(i) == previousLevel || processingLevels.get(i) == previousLevel + 1 || processingLevels.get(i) == previousLevel - 1)) {
				previousLevel = processingLevels.get(i);
				group.add(processingLevels.get(i));
				i++;
			}
			groupCriteriaFilters.add(group);
		}
		return groupCriteriaFilters;
	} 

}
