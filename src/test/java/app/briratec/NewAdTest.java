/*
 * Drives the new-ad and edit-ad form of I7C_mainV2 end to end under Robolectric. A remembered
 * session logs in and opens My Ads, and helpers tap the category, subcategory and variable rows.
 * They also answer the camera and gallery requests through the activity, fill the text fields and
 * press publish or save. The form starts PublishAdService, which each test runs by hand, and the
 * outcome is read from notification 0, the result dialog, the My Ads list and the StubServer's ads
 * map. MediaFiles serves the media-store calls behind photo paths, and each test snapshots the
 * shared server beforehand and restores it afterwards.
 */
package app.briratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.briratec.v2.adapters.MediaGalleryView;
import app.briratec.v2.services.PublishAdService;
import app.briratec.v2.views.AddAdViewV2;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // photos decoded as on a drawn screen
public class NewAdTest {

	/**
	 * The device's media store, as far as the camera and the gallery use it: a scanned file gets a
	 * content URI (Android turns the file:// EXTRA_OUTPUT into one) whose _data column is its path.
	 */
	public static class MediaFiles extends ContentProvider {
		/**
		 * Paths registered through call(), in order: the URI handed back for the n-th one ends in
		 * n, so index n-1 holds its path. It is static, so devices() clears it before each test.
		 */
		static final List<String> files = new ArrayList<>();

		static String path(Uri uri) {
			return uri.getScheme().equals("file") ? uri.getPath() : files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		/**
		 * Serves MediaStore.scanFile, which passes the file's absolute path as arg and reads the
		 * URI back from EXTRA_STREAM. The method is ignored, so any call registers a file.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			files.add(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + files.size()));
			return out;
		}

		/**
		 * Always returns one row with only the DATA column, holding the path for uri; projection,
		 * selection and order are ignored.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path(uri)});
			return c;
		}

		/**
		 * The remaining provider operations do nothing and report no rows.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Runs before each test: a fresh temporary external-storage root, an empty media list, the
	 * provider registered under the media-store authority, then a snapshot of the server.
	 */
	@Before
	public void devices() throws Exception {
		// a path like the device's, which LoadImage reads from the disk
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sd").resolve("storage/emulated/0"));
		// Without this, the URIs of a second test would be numbered after the first test's files.
		MediaFiles.files.clear();
		Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
		keepServer();
	}

	/**
	 * Filled by keepServer and read by restoreServer: the ad ids and upload keys present before
	 * the test, and the image list of ad 111.
	 */
	private Set<Integer> ads;
	private Set<String> uploads;
	private List<StubServer.Img> images111;

	/**
	 * Copies are taken because the tests change the server's collections in place. Ad 111 must
	 * exist, or get(111) throws NullPointerException.
	 */
	private void keepServer() {
		StubServer server = AppRun.server();
		ads = new HashSet<>(server.ads.keySet());
		uploads = new HashSet<>(server.uploads.keySet());
		images111 = new ArrayList<>(server.ads.get(111).images);
	}

	/** The other test classes share the stand-in server: it is left as this class found it. */
	@After
	public void restoreServer() {
		StubServer server = AppRun.server();
		// retainAll drops every ad and upload added during the test, such as the ad that
		// createAdWithTwoPhotosAndPublish publishes; entries that existed before keep their
		// current contents.
		server.ads.keySet().retainAll(ads);
		server.uploads.keySet().retainAll(uploads);
		StubServer.Ad ad = server.ads.get(111);
		// editTitleFromDetail retitles ad 111 and deletes one of its photos, so its title,
		// modification field and images are put back by hand.
		ad.titulo = "Nissan Sentra 2011";
		ad.fechaModif = "";
		// Clear then addAll keeps the same list object, so every reference to ad.images sees the
		// restored photos.
		ad.images.clear();
		ad.images.addAll(images111);
	}

	/** Juan's session is remembered: the app logs him in from its preferences; then My Ads. */
	private static I7C_mainV2 myAds() {
		// commit() writes synchronously, so the session is stored before start(). The password
		// entry is a stored hash string, written as is.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref_user_logged", Context.MODE_PRIVATE).edit()
				.putBoolean("user_logged", true).putString("user_username", "juan@mail.example")
				.putString("user_passwd", "e0dd749b740e96bd77af2b2880aecf97").commit();
		I7C_mainV2 a = AppRun.start(false);
		// My Ads is opened only after getUser() returns a user.
		AppRun.waitFor("login", () -> a.getDataProvider().getUser() != null);
		a.showMyAdsViewFragment();
		// The list fills after the ads arrive from the server, so this wait needs the account to
		// own at least one ad.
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
		// Rows 0 and 1 of this container are the category and subcategory rows; variable rows
		// follow from index 2.
		LinearLayout rows = (LinearLayout) a.findViewById(R.id.aav_clasifContainer);
		rows.getChildAt(row).findViewById(R.id.infoContainerFCLR).performClick();
		// The tap opens the dialog, so the list can only be read from the latest dialog after the
		// tap.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.addFilterDialogList);
		// Each row view is built fresh with getView(i, null, list) only to read its label. The
		// click is then sent with position i and id i.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (((TextView) v.findViewById(R.id.labelAFR)).getText().toString().equals(name)) {
				list.performItemClick(v, i, i);
				return;
			}
		}
		throw new AssertionError("no " + name);
	}

