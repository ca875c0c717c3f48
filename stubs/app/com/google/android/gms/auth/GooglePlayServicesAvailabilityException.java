/* Stand-in for a Google Play services exception (an ad service that can't be had here). */
package com.google.android.gms.auth;

/**
 * Unlike the library's, it carries no connection status code.
 */
public class GooglePlayServicesAvailabilityException extends Exception {
}
