/*
 * Checks how the server's JSON becomes model objects. It covers Anuncio built from an ad object,
 * with images given as objects or as plain URL strings, and the ad's survival through a Parcel. It
 * also covers the category tree that DataProviderV2.parseCategoriasFromResponse builds, with
 * subcategories and filter dictionaries. Each test builds its JSON in memory and compares getters
 * with expected values, so no server or view is involved.
 */
package app.briratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Categoria;
import app.briratec.datamodels.Filtro;
import app.briratec.datamodels.ImagenAnuncio;
import app.briratec.datamodels.Subcategoria;
import app.briratec.v2.services.DataProviderV2;

/** The parsing rules of the server's ad and category JSON that every job rests on. */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

	/**
	 * The JSON uses single quotes, which org.json accepts. The images arrive out of order (orden 2
	 * before 1), the third has no archivo, and precio is a numeric variable.
	 */
	private static final String AD = "{'id':'123','idCategoria':'1','idSubCategoria':'11','titulo':'Ford Focus',"
			+ "'descripcion':'Unico dueño','status':'1','fechaCreacion':'2014-05-02 10:31:00','telefonos':'81 1234',"
			+ "'imagenes':[{'idAnuncio':'123','folder':'a/123','archivo':'f2.jpg','orden':'2','texto':'','url':'http://h/f2_huge.jpg'},"
			+ "{'idAnuncio':'123','folder':'a/123','archivo':'f1.jpg','orden':'1','texto':'Frente','url':'http://h/f1_huge.jpg'},"
			+ "{'idAnuncio':'123','folder':'a/123','orden':'3','url':'http://h/bad.jpg'}],"
			+ "'variables':[{'id_variable':'5','orden':'1','nombre':'precio','valor':'95000','tipo_dato':'numeric'}],"
			+ "'comentarios':[{'nombre':'Ana','fecha':'2014-05-03','texto':'¿Aún disponible?'}]}";

	@Test
	public void adFromJsonWithImageObjects() throws Exception {
		Anuncio ad = new Anuncio(new JSONObject(AD));
		assertEquals(123, ad.getId());
		assertEquals(11, ad.getIdSubcategoria());
		// The creation timestamp is reformatted day first, without seconds.
		assertEquals("02-05-2014 10:31", ad.getFechaCreacion());
		// getPrecio gives the contact text even though a precio variable is present; the
		// variable's own display name is checked further down.
		assertEquals("Contacte al vendedor", ad.getPrecio());
		List<ImagenAnuncio> images = ad.getImages();
		assertEquals("an image without archivo is skipped", 2, images.size());
		// Images keep their JSON order, and a _huge URL is served as its _web form.
		assertEquals("http://h/f2_web.jpg", images.get(0).getUrl());
		assertFalse(images.get(0).isPortada());
		// The cover is chosen by orden 1, not by list position, and getArchivo returns the cover's
		// web URL.
		assertTrue("orden 1 is the cover", images.get(1).isPortada());
		assertEquals("http://h/f1_web.jpg", ad.getArchivo());
		// The numeric value 95000 is shown with a currency sign and a thousands separator.
		assertEquals("$ 95,000", ad.getVariables().get(0).getFilterKeyvar().getName());
		assertEquals("Ana", ad.getComentarios().get(0).getNombre());
	}

	@Test
	public void imageStringsWinOverImageObjects() throws Exception {
		JSONObject obj = new JSONObject(AD);
		// A top-level archivo and an images array of strings are added. When both image shapes
		// exist, the strings are used and the image objects are ignored.
		obj.put("archivo", "http://h/portada.jpg");
		obj.put("images", new org.json.JSONArray("['http://h/a.jpg','http://h/b_web.jpg']"));
		Anuncio ad = new Anuncio(obj);
		// The cover string gets the _tiny size while list entries get _web. b_web.jpg already has
		// that suffix and is not changed again.
		assertEquals("http://h/portada_tiny.jpg", ad.getArchivo());
		assertEquals(2, ad.getImages().size());
		assertEquals("http://h/a_web.jpg", ad.getImages().get(0).getUrl());
		assertEquals("http://h/b_web.jpg", ad.getImages().get(1).getUrl());
		// The position is the 0-based index in the string array.
		assertEquals(1, ad.getImages().get(1).getPosition());
	}

	@Test
	public void adWithImagesSurvivesParcel() throws Exception {
		Anuncio ad = new Anuncio(new JSONObject(AD));
		Parcel p = Parcel.obtain();
		ad.writeToParcel(p, 0);
		// Writing leaves the position at the end of the data, so it is rewound before reading.
		p.setDataPosition(0);
		Anuncio back = Anuncio.CREATOR.createFromParcel(p);
		assertEquals("Ford Focus", back.getTitulo());
		assertEquals("Contacte al vendedor", back.getPrecio());
		assertEquals(2, back.getImages().size());
		// Index 1 is still the cover after the round trip, so the order and every image field are
		// written, not only the URLs.
		ImagenAnuncio cover = back.getImages().get(1);
		assertTrue(cover.isPortada());
		assertEquals("f1.jpg", cover.getArchivo());
		assertEquals("Frente", cover.getTexto());
		assertEquals(1, cover.getOrden());
		assertEquals("type_image", cover.getType());
		assertEquals("http://h/f1_web.jpg", cover.getUrl());
	}

	@Test
	public void categoriesWithSubcategoriesAndFilters() throws Exception {
		// a, b and x, y, z are object keys, so the order of the results comes from orden and id,
		// not from the JSON text.
		String json = "{'1':{'id':'1','orden':'1','nombre':'Autos','cantAnuncios':'6','icono':'http://h/i.png','subcategorias':"
				+ "{'a':{'id':'12','orden':'2','nombre':'Motos','cantAnuncios':'1'},"
				+ "'b':{'id':'11','orden':'1','nombre':'Usados','cantAnuncios':'5','diccionario':{"
				+ "'x':{'id':'101','nombre':'Marca','orden':1,'tipo_dato':'select','parent_id':'0','diccionario':"
				+ "{'p':{'id':'2','nombre':'nissan'},'q':{'id':'1','nombre':'Ford'}}},"
				+ "'y':{'id':'104','nombre':'Color','orden':2,'tipo_dato':'text','parent_id':'0','diccionario':{'valores':['rojo','Azul']}},"
				+ "'z':{'id':'105','nombre':'Km','orden':3,'tipo_dato':'numeric','parent_id':'0','diccionario':{'max_block':10,'valor_max':25}}}}}}}";
		List<Categoria> cats = DataProviderV2.parseCategoriasFromResponse(RuntimeEnvironment.getApplication(), new JSONObject(json));
		assertEquals(1, cats.size());
		List<Subcategoria> subs = cats.get(0).getSubcategorias();
		assertEquals("Todo de Autos", subs.get(0).getNombre());
		assertEquals(0, subs.get(0).getId());
		assertEquals(11, subs.get(1).getId());
		assertEquals(12, subs.get(2).getId());
		assertNull("no diccionario, no filter", subs.get(2).getFiltroById(101));
		List<Filtro> filtros = subs.get(1).getFiltros();
		assertEquals("filters come in descending orden", 105, filtros.get(0).getId());
		// The numeric options step by max_block 10 from 0 until valor_max 25 is covered: 0, 10,
		// 20, 30.
		assertEquals("[0, 10, 20, 30]", filtros.get(0).getKeyvar().getOptsNumeric().toString());
		// Text values come back sorted, so Azul precedes rojo.
		assertEquals("[Azul, rojo]", filtros.get(1).getKeyvar().getValores().toString());
		Filtro marca = filtros.get(2);
		// tipo_dato select maps to 1, and the select options come back with id 1 first.
		assertEquals(1, marca.getTipoDato());
		assertEquals("Ford", marca.getKeyvar().getOptsSelect().get(0).getName());
		assertEquals(2, marca.getKeyvar().getOptsSelect().get(1).getId());
	}
}
