package com.calvodex.wsmfw.ids.policy.management.util;

import com.calvodex.criteriamatcher.core.data.Criteria;
import com.calvodex.wsmfw.ids.policy.model.ADSCriteriaDetails;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Util class to convert Criteria expression to postfix expression and evaluate postfix expression to build the final criteria 
 */
public class CriteriaExpressionHandler {

	/**
	 * Evaluates the expression and return the final criteria 
	 * 
	 * @param infixExpression The infix notation expression. Eg : (1 and 2) or 3
	 * @param associatedCriteria Associated criteria
	 * 
	 * @return The evaluated criteria
	 */
	public static Criteria evaluate(String infixExpression, List<ADSCriteriaDetails> associatedCriteria) {
		if (infixExpression == null || infixExpression.trim().isEmpty()) {
			throw new IllegalArgumentException("Infix expression cannot be null or empty");
		}
		
		if (associatedCriteria == null || associatedCriteria.isEmpty()) {
			throw new IllegalArgumentException("Associated criteria cannot be null or empty");
		}
		
		// Operands refer to processing order, so two details with the same processing order
		// collapse into one entry and the later one in the list wins.
		Map<Integer, Criteria> criteriaMap = buildCriteriaMap(associatedCriteria);
		
		var infixTokens = tokenize(infixExpression);
		var postfixTokens = toPostfix(infixTokens);
		var evaluatedCriteria = evaluatePostfix(postfixTokens, criteriaMap);
		
		return evaluatedCriteria;
	}

	/**
	 * Evaluate postfix expression into final criteria
	 *
	 * @param postfixExpression The postfix serialized expression string
	 * @param associatedCriteria Associated criteria
	 *
	 * @return The evaluated criteria
	 */
	public static Criteria evaluatePostfix(String postfixExpression, List<ADSCriteriaDetails> associatedCriteria) {
		if (postfixExpression == null || postfixExpression.trim().isEmpty()) {
			throw new IllegalArgumentException("Postfix expression cannot be null or empty");
		}

		if (associatedCriteria == null || associatedCriteria.isEmpty()) {
			throw new IllegalArgumentException("Associated criteria cannot be null or empty");
		}

		Map<Integer, Criteria> criteriaMap = buildCriteriaMap(associatedCriteria);
		// Unlike the infix path, this accepts only the serialized form, for example "OPERAND1
		// OPERAND2 and OPERAND3 or", where words are separated by whitespace and the operator
		// words are matched case-sensitively.
		var postfixTokens = deserializePostfix(postfixExpression);
		var evaluatedCriteria = evaluatePostfix(postfixTokens, criteriaMap);

		return evaluatedCriteria;
	}

	/**
	 * Convert infix expression to postfix and returns string representation of postfix expression
	 *
	 * @param infixExpression The infix notation expression. Eg : (1 and 2) or 3
	 *
	 * @return The serialized postfix expression
	 */
	public static String convertToPostfix(String infixExpression) {
		if (infixExpression == null || infixExpression.trim().isEmpty()) {
			throw new IllegalArgumentException("Infix expression cannot be null or empty");
		}
		
		var infixTokens = tokenize(infixExpression);
		var postfixTokens = toPostfix(infixTokens);

		// The output can be fed back to evaluatePostfix(String, List). For example, "(1 and 2) or
		// 3" serializes to "OPERAND1 OPERAND2 and OPERAND3 or".
		return serializePostfix(postfixTokens);
	}
	
	/**
	 * Serialize the list of postfix Token objects into a string.
	 *
	 * @param postfixTokens List of postfix Token objects to serialize
	 * @return String representation of the postfix expression
	 * @throws IllegalArgumentException if postfixTokens contains a token other than an operand or operator
	 */
	private static String serializePostfix(List<Token> postfixTokens) {
		StringBuilder postfixExpression = new StringBuilder();
		for (int i = 0; i < postfixTokens.size(); i++) {
			var token = postfixTokens.get(i);
			if (i > 0) {
				postfixExpression.append(" ");
			}
			switch(token.type) {
				case OPERAND:
					// The type name is prefixed to the number so deserializePostfix can tell
					// operands from operator words by prefix alone.
					postfixExpression.append(Token.TokenType.OPERAND.getName()).append(token.value);
					break;
				case AND: 
					postfixExpression.append(Token.TokenType.AND.getName());
					break;
				case OR:
					postfixExpression.append(Token.TokenType.OR.getName());
					break;
				default:
					throw new IllegalArgumentException("Invalid token type in postfixTokens: " + token.type);
			}
		}
		
		return postfixExpression.toString();
	}

