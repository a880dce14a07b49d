/*
 * Wraps the block's current state so the block keeps one object while the real state changes.
 * moveTo calls beforeExit on the old state, switches to the new one, calls afterExit on the old
 * one and then init on the new one. The constructor initializes the first state with a null
 * previous state.
 */
package com.calvodex.adap.dataengine.xnode.datarepository;

public class DRBlockStateFacade extends DRBlockState {
  private DRBlockState state;

  public DRBlockStateFacade(DRBlockState state) throws Exception {
    super(state.toString());

    this.state = state;
    this.state.init(null);
  }

  protected DRBlockState state() {
    return state;
  }

  protected String blockPath() {
    return state.blockPath();
  }

  /**
   * The facade is never itself a transition target, so its own hooks refuse to run.
   */
  protected void init(DRBlockState oldState) throws Exception {
    throw new UnsupportedOperationException("init operation not supported for DRBockState!");
  }

  protected void beforeExit(DRBlockState newState) throws Exception {
    throw new UnsupportedOperationException("beforeExit operation not supported for DRBockState!");
  }

  protected void afterExit(DRBlockState newState) throws Exception {
    throw new UnsupportedOperationException("afterExit operation not supported for DRBockState!");
  }

  protected DRBlockState moveTo(DRBlockState newState) throws Exception {
    DRBlockState oldState = this.state;

    // If beforeExit throws, the switch never happens and the old state stays current.
    oldState.beforeExit(newState);

    state = newState;
    oldState.afterExit(newState);

    state.init(oldState);
    return state;
  }

  public String toString() {
    return state.toString();
  }
}
