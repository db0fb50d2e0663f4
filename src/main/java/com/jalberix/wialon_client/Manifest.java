/*
 * Holds the app-specific C2D_MESSAGE permission name, prefixed with the application ID.
 */
package com.jalberix.wialon_client;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.example.fleet.mobilemaster.permission.C2D_MESSAGE";
  }
}