	/**
	 * Deserialize the postfix expression string to Token list
	 *
	 * @param postfixExpression The serialized postfix expression
	 *
	 * @return The list of postfix Token objects
	 */
	private static List<Token> deserializePostfix(String postfixExpression) {
		if (postfixExpression == null || postfixExpression.trim().isEmpty()) {
			throw new IllegalArgumentException("Postfix expression cannot be null or empty");
		}

		List<Token> postfixTokens = new ArrayList<>();
		String[] tokens = postfixExpression.split("\\s+");
		for (String token: tokens) {
			if (token.startsWith(Token.TokenType.OPERAND.getName())) {
				// The remainder after the prefix must parse as an int. "OPERAND" with no digits,
				// or a value beyond int range, throws NumberFormatException rather than
				// IllegalArgumentException.
				int value = Integer.parseInt(token.substring(Token.TokenType.OPERAND.getName().length()));
				postfixTokens.add(Token.operand(value));
			} else if (token.equals(Token.TokenType.AND.getName())) {
				postfixTokens.add(Token.and());
			} else if (token.equals(Token.TokenType.OR.getName())) {
				postfixTokens.add(Token.or());
			} else {
				throw new IllegalArgumentException("Invalid tokens in postfix expression: " + token);
			}
		}

		return postfixTokens;
	}
	
	/**
	 * Evaluates postfix expression into final criteria
	 * 
	 * @param postfix The postfix tokens
	 * @param criteriaMap Map containing criteria with key being processing order
	 * 
	 * @return The final criteria
	 */
	private static Criteria evaluatePostfix(List<Token> postfix, Map<Integer, Criteria> criteriaMap) {
		if (postfix == null || postfix.isEmpty()) {
			throw new IllegalArgumentException("Postfix token list cannot be null or empty");
		}
		
		Deque<Criteria> stack = new ArrayDeque<>();
		
		for (Token token : postfix) {
			if (token.type == Token.TokenType.OPERAND) {
				// Operand - push corresponding criteria onto stack
				int key = Integer.parseInt(token.value);
				Criteria c = criteriaMap.get(key);
				if (c == null) {
					throw new IllegalArgumentException("No Criteria found for key: " + key);
				}
				// Criteria objects taken from the map are pushed as is. An operand used twice in
				// one expression pushes the same object twice.
				stack.push(c);
				
			} else if (token.isOperator()) {
				// Operator - pop two operands, apply operation, push result
				if (stack.size() < 2) {
					throw new IllegalArgumentException("Invalid postfix expression: insufficient operands for operator " + token.type);
				}
				
				// Pop right operand first, then left operand (order matters for operations)
				Criteria right = stack.pop();
				// Left must be the deeper element. Swapping these pops would reverse the operand
				// order passed to and/or.
				Criteria left = stack.pop();
				
				if (token.type == Token.TokenType.AND) {
					stack.push(left.and(right)); // Apply AND operation
				} else if (token.type == Token.TokenType.OR) {
					stack.push(left.or(right)); // Apply OR operation
				}
				
			} else {
				throw new IllegalArgumentException("Unexpected token in postfix: " + token.type);
			}
		}
		
		// Validate final result - should have exactly one element remaining
		if (stack.isEmpty()) {
			throw new IllegalArgumentException("Invalid postfix expression: evaluation resulted in empty stack");
		}
		// Leftover items mean there were more operands than operators could combine. For example,
		// "OPERAND1 OPERAND2" leaves two items.
		if (stack.size() != 1) {
			throw new IllegalArgumentException("Invalid postfix expression: expected single result but found " + stack.size() + " items");
		}
		
		return stack.pop(); // Return final evaluated Criteria
	}
	
