package com.zenlelin.toolkit.util;

/**
 * Has no methods; instances are passed to the native API's add and remove listener calls.
 */
public interface GlobalMouseListener
{
  // marker interface for global mouse listeners
}
