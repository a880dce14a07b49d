/*
 * Grammar of naming-format expressions, e.g.
 *   lower(left({givenName}, 1)) + '.' + lower({sn})
 *   ({initials} == null) ? upper({sn}) : {initials}
 *   increment({sAMAccountName}, 1)
 * {name} is an attribute value, 'text' is literal text, + joins strings, and a ternary takes a
 * parenthesized relation. Every function is name(param, ...).
 *
 * Generate with: java -jar antlr4-4.13.2-complete.jar -package com.calvodex.ads.fw.common.templates.namingformat.expressionparser.g4 -listener -visitor Expression.g4
 * and keep only ExpressionParser.java and ExpressionLexer.java (the listener and visitor files
 * beside them are kept as they are; the parser needs the listener/visitor options so that its
 * contexts call them).
 */
grammar Expression;

@lexer::members {
    /** True when, after blanks, the next input is the null literal. */
    private boolean nullFollows() {
        int i = 1;
        while (_input.LA(i) == ' ' || _input.LA(i) == '\t' || _input.LA(i) == '\r' || _input.LA(i) == '\n') {
            i++;
        }
        return _input.LA(i) == 'n' && _input.LA(i + 1) == 'u' && _input.LA(i + 2) == 'l' && _input.LA(i + 3) == 'l';
    }
}

expression
    : param EOF
    ;

param
    : stringParam                                   # stringExpression
    | integerParam                                  # integerExpression
    | concatenation                                 # concatenationExpression
    ;

stringParam
    : stringFunction                                # stringFunctionParam
    | lParen stringParam rParen                     # paranthrizedStringFunctionParam
    | ternaryOperation                              # stringTernary
    | lParen concatenation rParen                   # stringConcatenation
    | LDAP_ATTRIBUTE                                # ldapAttributes
    | PLAIN_TEXT                                    # plainText
    ;

integerParam
    : integerFunction                               # integerFunctionParam
    | ternaryOperation                              # integerTernary
    | LDAP_ATTRIBUTE                                # ldapIntegerAttributes
    | INTEGER                                       # integer
    ;

stringFunction
    : substring                                     # substringFunction
    | substringAfter                                # substringAfterFunction
    | substringBefore                               # substringBeforeFunction
    | retrieveWord                                  # retrieveWordFunction
    | left                                          # leftFunction
    | right                                         # rightFunction
    | upper                                         # upperFunction
    | lower                                         # lowerFunction
    | append                                        # appendFunction
    | join                                          # joinFunction
    | replace                                       # replaceFunction
    | replaceFirst                                  # replaceFirstFunction
    | replaceLast                                   # replaceLastFunction
    | trimSpaces                                    # trimSpacesFunction
    | strip                                         # stripFunction
    | randomString                                  # randomStringFunction
    | capitalize                                    # capitalizeFunction
    | increment                                     # incrementFunction
    | now                                           # timeNowFunction
    ;

substring
    : SUBSTRING lParen stringFunctionParams comma integerParam comma integerParam rParen
    ;

substringAfter
    : SUBSTRING_AFTER lParen stringFunctionParams rParen
    ;

substringBefore
    : SUBSTRING_BEFORE lParen stringFunctionParams rParen
    ;

retrieveWord
    : RETRIEVE_WORD lParen stringFunctionParams comma integerParam rParen
    ;

left
    : LEFT lParen stringFunctionParams comma integerParam rParen
    ;

right
    : RIGHT lParen stringFunctionParams comma integerParam rParen
    ;

upper
    : UPPER lParen stringFunctionParams rParen
    ;

lower
    : LOWER lParen stringFunctionParams rParen
    ;

append
    : APPEND lParen stringFunctionParams rParen
    ;

join
    : JOIN lParen stringParam (comma stringParam)* rParen
    ;

replace
    : REPLACE lParen stringFunctionParams rParen
    ;

replaceFirst
    : REPLACE_FIRST lParen stringFunctionParams rParen
    ;

replaceLast
    : REPLACE_LAST lParen stringFunctionParams rParen
    ;

trimSpaces
    : TRIM_SPACES lParen stringFunctionParams rParen
    ;

strip
    : STRIP lParen stringFunctionParams rParen
    ;

// randomString(length, lowercase, uppercase, digits, special characters, characters to leave out)
randomString
    : RANDOM_STRING lParen integerParam comma integerParam comma integerParam comma integerParam comma integerParam comma stringParam rParen
    ;

capitalize
    : CAPITALIZE lParen stringFunctionParams rParen
    ;

increment
    : INCREMENT lParen stringParam (comma integerParam)? rParen
    ;

// now(), now(zone) or now(zone, format)
now
    : NOW lParen stringFunctionParams? rParen
    ;

stringFunctionParams
    : stringParam (comma stringParam)*
    ;

lParen
    : LPAREN
    ;

rParen
    : RPAREN
    ;

comma
    : COMMA
    ;

// A string-valued function used where a number is expected, e.g. left('12345', retrieveWord({x}, 1)).
integerFunction
    : stringFunction
    ;

concatenation
    : stringParam (PLUS stringParam)+
    ;

relationOperation
    : stringParam CONDITIONALS stringParam          # stringRelationParam
    | concatenation CONDITIONALS concatenation      # stringRelationParam
    | integerParam CONDITIONALS integerParam        # integerRelationParam
    | stringParam COMPARISON NULL                   # nullComparisonParam
    | integerParam COMPARISON NULL                  # nullComparisonParam
    ;

ternaryOperation
    : lParen relationOperation rParen QUESTION param COLON param
    ;

SUBSTRING_AFTER : 'substringAfter' ;
SUBSTRING_BEFORE : 'substringBefore' ;
SUBSTRING : 'substring' ;
RETRIEVE_WORD : 'retrieveWord' ;
LEFT : 'left' ;
RIGHT : 'right' ;
UPPER : 'upper' ;
LOWER : 'lower' ;
APPEND : 'append' ;
JOIN : 'join' ;
REPLACE_FIRST : 'replaceFirst' ;
REPLACE_LAST : 'replaceLast' ;
REPLACE : 'replace' ;
TRIM_SPACES : 'trimSpaces' ;
STRIP : 'strip' ;
RANDOM_STRING : 'randomString' ;
CAPITALIZE : 'capitalize' ;
INCREMENT : 'increment' ;
NOW : 'now' ;
NULL : 'null' ;

// == and != before the null literal compare with null; everywhere else they compare values.
COMPARISON
    : ('==' | '!=') {nullFollows()}?
    ;

CONDITIONALS
    : '==' | '!=' | '<>' | '>=' | '<=' | '>' | '<'
    ;

LPAREN : '(' ;
RPAREN : ')' ;
COMMA : ',' ;
PLUS : '+' ;
QUESTION : '?' ;
COLON : ':' ;

// {attributeName}
LDAP_ATTRIBUTE
    : '{' ~[{}\r\n]+ '}'
    ;

// 'literal text'
PLAIN_TEXT
    : '\'' ~'\''* '\''
    ;

INTEGER
    : '-'? [0-9]+
    ;

WS
    : [ \t\r\n]+ -> skip
    ;
