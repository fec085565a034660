/*
 * Walks through linking, using and unlinking the Facebook and Twitter accounts from the
 * Configuration section. The Facebook test logs in from stored preferences and lets a first share
 * be cancelled. It then links the account, shares a most-viewed ad and one of the user's published
 * ads, and unlinks, reading the posts from the active Session. The Twitter test follows the OAuth
 * round trip through the server's authorize URL and the callback intents given to the activity,
 * tweets an ad through the status dialog and unlinks, reading the tweets from the StubServer.
 * Helpers find views by predicate in the window's tree and open menu sections by their id.
 */
package app.briratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.facebook.Session;

import app.briratec.datamodels.Anuncio;
import app.briratec.v2.services.FacebookService;
import app.briratec.v2.services.I7C_RequestHandler;
import app.briratec.v2.views.LoMasVistoGalleryRowV2;
import app.briratec.v2.views.MenuSDItemV2;
import app.briratec.v2.views.MyAdsListRowV2;
import stub.StubServer;

/** Facebook and Twitter: link the account from Configuration, share an ad, unlink. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	@Test
	public void facebook() {
		// The password is stored through I7C_RequestHandler.md5 with user_logged set, and commit()
		// writes it before the app starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref_user_logged", Context.MODE_PRIVATE).edit()
				.putBoolean("user_logged", true).putString("user_username", "juan@mail.example")
				.putString("user_passwd", I7C_RequestHandler.md5("secreto1")).commit();
		I7C_mainV2 a = start().get();
		AppRun.waitFor("user", () -> a.getDataProvider().getUser() != null);
		// compartir sin sesion pide el inicio de sesion; el usuario lo cancela
		Session.cancelLogin = true;
		openMostViewed(a);
		a.findViewById(R.id.iavBtnFacebook).performClick();
		AppRun.settle();
		menu(a, 5);
		AppRun.waitFor("configuration", () -> AppRun.shown(a.findViewById(R.id.cnfv_facebook_name)));
		// The cancelled login left the account unlinked.
		assertEquals("No conectado", text(a, R.id.cnfv_facebook_name));
		// With no linked account this control links one; on a linked account the same control
		// unlinks, as used further down.
		a.findViewById(R.id.cnfv_facebook_account).performClick();
		AppRun.waitFor("facebook user", () -> text(a, R.id.cnfv_facebook_name).equals("Usuario: Prueba"));
		assertTrue(AppRun.shown(a.findViewById(R.id.cnfv_facebook_profile_picture)));

		// compartir desde la vista de un anuncio
		menu(a, 1);
		Anuncio ad = openMostViewed(a);
		a.findViewById(R.id.iavBtnFacebook).performClick();
		AppRun.waitFor("posted", () -> "Anuncio publicado".equals(ShadowToast.getTextOfLatestToast()));
		// posts records each post's parameters in order; the first comes from the most-viewed ad's
		// view.
		Bundle post = Session.getActiveSession().posts.get(0);
		assertEquals("Anuncio: " + ad.getTitulo(), post.getString("name"));
		assertEquals(ad.getLinkAnuncio(), post.getString("link"));
		assertEquals("Anuncio #" + ad.getId(), post.getString("description"));
		// name and description are built from the title and id, while link and picture are taken
		// from the ad as they are.
		assertEquals(ad.getArchivo(), post.getString("picture"));

		// y desde la vista de un anuncio propio
		menu(a, 4);
		// Only a shown row whose ad has status 1 qualifies.
		java.util.function.Predicate<View> published = v -> v instanceof MyAdsListRowV2 && v.isShown()
				&& ((MyAdsListRowV2) v).getRowData().getStatus() == 1;
		AppRun.waitFor("my ads", () -> find(a.getWindow().getDecorView(), published) != null);
		MyAdsListRowV2 row = (MyAdsListRowV2) find(a.getWindow().getDecorView(), published);
		((ViewGroup) row).getChildAt(0).performClick();
		AppRun.waitFor("own ad", () -> AppRun.shown(a.findViewById(R.id.imavBtnFacebook)));
		a.findViewById(R.id.imavBtnFacebook).performClick();
		AppRun.waitFor("second post", () -> Session.getActiveSession().posts.size() == 2);
		assertEquals("Anuncio: " + row.getRowData().getTitulo(), Session.getActiveSession().posts.get(1).getString("name"));

		menu(a, 5);
		AppRun.waitFor("configuration", () -> text(a, R.id.cnfv_facebook_name).equals("Usuario: Prueba"));
		a.findViewById(R.id.cnfv_facebook_account).performClick();
		AppRun.waitFor("unlinked", () -> text(a, R.id.cnfv_facebook_name).equals("No conectado"));
		// The default is true, so false can only come from a stored false.
		assertFalse(a.getSharedPreferences("FACEBOOK_LOGIN_DETAILS", 0).getBoolean("facebook_registered", true));

		// desvincular con la cuenta guardada y ninguna sesion abierta aun (recien iniciada la app)
		a.getSharedPreferences("FACEBOOK_LOGIN_DETAILS", 0).edit().putBoolean("facebook_registered", true).commit();
		new FacebookService(a).removeSessionFacebook();
		assertFalse(a.getSharedPreferences("FACEBOOK_LOGIN_DETAILS", 0).getBoolean("facebook_registered", true));
	}

	@Test
	public void twitter() throws Exception {
		StubServer s = AppRun.server();
		// The controller is kept so the browser's callbacks can be delivered with newIntent.
		ActivityController<I7C_mainV2> c = start();
		I7C_mainV2 a = c.get();
		menu(a, 5);
		AppRun.waitFor("configuration", () -> AppRun.shown(a.findViewById(R.id.cnfv_twitter_name)));
		assertEquals("No conectado", text(a, R.id.cnfv_twitter_name));

		// vincular: el navegador abre la autorizacion y regresa a myapp://twitt con el verificador
		a.findViewById(R.id.cnfv_twitter_account).performClick();
		AppRun.waitFor("browser", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The authorize URL carries the request token that the callbacks below refer to.
		assertTrue(browser.getDataString().startsWith(s.url() + "twitter/oauth/authorize?oauth_token="));
		// acceso denegado: Twitter vuelve sin verificador y la cuenta no queda vinculada
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://twitt?denied=" + browser.getData().getQueryParameter("oauth_token"))));
		AppRun.waitFor("denied", () -> a.getString(R.string.sharing_not_init_service).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, a.getSharedPreferences("LOGIN_DETAILS", 0).getString("twitter_token", null));
		// Redirects are turned off, so the 302's Location gives the callback the browser would
		// have opened.
		HttpURLConnection authorize = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		authorize.setInstanceFollowRedirects(false);
		assertEquals(302, authorize.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location")));
		// The callback's verifier must be the one the server issued for that token.
		assertEquals(s.twitterVerifiers.get(callback.getData().getQueryParameter("oauth_token")),
				callback.getData().getQueryParameter("oauth_verifier"));
		// Resolving with the BROWSABLE category checks that the manifest routes the callback to
		// I7C_mainV2.
		ResolveInfo target = a.getPackageManager().resolveActivity(callback.addCategory(Intent.CATEGORY_BROWSABLE), 0);
		assertEquals(I7C_mainV2.class.getName(), target.activityInfo.name);
		c.newIntent(callback);
		AppRun.waitFor("twitter user", () -> text(a, R.id.cnfv_twitter_name).equals("Usuario: @juanperez"));
		assertNotNull(((ImageView) a.findViewById(R.id.cnfv_twitter_profile_picture)).getDrawable());

		// tuitear un anuncio: dialogo con contador de 140 caracteres
		menu(a, 1);
		Anuncio ad = openMostViewed(a);
		a.findViewById(R.id.iavBtnTwitter).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The status is prefilled as title, space and ad link, and the counter shows 140 minus its
		// length; a 60-character status would show Quedan 80 caracteres.
		String status = ad.getTitulo() + " " + ad.getLinkAnuncio();
		assertEquals(status, ((EditText) d.findViewById(R.id.statusEditText)).getText().toString());
		assertEquals("Quedan " + (140 - status.length()) + " caracteres.", ((TextView) d.findViewById(R.id.statusCount)).getText().toString());
		d.findViewById(R.id.buttonPublish).performClick();
		AppRun.waitFor("tweeted", () -> "Se compartió el anuncio.".equals(ShadowToast.getTextOfLatestToast()));
		// The server records each tweet's status text and its attached media.
		assertEquals(status, s.tweets.get(0).status);
		assertNotNull(s.tweets.get(0).media);

		menu(a, 5);
		AppRun.waitFor("configuration", () -> text(a, R.id.cnfv_twitter_name).equals("Usuario: @juanperez"));
		a.findViewById(R.id.cnfv_twitter_account).performClick();
		AppRun.waitFor("unlinked", () -> text(a, R.id.cnfv_twitter_name).equals("No conectado"));
		assertEquals(null, a.getSharedPreferences("LOGIN_DETAILS", 0).getString("twitter_token", null));
	}

	/** Taps the first ad of "lo más visto" on the home screen and waits for its view. */
	private static Anuncio openMostViewed(I7C_mainV2 a) {
		// Only a shown most-viewed row counts.
		java.util.function.Predicate<View> item = v -> v instanceof LoMasVistoGalleryRowV2 && v.isShown();
		AppRun.waitFor("most viewed", () -> find(a.getWindow().getDecorView(), item) != null);
		// The returned ad is index 0 of the most-viewed list, taken to match the first shown row
		// in tree order.
		Anuncio ad = a.getDataProvider().getListAnunciosLMV().get(0);
		((ViewGroup) find(a.getWindow().getDecorView(), item)).getChildAt(0).performClick();
		AppRun.waitFor("ad view", () -> AppRun.shown(a.findViewById(R.id.iavBtnTwitter)));
		return ad;
	}

	private static ActivityController<I7C_mainV2> start() {
		ActivityController<I7C_mainV2> c = AppRun.startController(false);
		// Home is ready once the categories list exists.
		AppRun.waitFor("home", () -> c.get().findViewById(R.id.cvCategoriesList) != null);
		return c;
	}

	private static String text(I7C_mainV2 a, int id) {
		TextView t = a.findViewById(id);
		// An absent view reads as the empty string, so waits can poll before the section is built.
		return t == null ? "" : t.getText().toString();
	}

	/**
	 * Taps the first child of the menu item whose section id matches. As used here, 1 is home, 4
	 * is my ads and 5 is configuration.
	 */
	private static void menu(I7C_mainV2 a, int section) {
		((ViewGroup) find(a.getWindow().getDecorView(), v -> v instanceof MenuSDItemV2
				&& ((MenuSDItemV2) v).getSection().getIdSectionMenu() == section)).getChildAt(0).performClick();
		AppRun.settle();
	}

	/**
	 * Pre-order depth-first search: a view is tested before its children, and the first match in
	 * that order is returned, or null when nothing matches.
	 */
	private static View find(View v, java.util.function.Predicate<View> test) {
		if (test.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
