/*
 * Stand-in for Google Play services' Result (com.google.android.gms.common.api), written for this project:
 * what a PendingResult delivers.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
