/*
 * Walks I7C_mainV2's section navigation with the back key and checks where each press lands,
 * ending at the exit dialog. Helpers press back through onKeyDown, open menu items by their
 * position in mainContainer, and pick the n-th row of a list by type, because the lists mix rows
 * with dividers. Visits are checked through the hits recorded by the analytics tracker. The
 * web-page tests build WebViewLayoutMain from the intent the activity started, so the tap and the
 * page it opens are checked separately.
 */
package app.briratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.briratec.v2.views.AdsListRowV2;
import app.briratec.v2.views.CategoriesListRowV2;
import app.briratec.v2.views.MenuSDItemV2;
import app.briratec.v2.views.SubcategoriesListRowV2;

/** Back key through the sections, the exit dialog, visit tracking and the in-app web page. */
@RunWith(RobolectricTestRunner.class)
public class BackExitTest {

	private static void back(I7C_mainV2 a) {
		// onKeyDown is called on the activity itself, bypassing key dispatch, and settle then lets
		// the section change finish.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRun.settle();
	}

	private static void menu(I7C_mainV2 a, int index) {
		((MenuSDItemV2) ((ViewGroup) a.findViewById(R.id.mainContainer)).getChildAt(index)).getChildAt(0).performClick();
		AppRun.settle();
	}

	/** The tappable part of the n-th row of the list (the lists put dividers between their rows). */
	private static android.view.View row(I7C_mainV2 a, int list, Class<?> type, int n) {
		ViewGroup g = (ViewGroup) a.findViewById(list);
		for (int i = 0; i < g.getChildCount(); i++) {
			// n drops only for rows of the requested type, so dividers and other children are not
			// counted.
			if (type.isInstance(g.getChildAt(i)) && n-- == 0) {
				return ((ViewGroup) g.getChildAt(i)).getChildAt(0);
			}
		}
		throw new AssertionError("no row " + n);
	}

	private static int section(I7C_mainV2 a) {
		return a.getCurrentSectionFragment().getIdView();
	}

	private static boolean sent(I7C_mainV2 a, String category, String label) {
		// Any hit whose category and label both match counts, however many others were sent.
		for (Map<String, String> hit : a.analyticsTracker.hits) {
			if (category.equals(hit.get("category")) && label.equals(hit.get("label"))) {
				return true;
			}
		}
		return false;
	}

