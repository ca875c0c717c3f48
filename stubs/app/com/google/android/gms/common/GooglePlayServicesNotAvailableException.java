/* Stand-in for a Google Play services exception (an ad service that can't be had here). */
package com.google.android.gms.common;

/**
 * Unlike the library's, it carries no errorCode field.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
