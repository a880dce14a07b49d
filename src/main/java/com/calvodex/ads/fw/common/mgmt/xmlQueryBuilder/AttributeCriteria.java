/*
 * Builds an XPath predicate that compares one attribute against one or more values,
 * case-sensitively or not, joining several values with OR. Each value is quoted as an XPath
 * literal, choosing single quotes, double quotes or concat() based on which quotes the value
 * itself contains.
 */
package com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class AttributeCriteria implements XmlCriteria {
    private String attributeName;
    private List<String> attributeValue;
    private boolean caseSensitive;

    public AttributeCriteria(String attributeName, String attributeValue) {
        this(attributeName, attributeValue, true); // Default to case-sensitive
    }

    public AttributeCriteria(String attributeName, List<String> attributeValue) {
        this(attributeName, attributeValue, true); // Default to case-sensitive
    }

    public AttributeCriteria(String attributeName, String attributeValue, boolean caseSensitive) {
        this.attributeName = attributeName;
        this.attributeValue = new ArrayList<>();
        this.caseSensitive = caseSensitive;
        // A null single value leaves the list empty, and toXPathPredicate then returns "".
        if (attributeValue != null) {
            this.attributeValue.add(attributeValue);
        }
    }

    public AttributeCriteria(String attributeName, List<String> attributeValue, boolean caseSensitive) {
        this.attributeName = attributeName;
        // The list itself must not be null; its null entries are dropped and the kept values go
        // into a new list.
        this.attributeValue = attributeValue.stream()
                .filter(Objects::nonNull)  // Filter out any null values
                .collect(Collectors.toList());
        this.caseSensitive = caseSensitive;
    }

    public String toXPathPredicate() {
        // An empty predicate is what CombinedCriteria skips when it joins its parts.
        if (this.attributeValue.isEmpty()) {
            return "";
        } else if (this.attributeValue.size() == 1) {
            return generateComparison(this.attributeValue.get(0));
        }

        // To handle multiple values with OR logic
        StringBuilder sb = new StringBuilder();
        // Example: attribute "type" with values ["a","b"] gives "(@type='a' or @type='b')"; a
        // single value gives "@type='a'" with no parentheses.
        for (int i = 0; i < this.attributeValue.size(); i++) {
            sb.append(generateComparison(this.attributeValue.get(i)));
            if (i < this.attributeValue.size() - 1) {
                sb.append(" or ");
            }
        }

        return "(" + sb.toString() + ")"; // Enclose the condition in parenthesis to ensure correct precedence

    }

    private String generateComparison(String value) {
        // The case-insensitive form lowers only A–Z in the attribute through translate(), while
        // the value is lowered with Java's toLowerCase.
        if (this.caseSensitive) {
            return String.format("@%s=%s", this.attributeName, toXPathLiteral(value));
        } else {
            // Case-insensitive comparison
            return String.format("translate(@%s, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')=%s",
                    this.attributeName, toXPathLiteral(value.toLowerCase()));
        }
    }

    // Quotes a value as an XPath string literal so that quotes in it cannot break out of the predicate
    private static String toXPathLiteral(String value) {
        // Example: "abc" becomes 'abc', and "O'Neil" becomes "O'Neil" wrapped in double quotes.
        if (!value.contains("'")) {
            return "'" + value + "'";
        }
        if (!value.contains("\"")) {
            return "\"" + value + "\"";
        }
        // Example: a'b"c becomes concat('a',"'",'b"c'), with each single quote placed as its own
        // double-quoted piece.
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }
}
