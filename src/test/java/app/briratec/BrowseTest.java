/*
 * Drives the classified-ads app through one long browsing session against the shared stub server,
 * using the stub's seed data to compute the expected counts and order. The session goes from the
 * category list into a subcategory, pages the ads list, changes its order, and opens one ad to
 * check its data, comments, contacts and sharing. It then opens an ad without contacts. Any seed
 * data the session changes is put back, because the server object is shared with the other test
 * classes. The view-tree helpers at the end are reused by the other test classes of this package.
 */
package app.briratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.briratec.v2.views.AdsListLayoutV2;
import app.briratec.v2.views.AdsListRowV2;
import app.briratec.v2.views.CategoriesListRowV2;
import app.briratec.v2.views.CustomTextViewV2;
import app.briratec.v2.views.SubcategoriesListRowV2;
import stub.StubServer;

/** Browsing: category, subcategory, ads list (paging, order, rows), one ad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // rows measured with real fonts
public class BrowseTest {

	/**
	 * Makes one seeded ad wrap to two lines and lose all contacts, then runs the session. The
	 * finally block writes back the seed values so later tests see the usual data.
	 */
	@Test
	public void browse() throws Exception {
		StubServer s = AppRun.server();
		StubServer.Ad ad = s.ads.get(104);
		ad.titulo = "LG Optimus para refacciones"; // two lines in its row
		// All three fields get the four-letter text, which the app must treat as absent, as the
		// last part of the session checks.
		ad.telefonos = ad.email = ad.url = "null"; // no contacts: the server's null reads as "null"
		try {
			browse(s);
		} finally {
			ad.titulo = "Ford Fiesta 2008";
			ad.telefonos = "81 6666 7777";
			ad.email = "maria@mail.example";
			ad.url = "";
		}
	}

	/**
	 * Every expectation is read from the stub before the app starts, so the later assertions
	 * compare against the state the app loaded.
	 */
	private void browse(StubServer s) throws Exception {
		for (String q : new String[] { "¿Tiene factura?", "¿Cuál es el kilometraje?" }) {
			// Appends two comments to the ad that is opened later, so its comment block has enough
			// entries to show the "see more" row.
			s.comments.get(101).add(new JSONObject().put("nombre", "Beto").put("texto", q).put("fecha", "2014-05-05 10:00:00"));
		}
		// The comment count, the visit count and the ad total are captured here because the
		// session itself adds a comment and a visit.
		int comments = s.comments.get(101).size(), visits = s.ads.get(101).visitas, total = published(s, 0).size();
		I7C_mainV2 a = AppRun.start(false);
		AppRun.waitFor("Clasificados", () -> a.findViewById(R.id.cvCategoriesList) != null);
		// Only shown views are collected, so index 0 is the first visible category row; its first
		// child is the clickable part.
		rows(a, CategoriesListRowV2.class).get(0).getChildAt(0).performClick(); // Autos
		List<SubcategoriesListRowV2> subs = rows(a, SubcategoriesListRowV2.class);
		assertEquals(3, subs.size());
		assertEquals("Autos usados", ((TextView) subs.get(1).findViewById(R.id.labelSCLR)).getText().toString());
		// The subcategory's ad count must appear somewhere in its label, computed the same way as
		// the list total (category 1, published or republished).
		assertTrue(((TextView) subs.get(1).findViewById(R.id.cantAnunciosSCLR)).getText().toString().contains("" + published(s, 11).size()));

		// Todo de Autos: 6 ads in the seed, 5 a block; then the rest; then the most relevant first
		subs.get(0).getChildAt(0).performClick();
		// The list loads in blocks of five, so the first block alone shows five rows while the
		// button reports 5 of the total.
		AppRun.waitFor("first block", () -> rows(a, AdsListRowV2.class).size() == 5);
		assertEquals("Cargar más anuncios (5/" + total + ")", text(a, R.id.moreAdsBtn));
		// A block that fails to come is asked for again on the next tap; a block with no list adds nothing
		String url = s.url();
		// Redirecting the server property makes the next block request fail. The finally block
		// restores the stub's address before anything else asks the server.
		System.setProperty("i7c.server", "http://127.0.0.1:1/"); // the server is out of reach
		try {
			a.findViewById(R.id.moreAdsBtn).performClick();
			AppRun.waitFor("failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ocurrió un error"));
		} finally {
			System.setProperty("i7c.server", url);
		}
		((AdsListLayoutV2) a.findViewById(R.id.adsList)).setMoreData(null);
		assertEquals(5, rows(a, AdsListRowV2.class).size());
		// This tap must fetch the block that failed before, which proves the failure did not count
		// it as loaded.
		a.findViewById(R.id.moreAdsBtn).performClick();
		AppRun.waitFor("second block", () -> rows(a, AdsListRowV2.class).size() == total);
		assertEquals("(" + total + "/" + total + ")", text(a, R.id.moreAdsBtn));
		// At the total the button shows only the count and has no click listener, so no further
		// request can start.
		assertFalse(a.findViewById(R.id.moreAdsBtn).hasOnClickListeners()); // nothing more loads at the total
		for (AdsListRowV2 row : rows(a, AdsListRowV2.class)) {
			// Each row's date line must fit below a title that may wrap to two lines.
			holds(row, R.id.dateALR);
		}
		// A title cut to one line whose first line is shorter than "..." is drawn as "..."
		CustomTextViewV2 cut = new CustomTextViewV2(a);
		cut.setLinesLimit(1);
		cut.setLayoutParams(new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
		cut.setText("A\nSe vende");
		cut.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		cut.layout(0, 0, 300, cut.getMeasuredHeight());
		cut.draw(new Canvas(Bitmap.createBitmap(300, cut.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals("...", cut.getText().toString());
		// Item 1 of the order dialog is the relevance order; choosing it reloads from the first
		// block, hence five rows again.
		a.findViewById(R.id.orderByContainer).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppRun.waitFor("new order", () -> rows(a, AdsListRowV2.class).size() == 5);
		assertEquals("Más relevantes", text(a, R.id.orderByData));
		assertEquals("Volkswagen Jetta 2012", title(rows(a, AdsListRowV2.class).get(0)));
		assertEquals("Ford Focus 2010", title(rows(a, AdsListRowV2.class).get(1)));
		// the next block follows that order
		a.findViewById(R.id.moreAdsBtn).performClick();
		AppRun.waitFor("next block", () -> rows(a, AdsListRowV2.class).size() == total);
		List<String> titles = new ArrayList<>();
		for (AdsListRowV2 row : rows(a, AdsListRowV2.class)) {
			titles.add(title(row));
		}
		// Once every block is loaded, the titles must equal the stub's published ads sorted by
		// visits, highest first, so the next block kept the relevance order.
		assertEquals(published(s, 0).stream().map(ad -> ad.titulo).collect(Collectors.toList()), titles);

		// The ad: data, images, visit, comments
		rows(a, AdsListRowV2.class).get(1).getChildAt(0).performClick();
		AppRun.waitFor("comments", () -> text(a, R.id.iavLabelComments).equals("Comentarios (" + comments + ")"));
		assertEquals("Ford Focus 2010", text(a, R.id.iavLabelTitle));
		assertEquals("AUTOS", text(a, R.id.iavHeaderText));
		assertEquals("Autos usados", text(a, R.id.iavLabelSubcategory));
		assertEquals(2, ((ViewPager) a.findViewById(R.id.iavMediaVP)).getAdapter().getCount());
		assertEquals(4, ((ViewGroup) a.findViewById(R.id.keyvarsContainer)).getChildCount());
		// Opening the ad must add exactly one visit on the server.
		AppRun.waitFor("visit counted", () -> s.ads.get(101).visitas == visits + 1);
		ViewGroup cc = (ViewGroup) a.findViewById(R.id.commentsContainer);
		// The last child of the comment block is the "see more" entry, and comment text uses the
		// activity's first typeface.
		assertEquals("Ver más comentarios", ((TextView) cc.getChildAt(cc.getChildCount() - 1)).getText().toString());
		assertSame(a.tfs[0], ((TextView) cc.findViewById(R.id.textoCR)).getTypeface());
		// Clicking the block opens a dialog whose list holds every comment, not just the ones
		// shown inline.
		cc.performClick();
		ListView all = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.comments_list_CD);
		assertEquals(comments, all.getAdapter().getCount());
		ShadowDialog.getLatestDialog().dismiss();

		// Contacts
		a.findViewById(R.id.iavContactPhoneContainer).performClick();
		// The phone container first offers a choice; item 0 dials the number with a tel: URI and
		// the number as stored.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:81 1234 5678", dial.getDataString());
		a.findViewById(R.id.iavContactEmailContainer).performClick();
		// The email container starts a chooser, so the mail intent is read from the chooser's
		// wrapped intent.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("maria@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// A new comment: the dialog's own checks, then stored and shown
		a.findViewById(R.id.iav_btn_comment).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The comment dialog checks its fields in order: first an empty name, then an e-mail
		// address without a proper domain. Only a valid form is sent.
		d.findViewById(R.id.ncd_sendBtn).performClick();
		assertEquals("Escribe tu nombre.", ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.ncd_name)).setText("Carla");
		((EditText) d.findViewById(R.id.ncd_email)).setText("carla@mail");
		d.findViewById(R.id.ncd_sendBtn).performClick();
		assertEquals("El correo electrónico no es válido.", ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.ncd_email)).setText("carla@mail.example");
		((EditText) d.findViewById(R.id.ncd_comment)).setText("¿Cuántos kilómetros tiene? ¿Precio en €?");
		d.findViewById(R.id.ncd_sendBtn).performClick();
		AppRun.waitFor("new comment", () -> text(a, R.id.iavLabelComments).equals("Comentarios (" + (comments + 1) + ")"));
		// The new comment is appended after the existing ones, so it sits at the old count's
		// index.
		assertEquals("¿Cuántos kilómetros tiene? ¿Precio en €?", s.comments.get(101).get(comments).getString("texto"));
		assertEquals("Tu comentario fue enviado.", ShadowToast.getTextOfLatestToast());

		// Sharing by e-mail and WhatsApp
		a.findViewById(R.id.iavBtnMail).performClick();
		// The shared text must carry the ad's public link with its id.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("anuncio.php?id=101"));
		// The package manager must resolve a plain-text send to the WhatsApp package before the
		// share button is pressed, and that button's intent targets the package directly.
		installWhatsApp(a);
		a.findViewById(R.id.iavBtnWhatsapp).performClick();
		Intent wa = shadowOf(a).getNextStartedActivity();
		assertEquals("com.whatsapp", wa.getComponent().getPackageName());
		assertTrue(wa.getStringExtra(Intent.EXTRA_TEXT).contains("Ford Focus 2010"));

		// An ad without contacts: nothing to dial, mail or open
		back(a);
		rows(a, AdsListRowV2.class).stream().filter(r -> title(r).startsWith("LG")).findFirst().get().getChildAt(0).performClick();
		AppRun.waitFor("ad without contacts", () -> text(a, R.id.iavLabelTitle).startsWith("LG"));
		a.findViewById(R.id.iavContactPhoneContainer).performClick();
		// With no number, the phone container only shows a toast. The e-mail and web containers
		// start nothing, so no activity is queued at all.
		assertEquals(a.getString(R.string.iav_no_valid_number), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.iavContactEmailContainer).performClick();
		a.findViewById(R.id.iavContactWebContainer).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** The published ads of Autos (sub 0: all of them), most viewed first. */
	private static List<StubServer.Ad> published(StubServer s, int sub) {
		// Counts published (1) and republished (2) ads of category 1, with sub 0 matching every
		// subcategory. The comparator puts higher visit counts first; for example, 50 visits comes
		// before 30.
		return s.ads.values().stream().filter(ad -> ad.idCategoria == 1 && (sub == 0 || ad.idSubCategoria == sub) && (ad.status == 1 || ad.status == 2))
				.sorted((x, y) -> y.visitas - x.visitas).collect(Collectors.toList());
	}

	private static String title(AdsListRowV2 row) {
		return ((TextView) row.findViewById(R.id.titleALR)).getText().toString();
	}

	/**
	 * Registers a fake resolver entry for a plain-text send so the app sees the WhatsApp package
	 * as installed.
	 */
	private static void installWhatsApp(I7C_mainV2 a) {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.whatsapp";
		ri.activityInfo.name = "com.whatsapp.ContactPicker";
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = "com.whatsapp";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), ri);
	}

	/**
	 * Walks the whole window depth-first, so rows come back in on-screen order. Views on hidden
	 * screens are left out.
	 */
	static <T extends ViewGroup> List<T> rows(I7C_mainV2 a, Class<T> type) {
		List<T> out = new ArrayList<>();
		collect(a.getWindow().getDecorView(), type, out);
		return out;
	}

	private static <T> void collect(View v, Class<T> type, List<T> out) {
		// A matching view is kept only while it is shown, and its children are still searched, so
		// nested matches are collected too.
		if (type.isInstance(v) && v.isShown()) {
			out.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, out);
			}
		}
	}

	/** The list row holds its last line whole: that text keeps a line's height and ends inside the row. */
	static void holds(View row, int last) {
		// The text's bottom is relative to its parent; adding each ancestor's top up to the row
		// gives its bottom in row coordinates. For example, a bottom of 40 inside a container at
		// 30 gives 70, which must not exceed the row height. The row must be an ancestor of the
		// text for this walk to end.
		TextView t = (TextView) row.findViewById(last);
		int bottom = t.getBottom();
		for (View p = (View) t.getParent(); p != row; p = (View) p.getParent()) {
			bottom += p.getTop();
		}
		assertTrue(t.getText() + " cut off", t.getHeight() >= t.getLineHeight() && bottom <= row.getHeight());
	}

	static String text(I7C_mainV2 a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void back(I7C_mainV2 a) {
		// The back key goes straight to the activity's key handler, and settling lets the screen
		// change finish before the caller asserts.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRun.settle();
	}
}
