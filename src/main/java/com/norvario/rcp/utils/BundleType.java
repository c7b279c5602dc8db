/*
 * String codes stored under the "Type" extra by BundleBuilder.
 */
package com.norvario.rcp.utils;

public class BundleType {
  public static final String NORMAL="0";
  public static final String PUSH="1";
}
