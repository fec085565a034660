/*
 * Tests the favourites feature in both of its stores. For a remembered user the list lives in the
 * stub server's per-user set. Without a user it lives in a JSON file in the app's private
 * "favourites" directory. Ads are added from the most-viewed gallery and checked in the favourites
 * screen, where rows can be refreshed, opened and deleted. One test shows that a failed server
 * load leaves the feature usable. The helpers reach the menu, the gallery and the pull gesture
 * through the view tree, the same way the shared BrowseTest helpers do.
 */
package app.briratec;

import static app.briratec.BrowseTest.back;
import static app.briratec.BrowseTest.holds;
import static app.briratec.BrowseTest.rows;
import static app.briratec.BrowseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import app.briratec.v2.services.I7C_RequestHandler;
import app.briratec.v2.views.FavouritesListRowV2;
import app.briratec.v2.views.LoMasVistoGalleryRowV2;
import app.briratec.v2.views.MenuSDItemV2;
import stub.StubServer;

/** Favourites: on the server for a logged-in user, in the local file otherwise. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // rows measured with real fonts
public class FavouritesTest {

	/**
	 * Works on the live server set, so its seed contents are copied first and put back at the end.
	 */
	@Test
	public void favouritesOfALoggedInUser() throws Exception {
		StubServer s = AppRun.server();
		Set<Integer> favs = s.favourites.get("juan@mail.example"), seed = new LinkedHashSet<>(favs);
		// Ad 103 is taken out so that adding it from its view is a real addition; before is the
		// count without it.
		favs.remove(103);
		int before = favs.size();
		// A two-line title in one row checks that the row's date line still fits.
		s.ads.get(101).titulo = "LG Optimus para refacciones"; // two lines in its row
		I7C_mainV2 a = startAs("juan@mail.example", "secreto1");

		// Add the second most viewed ad (103) from its view; twice gives the duplicate message
		openMostViewed(a, 1);
		a.findViewById(R.id.iavBtnFavourite).performClick();
		AppRun.waitFor("added on the server", () -> favs.contains(103));
		AppRun.waitFor("confirmation", () -> "El anuncio se agregó a tus favoritos.".equals(ShadowToast.getTextOfLatestToast()));
		// The second tap on the same ad must be answered with the duplicate message, and nothing
		// is added.
		a.findViewById(R.id.iavBtnFavourite).performClick();
		AppRun.waitFor("duplicate", () -> "El anuncio ya está en tus favoritos.".equals(ShadowToast.getTextOfLatestToast()));
		back(a);

		// The list; pull-to-refresh shows what changed on the server meanwhile
		s.ads.get(106).status = 7; // suspended meanwhile: its row shows it is not available
		menu(a, 3);
		AppRun.waitFor("list", () -> rows(a, FavouritesListRowV2.class).size() == before + 1);
		s.ads.get(106).status = 1;
		assertEquals("Mis Favoritos - " + (before + 1) + " anuncios", text(a, R.id.fvLabelFavourites));
		for (FavouritesListRowV2 row : rows(a, FavouritesListRowV2.class)) {
			boolean down = row.findViewById(R.id.statusDownContainerFLR).getVisibility() == View.VISIBLE;
			// Only the row with that title shows its unavailable block; every other row must keep
			// it hidden.
			assertEquals(label(row, R.id.titleFLR).equals("Casa en Cumbres"), down);
			holds(row, R.id.dateFLR);
		}
		// Both changes are made on the server behind the app's back; only the pull-to-refresh can
		// bring them in, dropping one row.
		s.ads.get(101).titulo = "Ford Focus 2010";
		favs.remove(103);
		pull(a.findViewById(R.id.fv_SV));
		AppRun.waitFor("refreshed", () -> rows(a, FavouritesListRowV2.class).size() == before);

		// Open one: the ad view, and back to Favourites
		String title = label(row(a, 0), R.id.titleFLR);
		row(a, 0).findViewById(R.id.infoContainerFLR).performClick();
		AppRun.waitFor("ad", () -> AppRun.shown(a.findViewById(R.id.iavLabelTitle)));
		assertEquals(title, text(a, R.id.iavLabelTitle));
		back(a);
		// Back from the ad view must return to favourites, not to the categories.
		AppRun.waitFor("favourites again", () -> rows(a, FavouritesListRowV2.class).size() == before);

		// Delete it
		row(a, 0).findViewById(R.id.removeContainerFLR).performClick();
		// Deleting asks first, and the row goes only after the positive button; the server set
		// shrinks with it.
		yes();
		AppRun.waitFor("deleted", () -> rows(a, FavouritesListRowV2.class).size() == before - 1);
		assertEquals(before - 1, favs.size());
		assertEquals("El anuncio se quitó de tus favoritos.", ShadowToast.getTextOfLatestToast());
		back(a);
		assertTrue(AppRun.shown(a.findViewById(R.id.cvCategoriesList)));
		favs.addAll(seed);
	}

	@Test
	public void withoutUserTheyAreKeptInTheLocalFile() throws Exception {
		I7C_mainV2 a = AppRun.start(false);
		AppRun.waitFor("Clasificados", () -> a.findViewById(R.id.cvCategoriesList) != null);
		// The local store is this file; the test reads it raw to see which titles were written.
		File file = new File(a.getDir("favourites", Context.MODE_PRIVATE), "favouritesData.json");
		// none yet: a pull-to-refresh has nothing to load and stops at once
		menu(a, 3);
		PullToRefreshScrollView list = a.findViewById(R.id.fv_SV);
		// With no favourites stored, the refresh has nothing to load, so after settling the list
		// must not be left refreshing.
		pull(list);
		AppRun.settle();
		assertFalse(list.isRefreshing());
		back(a);
		// Adds the two most-viewed ads in turn. After each addition the file must already contain
		// that ad's title, and a second tap gives the duplicate message.
		for (int i = 0; i < 2; i++) {
			openMostViewed(a, i);
			String title = text(a, R.id.iavLabelTitle);
			a.findViewById(R.id.iavBtnFavourite).performClick();
			// the first one creates the file and is confirmed as well
			AppRun.waitFor("added", () -> "El anuncio se agregó a tus favoritos.".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(title));
			ShadowToast.reset();
			a.findViewById(R.id.iavBtnFavourite).performClick();
			AppRun.waitFor("duplicate", () -> "El anuncio ya está en tus favoritos.".equals(ShadowToast.getTextOfLatestToast()));
			back(a);
		}
		menu(a, 3);
		AppRun.waitFor("list from the file", () -> rows(a, FavouritesListRowV2.class).size() == 2);
		String gone = label(row(a, 0), R.id.titleFLR);
		row(a, 0).findViewById(R.id.removeContainerFLR).performClick();
		yes();
		AppRun.waitFor("deleted", () -> rows(a, FavouritesListRowV2.class).size() == 1);
		assertEquals("El anuncio se quitó de tus favoritos.", ShadowToast.getTextOfLatestToast());
		// After the delete, the removed title must be gone from the file, not just from the
		// screen.
		assertFalse(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(gone));
	}

	@Test
	public void aFailedLoadDoesNotLockFavourites() throws Exception {
		I7C_mainV2 a = startAs("juan@mail.example", "secreto1");
		String url = AppRun.server().url();
		// The first favourites load hits an unreachable server and must report an error with code
		// 3. The address is restored before the second attempt.
		System.setProperty("i7c.server", "http://127.0.0.1:1/"); // the server is out of reach
		try {
			menu(a, 3);
			AppRun.waitFor("failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("código 3"));
		} finally {
			System.setProperty("i7c.server", url);
		}
		back(a);
		menu(a, 3);
		AppRun.waitFor("list", () -> rows(a, FavouritesListRowV2.class).size() > 0);
		// The second open shows rows, and the handler's loading flag is clear, so the failure did
		// not leave a load marked as running.
		assertFalse(a.getFavouritesHandler().LOADING_FAVOURITES);
	}

	/** Starts with the session the app remembers in its preferences, and waits for its login. */
	private static I7C_mainV2 startAs(String username, String password) {
		// Writes a remembered login (flag, username, hashed password) before the activity starts,
		// so the app logs in on start-up. The method waits for both the user object and the
		// categories screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref_user_logged", Context.MODE_PRIVATE).edit()
				.putBoolean("user_logged", true).putString("user_username", username)
				.putString("user_passwd", I7C_RequestHandler.md5(password)).commit();
		I7C_mainV2 a = AppRun.start(false);
		AppRun.waitFor("login", () -> a.getDataProvider().getUser() != null);
		AppRun.waitFor("Clasificados", () -> AppRun.shown(a.findViewById(R.id.cvCategoriesList)));
		return a;
	}

	private static void openMostViewed(I7C_mainV2 a, int i) {
		rows(a, LoMasVistoGalleryRowV2.class).get(i).getChildAt(0).performClick();
		AppRun.waitFor("ad", () -> AppRun.shown(a.findViewById(R.id.iavLabelTitle)));
	}

	/**
	 * Clicks every menu item whose section id matches, then settles; section 3 opens favourites.
	 */
	static void menu(I7C_mainV2 a, int section) {
		List<MenuSDItemV2> items = new ArrayList<>();
		find(a.getWindow().getDecorView(), items);
		for (MenuSDItemV2 item : items) {
			if (item.getSection().getIdSectionMenu() == section) {
				item.getChildAt(0).performClick();
			}
		}
		AppRun.settle();
	}

	/**
	 * Does not look inside a menu item once found, so nested items are not collected.
	 */
	private static void find(View v, List<MenuSDItemV2> out) {
		if (v instanceof MenuSDItemV2) {
			out.add((MenuSDItemV2) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Drags the list down from its top and lets go, as a finger does to refresh it. */
	static void pull(View v) {
		// Touches at y 40, then moves from 50 to 440 in steps of 30 (fourteen moves) and lets go
		// at 440. That is a 400 px drag with event times growing alongside the distance.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 40, 0));
		for (int y = 50; y <= 440; y += 30) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 440, 0));
	}

	private static FavouritesListRowV2 row(I7C_mainV2 a, int i) {
		return rows(a, FavouritesListRowV2.class).get(i);
	}

	private static String label(View v, int id) {
		return ((android.widget.TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Confirms the latest alert dialog with its positive button and settles so the resulting
	 * request can finish.
	 */
	private static void yes() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
	}
}
