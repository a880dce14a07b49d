/*
 * Turns a parsed search query into a filter string by appending fragments to a caller-supplied
 * StringBuilder as the ANTLR walker enters each node, so the output follows the tree's visit
 * order. Keys are lowercased. Comparators pass through getComparator, which switches to like or
 * not like for wildcard values on keys other than message. Values are lowercased and
 * double-quoted, except that message values keep their case and eventid values stay unquoted.
 */
package com.calvodex.ads.fw.common.antlr.searchquery.listener;

import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryBaseListener;
import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZLQueryGenerator extends SearchQueryBaseListener {

  private static final Logger LOGGER = Logger.getLogger(ZLQueryGenerator.class.getName());
  private static final String MESSAGE = "message";
  private static final String EVENT_ID = "eventid";
  private static final String LIKE = " like ";
  private static final String NOT_LIKE = " not like ";
  private static final String CONTAINS = " contains ";
  private static final String EQUALS = " = ";
  private static final String WS = " ";
  /**
   * Keys whose unquoted values are emitted bare; matched after lowercasing the key.
   */
  private static final Set<String> NUM_FIELDS = Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList(EVENT_ID))
  );
  /**
   * Handlers only ever append, so any text already in the builder stays in front of this walk's
   * output.
   */
  protected StringBuilder query;

  public ZLQueryGenerator(StringBuilder query) {
    this.query = query;
  }

  @Override
  public void enterRangeCriteria(SearchQueryParser.RangeCriteriaContext ctx){
    String key = ctx.rangeKey().getText();
    // The lower bound alone decides quoting for both bounds: if it is neither a number nor
    // double-quoted, key Time with bounds a and b gives ( time >= "a" and time <= "b" ).
    SearchQueryParser.RangeBoundContext lowerBoundContext = ctx.rangeBound(0);
    SearchQueryParser.RangeBoundContext upperBoundContext = ctx.rangeBound(1);
    String lowerBound;
    String upperBound;
    if(lowerBoundContext.NUMS() == null && lowerBoundContext.DOUBLE_QUOTED_VALUE() == null){
      lowerBound = "\"" + lowerBoundContext.getText() + "\"";
      upperBound = "\"" + upperBoundContext.getText() + "\"";
    }
    else{
      lowerBound = lowerBoundContext.getText();
      upperBound = upperBoundContext.getText();
    }
    query.append("( ");
    query.append(key.toLowerCase()).append(" >= ").append(lowerBound);
    query.append(" and ");
    query.append(key.toLowerCase()).append(" <= ").append(upperBound);
    query.append(" )");
  }

  @Override
  public void enterKey(SearchQueryParser.KeyContext ctx) {
    query.append(ctx.getText().toLowerCase());
  }

  @Override
  public void enterComparator(SearchQueryParser.ComparatorContext ctx) {
    // Reads siblings by position, taking child 0 of the parent as the key and child 2 as the
    // value; Host != web* gives " not like ".
    final String value = ctx.getParent().getChild(2).getText();
    final String key = ctx.getParent().getChild(0).getText().toLowerCase();
    query.append(getComparator(value, ctx.getText(), key));
  }

  @Override
  public void enterUnQuotedValue(SearchQueryParser.UnQuotedValueContext ctx) {
    // The key is child 0 of the grandparent, so eventid=42 appends 42 while Host=Web01 appends
    // "web01".
    String del = NUM_FIELDS.contains(ctx.getParent().getParent().getChild(0).getText().toLowerCase()) ? "" : "\"";
    final String key = ctx.getParent().getParent().getChild(0).getText();

    if (!MESSAGE.equals(key.toLowerCase())) {
      query.append(del).append(ctx.getText().toLowerCase()).append(del);
    }
    else {
      query.append(del).append(ctx.getText()).append(del);
    }
  }

  @Override
  public void enterQuotedValue(SearchQueryParser.QuotedValueContext ctx) {
    final String key = ctx.getParent().getParent().getChild(0).getText();
    // Quoted text already carries its quotes, so only the case changes.
    if (!MESSAGE.equals(key.toLowerCase())) {
      query.append(ctx.getText().toLowerCase());
    }
    else {
      query.append(ctx.getText());
    }
  }

  @Override
  public void enterOperator(SearchQueryParser.OperatorContext ctx) {
    query.append(ctx.getText());
  }

  @Override
  public void enterDefaultQuotedValue(SearchQueryParser.DefaultQuotedValueContext ctx) {
    final String value = ctx.getText();
    // The key is MESSAGE here, so getComparator returns EQUALS unchanged and the value keeps its
    // own quotes.
    query.append(MESSAGE).append(WS)
        .append(getComparator(value, EQUALS, MESSAGE)).append(WS).append(value);
  }

  @Override
  public void enterDefaultUnQuotedValue(SearchQueryParser.DefaultUnQuotedValueContext ctx) {
    final String value = ctx.getText();
    // Unlike the quoted default, this value gets wrapped in double quotes.
    query.append(MESSAGE).append(WS)
        .append(getComparator(value, EQUALS, MESSAGE)).append(WS).append("\"").append(ctx.getText()).append("\"");
  }

  @Override
  public void enterLeftPar(SearchQueryParser.LeftParContext ctx) {
    query.append(ctx.getText());
  }

  @Override
  public void enterRightPar(SearchQueryParser.RightParContext ctx) {
    query.append(ctx.getText());
  }

  /**
   * A * or ? in the value selects like, or not like when the given comparator contains !=, and is
   * logged at SEVERE; every message key and every value without wildcards gets defaultComp back.
   */
  private String getComparator(String value, String defaultComp, String key) {
    final String comparator;
    if (!MESSAGE.equals(key)) {
      if (value.contains("*") || value.contains("?")) {
        LOGGER.log(Level.SEVERE,"defaultComp.contains(\"!=\") = {0}",defaultComp.contains("!="));
        if (!defaultComp.contains("!=")) {
          return LIKE;
        } else {
          // This constant has a trailing space, like LIKE.
          return NOT_LIKE;
        }
      } else {
        return defaultComp;
      }
    }
    return defaultComp;
  }

}
