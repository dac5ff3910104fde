/*
 * Drives NLService directly through onNotificationPosted and onNotificationRemoved. After
 * Host.settle runs queued work, the test checks what Host.bt recorded as sent to the watch: a text
 * line with the id, ticker and content, plus the icon bytes. A dialer notification sends nothing,
 * and a removal sends a line with the id. Icons are checked by decoding the sent bytes and
 * comparing the width and one pixel with the expected bitmap.
 */
package com.ralbeto.oclock.client.notification;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.ralbeto.oclock.oclockmanager.R;

import host.BtServiceStandIn.Sent;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Notifications posted and removed reach the watch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NLServiceTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a notification record that uses the package as both package and op package, with no
	 * tag, this process's uid and user, and the current post time; the same shape serves for a
	 * removal.
	 */
	private static StatusBarNotification posted(String pkg, int id, Notification notification) {
		return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, notification,
				Process.myUserHandle(), null, System.currentTimeMillis());
	}

	/**
	 * The most recent entry Host.bt recorded; it fails with an index error if nothing has been
	 * sent yet.
	 */
	private static Sent lastSent() {
		return Host.bt.received.get(Host.bt.received.size() - 1);
	}

	@Test
	public void postedNotificationGoesWithItsIconDialerCallIsSkippedAndRemovalFollows()
			throws Exception {
		Host.setUp();
		NLService service = Robolectric.buildService(NLService.class).create().get();
		Notification mail = new Notification.Builder(app).setSmallIcon(R.drawable.ic_launcher)
				.setTicker("New mail").setContentText("Lunch at noon?").build();

		service.onNotificationPosted(posted(app.getPackageName(), 7, mail));
		Host.settle();
		assertEquals("com.ralbeto.oclock.client.notification.send", lastSent().client);
		assertEquals("NotificationPosted ,7;New mail;Lunch at noon?", lastSent().text());
		// The icon arrives as encoded bytes and is decoded, so its width and one pixel near the
		// left edge at mid height can be compared with the launcher bitmap.
		Bitmap icon = BitmapFactory.decodeByteArray(lastSent().icon, 0, lastSent().icon.length);
		Bitmap launcher = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_launcher);
		assertEquals(launcher.getWidth(), icon.getWidth());
		assertEquals(launcher.getPixel(2, launcher.getHeight() / 2), icon.getPixel(2, icon.getHeight() / 2));

		// An app whose icon cannot be loaded: the default app icon goes, not the last one sent.
		service.onNotificationPosted(posted("com.example.chat", 9, mail));
		Host.settle();
		assertEquals("NotificationPosted ,9;New mail;Lunch at noon?", lastSent().text());
		icon = BitmapFactory.decodeByteArray(lastSent().icon, 0, lastSent().icon.length);
		// The expected icon is the package manager's default activity icon, turned into a bitmap
		// by NLService's own drawableToBitmap and compared at its centre pixel.
		Bitmap fallback = NLService.drawableToBitmap(app.getPackageManager().getDefaultActivityIcon());
		assertEquals(fallback.getWidth(), icon.getWidth());
		assertEquals(fallback.getPixel(fallback.getWidth() / 2, fallback.getHeight() / 2),
				icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));

		// Counting the sends before the dialer notification shows that it adds nothing, which the
		// last entry could not show because it would still be the mail.
		int sent = Host.bt.received.size();
		Notification ringing = new Notification.Builder(app).setSmallIcon(R.drawable.ic_launcher)
				.setContentText("Incoming call").build();
		service.onNotificationPosted(posted("com.google.android.dialer", 8, ringing));
		Host.settle();
		assertEquals(sent, Host.bt.received.size());

		// A removal carries only the id, which follows "NotificationRemoved,".
		service.onNotificationRemoved(posted(app.getPackageName(), 7, mail));
		Host.settle();
		assertEquals("NotificationRemoved,7", lastSent().text());
	}
}
