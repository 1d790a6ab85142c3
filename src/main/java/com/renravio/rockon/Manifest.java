/*
 * Holds the application's custom permission name as a string constant.
 */
package com.renravio.rockon;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.renravio.databass.permission.C2D_MESSAGE";
  }
}
