/*
 * Outcome of a filter check: whether delivery may go on and, for a rejection, the reason text.
 */
package com.dravivan.pigeons.distribute.service.filter;

public class FilterResult {

  /**
   * A bare new instance defaults to false, so only doContinue or the setter marks a pass.
   */
  private boolean canContinue;
  private String message;

  public boolean isCanContinue() {
    return canContinue;
  }

  public void setCanContinue(boolean canContinue) {
    this.canContinue = canContinue;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public static FilterResult doContinue() {
    FilterResult filterResult = new FilterResult();
    filterResult.canContinue = true;
    return filterResult;
  }

  public static FilterResult doReject(String message) {
    FilterResult filterResult = new FilterResult();
    filterResult.canContinue = false;
    filterResult.message = message;
    return filterResult;
  }

}
