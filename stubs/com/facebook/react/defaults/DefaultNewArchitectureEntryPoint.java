// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the framework can't run here.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static boolean fabricEnabled = true;

  private DefaultNewArchitectureEntryPoint() {}
}