	/** Taps the row of the ad's variable and picks that option. */
	private static void chooseValue(I7C_mainV2 a, String variable, String option) {
		LinearLayout rows = (LinearLayout) a.findViewById(R.id.aav_clasifContainer);
		// Index 2 skips the category and subcategory rows, so choose() must have picked a
		// subcategory first for variable rows to exist.
		for (int i = 2; i < rows.getChildCount(); i++) {
			TextView label = (TextView) rows.getChildAt(i).findViewById(R.id.labelFCLR);
			if (label.getText().toString().equals(variable)) {
				rows.getChildAt(i).findViewById(R.id.infoContainerFCLR).performClick();
				// A variable row opens a plain AlertDialog item list, unlike the custom list that
				// choose() reads; options match by exact text.
				ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
				for (int j = 0; j < dialog.getItems().length; j++) {
					if (dialog.getItems()[j].toString().equals(option)) {
						dialog.clickOnItem(j);
						return;
					}
				}
			}
		}
		// Also reached when the variable exists but lacks the option, because the outer loop then
		// moves on to the other rows.
		throw new AssertionError("no " + variable + " " + option);
	}

	/** Taps the gallery's add slot and picks option n (0 photo, 2 image from the gallery). */
	private static ShadowActivity.IntentForResult addMedia(I7C_mainV2 a, int option) {
		ViewPager vp = (ViewPager) a.findViewById(R.id.aav_galleryVP);
		// The add slot may not be attached to the pager yet, so the helper waits until slot()
		// finds it.
		AppRun.waitFor("add slot", () -> slot(vp) != null);
		slot(vp).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(option);
		// startActivityForResult is only recorded. The caller answers it with receiveResult and
		// checks the requestCode carried here.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/**
	 * The add slot is the first pager child that is not a MediaGalleryView. The result is null
	 * while only photos, or nothing, are attached.
	 */
	private static View slot(ViewPager vp) {
		for (int i = 0; i < vp.getChildCount(); i++) {
			if (!(vp.getChildAt(i) instanceof MediaGalleryView)) {
				return vp.getChildAt(i);
			}
		}
		return null;
	}

	private static File jpeg(File f) throws Exception {
		// The camera path points inside the temporary storage root, whose folders do not exist
		// yet.
		f.getParentFile().mkdirs();
		// A 40x30 RGB image is enough to make a valid JPEG that can be decoded and uploaded.
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(0, 0, 40, 30); // blanca
		ImageIO.write(img, "jpg", f);
		return f;
	}

	/** The service the view started runs as the IntentService it is. */
	private static void runService(I7C_mainV2 a) {
		// getNextStartedService consumes the recorded start, so each publish or save is followed
		// by exactly one runService.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("PublishAdService started", started);
		assertEquals(PublishAdService.class.getName(), started.getComponent().getClassName());
		// handleIntent runs the service's work on the test thread, so that work has finished when
		// this returns.
		Robolectric.buildIntentService(PublishAdService.class, started).handleIntent();
	}

	@Test
	public void createAdWithTwoPhotosAndPublish() throws Exception {
		I7C_mainV2 a = myAds();
		StubServer server = AppRun.server();
		a.findViewById(R.id.mahv_btnAddNewAd).performClick();
		assertTrue(form(a).isShown());

		// The category comes first because the subcategory list and the variable rows depend on
		// it, so these three calls must keep this order.
		choose(a, 0, "Autos");
		choose(a, 1, "Autos usados");
		chooseValue(a, "Marca", "Ford");

		// the camera writes its photo where the view asked
		ShadowActivity.IntentForResult camera = addMedia(a, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(I7C_mainV2.CAMERA_PHOTO_CODE, camera.requestCode);
		// The file is written at the path the view put in EXTRA_OUTPUT before the OK result
		// arrives, as a camera would.
		jpeg(new File(MediaFiles.path((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
		// A camera OK result carries no data intent, so the form must take the photo from the path
		// it chose.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);

		// the gallery answers with the media store's URI of a picture, resolved to its file
		ShadowActivity.IntentForResult pick = addMedia(a, 2);
		assertEquals(I7C_mainV2.SELECT_IMAGE_FILE_CODE, pick.requestCode);
		// scanFile registers the file with MediaFiles and returns a media URI numbered by that
		// registration. The form resolves that URI back to the file through query().
		Uri picked = MediaStore.scanFile(a.getContentResolver(), jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/foto.jpg")));
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(3, form(a).getGalleryMediaSource().size()); // two photos and the add slot

		type(a, R.id.aav_titulo, "Ford Focus azul 2012");
		type(a, R.id.aav_descripcion, "Un solo dueño.");
		type(a, R.id.aav_telefonos, "81 9999 0000");
		a.findViewById(R.id.aav_BtnPublish).performClick();
		runService(a);

		waitForResult();
		Notification notif = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Tu anuncio se guardó correctamente.", shadowOf(notif).getContentText().toString());
		// The new ad is found by title because the server assigns its id; get() throws if no such
		// ad was saved.
		StubServer.Ad ad = server.ads.values().stream().filter(x -> x.titulo.equals("Ford Focus azul 2012")).findFirst().get();
		assertEquals("juan@mail.example", ad.username);
		// 11 is the id of the subcategory picked above, and the 2 images show that both the camera
		// photo and the gallery picture were uploaded.
		assertEquals(11, ad.idSubCategoria);
		assertEquals("published, so listed in its subcategory", 1, ad.status);
		assertEquals(2, ad.images.size());
		// The brand chosen through chooseValue reaches the server as variable 101 with the value
		// 1.
		assertEquals("1", ad.vars.get(101));
		AppRun.waitFor("ad in my ads", () -> row(a, "Ford Focus azul 2012") != null);
	}

	/** The result dialog of I7C_mainV2.onAdPublished shows the server's message. */
	private static void waitForResult() {
		// The instanceof check comes first because the latest dialog may be absent or of another
		// type, and getMessage needs an AlertDialog's shadow.
		AppRun.waitFor("result dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
						.equals("Tu anuncio se guardó correctamente."));
	}

	/** A photo that is not uploaded, or a save that does not reach the server, ends in a failure notice and no ad. */
	@Test
	public void failedUploadOrSave() throws Exception {
		I7C_mainV2 a = myAds();
		// la foto se borra del telefono antes de publicar: no se sube y el anuncio no se guarda sin ella
		newHouse(a);
		ShadowActivity.IntentForResult camera = addMedia(a, 0);
		File photo = jpeg(new File(MediaFiles.path((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// settle lets the form take in the photo before the file is removed, so the failure comes
		// from the upload and not from adding the photo.
		AppRun.settle();
		assertTrue(photo.delete());
		type(a, R.id.aav_titulo, "Casa con jardín");
		a.findViewById(R.id.aav_BtnPublish).performClick();
		runService(a);
		// Both parts use notification id 0, so failed() reads the notice of the publish just run.
		failed(a);

		// sin red al guardar
		newHouse(a);
		type(a, R.id.aav_titulo, "Casa con alberca");
		a.findViewById(R.id.aav_BtnPublish).performClick();
		// The address is swapped only around runService. The form, the click and the service start
		// all used the working server, and only the work inside the service meets an unreachable
		// port.
		String server = System.getProperty("i7c.server");
		System.setProperty("i7c.server", "http://127.0.0.1:1/");
		try {
			runService(a);
		} finally {
			// The address is restored in finally, so a failing run does not leave the other tests
			// pointing at the unreachable address.
			System.setProperty("i7c.server", server);
		}
		failed(a);
		// No house ad reached the server: the first lacked its photo and the second had no
		// network.
		assertTrue(AppRun.server().ads.values().stream().noneMatch(x -> x.titulo.startsWith("Casa con")));
	}

	/**
	 * Opens a fresh form and picks a category and subcategory, the least the form needs before it
	 * publishes (see formChecks).
	 */
	private static void newHouse(I7C_mainV2 a) {
		a.findViewById(R.id.mahv_btnAddNewAd).performClick();
		choose(a, 0, "Inmuebles");
		choose(a, 1, "Casas en venta");
	}

	private static void failed(I7C_mainV2 a) {
		Notification notif = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(a.getString(R.string.pad_ad_process_fail), shadowOf(notif).getContentText().toString());
	}

	@Test
	public void resultBroadcastWithoutExtrasIsIgnored() {
		I7C_mainV2 a = AppRun.start(false);
		a.sendBroadcast(new Intent(a.getString(R.string.ACTION_FINISHED_AD)));
		AppRun.settle();
		// No result dialog and no My Ads refresh flag show that the receiver returned without
		// acting.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(a.isFlagUpdateMyAds());
	}

	@Test
	public void editTitleFromDetail() {
		I7C_mainV2 a = myAds();
		StubServer.Ad ad = AppRun.server().ads.get(111);
		((ViewGroup) row(a, "Nissan Sentra 2011")).getChildAt(0).performClick();
		// The edit button in the ad's detail opens the same form, filled from the ad.
		a.findViewById(R.id.imav_btnEditHeader).performClick();
		assertTrue(form(a).isShown());
		assertEquals("Nissan Sentra 2011", ((EditText) a.findViewById(R.id.aav_titulo)).getText().toString());
		assertEquals(3, form(a).getGalleryMediaSource().size()); // its two photos and the add slot

		// a photo already on the server goes through deleteMedia
		ViewPager vp = (ViewPager) a.findViewById(R.id.aav_galleryVP);
		// The photos load into the pager after the form opens; child 0 becomes the first stored
		// photo once it is a MediaGalleryView.
		AppRun.waitFor("photo", () -> vp.getChildAt(0) instanceof MediaGalleryView);
		vp.getChildAt(0).performClick();
		// Item 1 of a photo's dialog deletes it. For a stored photo, the deletion reaches the
		// server at once, not at save time.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// Both counts are checked: the server's list drops from two to one, and the form keeps one
		// photo plus the add slot.
		AppRun.waitFor("photo deleted", () -> ad.images.size() == 1 && form(a).getGalleryMediaSource().size() == 2);

		type(a, R.id.aav_titulo, "Nissan Sentra 2011 impecable");
		// Saving an existing ad uses aav_BtnSave but runs the same PublishAdService as publishing.
		a.findViewById(R.id.aav_BtnSave).performClick();
		runService(a);
		waitForResult();
		assertEquals("Nissan Sentra 2011 impecable", ad.titulo);
		assertEquals("22", ad.vars.get(102)); // its variables go back as they were
		AppRun.waitFor("new title in my ads", () -> row(a, "Nissan Sentra 2011 impecable") != null);
	}

	@Test
	public void formChecks() {
		I7C_mainV2 a = myAds();
		a.findViewById(R.id.mahv_btnAddNewAd).performClick();
		// The contact e-mail is prefilled from the logged-in user.
		assertEquals("juan@mail.example", ((EditText) a.findViewById(R.id.aav_email)).getText().toString());
		type(a, R.id.aav_titulo, "Bicicleta");
		type(a, R.id.aav_descripcion, "Rodada 26.");
		// A title and description alone are not enough: without a category the form shows the
		// aav_no_clasif toast.
		refused(a, R.string.aav_no_clasif);
		// No service start was recorded, so the refusal came before any upload.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(form(a).isShown());

		choose(a, 0, "Inmuebles");
		choose(a, 1, "Casas en venta");
		// Once a category and subcategory are chosen, the form starts the service even with no
		// photo, phone or variables.
		a.findViewById(R.id.aav_BtnPublish).performClick();
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** Publishing is refused with that message. */
	private static void refused(I7C_mainV2 a, int message) {
		a.findViewById(R.id.aav_BtnPublish).performClick();
		assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Returns the row whose title view reads exactly title, or null. List children without a
	 * titleMALR view are skipped.
	 */
	private static View row(I7C_mainV2 a, String title) {
		ViewGroup list = (ViewGroup) a.findViewById(R.id.mahv_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.titleMALR);
			if (t != null && t.getText().toString().equals(title)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