	/**
	 * Tokenizes the input expression string into Token objects
	 * 
	 * @param expr The expression string to tokenize
	 * 
	 * @return List of Token objects representing the expression
	 */
	private static List<Token> tokenize(String expr) {
	    List<Token> tokens = new ArrayList<>();
	    // Because whitespace is stripped before scanning, "1 2" becomes operand 12 and "a nd"
	    // becomes "and". Digits split by spaces merge into a single number.
	    expr = expr.replaceAll("\\s+", ""); // remove whitespace
	    int i = 0;

	    while (i < expr.length()) {
	        char ch = expr.charAt(i);

	        // Handle parentheses
	        if (ch == '(') {
	            tokens.add(Token.lParen());
	            i++;
	        } else if (ch == ')') {
	            tokens.add(Token.rParen());
	            i++;
	        }

	        // Handle numeric operands
	        else if (Character.isDigit(ch)) {
	            int start = i;
	            while (i < expr.length() && Character.isDigit(expr.charAt(i))) i++;
	            // A digit run longer than int range throws NumberFormatException. Leading zeros
	            // are accepted, so "01" yields operand 1.
	            int value = Integer.parseInt(expr.substring(start, i));
	            tokens.add(Token.operand(value));
	        }

	        // Handle 'and' (3 letters)
	        else if (i + Token.TokenType.AND.getName().length() <= expr.length() &&
	                 expr.substring(i, i + Token.TokenType.AND.getName().length()).equalsIgnoreCase(Token.TokenType.AND.getName())) {
	            tokens.add(Token.and());
	            i += Token.TokenType.AND.getName().length();
	        }

	        // Handle 'or' (2 letters)
	        else if (i + Token.TokenType.OR.getName().length() <= expr.length() &&
	                 expr.substring(i, i + Token.TokenType.OR.getName().length()).equalsIgnoreCase(Token.TokenType.OR.getName())) {
	            tokens.add(Token.or());
	            i += Token.TokenType.OR.getName().length();
	        }

	        // Invalid character
	        else {
	            throw new IllegalArgumentException(
	                "Invalid character at position " + i + ": '" + ch + "'"
	            );
	        }
	    }
	    return tokens;
	}
	
	/**
	 * Converts infix expression tokens to postfix notation using Shunting Yard algorithm
	 * 
	 * @param infixTokens The tokens in infix notation
	 * 
	 * @return List of tokens in postfix notation
	 */
	private static List<Token> toPostfix(List<Token> infixTokens) {
	    List<Token> postfixTokens = new ArrayList<>();
	    Deque<Token> operators = new ArrayDeque<>();
	    
	    for (Token token : infixTokens) {
	        switch (token.type) {
	            case OPERAND:
	                // Operands go directly to output
	                postfixTokens.add(token);
	                break;
	                
	            case AND:
	            case OR:
	                // Handle operator precedence - pop higher or equal precedence operators
	                while (!operators.isEmpty() && 
	                       operators.peek().type != Token.TokenType.LPAREN &&
	                       Token.precedence(operators.peek()) >= Token.precedence(token)) {
	                    postfixTokens.add(operators.pop());
	                }
	                operators.push(token);
	                break;
	                
	            case LPAREN:
	                // Left parentheses always go to stack
	                operators.push(token);
	                break;
	                
	            case RPAREN:
	                // Pop until matching left parentheses
	                while (!operators.isEmpty() && operators.peek().type != Token.TokenType.LPAREN) {
	                    postfixTokens.add(operators.pop());
	                }
	                // With an extra ')' the stack is empty here, and ArrayDeque.pop throws
	                // NoSuchElementException rather than IllegalArgumentException.
	                operators.pop(); // Remove the LPAREN
	                break;
	                
	            default:
	                throw new IllegalArgumentException("Unexpected token in infixTokens: " + token.type);
	        }
	    }
	    
	    // Pop remaining operators
	    while (!operators.isEmpty()) {
	        Token op = operators.pop();
	        // Only an unmatched '(' can remain at this point, because ')' is never pushed.
	        if (op.type == Token.TokenType.LPAREN || op.type == Token.TokenType.RPAREN) {
	            throw new IllegalArgumentException("Unbalanced parentheses in expression");
	        }
	        postfixTokens.add(op);
	    }
	    
	    return postfixTokens;
	}
	
