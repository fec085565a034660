package app.briratec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.view.ViewGroup;
import android.widget.ScrollView;
import app.briratec.v2.views.AdsListRowV2;
import app.briratec.v2.views.CategoriesListRowV2;
import app.briratec.v2.views.SubcategoriesListRowV2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotTmp {
	@Test
	public void shots() throws Exception {
		I7C_mainV2 a = AppRun.start(false);
		AppRun.waitFor("Clasificados", () -> a.findViewById(R.id.cvCategoriesList) != null);
		BrowseTest.rows(a, CategoriesListRowV2.class).get(0).getChildAt(0).performClick();
		AppRun.settle();
		AppRun.screenshot(a, "b_subs");
		BrowseTest.rows(a, SubcategoriesListRowV2.class).get(1).getChildAt(0).performClick();
		AppRun.waitFor("ads", () -> BrowseTest.rows(a, AdsListRowV2.class).size() > 0);
		AppRun.settle(); Thread.sleep(1500); AppRun.settle();
		AppRun.screenshot(a, "b_list");
		BrowseTest.rows(a, AdsListRowV2.class).get(0).getChildAt(0).performClick();
		AppRun.settle(); Thread.sleep(2000); AppRun.settle();
		AppRun.screenshot(a, "b_ad1");
		ScrollView sv = (ScrollView) a.findViewById(R.id.iavSV);
		sv.scrollTo(0, 900); AppRun.settle();
		AppRun.screenshot(a, "b_ad2");
		sv.scrollTo(0, 3000); AppRun.settle();
		AppRun.screenshot(a, "b_ad3");
	}
}
