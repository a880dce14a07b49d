/*
 * Converts one cell value given its whole row and shared arguments, and exposes any configured
 * arguments.
 */
package com.calvodex.ads.fw.table.converter;

import java.util.Map;

public interface DataConverter <E,T>
{
  T transform(T data, Map<E, T> previousData, Map<Object, Object> valueParams);

  Object[] getArguments();
}
