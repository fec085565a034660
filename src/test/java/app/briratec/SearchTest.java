/*
 * Exercises the search section of I7C_mainV2 through its views. A test opens it from the home
 * screen, types text, adds a category and subcategory through the add-filter dialog and picks
 * select, text and range filters. It then reads the results list's request parameters and titles.
 * Every tap is followed by settle, so each assertion sees the state after the app's work. The
 * tests cover keeping the form when returning from an ad, dropping dependent or stale choices, a
 * range whose values depend on another filter, and the messages for empty and fruitless searches.
 */
package app.briratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.briratec.v2.adapters.ClasificationListRow;
import app.briratec.v2.views.AdsViewV2;

/**
 * The Search section (J5) against the stand-in server: text, category, subcategory and filters of
 * each type, results, an ad, back to the form with everything kept; and the search rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Set by openSearch, which every test calls first.
	 */
	private I7C_mainV2 activity;

	@Test
	public void searchOpenAdAndBackKeepsTheForm() {
		openSearch();
		((EditText) activity.findViewById(R.id.sv_searchET)).setText("ford");
		chooseAutosUsados();
		pick("Marca", "Ford");
		pick("Color", "Rojo");
		pickRange("Año", 2005, 2010);
		// The remove button clears the Color choice, so Color is absent from strvars.
		click(row("Color").findViewById(R.id.removeContainerFCLR));
		assertEquals(null, row("Color"));

		search();
		AdsViewV2 ads = results();
		// strvars joins _id:value for each chosen filter, and a range adds one entry for each end.
		// Here the brand is 101 with value 1 and Año is 103 at 2005 and at 2010.
		assertEquals("_101:1_103:2005_103:2010", ads.getRequestParams().get("strvars"));
		assertEquals("[Ford Fiesta 2008, Ford Focus 2010]", titles(ads).toString());
		assertTrue(text(ads.findViewById(R.id.avLabelShowResults)).contains("ford"));

		// The list's first child is the first result row, and that row's first child takes the
		// tap.
		ViewGroup first = (ViewGroup) ((ViewGroup) ads.findViewById(R.id.adsList)).getChildAt(0);
		click(first.getChildAt(0)); // la fila de Ford Fiesta 2008
		AppRun.waitFor("el anuncio", () -> AppRun.shown(activity.findViewById(R.id.iavLabelTitle)));
		assertEquals("Ford Fiesta 2008", text(activity.findViewById(R.id.iavLabelTitle)));

		// Two backs are needed: the first returns from the ad to the list, the second from the
		// list to the form.
		back();
		AppRun.waitFor("la lista", () -> AppRun.shown(activity.findViewById(R.id.adsList)));
		back();
		AppRun.waitFor("la búsqueda", () -> AppRun.shown(activity.findViewById(R.id.sv_searchET)));
		assertEquals("ford", text(activity.findViewById(R.id.sv_searchET)));
		assertEquals("Autos", name(container().getChildAt(0)));
		assertEquals("Autos usados", name(container().getChildAt(1)));
		assertEquals("Ford", name(row("Marca")));
		assertEquals("2005 - 2010", name(row("Año")));
		// After the removal, Color comes back as a row with an empty value.
		assertEquals("", name(row("Color")));

		// La misma búsqueda otra vez, con los filtros restaurados
		search();
		assertEquals("_101:1_103:2005_103:2010", results().getRequestParams().get("strvars"));
	}

	@Test
	public void changedParentFilterDropsTheDependentOne() {
		openSearch();
		chooseAutosUsados();
		pick("Marca", "Ford");
		pick("Modelo", "Focus");
		pick("Color", "Blanco");
		pick("Marca", "Nissan");
		// Modelo depends on Marca, so picking another brand clears it.
		assertEquals("", name(row("Modelo")));

		search();
		AdsViewV2 ads = results();
		// Only Color and the new brand (value 2) remain; the cleared Modelo sends nothing.
		assertEquals("_104:Blanco_101:2", ads.getRequestParams().get("strvars"));
		assertEquals("[Nissan Sentra 2011, Nissan Tsuru 2005]", titles(ads).toString());

		// A new search from the menu: the same category and subcategory keep none of those choices
		FavouritesTest.menu(activity, 2);
		chooseAutosUsados();
		assertEquals("", name(row("Marca")));
		search();
		assertEquals("", results().getRequestParams().get("strvars"));
		// and the category alone leaves the subcategory out
		FavouritesTest.menu(activity, 2);
		click(activity.findViewById(R.id.sv_addFilter));
		chooseInDialog(R.id.addFilterDialogList, "Autos");
		search();
		// subcatId is sent empty when only a category was chosen.
		assertEquals("", results().getRequestParams().get("subcatId"));
	}

	@Test
	public void subcategoryPickedAgainKeepsNoneOfItsEarlierChoices() {
		openSearch();
		chooseAutosUsados();
		pick("Marca", "Ford");
		pick("Color", "Rojo");
		// otra subcategoría en su fila, y de nuevo la primera
		click(container().getChildAt(1).findViewById(R.id.infoContainerFCLR));
		chooseInDialog(R.id.addFilterDialogList, "Motos");
		click(container().getChildAt(1).findViewById(R.id.infoContainerFCLR));
		chooseInDialog(R.id.addFilterDialogList, "Autos usados");
		assertEquals("", name(row("Marca")));
		search();
		assertEquals("", results().getRequestParams().get("strvars"));
	}

	@Test
	public void dependentRangeOffersAndTakesThePickedParentsValues() {
		openSearch();
		click(activity.findViewById(R.id.sv_addFilter));
		chooseInDialog(R.id.addFilterDialogList, "Inmuebles");
		click(activity.findViewById(R.id.sv_addFilter));
		chooseInDialog(R.id.addFilterDialogList, "Departamentos en renta");
		pick("Recámaras", "1");
		pickRange("Superficie", 20, 40); // 0, 20, 40, 60 para una recámara

		search();
		AdsViewV2 ads = results();
		// Recámaras (221) is 1, and Superficie (222) takes the 20 to 40 range from the values
		// offered for that count.
		assertEquals("_221:1_222:20_222:40", ads.getRequestParams().get("strvars"));
		assertEquals("[Departamento amueblado]", titles(ads).toString());
	}

	@Test
	public void emptyAndFruitlessSearchesOnlyShowAMessage() {
		openSearch();
		search();
		// Without text or filters, the search is refused with this toast.
		assertEquals(activity.getString(R.string.msg_search_no_valid), ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.sv_searchET)).setText("zeppelin");
		search();
		// A search with no hits shows a toast and keeps the form on screen.
		AppRun.waitFor("el aviso", () -> activity.getString(R.string.msg_search_no_results).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(AppRun.shown(activity.findViewById(R.id.sv_searchET)));
	}

	private void openSearch() {
		activity = AppRun.start(false);
		// The home screen's search box appears once home has loaded, and tapping it opens the
		// search section.
		AppRun.waitFor("Clasificados", () -> activity.findViewById(R.id.cvSearchET) != null);
		click(activity.findViewById(R.id.cvSearchET));
		AppRun.waitFor("la búsqueda", () -> AppRun.shown(activity.findViewById(R.id.sv_searchET)));
	}

	/** Adds the category Autos, then its subcategory Autos usados, through "agregar filtro". */
	private void chooseAutosUsados() {
		click(activity.findViewById(R.id.sv_addFilter));
		chooseInDialog(R.id.addFilterDialogList, "Autos");
		click(activity.findViewById(R.id.sv_addFilter));
		chooseInDialog(R.id.addFilterDialogList, "Autos usados");
		assertNotNull(row("Marca"));
	}

	/** Taps the filter row and picks a value from its searchable list. */
	private void pick(String filter, String value) {
		click(row(filter).findViewById(R.id.infoContainerFCLR));
		// Filter values are listed under fll_lv, not under the add-filter list.
		chooseInDialog(R.id.fll_lv, value);
		assertEquals(value, name(row(filter)));
	}

	private void pickRange(String filter, int min, int max) {
		click(row(filter).findViewById(R.id.infoContainerFCLR));
		// Range filters open an AlertDialog list. Both ends are tapped by exact text, the choice
		// is confirmed with the positive button, and the row then reads min - max.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView lv = d.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			String s = lv.getAdapter().getItem(i).toString();
			if (s.equals("" + min) || s.equals("" + max)) {
				lv.performItemClick(null, i, i);
			}
		}
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(min + " - " + max, name(row(filter)));
	}

	private void chooseInDialog(int listId, String text) {
		// The dialog appears only after the tap is processed, so the helper waits until one is
		// showing and holds the wanted list.
		AppRun.waitFor("el diálogo", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(listId) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = d.findViewById(listId);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			// texts() wraps each TextView's text in bars, so |Autos| matches only a view that
			// reads exactly Autos and never Autos usados.
			if (texts(v).contains("|" + text + "|")) {
				lv.performItemClick(v, i, lv.getAdapter().getItemId(i));
				// settle lets the rows created by the choice exist before the next step.
				AppRun.settle();
				return;
			}
		}
		throw new AssertionError(text + " no está en el diálogo");
	}

	private void search() {
		click(activity.findViewById(R.id.sv_btnSearch));
	}

	private AdsViewV2 results() {
		AppRun.waitFor("los resultados", () -> AppRun.shown(activity.findViewById(R.id.adsList)));
		return activity.findViewById(R.id.alv_adsView);
	}

	private static List<String> titles(AdsViewV2 ads) {
		List<String> out = new ArrayList<String>();
		ViewGroup list = ads.findViewById(R.id.adsList);
		for (int i = 0; i < list.getChildCount(); i++) {
			// List children without a titleALR view are skipped.
			View t = list.getChildAt(i).findViewById(R.id.titleALR);
			if (t != null) {
				out.add(text(t));
			}
		}
		return out;
	}

	private ViewGroup container() {
		return activity.findViewById(R.id.sv_filtersContainer);
	}

	/** The filter row with that label, or null. */
	private View row(String label) {
		// Children 0 and 1 are the category and subcategory rows. Every later child is cast to
		// ClasificationListRow, so another view type there throws ClassCastException.
		for (int i = 2; i < container().getChildCount(); i++) {
			ClasificationListRow r = (ClasificationListRow) container().getChildAt(i);
			if (label.equals(text(r.findViewById(R.id.labelFCLR)))) {
				return r;
			}
		}
		return null;
	}

	private static String name(View row) {
		return text(row.findViewById(R.id.filterDataFCLR));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * Concatenates, depth first, the text of every TextView between bars. Views that are neither
	 * text nor groups add nothing.
	 */
	private static String texts(View v) {
		if (v instanceof TextView) {
			return "|" + ((TextView) v).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/**
	 * Settling after each tap runs the work the click posted, so callers can read the result right
	 * away.
	 */
	private void click(View v) {
		v.performClick();
		AppRun.settle();
	}

	private void back() {
		// The back key is sent straight to the activity's onKeyDown, then settled like a tap.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRun.settle();
	}
}
