/*
 * The starter: runs the app the way its host does (README, "Start"). Robolectric creates the
 * application from the manifest; Host does the phone's part; the texts of the main screen are
 * printed and its screenshot is written to target/oclock-main.png.
 */
package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OclockHost {

	@Test
	public void start() throws Exception {
		Host.setUp();
		Activity main = Host.launch().get();
		System.out.println("== " + main.getTitle() + " ==");
		System.out.print(Host.texts(main.getWindow().getDecorView()));
		File png = new File("target/oclock-main.png");
		Host.screenshot(main, png);
		System.out.println("== screenshot: " + png.getPath() + " ==");
	}
}
