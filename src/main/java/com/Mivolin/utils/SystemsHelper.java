/*
 * Returns true on every call and examines no input.
 */
package com.Mivolin.utils;

public class SystemsHelper {
  
  public static boolean isThisSystemMy() {
    
    return true;
  }

}
