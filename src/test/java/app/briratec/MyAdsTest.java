/*
 * Tests the "My Ads" screen for a user remembered in the preferences, and its dialog offering
 * login or registration when there is no user. The list shows the user's ads newest first, with a
 * status label each, and can be refreshed, opened, republished and deleted. A stored copy is shown
 * while offline. The list layout keeps one extra child between each pair of rows, so row i sits at
 * child 2i and n rows make 2n-1 children. Tests that alter the shared stub put its data back in
 * finally blocks, and connectivity is restored after every test.
 */
package app.briratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.briratec.v2.views.MenuSDItemV2;
import app.briratec.v2.views.MyAdsListLayoutV2;
import app.briratec.v2.views.MyAdsListRowV2;
import stub.StubServer;

/**
 * My Ads (issue 8): the "no user" dialog, the list of the user's ads with their status, refresh,
 * the offline copy, the detail, delete, republish and back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // rows measured with real fonts
public class MyAdsTest {

	/**
	 * Turns connectivity back on even when a test failed while offline, so later tests start
	 * online.
	 */
	@After
	public void online() {
		AppRun.setOnline(true);
	}

	@Test
	public void withoutUserTheMenuOffersLoginAndRegister() {
		I7C_mainV2 activity = AppRun.start(false);
		AppRun.waitFor("Clasificados", () -> activity.findViewById(R.id.cvCategoriesList) != null);

		menu(activity, 4);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(0);
		AppRun.waitFor("login", () -> AppRun.shown(activity.findViewById(R.id.lv_btnLogin)));

		menu(activity, 4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppRun.waitFor("register", () -> AppRun.shown(activity.findViewById(R.id.rv_btnRegister)));
	}

	@Test
	public void myAdsListDetailRepublishDeleteAndBack() throws Exception {
		StubServer server = AppRun.server();
		StubServer.Ad a114 = server.ads.get(114), a113 = server.ads.get(113);
		a113.telefonos = a113.email = a113.url = "null"; // no contacts: the server's null reads as "null"
		try {
			listDetailRepublishDeleteAndBack(server);
		} finally {
			server.ads.get(112).titulo = "Cuarto en renta";
			server.ads.get(113).status = 7;
			server.ads.get(113).fechaRepublicacion = "";
			server.comments.remove(113);
			a113.telefonos = "81 1111 0000";
			a113.email = "juan@mail.example";
			a113.url = "";
			server.ads.put(114, a114);
		}
	}

	private void listDetailRepublishDeleteAndBack(StubServer server) throws Exception {
		I7C_mainV2 activity = loggedIn();
		menu(activity, 4);
		// Five ads give nine list children, and the count label and welcome name come from the
		// logged-in user.
		MyAdsListLayoutV2 list = waitRows(activity, 5);
		assertEquals("Tienes 5 anuncios en tu cuenta", text(activity, R.id.mahv_lblCantAnuncios));
		assertEquals("juan@mail.example", text(activity, R.id.mahv_welcomeUsername));
		// newest first, each with its status label
		assertEquals("Busco ayudante", title(row(list, 0)));
		assertEquals(activity.getString(R.string.malr_status_not_published), status(row(list, 0)));
		assertEquals(activity.getString(R.string.malr_status_review), status(row(list, 1)));
		assertEquals(activity.getString(R.string.malr_status_published), status(row(list, 2)));
		assertEquals(activity.getString(R.string.malr_status_suspended), status(row(list, 3)));
		assertEquals(activity.getString(R.string.malr_status_cancelled), status(row(list, 4)));

		// pull-to-refresh brings what changed on the server
		server.ads.get(112).titulo = "Cuarto amueblado con baño"; // two lines in its row
		// Changes a title on the server; only the refresh can show it, and the two-line version
		// must leave the status label whole.
		pull(activity.findViewById(R.id.mahv_SV));
		AppRun.waitFor("refreshed", () -> title(row(list, 1)).equals("Cuarto amueblado con baño"));
		BrowseTest.holds(row(list, 1), R.id.statusLblMALR);

		// detail of the suspended ad: images, data, comments
		server.comments.put(113, new ArrayList<>(List.of(new JSONObject().put("nombre", "Rosa").put("texto", "¿Tiene casco?")
				.put("fecha", "2014-02-11 10:00:00").put("email", "rosa@mail.example"))));
		// Row 3 is the suspended ad; the flipper's child 1 is the detail view and child 0 the
		// list.
		row(list, 3).getChildAt(0).performClick();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.mav_vfContainer);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("Motoneta 125", text(activity, R.id.imavLabelTitle));
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.imavMediaVP)).getAdapter().getCount());
		AppRun.waitFor("comments", () -> AppRun.shown(activity.findViewById(R.id.commentsContainer))
				&& ((ViewGroup) activity.findViewById(R.id.commentsContainer)).getChildCount() > 0);
		assertTrue(texts(activity.findViewById(R.id.commentsContainer)).contains("¿Tiene casco?"));
		// no contacts: nothing to dial, mail or open
		activity.findViewById(R.id.imavContactPhoneContainer).performClick();
		assertEquals(activity.getString(R.string.imav_no_valid_number), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.imavContactEmailContainer).performClick();
		activity.findViewById(R.id.imavContactWebContainer).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// republish: the ad becomes republished and the list shows it
		assertTrue(AppRun.shown(activity.findViewById(R.id.imav_btn_republish)));
		activity.findViewById(R.id.imav_btn_republish).performClick();
		// Republishing sets the server status to 2, flips back to the list and relabels row 3, all
		// before the confirmation toast is checked.
		AppRun.waitFor("republished", () -> server.ads.get(113).status == 2 && flipper.getDisplayedChild() == 0
				&& status(row(list, 3)).equals(activity.getString(R.string.malr_status_republished)));
		assertEquals("Tu anuncio fue republicado.", ShadowToast.getTextOfLatestToast());

		// delete asks first, then the ad is gone from the server and the list
		row(list, 0).getChildAt(0).performClick();
		activity.findViewById(R.id.imav_btn_delete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertTrue(server.ads.containsKey(114));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting needs the positive button of the confirmation; the ad leaves the server and the
		// list drops to four rows (seven children).
		AppRun.waitFor("deleted", () -> !server.ads.containsKey(114) && list.getChildCount() == 7);
		assertEquals("Anuncio eliminado.", ShadowToast.getTextOfLatestToast());
		assertEquals("Tienes 4 anuncios en tu cuenta", text(activity, R.id.mahv_lblCantAnuncios));

		// back: detail -> list -> where the user came from (Clasificados)
		row(list, 0).getChildAt(0).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		back(activity);
		assertEquals(0, flipper.getDisplayedChild());
		back(activity);
		AppRun.waitFor("Clasificados", () -> AppRun.shown(activity.findViewById(R.id.cvCategoriesList)));
	}

	@Test
	public void offlineShowsTheStoredCopyAndAnEmptyListClearsTheRows() {
		StubServer server = AppRun.server();
		I7C_mainV2 activity = loggedIn();
		menu(activity, 4);
		MyAdsListLayoutV2 list = waitRows(activity, 5);

		// an error answer (a user the server doesn't know) shows its message and keeps the list and its copy
		StubServer.User juan = server.users.remove("juan@mail.example");
		try {
			pull(activity.findViewById(R.id.mahv_SV));
			AppRun.waitFor("error message", () -> "Usuario no encontrado.".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(9, list.getChildCount());
		} finally {
			server.users.put("juan@mail.example", juan);
		}

		// offline: the copy stored by the last online load, whatever the server holds now
		List<StubServer.Ad> mine = new ArrayList<>();
		// The user's ads are removed from the server, so a list shown offline can only come from
		// the copy kept by the last online load.
		for (int id = 111; id <= 115; id++) {
			mine.add(server.ads.remove(id));
		}
		try {
			AppRun.setOnline(false);
			// Going to section 1 and back into section 4 forces a new load while offline.
			menu(activity, 1);
			AppRun.waitFor("Clasificados", () -> AppRun.shown(activity.findViewById(R.id.cvCategoriesList)));
			menu(activity, 4);
			MyAdsListLayoutV2 offline = waitRows(activity, 5);
			assertEquals("Busco ayudante", title(row(offline, 0)));

			// back online the server has none left: the old rows must go
			AppRun.setOnline(true);
			// Back online, the server returns no ads, and the refresh must clear every old row and
			// show the no-ads label.
			pull(activity.findViewById(R.id.mahv_SV));
			AppRun.waitFor("empty list", () -> offline.getChildCount() == 0);
			assertEquals(activity.getString(R.string.mahv_no_ads), text(activity, R.id.mahv_lblCantAnuncios));
		} finally {
			for (StubServer.Ad a : mine) {
				server.ads.put(a.id, a);
			}
		}
	}

	/** Starts the app with juan remembered in the preferences, as after an earlier login. */
	private static I7C_mainV2 loggedIn() {
		// Stores a remembered login with the hashed password, then waits until the user is loaded
		// and the categories screen exists.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref_user_logged", Context.MODE_PRIVATE).edit()
				.putBoolean("user_logged", true).putString("user_username", "juan@mail.example")
				.putString("user_passwd", md5("secreto1")).commit();
		I7C_mainV2 activity = AppRun.start(false);
		AppRun.waitFor("user", () -> activity.getDataProvider().getUser() != null
				&& activity.findViewById(R.id.cvCategoriesList) != null);
		return activity;
	}

	private static MyAdsListLayoutV2 waitRows(I7C_mainV2 activity, int n) {
		AppRun.waitFor(n + " rows", () -> {
			MyAdsListLayoutV2 l = (MyAdsListLayoutV2) activity.findViewById(R.id.mahv_list);
			// Expects 2n-1 children for n rows; for example, five rows give nine.
			return AppRun.shown(l) && l.getChildCount() == 2 * n - 1;
		});
		return (MyAdsListLayoutV2) activity.findViewById(R.id.mahv_list);
	}

	private static void menu(I7C_mainV2 activity, int section) {
		// Unlike a click on every match, this clicks only the first item with the section id and
		// fails the test when none exists.
		MenuSDItemV2 item = find(activity.getWindow().getDecorView(), section);
		assertNotNull("menu item " + section, item);
		item.getChildAt(0).performClick();
		AppRun.settle();
	}

	private static MenuSDItemV2 find(View v, int section) {
		if (v instanceof MenuSDItemV2 && ((MenuSDItemV2) v).getSection().getIdSectionMenu() == section) {
			return (MenuSDItemV2) v;
		}
		// The loop condition also checks the view type, so a plain view ends the search at once;
		// the first match in depth-first order is returned.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			MenuSDItemV2 found = find(((ViewGroup) v).getChildAt(i), section);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Pulls the list down with the finger and lets it go. */
	private static void pull(View v) {
		// Presses at the list's horizontal centre at y 10 and drags down in 20 px steps to 600
		// before letting go. Each event's time equals its y, and the release comes at 700.
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 10; y <= 600; y += 20) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, x, 600, 0));
	}

	private static void back(I7C_mainV2 activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRun.settle();
	}

	private static MyAdsListRowV2 row(MyAdsListLayoutV2 list, int i) {
		// Skips the children between rows: row 3 is child 6.
		return (MyAdsListRowV2) list.getChildAt(2 * i);
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.titleMALR)).getText().toString();
	}

	private static String status(View row) {
		return ((TextView) row.findViewById(R.id.statusLblMALR)).getText().toString();
	}

	private static String text(I7C_mainV2 activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String texts(View v) {
		// Gathers every text view's text depth-first, one per line, so a caller can check with
		// contains whether some text appears anywhere below a view.
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			// Hashes the UTF-8 bytes with MD5 and writes each byte as two lowercase hex digits,
			// giving 32 characters. A byte of -1 is written as "ff".
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// The checked encoding and algorithm exceptions are rethrown unchecked, so callers
			// need no handling.
			throw new IllegalStateException(e);
		}
	}
}
