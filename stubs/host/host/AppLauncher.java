// The start: Robolectric hosts the app here. Lets Robolectric create the manifest's Application
// (CyApp) and the launcher MainActivity against the replacement servers, idles until the CMS answers
// are stored, shows the screen again as a returning user sees it, and prints what it shows.
// Run by the README's start command; kept out of the default test run by its name.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.activities.main.MainActivity;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		awaitServers();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		SharedPreferences pref = activity.getSharedPreferences("Cyclassics2012_PREF", Context.MODE_PRIVATE);
		for (int i = 0; i < 1000 && !(pref.contains("JSON_MAIN_MENU") && pref.contains("JSON_PARAMETER")); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup menu = (ViewGroup) activity.findViewById(R.id.linearLayout_mainmenu_content);
		System.out.println("Hauptmenü:");
		for (int i = 0; i < menu.getChildCount(); i++) {
			TextView title = menu.getChildAt(i).findViewById(R.id.tv_indicator);
			System.out.println("  " + title.getText());
		}
		System.out.println("Notruf-Button aktiv: " + activity.findViewById(R.id.button_main_notruf).isEnabled());
	}

	/** Waits until the replacement servers, started in their own process, take connections. */
	public static void awaitServers() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("localhost", 80)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(50);
			}
		}
	}
}
