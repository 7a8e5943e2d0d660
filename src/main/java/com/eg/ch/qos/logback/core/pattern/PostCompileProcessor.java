/*
 * Hook given the head of a compiled converter chain to process.
 */
package com.eg.ch.qos.logback.core.pattern;

public interface PostCompileProcessor<E> {
  void process(Converter<E> head);
}
