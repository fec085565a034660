/*
 * Checks the I7C_App helpers and its news search task directly, with StubServer serving images and
 * search results. Expected values are worked out from the inputs, such as pixel sizes, byte counts
 * and text widths measured with the same Paint settings the helpers use. resizeFromSource and the
 * dialog helpers are called only after setContext hands the app a live activity. The search helper
 * runs BuscarHandlerAT and collects the message its handler receives, running the main looper
 * until one arrives.
 */
package app.briratec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The I7C_App helpers and the news search (BuscarHandlerAT) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {

	private static I7C_App app() {
		// Fails with a message, instead of a ClassCastException, when the application is not
		// I7C_App.
		assertTrue("I7C_App is the application", RuntimeEnvironment.getApplication() instanceof I7C_App);
		return (I7C_App) RuntimeEnvironment.getApplication();
	}

	/** Width of the text as the helpers measure it (no typeface, size 10). */
	private static int width(String text) {
		Paint p = new Paint();
		p.setTextSize(10);
		Rect r = new Rect();
		p.getTextBounds(text, 0, text.length(), r);
		return r.width();
	}

	@Test
	public void numbersAndPricesUseFixedSeparators() {
		I7C_App app = app();
		assertEquals("1,234,567", app.formatCantAnuncios("1234567"));
		// Only the exact empty string maps to "0". Blank input throws below, while spaces around
		// digits are trimmed.
		assertEquals("0", app.formatCantAnuncios(""));
		assertEquals("12", app.formatCantAnuncios(" 12 "));
		assertEquals("$ 2,500,000", app.formatPrice("2500000"));
		// The minus sign goes before the currency mark: "-$ 5", not "$ -5".
		assertEquals("-$ 5", app.formatPrice("-5"));
		assertEquals("$ 0", app.formatPrice(""));
		for (String bad : new String[] { "  ", "12a" }) {
			try {
				app.formatCantAnuncios(bad);
				fail(bad);
			} catch (NumberFormatException expected) {
			}
		}
	}

	@Test
	public void textRules() {
		I7C_App app = app();
		assertEquals(Arrays.asList("hello world", " foo"), app.getRowsByLength("hello world foo", 5, 0, 1));
		assertTrue(app.getRowsByLength("", 5, 0, 1).isEmpty());
		// Orientation 1: two rows of lengthRow1, then lengthRow2; orientation 2 starts with lengthRow2
		assertEquals(Arrays.asList("aa", "bb", "cccc", "dddd"), app.getRowsByLength("aabbccccdddd", 2, 4, 1));
		assertEquals(Arrays.asList("aaaa", "bb", "cc", "dddd"), app.getRowsByLength("aaaabbccdddd", 2, 4, 2));
		assertEquals("a\n<br>b\n<br>", app.addBR("a\nb\n"));
		assertEquals("a\nb\n", app.addNL("a<br>b<br>"));
		// addNL is not the inverse of addBR: it turns each "<br>" into a newline and keeps the
		// existing ones, so "a\n<br>" becomes "a\n\n".
		assertEquals("a\n\n", app.addNL("a\n<br>"));
		assertEquals("Hola\n<br>mundo", app.addBR("Hola\nmundo"));
		assertEquals("Sin saltos", app.addBR("Sin saltos"));
		assertEquals("Precio\nnegociable", app.addNL("Precio<br>negociable"));
		// The second argument is a regex and matches do not overlap: "aa" fits "aaaa" twice, ""
		// matches at all 5 positions of a 4-character string, and \d+ finds "1" and "22".
		assertEquals(2, app.getNumberMatches("aaaa", "aa"));
		assertEquals(5, app.getNumberMatches("abcd", ""));
		assertEquals(2, app.getNumberMatches("a1b22c", "\\d+"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured with real fonts
	public void textMeasuring() {
		I7C_App app = app();
		String text = "uno dos tres";
		// At this width a line holds "uno dos " but not "uno dos tres ", so the text wraps to two
		// lines of height 10.
		int two = width("uno dos ") + 1; // "uno dos " fits, "uno dos tres " does not
		assertEquals(20, app.heightTextInTV(text, two, null, 10));
		// Empty text still counts as one line.
		assertEquals(10, app.heightTextInTV("", two, null, 10));
		// At the width of "uno " each word takes its own line, giving 3 lines and a height of 30.
		assertEquals(30, app.heightTextInTV(text, width("uno ") + 1, null, 10));
		// Stops once the height is reached, passing it by up to one line: {words consumed, height}
		assertArrayEquals(new int[] { 2, 10 }, app.heightTextInTVAdsListRow(text, two, 5, null, 10));
		// A height of 5 is passed by the first line, stopping after 2 words; 15 needs the second
		// line, which uses all 3 words and reaches 20.
		assertArrayEquals(new int[] { 3, 20 }, app.heightTextInTVAdsListRow(text, two, 15, null, 10));
		// With one line allowed, the words that fit are followed by "..."; two lines hold the
		// whole text with no ellipsis.
		assertEquals("uno dos ...", app.getTextByLines(text, two, 1, null, 10));
		assertEquals("uno dos tres ", app.getTextByLines(text, two, 2, null, 10));
		assertEquals("uno dos ", app.getNumHorizontalCols(text, two, null, 10, 1));
		assertEquals("uno dos tres ", app.getNumHorizontalCols(text, two, null, 10, 3));
	}

	@Test
	public void bitmapsAndExitDialog() throws Exception {
		I7C_App app = app();
		Bitmap bmp = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		// 100 x 50 pixels at 4 bytes each in ARGB_8888 gives 20000 bytes.
		assertEquals(20000, app.bitmapToInputStream(bmp).available());
		// A zero width returns the same bitmap, and a negative width returns null.
		assertSame(bmp, app.resizeFromBitmap(bmp, 0, 10));
		Bitmap small = app.resizeFromBitmap(bmp, 20, 10);
		assertEquals(20, small.getWidth());
		assertEquals(10, small.getHeight());
		assertNull(app.resizeFromBitmap(bmp, -1, 10));

		I7C_mainV2 activity = Robolectric.buildActivity(I7C_mainV2.class).setup().get();
		app.setContext(activity);
		assertEquals(12, app.resizeFromSource(R.drawable.camera_icon, 12, 8).getWidth());
		// Resource id 0 yields null rather than an exception.
		assertNull(app.resizeFromSource(0, 12, 8));

		// Images from the server; a 404 is retried with each path segment encoded ("foto+1.jpg")
		String base = AppRun.server().url();
		assertNotNull(app.getBitmapFromURL(base + "img/ad101_1.jpg"));
		// A missing upload yields null.
		assertNull(app.getBitmapFromURL(base + "uploads/nada.jpg"));
		AppRun.server().uploads.put("foto+1.jpg", pngOf(bmp));
		assertNotNull(app.getBitmapFromURL(base + "uploads/foto 1.jpg"));
		assertNotNull(app.getDrawableFromURL(base + "img/ad101_1.jpg"));
		Bitmap scaled = app.getScaledBitmapFromURL(base + "uploads/foto+1.jpg");
		assertEquals(71, scaled.getWidth()); // 100x50 less 0.3 of it at level 1
		assertEquals(36, scaled.getHeight());

		// The transparent dialog shows its text over the activity
		app.dismissTransparentDialog(); // none shown yet
		app.showTransparentDialog("Cargando...");
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// The text is set on the public textv field, which the assertion reads directly.
		assertEquals("Cargando...", app.textv.getText().toString());
		app.dismissTransparentDialog();
		assertFalse(wait.isShowing());

		// showExitAlertDialog returns the dialog unshown, so the caller must show it.
		AlertDialog exit = app.showExitAlertDialog();
		assertFalse(exit.isShowing());
		exit.show();
		assertEquals(activity.getString(R.string.exit_app_msg), shadowOf(exit).getMessage().toString());
		// Not cancelable, so only its buttons close it.
		assertFalse(shadowOf(exit).isCancelable());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.settle();
		assertFalse(exit.isShowing());
	}

	private static byte[] pngOf(Bitmap bmp) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Runs a news search and returns its message: arg1 the result code, obj the encoded text. */
	private static Message search(String server, String text) {
		// The property is restored before execute and the search still reaches the given server,
		// so the task reads i7c.server when it is constructed.
		String saved = System.getProperty("i7c.server");
		System.setProperty("i7c.server", server);
		List<Message> got = new ArrayList<>();
		I7C_App.BuscarHandlerAT task = new I7C_App.BuscarHandlerAT(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied with Message.obtain because the looper recycles the original once
				// handleMessage returns.
				got.add(Message.obtain(msg));
			}
		}, text);
		System.setProperty("i7c.server", saved);
		task.execute();
		AppRun.waitFor("search result", () -> !got.isEmpty());
		return got.get(0);
	}

	@Test
	public void newsSearchResultCodes() {
		String base = AppRun.server().url();
		Message found = search(base, "autos usados");
		// Code 1 means news was found, and obj carries the query URL-encoded with spaces as "+".
		assertEquals(1, found.arg1);
		assertEquals("autos+usados", found.obj);
		// result_array is static and shared by every search, so it is read right after the search
		// that filled it.
		List<HashMap<String, String>> news = I7C_App.result_array;
		assertEquals(1, news.size()); // the gallery (G_) is left out, the other news lack "usados"
		HashMap<String, String> n = news.get(0);
		assertEquals("123456", n.get("id"));
		assertEquals("Aumenta la venta de autos usados", n.get("encabezado"));
		assertTrue(n.get("url_xml").endsWith("/noticias/120000/123456.xml"));
		assertTrue(n.get("texto_coincidencia").contains("<em>autos</em>"));

		// Code 3 means no news matched.
		assertEquals(3, search(base, "submarino").arg1);
		assertSame(news, I7C_App.result_array); // kept when nothing is found
		// Code 2 is returned when the server cannot be reached.
		assertEquals(2, search("http://127.0.0.1:1/", "autos").arg1);
		assertEquals(0, search(base + "img/", "autos").arg1); // not JSON
	}
}
