/*
 * Base for block states, where each state is named by a text that drives equals, hashCode and
 * toString. Every operation except the abstract exit hooks and blockPath throws
 * UnsupportedOperationException unless a subclass overrides it, so a state supports only what it
 * implements. Transitions call beforeExit, afterExit and init in the order set by
 * DRBlockStateFacade.moveTo.
 */
package com.calvodex.adap.dataengine.xnode.datarepository;

import org.apache.lucene.index.IndexWriter;

public abstract class DRBlockState {
  private String stateText;

  public DRBlockState(String stateText) {
    this.stateText = stateText;
  }

  /**
   * Does nothing by default; receives the state being left, or null when this is the block's first
   * state.
   */
  protected void init(DRBlockState oldState) throws Exception {

  }

  protected DRBlockState moveTo(DRBlockState newState) throws Exception {
    throw new UnsupportedOperationException("moveTo operation not supported for state : " + stateText + "!");
  }

  protected IndexWriter indexWriter() throws Exception {
    throw new UnsupportedOperationException("getIndexWriter operation not supported for state : " + stateText + "!");
  }

  protected void commitIndexWriter() throws Exception {
    throw new UnsupportedOperationException("commitIndexWriter operation not supported for state : " + stateText + "!");
  }

  protected void closeIndexWriter() throws Exception {
    throw new UnsupportedOperationException("closeIndexWriter operation not supported for state : " + stateText + "!");
  }

  protected int docCount() throws Exception {
    throw new UnsupportedOperationException("docCount operation not supported for state : " + stateText + "!");
  }

  protected void mergeIndex() throws Exception {
    throw new UnsupportedOperationException("merge operation not supported for state : " + stateText + "!");
  }

  protected abstract void beforeExit(DRBlockState newState) throws Exception;

  protected abstract void afterExit(DRBlockState newState) throws Exception;

  protected abstract String blockPath();

  /**
   * Compares state texts ignoring case, so states named "HOT" and "hot" are equal.
   */
  public boolean equals(Object stateType) {
    if (stateType instanceof DRBlockState) {
      return this.stateText.equalsIgnoreCase(((DRBlockState) stateType).stateText);
    }
    else {
      return false;
    }
  }

  public int hashCode() {
    return this.stateText == null ? 0 : this.stateText.hashCode();
  }


  public String toString() {
    return stateText;
  }
}