	private static AlertDialog exitDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d != null && d.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.exit_app_msg), shadowOf(d).getMessage().toString());
		return d;
	}

	@Test
	public void backWalksToParentsThenExitDialog() {
		I7C_mainV2 a = AppRun.start(false);
		AppRun.waitFor("Clasificados", () -> AppRun.shown(a.findViewById(R.id.cvCategoriesList)));
		// analyticsTracker can still be null right after start, so it is checked before its hits
		// are read.
		AppRun.waitFor("home visit", () -> a.analyticsTracker != null && sent(a, "visit_app", "visit home"));

		// Category -> subcategories; back -> categories
		row(a, R.id.cvCategoriesList, CategoriesListRowV2.class, 0).performClick();
		AppRun.waitFor("subcategories", () -> AppRun.shown(a.findViewById(R.id.scList)));
		assertTrue(sent(a, "visit_category", "Autos"));
		back(a);
		assertTrue(AppRun.shown(a.findViewById(R.id.cvCategoriesList)));

		// Subcategory -> ads list -> ad; back -> list; back -> the subcategories it came from
		row(a, R.id.cvCategoriesList, CategoriesListRowV2.class, 0).performClick();
		AppRun.waitFor("subcategories", () -> AppRun.shown(a.findViewById(R.id.scList)));
		row(a, R.id.scList, SubcategoriesListRowV2.class, 1).performClick();
		AppRun.waitFor("ads list", () -> AppRun.shown(a.findViewById(R.id.adsList)));
		assertTrue(sent(a, "visit_subcategory", "Autos usados"));
		row(a, R.id.adsList, AdsListRowV2.class, 0).performClick();
		AppRun.waitFor("ad", () -> AppRun.shown(a.findViewById(R.id.iavLabelTitle)));
		back(a);
		assertTrue(AppRun.shown(a.findViewById(R.id.adsList)));
		back(a);
		// Back from the ads list returns to the subcategories it came from, which still belong to
		// section 1.
		assertEquals(1, section(a));
		assertTrue(AppRun.shown(a.findViewById(R.id.scList)));
		back(a);

		// Search, Favourites and Ajustes go back to Clasificados
		menu(a, 1);
		// Menu positions 1, 2 and 4 open sections 2, 3 and 7, so positions and section ids differ.
		assertEquals(2, section(a));
		back(a);
		assertEquals(1, section(a));
		menu(a, 2);
		assertEquals(3, section(a));
		back(a);
		assertEquals(1, section(a));
		menu(a, 4);
		assertEquals(7, section(a));
		back(a);
		assertEquals(1, section(a));
		assertTrue(AppRun.shown(a.findViewById(R.id.cvCategoriesList)));

		// At the top: the exit dialog; "No" stays, "Sí" closes the app
		back(a);
		AlertDialog d = exitDialog();
		// Not cancelable, so only its buttons close it.
		assertFalse(shadowOf(d).isCancelable());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.settle();
		assertFalse(d.isShowing());
		// "No" only closes the dialog, and the activity keeps running.
		assertFalse(a.isFinishing());
		back(a);
		exitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void webPageFromBannerAndAdLinkLoadsAndBackCloses() throws Exception {
		I7C_mainV2 a = AppRun.start(false);
		AppRun.waitFor("Clasificados", () -> AppRun.shown(a.findViewById(R.id.cvCategoriesList)));
		// A link tapped in the banner opens the in-app web page
		WebView banner = (WebView) a.findViewById(R.id.publicidadWV);
		String link = "http://www.clasificados.example/promo.html";
		// A true result means the app takes the link itself and starts WebViewLayoutMain instead
		// of loading it in the banner.
		assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, link));
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewLayoutMain.class.getName(), page.getComponent().getClassName());
		// Throws when the activity is not declared in the manifest, so no assertion is needed.
		a.getPackageManager().getActivityInfo(page.getComponent(), 0); // declared in the manifest
		WebViewLayoutMain web = Robolectric.buildActivity(WebViewLayoutMain.class, page).setup().get();
		assertTrue(AppRun.shown(web.findViewById(R.id.wvlHeaderText)));
		assertEquals(link, shadowOf((WebView) web.findViewById(R.id.wvl_main)).getLastLoadedUrl());
		web.findViewById(R.id.wvlBtnBack).performClick();
		assertTrue(web.isFinishing());

		// The web link of an ad (the most viewed one has a site)
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.hsv_mainContainer)).getChildAt(0)).getChildAt(0).performClick();
		AppRun.waitFor("ad", () -> AppRun.shown(a.findViewById(R.id.iavContactWebContainer)));
		a.findViewById(R.id.iavContactWebContainer).performClick();
		page = shadowOf(a).getNextStartedActivity();
		// The url extra is the site of ad 106 in the server's data, the ad the first horizontal
		// item opened.
		assertEquals(AppRun.server().ads.get(106).url, page.getStringExtra("url"));
		web = Robolectric.buildActivity(WebViewLayoutMain.class, page).setup().get();
		assertEquals(page.getStringExtra("url"), shadowOf((WebView) web.findViewById(R.id.wvl_main)).getLastLoadedUrl());
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
	}

	@Test
	public void webPageWithoutUrlAndMessageLinkWithoutValue() {
		// Extras without a url: nothing loads and back closes the page
		WebViewLayoutMain web = Robolectric.buildActivity(WebViewLayoutMain.class, new Intent().putExtra("titulo", "Registro")).setup().get();
		// With no url extra nothing loads, and back still finishes the page.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
		// The registration's message link with no value shows nothing and the page stays
		web = Robolectric.buildActivity(WebViewLayoutMain.class, new Intent().putExtra("url", "http://portal.example/html/registro_movil.php")).setup().get();
		WebView wv = (WebView) web.findViewById(R.id.wvl_main);
		// The link is intercepted even with an empty msg value, yet no alert is shown and the page
		// stays open.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://portal.example/html/msg.php?msg"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(web.isFinishing());
	}
}
