/*
 * The host's part of a run, the way a phone does it: it registers the Bluetooth-service and
 * contacts stand-ins, starts the weather-server stand-in, turns Bluetooth on, launches the app
 * from its launcher entry, creates the services that the app asks to start, and delivers
 * activity results. Used by the starter (OclockHost) and by the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public final class Host {
	public static BtServiceStandIn bt;
	public static ContactsStandIn contacts;
	private static final Map<String, ServiceController<? extends Service>> services =
			new HashMap<String, ServiceController<? extends Service>>();
	private static int startId;

	public static void setUp() throws Exception {
		WeatherServerStandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		bt = BtServiceStandIn.register(app);
		contacts = Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
		services.clear();
	}

	/** Launches the app's launcher activity and lets it settle. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return open(launcher);
	}

	/** Creates, starts and resumes the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> open(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
				intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent)
				.setup();
		settle();
		return controller;
	}

	/** Opens the activity that `from` started last (for a result or not). */
	public static ActivityController<? extends Activity> openNext(Activity from)
			throws Exception {
		ShadowActivity shadow = shadowOf(from);
		ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
		Intent intent = shadow.getNextStartedActivity();
		return open(forResult != null ? forResult.intent : intent);
	}

	/** Hands the result of the finished activity back to the one that started it. */
	public static void returnResult(Activity caller, Activity finished) throws Exception {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		settle();
	}

	/** Delivers what is posted to the main thread and creates the services asked for. */
	public static void settle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				startService(intent);
			}
		} while (!shadowOf(Looper.getMainLooper()).isIdle());
	}

	@SuppressWarnings("unchecked")
	private static void startService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			controller = Robolectric.buildService(
					(Class<? extends Service>) Class.forName(name), intent).create();
			services.put(name, controller);
		}
		// Flags are always 0, where Android passes START_FLAG_REDELIVERY or START_FLAG_RETRY for a
		// redelivered or retried start.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/** Settles until the condition holds, for work that the app does on its own threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		settle();
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("timed out");
			}
			Thread.sleep(20);
			settle();
		}
	}

	/** The texts that the view and its children show, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
