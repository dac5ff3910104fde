/*
 * Forwards each connection-state broadcast to the OclockManagerActivity given at construction,
 * calling its UpdateConnectionState with the "state" extra.
 */
package com.ralbeto.oclock.ocklockbluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralbeto.oclock.oclockmanager.OclockManagerActivity;

/**
 * Hands the state that the Bluetooth service reports (0 disconnected, 1 connected, 2 waiting)
 * to the main screen.
 */
public class OclockManagerBTReceiver extends BroadcastReceiver {
	private final OclockManagerActivity mActivity;

	public OclockManagerBTReceiver(OclockManagerActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without "state" counts as 0, the disconnected state.
		mActivity.UpdateConnectionState(intent.getIntExtra("state", 0));
	}
}
