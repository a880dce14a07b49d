/*
 * Grammar of the search box query, e.g.
 *   severity = "error" AND (eventid = 4624 OR source contains "logon*")
 *   eventid contains [4624 TO 4634]
 *   "logon failure"
 * A criterion is "key comparator value"; a lone value searches the message. AND / OR join
 * expressions and keep the blanks around them, so the listeners can copy the operator text as is.
 *
 * Generate with: java -jar antlr4-4.13.2-complete.jar -package com.calvodex.ads.fw.common.antlr.searchquery.auto -listener -visitor SearchQuery.g4
 * and keep only SearchQueryParser.java and SearchQueryLexer.java (the listener and visitor files
 * beside them are kept as they are; the parser needs the listener/visitor options so that its
 * contexts call them).
 */
grammar SearchQuery;

query
    : expression (operator expression)* EOF
    ;

expression
    : leftPar expression (operator expression)* rightPar
    | rangeCriteria
    | regCriteria
    ;

regCriteria
    : key comparator value
    | defaultValue
    ;

rangeCriteria
    : rangeKey (CONTAINS | NOT_CONTAINS) LEFT_BRACKET rangeBound TO rangeBound RIGHT_BRACKET
    ;

rangeKey
    : WORD
    ;

rangeBound
    : NUMS
    | DOUBLE_QUOTED_VALUE
    | WORD
    ;

operator
    : AND
    | OR
    ;

leftPar
    : LEFT_PAR
    ;

rightPar
    : RIGHT_PAR
    ;

key
    : WORD
    ;

comparator
    : EQUALS
    | NOT_EQUALS
    | LESS_THAN_OR_EQUALS
    | GREATER_THAN_OR_EQUALS
    | LESS_THAN
    | GREATER_THAN
    | CONTAINS
    | NOT_CONTAINS
    ;

value
    : quotedValue
    | unQuotedValue
    ;

defaultValue
    : defaultQuotedValue
    | defaultUnQuotedValue
    ;

quotedValue
    : DOUBLE_QUOTED_VALUE
    ;

unQuotedValue
    : NUMS
    | WORD
    ;

defaultQuotedValue
    : DOUBLE_QUOTED_VALUE
    ;

defaultUnQuotedValue
    : NUMS
    | WORD
    ;

// AND / OR in any case, with the blanks around them as part of the token.
AND
    : BLANK+ [Aa] [Nn] [Dd] BLANK+
    ;

OR
    : BLANK+ [Oo] [Rr] BLANK+
    ;

// Range separator inside [ ], with the blanks around it.
TO
    : BLANK+ [Tt] [Oo] BLANK+
    ;

NOT_CONTAINS
    : 'not' BLANK* 'contains'
    ;

CONTAINS
    : 'contains'
    ;

EQUALS
    : '='
    ;

NOT_EQUALS
    : '!='
    ;

LESS_THAN_OR_EQUALS
    : '<='
    ;

GREATER_THAN_OR_EQUALS
    : '>='
    ;

LESS_THAN
    : '<'
    ;

GREATER_THAN
    : '>'
    ;

LEFT_PAR
    : '('
    ;

RIGHT_PAR
    : ')'
    ;

LEFT_BRACKET
    : '['
    ;

RIGHT_BRACKET
    : ']'
    ;

// Quoted text keeps its quotes; a backslash escapes the next character.
DOUBLE_QUOTED_VALUE
    : '"' ('\\' . | ~["\\])* '"'
    ;

NUMS
    : [0-9]+ ('.' [0-9]+)?
    ;

// Field names and unquoted values; may hold the wildcards * and ?.
WORD
    : ~[ \t\r\n"()[\]=!<>]+
    ;

WS
    : BLANK+ -> skip
    ;

fragment BLANK
    : [ \t\r\n]
    ;
