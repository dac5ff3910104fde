/*
 * Compile-only stand-in for Android's hidden ITelephony interface: it declares the one member
 * that PhoneStatusService calls. The build drops its class after compiling, so at run time the
 * host's own ITelephony is loaded, as on a phone.
 */
package com.android.internal.telephony;

public interface ITelephony {
	boolean endCall();
}