	/**
	 * Validates that the infix expression is consistent with the criteria map
	 * 
	 * @param infixExpression The infix notation expression. Eg : (1 and 2) or 3
	 * @param criteriaMap Map containing criteria with key being processing order
	 * @throws IllegalArgumentException if validation fails
	 */
	public static void validateExpression(String infixExpression, Map<Integer, Criteria> criteriaMap) {
	    if (infixExpression == null || infixExpression.trim().isEmpty()) {
	        throw new IllegalArgumentException("Expression cannot be null or empty");
	    }
	    
	    if (criteriaMap == null || criteriaMap.isEmpty()) {
	        throw new IllegalArgumentException("Criteria map cannot be null or empty");
	    }
	    
	    // Tokenize the expression to extract operands
	    List<Token> tokens = tokenize(infixExpression);
	    
	    // Extract all operands used in the expression
	    Set<Integer> operandsInExpression = new HashSet<>();
	    for (Token token : tokens) {
	        if (token.type == Token.TokenType.OPERAND) {
	            operandsInExpression.add(Integer.parseInt(token.value));
	        }
	    }
	    
	    // Check 1: All operands in expression exist in criteria map
	    for (Integer operand : operandsInExpression) {
	        if (!criteriaMap.containsKey(operand)) {
	            throw new IllegalArgumentException("Operand " + operand + " in expression not found in criteria map");
	        }
	    }
	    
	    // Check 2: All criteria in map are used in expression
	    for (Integer criteriaKey : criteriaMap.keySet()) {
	        if (!operandsInExpression.contains(criteriaKey)) {
	            throw new IllegalArgumentException("Criteria with key " + criteriaKey + " in map is not used in expression");
	        }
	    }
	    
	    // Check 3: Validate parentheses balance
	    int parenCount = 0;
	    // A running count catches a ')' that appears before its '(', such as ")1(", which a final
	    // total of zero would miss.
	    for (Token token : tokens) {
	        if (token.type == Token.TokenType.LPAREN) {
	            parenCount++;
	        } else if (token.type == Token.TokenType.RPAREN) {
	            parenCount--;
	            if (parenCount < 0) {
	                throw new IllegalArgumentException("Unbalanced parentheses: too many closing parentheses");
	            }
	        }
	    }
	    if (parenCount != 0) {
	        throw new IllegalArgumentException("Unbalanced parentheses: missing closing parentheses");
	    }
	    
	    // Check 4: Validate expression structure (basic syntax validation)
	    validateExpressionStructure(tokens);
	}
	
	/**
	 * Validates the structure of the expression (operator placement, etc.)
	 * 
	 * @param tokens List of tokens to validate
	 * @throws IllegalArgumentException if structure is invalid
	 */
	private static void validateExpressionStructure(List<Token> tokens) {
	    if (tokens.isEmpty()) {
	        throw new IllegalArgumentException("Expression cannot be empty");
	    }
	    
	    // Only adjacent pairs are inspected. Sequences such as "1(2)", "()" or "(and 1)" are not
	    // rejected here.
	    for (int i = 0; i < tokens.size(); i++) {
	        Token token = tokens.get(i);
	        
	        // Check for invalid operator placement
	        if (i == 0 && (token.isOperator() || token.type == Token.TokenType.RPAREN)) {
	            throw new IllegalArgumentException("Expression cannot start with operator or closing parenthesis");
	        }
	        
	        if (i == tokens.size() - 1 && (token.isOperator() || token.type == Token.TokenType.LPAREN)) {
	            throw new IllegalArgumentException("Expression cannot end with operator or opening parenthesis");
	        }
	        
	        // Check for consecutive operators
	        if (i < tokens.size() - 1) {
	            Token nextToken = tokens.get(i + 1);
	            if (token.isOperator() && nextToken.isOperator()) {
	                throw new IllegalArgumentException("Expression cannot have consecutive operators");
	            }
	            
	            // Check for operand followed by operand (missing operator)
	            if (token.type == Token.TokenType.OPERAND && nextToken.type == Token.TokenType.OPERAND) {
	                throw new IllegalArgumentException("Expression cannot have consecutive operands without an operator");
	            }
	        }
	    }
	}
	
