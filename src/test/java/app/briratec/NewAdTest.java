package app.briratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.briratec.v2.adapters.ClasificationListRow;
import app.briratec.v2.adapters.MediaGalleryView;
import app.briratec.v2.services.PublishAdService;
import app.briratec.v2.views.AddAdViewV2;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewAdTest {

	/**
	 * The device's media store, as far as the camera and the gallery use it: a scanned file gets a
	 * content URI (Android turns the file:// EXTRA_OUTPUT into one) whose _data column is its path.
	 */
	public static class MediaFiles extends ContentProvider {
		static final List<String> files = new ArrayList<>();

		static String path(Uri uri) {
			return uri.getScheme().equals("file") ? uri.getPath() : files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			files.add(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + files.size()));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path(uri)});
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void devices() throws Exception {
		// a path like the device's, which LoadImage reads from the disk
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sd").resolve("storage/emulated/0"));
		MediaFiles.files.clear();
		Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
	}

	/** Juan's session is remembered: the app logs him in from its preferences; then My Ads. */
	private static I7C_mainV2 myAds() {
		RuntimeEnvironment.getApplication().getSharedPreferences("pref_user_logged", Context.MODE_PRIVATE).edit()
				.putBoolean("user_logged", true).putString("user_username", "juan@mail.example")
				.putString("user_passwd", "e060f8b987f9922f34c3306bfaaf515d").commit();
		I7C_mainV2 a = AppRun.start(false);
		AppRun.waitFor("login", () -> a.getDataProvider().getUser() != null);
		a.showMyAdsViewFragment();
		AppRun.waitFor("my ads", () -> ((ViewGroup) a.findViewById(R.id.mahv_list)).getChildCount() > 0);
		return a;
	}

	private static AddAdViewV2 form(I7C_mainV2 a) {
		return (AddAdViewV2) a.findViewById(R.id.mav_addAdView);
	}

	private static void type(I7C_mainV2 a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the category (0) or subcategory (1) row and picks the entry with that name. */
	private static void choose(I7C_mainV2 a, int row, String name) {
		LinearLayout rows = (LinearLayout) a.findViewById(R.id.aav_clasifContainer);
		rows.getChildAt(row).findViewById(R.id.infoContainerFCLR).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.addFilterDialogList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (((TextView) v.findViewById(R.id.labelAFR)).getText().toString().equals(name)) {
				list.performItemClick(v, i, i);
				return;
			}
		}
		throw new AssertionError("no " + name);
	}

	/** Taps the gallery's add slot and picks option n (0 photo, 2 image from the gallery). */
	private static ShadowActivity.IntentForResult addMedia(I7C_mainV2 a, int option) {
		ViewPager vp = (ViewPager) a.findViewById(R.id.aav_galleryVP);
		AppRun.waitFor("add slot", () -> slot(vp) != null);
		slot(vp).performClick();
		ShadowAlertDialog.getLatestAlertDialog();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(option);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private static View slot(ViewPager vp) {
		for (int i = 0; i < vp.getChildCount(); i++) {
			if (!(vp.getChildAt(i) instanceof MediaGalleryView)) {
				return vp.getChildAt(i);
			}
		}
		return null;
	}

	private static File jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** What the view started is run as the IntentService it is. */
	private static void runService(I7C_mainV2 a) {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("PublishAdService started", started);
		assertEquals(PublishAdService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(PublishAdService.class, started).handleIntent();
	}

	@Test
	public void createAdWithTwoPhotosAndPublish() throws Exception {
		I7C_mainV2 a = myAds();
		StubServer server = AppRun.server();
		a.findViewById(R.id.mahv_btnAddNewAd).performClick();
		assertTrue(form(a).isShown());

		choose(a, 0, "Autos");
		choose(a, 1, "Autos usados");

		// the camera writes its photo where the view asked
		ShadowActivity.IntentForResult camera = addMedia(a, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(I7C_mainV2.CAMERA_PHOTO_CODE, camera.requestCode);
		jpeg(new File(MediaFiles.path((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);

		// the gallery answers with the media store's URI of a picture, resolved to its file
		ShadowActivity.IntentForResult pick = addMedia(a, 2);
		assertEquals(I7C_mainV2.SELECT_IMAGE_FILE_CODE, pick.requestCode);
		Uri picked = MediaStore.scanFile(a.getContentResolver(), jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/foto.jpg")));
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(3, form(a).getGalleryMediaSource().size()); // two photos and the add slot

		type(a, R.id.aav_titulo, "Nissan Sentra 2011");
		type(a, R.id.aav_descripcion, "Un solo dueño.");
		type(a, R.id.aav_telefonos, "81 9999 0000");
		a.findViewById(R.id.aav_BtnPublish).performClick();
		runService(a);

		AppRun.waitFor("result dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("se guardó"));
		StubServer.Ad ad = server.ads.values().stream().filter(x -> x.titulo.equals("Nissan Sentra 2011")).findFirst().get();
		assertEquals("juan@mail.example", ad.username);
		assertEquals(11, ad.idSubCategoria);
		assertEquals(2, ad.images.size());
		AppRun.waitFor("ad in my ads", () -> listShows(a, "Nissan Sentra 2011"));
	}

	private static boolean listShows(I7C_mainV2 a, String title) {
		ViewGroup list = (ViewGroup) a.findViewById(R.id.mahv_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.titleMALR);
			if (t != null && t.getText().toString().equals(title)) {
				return true;
			}
		}
		return false;
	}
}
