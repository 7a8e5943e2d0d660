package com.eg.ch.qos.logback.core.util;

/**
 * Gives the wait to use before each retry; each call may return a different value.
 */
public interface DelayStrategy {

  /** return next delay */
  public int nextDelay ();
}