	/**
	 * Builds a mapping between processing order to criteria
	 * 
	 * @param criteriaDetailsList Associated criteria
	 * 
	 * @return map of processing order to criteria
	 */
	private static Map<Integer, Criteria> buildCriteriaMap(List<ADSCriteriaDetails> criteriaDetailsList) {
		// Keys are the processing order, which is also the number users write in the expression.
		Map<Integer, Criteria> criteriaMap = new HashMap<>();
		for (int i = 0; i < criteriaDetailsList.size(); i++) {
			ADSCriteriaDetails details = criteriaDetailsList.get(i);
			criteriaMap.put(details.getProcessingOrder(), details.getCriteria());
		}
		
		return criteriaMap;
	}
	
	/**
	 * Represents a token in an expression with support for operands, operators, and parentheses.
	 * Handles precedence for 'and' and 'or' operations.
	 */
	static class Token {
		
		// Token type
	    private final TokenType type;
	    
	    // Token value (numeric value for OPERAND tokens, the type's name for others)
	    private final String value;
	    
	    /**
	     * Private constructor to enforce use of the factory methods
	     * 
	     * @param type The type of the token.
	     * @param value The value of the token.
	     */
	    private Token(TokenType type, String value) {
	        this.type = type;
	        this.value = value;
	    }
	    
	    static Token operand(int v) {
	    	// The value is stored as a decimal string, and readers parse it back with
	    	// Integer.parseInt.
	    	return new Token(TokenType.OPERAND, String.valueOf(v));
	    }
	    
	    static Token and() {
	    	return new Token(TokenType.AND, TokenType.AND.getName());
	    }
	    
	    static Token or() {
	    	return new Token(TokenType.OR, TokenType.OR.getName());
	    }
	    
	    static Token lParen() {
	    	return new Token(TokenType.LPAREN, TokenType.LPAREN.getName());
	    }
	    
	    static Token rParen() {
	    	return new Token(TokenType.RPAREN, TokenType.RPAREN.getName());
	    }
	    
	    /**
	     * Checks if this token is an operator (AND/OR).
	     * 
	     * @return true if this is an AND or OR token, false otherwise
	     */
	    public boolean isOperator() {
	        return this.type == TokenType.AND || this.type == TokenType.OR;
	    }
	    
	    /**
	     * Gets the precedence value for operator tokens.
	     * 
	     * @param token The token to get precedence for
	     * @return The precedence value (higher number = higher precedence)
	     *         AND has higher precedence than OR, parentheses have zero precedence
	     */
	    public static int precedence(Token token) {
	        // AND binds tighter than OR, so "1 or 2 and 3" means "1 or (2 and 3)". Parentheses
	        // return 0, and toPostfix stops popping at a '(' before it compares precedence.
	        if (token.type == TokenType.AND) return 2; // higher precedence
	        if (token.type == TokenType.OR) return 1;
	        return 0; // operand or parentheses
	    }
	    
	    /**
	     * Enum defining the possible types of tokens.
	     */
	    enum TokenType {
	        /**
	         * The OPERAND name is used as the prefix in serialized postfix. The AND and OR names
	         * are the literal words in both infix and serialized forms, so changing any of these
	         * alters both formats.
	         */
	        OPERAND("OPERAND"), // Numeric operands
	        AND("and"),         // Logical AND operator
	        OR("or"),           // Logical OR operator
	        LPAREN("("),       // Left parenthesis
	        RPAREN(")");       // Right parenthesis
	        
	        private final String name;
	        
	        private TokenType(String name) {
	        	this.name = name;
	        }
	        
	        public String getName() {
	        	return name;
	        }
	    }

	    @Override
	    public String toString() {
	        return "Token{" +
	                "type=" + type +
	                ", value='" + value + '\'' +
	                '}';
	    }
	}
	
}
