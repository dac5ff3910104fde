package com.ralbeto.oclock.phoneStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import host.BtServiceStandIn.Sent;
import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Call state to the watch, the watch's call commands and the phone-status screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStatusServiceTest {
	/**
	 * Prefix of every client name sent for a call change; assertSent appends the transition, such
	 * as IDLE_TO_RINGING.
	 */
	private static final String STATUS = "com.ralbeto.oclock.phoneStatus.";
	private final Context app = RuntimeEnvironment.getApplication();
	private TelephonyManager telephony;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		telephony = app.getSystemService(TelephonyManager.class);
	}

	private void call(int state, String number) throws Exception {
		shadowOf(telephony).setCallState(state, number);
		Host.settle();
	}

	/**
	 * With nothing received yet the index is -1 and get throws, so call this only after a send is
	 * expected.
	 */
	private static Sent lastSent() {
		return Host.bt.received.get(Host.bt.received.size() - 1);
	}

	private static void assertSent(String client, String text) {
		assertEquals(STATUS + client, lastSent().client);
		assertEquals(text, lastSent().text());
	}

	@Test
	public void callStateChangesReachTheWatchWithTheCallersNameAndPhoto() throws Exception {
		// A 96x96 red PNG becomes Alice's photo; the icon sent is 250 pixels wide, so it was
		// rescaled, and its centre pixel at 125,125 must still be red.
		Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		Host.contacts.addContact("Alice", "0912-345-678", png.toByteArray());
		Host.launch();

		// The stored number has dashes and this one has none; the lookup strips separators, so
		// both resolve to Alice.
		call(TelephonyManager.CALL_STATE_RINGING, "0912345678");
		assertSent("IDLE_TO_RINGING", "Alice\n0912345678");
		Bitmap icon = BitmapFactory.decodeByteArray(lastSent().icon, 0, lastSent().icon.length);
		assertEquals(250, icon.getWidth());
		assertEquals(Color.RED, icon.getPixel(125, 125));
		call(TelephonyManager.CALL_STATE_OFFHOOK, "0912345678");
		assertSent("RINGING_TO_OFFHOOK", "OFFHOOK");
		call(TelephonyManager.CALL_STATE_IDLE, "");
		assertSent("OFFHOOK_TO_IDLE", "IDLE");

		// An unknown number sends the text null as the name and an empty icon array rather than no
		// icon.
		call(TelephonyManager.CALL_STATE_RINGING, "0955000111");
		assertSent("IDLE_TO_RINGING", "null\n0955000111");
		assertEquals(0, lastSent().icon.length);
		// Ringing straight to idle is reported as a missed call; idle to off-hook with no ringing
		// is reported as an outgoing call.
		call(TelephonyManager.CALL_STATE_IDLE, "");
		assertSent("RINGING_TO_IDLE", "MISSED_CALL");
		call(TelephonyManager.CALL_STATE_OFFHOOK, "");
		assertSent("IDLE_TO_OFFHOOK", "OUTGOING CALL");
		// Clients are named after the previous and new state, so ringing after off-hook is
		// OFFHOOK_TO_RINGING, not IDLE_TO_RINGING.
		call(TelephonyManager.CALL_STATE_RINGING, "0912345678");
		assertSent("OFFHOOK_TO_RINGING", "Alice\n0912345678");
	}

	@Test
	public void watchAnswersAndMakesCalls() throws Exception {
		Host.launch();
		// The watch's answer command carries the bytes of "1"; the app answers with a media-button
		// broadcast holding the headset-hook key.
		app.sendBroadcast(new Intent("com.ralbeto.oclock.phoneCall.ansCall")
				.putExtra("data", "1".getBytes()));
		Host.settle();
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent button = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_BUTTON, button.getAction());
		KeyEvent key = button.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, key.getKeyCode());

		app.sendBroadcast(new Intent("com.ralbeto.oclock.phoneCall.makeTheCall")
				.putExtra("data", "0912345678".getBytes()));
		Host.settle();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:0912345678"), call.getData());
	}

	@Test
	public void phoneStatusScreenStartsTheService() throws Exception {
		// PhoneStatus is opened without launching the app, and the off-hook send below shows it
		// still started the service.
		Activity status = Host.open(new Intent(app, PhoneStatus.class)).get();
		assertEquals(app.getString(com.ralbeto.oclock.oclockmanager.R.string.hello) + "\n", Host.texts(status.findViewById(android.R.id.content)));
		call(TelephonyManager.CALL_STATE_OFFHOOK, "");
		assertSent("IDLE_TO_OFFHOOK", "OUTGOING CALL");
	}
}
