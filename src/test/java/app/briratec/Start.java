/*
 * One Robolectric test drives the app through AppRun: start, wait for the categories list, settle,
 * then walk the window's view tree depth-first to print its texts before the image is saved.
 * Native graphics mode gives the screenshot real pixels.
 */
package app.briratec;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Start example (README): starts the stand-in server, runs I7C_mainV2 past its splash to
 * Clasificados, prints the texts the home screen shows and saves it as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void home() throws Exception {
		I7C_mainV2 activity = AppRun.start(false);
		// This waits only until the list exists, not until it is shown.
		AppRun.waitFor("Clasificados", () -> activity.findViewById(R.id.cvCategoriesList) != null);
		AppRun.settle();
		System.out.println("Servidor: " + AppRun.server().url());
		print(activity.getWindow().getDecorView());
		System.out.println("Pantalla guardada en " + AppRun.screenshot(activity, "home").getPath());
	}

	private static void print(View v) {
		// isShown is false when any ancestor is hidden, so returning here skips whole hidden
		// subtrees.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
