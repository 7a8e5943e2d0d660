package com.eg.ch.qos.logback.core.rolling.helper;

import com.eg.ch.qos.logback.core.spi.ContextAware;

import java.util.Date;

/**
 * Instances of the <code>ArchiveRemover</code> interface remove files as
 * determined by the implementations.
 */
public interface ArchiveRemover extends ContextAware {

  /**
   * Sets how many archived periods to keep; files older than that become candidates for clean.
   */
  public void setMaxHistory(int maxHistory);

  /**
   * Remove files as determined by the implementation.
   *
   * @param now The present date
   */
  public void clean(Date now);
}
