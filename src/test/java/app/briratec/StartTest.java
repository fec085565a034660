package app.briratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import app.briratec.v2.services.I7C_RequestHandler;
import app.briratec.v2.views.MenuSDItemV2;
import stub.StubServer;

/** Start job: splash, first run, Clasificados from the server or the stored file, menu panel. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * This is the path the offline start reads from. getDir creates the directory when it is
	 * missing, so only the file's existence or length shows whether the app wrote it.
	 */
	private static File homeFile() {
		return new File(RuntimeEnvironment.getApplication().getDir("offline_files", Context.MODE_PRIVATE), "homeData.json");
	}

	/** The panel slides as frames are drawn: a frame's scroll step, then the menu icon it leaves. */
	private static int slid(SlidingUpPanelLayout panel, ImageView handler) {
		// Each call advances the panel's scroller by one step. The waitFor loops keep calling this
		// until the handler icon changes.
		panel.computeScroll();
		// The Robolectric shadow records which drawable resource was set, so icons are compared by
		// resource id.
		return shadowOf(handler.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstRunLoginThenClasificadosThenStoredHomeOffline() throws Exception {
		I7C_mainV2 first = AppRun.start(true);
		AppRun.waitFor("login", () -> AppRun.shown(first.findViewById(R.id.lv_btnLogin)));
		assertEquals(6, first.getCurrentSectionFragment().getIdView());
		first.finish();

		// Next start: Clasificados with the server's categories, counts and most viewed ads
		I7C_mainV2 next = AppRun.start(true);
		AppRun.waitFor("Clasificados", () -> AppRun.shown(next.findViewById(R.id.cvCategoriesList)));
		StubServer server = AppRun.server();
		ViewGroup cats = (ViewGroup) next.findViewById(R.id.cvCategoriesList);
		ViewGroup lmv = (ViewGroup) next.findViewById(R.id.hsv_mainContainer);
		String[] names = { "Autos", "Inmuebles", "Empleos" };
		// The check is >= because children without a labelCLR may sit in the list, and the loop
		// skips them.
		assertTrue(cats.getChildCount() >= names.length);
		int row = 0;
		for (int i = 0; i < cats.getChildCount() && row < names.length; i++) {
			TextView label = (TextView) cats.getChildAt(i).findViewById(R.id.labelCLR);
			if (label == null) {
				continue;
			}
			// Category ids are 1-based in the order of names: Autos is 1, Inmuebles 2, Empleos 3.
			final int cat = row + 1;
			// Only ads with status 1 or 2 count. For example, three ads in category 1, two with
			// status 1 and one with status 3, must show "(2)".
			long n = server.ads.values().stream().filter(a -> a.idCategoria == cat && (a.status == 1 || a.status == 2)).count();
			assertEquals(names[row], label.getText().toString());
			assertEquals("(" + n + ")", ((TextView) cats.getChildAt(i).findViewById(R.id.cantAnunciosCLR)).getText().toString());
			row++;
		}
		assertEquals(names.length, row);
		assertEquals(6, lmv.getChildCount());

		// Pull-to-refresh loads it again, and the new banner takes the old one's place
		ViewGroup banner = (ViewGroup) next.findViewById(R.id.publicidadContainer);
		// The count is taken before the refresh. An equal count afterwards means the new banner
		// replaced the old one instead of being added beside it.
		int shown = banner.getChildCount();
		PullToRefreshScrollView home = (PullToRefreshScrollView) next.findViewById(R.id.hv_mainSV);
		FavouritesTest.pull(home);
		assertTrue(home.isRefreshing());
		AppRun.waitFor("refreshed", () -> !home.isRefreshing());
		assertEquals(shown, banner.getChildCount());

		// The home data is stored; without network the next start shows it from the file
		AppRun.waitFor("homeData.json", () -> homeFile().length() > 0);
		assertTrue(new JSONObject(new String(java.nio.file.Files.readAllBytes(homeFile().toPath()), "UTF-8")).has("categorias"));
		next.finish();
		// The activity is finished before going offline, so the third start can only fill the list
		// from the stored file.
		AppRun.setOnline(false);
		I7C_mainV2 offline = AppRun.start(true);
		AppRun.waitFor("Clasificados offline", () -> AppRun.shown(offline.findViewById(R.id.cvCategoriesList)));
		assertEquals(str(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
		ViewGroup offCats = (ViewGroup) offline.findViewById(R.id.cvCategoriesList);
		assertEquals(cats.getChildCount(), offCats.getChildCount());
	}

	@Test
	public void offlineWithoutStoredFileShowsError() {
		AppRun.setOnline(false);
		I7C_mainV2 activity = AppRun.start(false);
		AppRun.settle();
		// Nothing has been stored in this test, so the app must stay on the loading image with no
		// section.
		assertFalse(homeFile().exists());
		assertEquals(str(R.string.error_no_internet_2), ShadowToast.getTextOfLatestToast());
		assertTrue(AppRun.shown(activity.findViewById(R.id.ilv_loadingIV)));
		assertEquals(null, activity.getCurrentSectionFragment());
	}

	@Test
	public void leavingWhileHomeLoadsLoadsItAgainOnReturn() {
		// Left during the splash, then while the home request runs
		for (boolean inSplash : new boolean[] { true, false }) {
			ActivityController<I7C_mainV2> c = AppRun.launch(false);
			if (!inSplash) {
				ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the splash ends, the home request starts
			}
			// After stop and saveInstanceState, the 3-second idle lets timers set before leaving
			// run while the activity is stopped.
			c.pause().stop().saveInstanceState(new Bundle());
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			AppRun.settle();
			// The same controller is restarted, not relaunched, so the activity must resume the
			// interrupted load itself.
			I7C_mainV2 activity = c.restart().start().resume().get();
			AppRun.waitFor("Clasificados", () -> AppRun.shown(activity.findViewById(R.id.cvCategoriesList)));
			assertTrue(((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).isSlidingEnabled());
		}
	}

	/**
	 * The login is written with commit(), which writes synchronously, so the app finds it at
	 * launch. The password is stored already passed through I7C_RequestHandler.md5.
	 */
	@Test
	public void menuPanelOpensEachSection() {
		// A user remembered from an earlier session (MyAds opens for a logged user)
		RuntimeEnvironment.getApplication().getSharedPreferences("pref_user_logged", Context.MODE_PRIVATE).edit()
				.putBoolean("user_logged", true).putString("user_username", "juan@mail.example")
				.putString("user_passwd", I7C_RequestHandler.md5("secreto1")).commit();
		// The menu is locked during the splash, then unlocked with Clasificados
		I7C_mainV2 activity = AppRun.launch(false).get();
		SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
		assertFalse(panel.isSlidingEnabled());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		AppRun.waitFor("Clasificados", () -> AppRun.shown(activity.findViewById(R.id.cvCategoriesList)));
		assertTrue(panel.isSlidingEnabled());
		AppRun.waitFor("user", () -> activity.getDataProvider().getUser() != null);
		ImageView handler = (ImageView) activity.findViewById(R.id.menuHandler);
		ViewGroup items = (ViewGroup) activity.findViewById(R.id.mainContainer);
		// The five items pair in order with sections 1, 2, 3, 4 and 7, each with a view that only
		// its section shows.
		assertEquals(5, items.getChildCount());
		int[] sections = { 1, 2, 3, 4, 7 };
		int[] shows = { R.id.cvCategoriesList, R.id.sv_searchET, R.id.fvLabelFavourites, R.id.mahv_btnAddNewAd, R.id.cnfvHeaderText };
		// The loop goes backwards, from section 7 to section 1, so Clasificados, already open at
		// start, is chosen last, after other sections have replaced it.
		for (int i = sections.length - 1; i >= 0; i--) {
			handler.performClick();
			AppRun.waitFor("panel open", () -> slid(panel, handler) == R.drawable.icon_barra_menu_close);
			MenuSDItemV2 item = (MenuSDItemV2) items.getChildAt(i);
			item.getChildAt(0).performClick();
			final int shown = shows[i];
			AppRun.waitFor("section " + sections[i], () -> AppRun.shown(activity.findViewById(shown)));
			assertEquals(sections[i], activity.getCurrentSectionFragment().getIdView());
			assertTrue(item.getSection().isSelected());
			AppRun.waitFor("panel closed", () -> slid(panel, handler) == R.drawable.icon_barra_menu_open);
		}
	}
}
