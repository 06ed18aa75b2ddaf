/*
 * Defines two custom permission name strings, each prefixed with the application ID, as constants.
 */
package com.soldavan.adhawk;

public final class Manifest {


  public static final class permission {
    public static final String C2D_MESSAGE = "com.soldavan.fyibeacon.permission.C2D_MESSAGE"
        ;
    public static final String MAPS_RECEIVE = "com.soldavan.fyibeacon.permission.MAPS_RECEIVE"
        ;
  }
}
