/*
 * StubServer: the stand-in backend for the tests and the Start example. It is NOT the real
 * classifieds service, only a small replacement that does the same jobs on in-memory state
 * seeded from stubs/server/seed.json: categories and filters, ads and their search, users,
 * login and registration (with captcha), favourites, comments, visits, uploads, publishing, the
 * news search, and a plain Twitter stand-in (OAuth 1.0a tokens and the twitter4j REST calls).
 * Every host of the app maps here through the system property i7c.server, so it routes on the
 * path only. Request and response shapes follow the app's own parsing code.
 */
package stub;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

	public static final String SEED = "stubs/server/seed.json";

	public static class User {
		public String username, password, nombre, apellido; // password: md5 hex of the plain text
		public boolean validado;
	}

	/** An ad image: served at base + folder + "/" + archivo ("img" placeholders, "uploads" files). */
	public static class Img {
		public String folder, archivo, texto;

		Img(String folder, String archivo, String texto) {
			this.folder = folder;
			this.archivo = archivo;
			this.texto = texto;
		}
	}

	public static class Ad {
		public int id, idCategoria, idSubCategoria, status = 8, subStatus, visitas;
		public String username, titulo, descripcion, precio = "", fechaCreacion = "", fechaRepublicacion = "",
				fechaModif = "", fechaCancelacion = "", telefonos = "", telefonos2 = "", email = "", url = "";
		public final List<Img> images = new ArrayList<>();
		/** Filter id -> value: option id (select), text, or number (numeric). */
		public final Map<Integer, String> vars = new LinkedHashMap<>();
	}

	public static class Tweet {
		public String screenName, status, mediaName;
		public byte[] media;
	}

	// In-memory state a test may read (keys of users and favourites: username in lower case)
	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<Integer, Ad> ads = new LinkedHashMap<>();
	public final Map<String, Set<Integer>> favourites = new HashMap<>();
	public final Map<Integer, List<JSONObject>> comments = new HashMap<>();
	public final Map<String, byte[]> uploads = new LinkedHashMap<>();
	public final Map<String, String> captchas = new HashMap<>();
	public final List<String> passwordResets = new ArrayList<>();
	public final List<Tweet> tweets = new ArrayList<>();
	/** Twitter request token -> verifier (what the user would get after authorising in the browser). */
	public final Map<String, String> twitterVerifiers = new HashMap<>();
	public int filtersVersion;
	public int pageSize = 5;

	private final Map<String, String> uploadTexts = new HashMap<>();
	private final Map<String, String> callbacks = new HashMap<>(); // request token -> app callback
	private final Set<String> accessTokens = new HashSet<>();
	private final Map<Integer, JSONObject> filters = new HashMap<>();
	private final Map<Integer, JSONArray> subFilters = new HashMap<>();
	private final Map<Integer, Integer> catOfSub = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private JSONArray categorias, news;
	private JSONObject twitterUser;
	private HttpServer server;
	private ExecutorService executor;
	private String base;

	/** Starts the server on a free port of 127.0.0.1 with the seed data and points the app at it. */
	public static StubServer start() {
		try {
			System.setProperty("java.awt.headless", "true");
			StubServer s = new StubServer();
			s.load(new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)));
			s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			s.server.createContext("/", s::handle);
			s.executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			});
			s.server.setExecutor(s.executor);
			s.server.start();
			s.base = "http://127.0.0.1:" + s.server.getAddress().getPort() + "/";
			s.point();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Points the app's settings at this server. */
	public void point() {
		System.setProperty("i7c.server", base);
		System.setProperty("i7c.twitter", base + "twitter/");
		System.setProperty("twitter4j.restBaseURL", base + "twitter/1.1/");
	}

	public String url() {
		return base;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		System.clearProperty("i7c.server");
		System.clearProperty("i7c.twitter");
		System.clearProperty("twitter4j.restBaseURL");
	}

	private void load(JSONObject seed) throws Exception {
		filtersVersion = seed.getInt("filtersVersion");
		categorias = seed.getJSONArray("categorias");
		for (JSONObject cat : list(categorias)) {
			for (JSONObject sub : list(cat.getJSONArray("subcategorias"))) {
				subFilters.put(sub.getInt("id"), sub.getJSONArray("filtros"));
				catOfSub.put(sub.getInt("id"), cat.getInt("id"));
				for (JSONObject f : list(sub.getJSONArray("filtros"))) {
					filters.put(f.getInt("id"), f);
				}
			}
		}
		for (JSONObject o : list(seed.getJSONArray("usuarios"))) {
			User u = fill(new User(), o);
			users.put(u.username.toLowerCase(), u);
		}
		for (JSONObject o : list(seed.getJSONArray("anuncios"))) {
			Ad a = fill(new Ad(), o);
			a.email = a.email.isEmpty() ? a.username : a.email;
			for (int k = 1; k <= o.getInt("imagenes"); k++) {
				a.images.add(new Img("img", "ad" + a.id + "_" + k + ".jpg", ""));
			}
			for (String k : keys(o.getJSONObject("vars"))) {
				a.vars.put(Integer.parseInt(k), o.getJSONObject("vars").getString(k));
			}
			ads.put(a.id, a);
		}
		JSONObject favs = seed.getJSONObject("favoritos");
		for (String k : keys(favs)) {
			Set<Integer> set = new LinkedHashSet<>();
			for (int i = 0; i < favs.getJSONArray(k).length(); i++) {
				set.add(favs.getJSONArray(k).getInt(i));
			}
			favourites.put(k.toLowerCase(), set);
		}
		JSONObject coms = seed.getJSONObject("comentarios");
		for (String k : keys(coms)) {
			comments.put(Integer.parseInt(k), list(coms.getJSONArray(k)));
		}
		twitterUser = seed.getJSONObject("twitter");
		news = seed.getJSONArray("noticias");
	}

	/** Copies the seed values whose keys are names of the object's public int, boolean or String fields. */
	private static <T> T fill(T obj, JSONObject o) throws Exception {
		for (Field f : obj.getClass().getFields()) {
			Class<?> t = f.getType();
			if (o.has(f.getName()) && (t == int.class || t == boolean.class || t == String.class)) {
				f.set(obj, t == int.class ? o.getInt(f.getName()) : t == boolean.class ? o.getBoolean(f.getName()) : o.getString(f.getName()));
			}
		}
		return obj;
	}

	private void handle(HttpExchange x) throws IOException {
		byte[] body;
		String type = "text/plain; charset=utf-8";
		Http.Req r = null;
		try {
			r = new Http.Req(x);
			Object out;
			synchronized (this) {
				out = route(r);
			}
			if (out == null) {
				r.status = 404;
				out = "";
			}
			if (out instanceof byte[]) {
				// Not image/*: the JDK's URLConnection.getContent() would then give an ImageProducer
				// where Android gives the stream that TwitterService casts to InputStream.
				type = "application/octet-stream";
				body = (byte[]) out;
			} else {
				if (out instanceof JSONObject) {
					type = "application/json; charset=utf-8";
				}
				body = out.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			body = ("error: " + e).getBytes(StandardCharsets.UTF_8);
		}
		int status = r == null ? 500 : r.status;
		if (r != null && r.location != null) {
			x.getResponseHeaders().set("Location", r.location);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(body);
		}
	}

	private Object route(Http.Req r) throws Exception {
		String path = r.path;
		if (path.startsWith("/img/")) {
			String name = path.substring(5);
			boolean small = name.startsWith("icon_") || name.startsWith("tw_") || name.contains("_tiny.");
			return Http.placeholder(name.replaceAll("_(tiny|web|huge|normal|bigger)\\.", "."), small ? 96 : 480, small ? 72 : 360);
		}
		if (path.startsWith("/uploads/")) {
			return uploads.get(path.substring(9).replaceAll("_(tiny|web|huge)\\.", "."));
		}
		if (path.startsWith("/twitter/")) {
			return twitter(r, path.substring(8));
		}
		switch (path) {
		case "/services/appClasificados/home.json":
			return home();
		case "/services/mobileServices/android/last_ed_i7c_filters.txt":
			return Integer.toString(filtersVersion);
		case "/services/appClasificados/home.php":
			switch (r.p("exec")) {
			case "72":
				return filtersDictionary();
			case "53":
			case "63":
				return adsList(r);
			}
			return null;
		case "/services/app/home.php":
			return r.p("exec").equals("1") ? adsStatus(r.p("ids")) : null;
		case "/clasificados/php/add_numvisitas.php": {
			Ad a = ads.get(toInt(r.p("idanuncio"), 0));
			return a == null ? "0" : Integer.toString(++a.visitas);
		}
		case "/services/appClasificados/login.php":
			return login(r);
		case "/php/recuperaPasswd.php": {
			User u = users.get(r.p("email").trim().toLowerCase());
			if (u == null) {
				return status(400, "message", "El correo " + r.p("email") + " no está registrado.");
			}
			passwordResets.add(u.username);
			return status(200, "message", "Te enviamos un correo a " + u.username + " para recuperar tu contraseña.");
		}
		case "/services/appClasificados/misAnuncios.php":
			return myAds(r.p("username"));
		case "/services/appClasificados/guardaComentarioClasificado.php":
			return saveComment(r);
		case "/services/appClasificados/getClasificadoComments.php": {
			if (!ads.containsKey(toInt(r.p("id"), 0))) {
				return status(400, "message", "El anuncio no existe.");
			}
			return status(200, null, null).put("comentarios", commentsJson(toInt(r.p("id"), 0)));
		}
		case "/admin/clasificados/services/deleteMedia.php":
		case "/clasificados/php/eliminarAnuncio.php":
		case "/clasificados/php/republicarAnuncio.php":
			return ownAdAction(r, path.substring(path.lastIndexOf('/') + 1));
		case "/services/validaEmailRegistrado.php": {
			User u = users.get(r.p("email").trim().toLowerCase());
			return new JSONObject().put("msgError", u == null ? "NO_EXISTE" : !u.validado ? "NO_HA_VALIDADO" : u.username);
		}
		case "/php/datosUsuario_movil.php":
			return register(r);
		case "/services/appClasificados/genera_captchaid.php": {
			String id = Long.toHexString(random.nextLong() & 0xffffffffffL);
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < 5; i++) {
				text.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
			}
			captchas.put(id, text.toString());
			return id;
		}
		case "/cgi-bin/test/imageText_new.pl": {
			String text = captchas.get(r.p("h"));
			return text == null ? null : Http.png(200, 60, new Color(0xFFF59D), text);
		}
		case "/services/appClasificados/favoritos.php":
			return favourites(r);
		case "/clasificados/php/guardaAnuncio.php":
			return saveAd(r);
		case "/cgi-bin/clasificados/subeArchivo.pl": {
			byte[] file = r.files.get("archivo");
			if (file == null || r.p("pseudo").isEmpty()) {
				return status(400, "message", "Falta el archivo.");
			}
			String name = r.p("pseudo") + "_" + r.fileNames.get("archivo");
			uploads.put(name, file);
			uploadTexts.put(name, r.p("textoImg"));
			return status(200, null, null).put("archivo", name).put("url", base + "uploads/" + name);
		}
		case "/buscar/apple_search.php":
			return newsSearch(r);
		}
		return null;
	}

	// ---- home, filters and ads lists ----

	private JSONObject home() throws Exception {
		JSONObject cats = new JSONObject();
		for (JSONObject c : list(categorias)) {
			JSONObject subs = new JSONObject();
			for (JSONObject s : list(c.getJSONArray("subcategorias"))) {
				subs.put(s.getString("id"), new JSONObject().put("id", s.getString("id")).put("orden", s.getString("orden"))
						.put("nombre", s.getString("nombre")).put("cantAnuncios", "" + count(c.getInt("id"), s.getInt("id"))));
			}
			cats.put(c.getString("id"), new JSONObject().put("id", c.getString("id")).put("orden", c.getString("orden"))
					.put("nombre", c.getString("nombre")).put("cantAnuncios", "" + count(c.getInt("id"), 0))
					.put("icono", base + "img/icon_cat_" + c.getString("id") + ".png").put("subcategorias", subs));
		}
		List<Ad> top = publicAds();
		top.sort(Comparator.comparingInt((Ad a) -> a.visitas).reversed());
		JSONArray file = new JSONArray(), idAd = new JSONArray();
		JSONObject anuncios = new JSONObject();
		for (Ad a : top.subList(0, Math.min(6, top.size()))) {
			file.put(a.images.isEmpty() ? "" : imgUrl(a.images.get(0), ""));
			idAd.put("" + a.id);
			anuncios.put("" + a.id, adJson(a));
		}
		return new JSONObject().put("categorias", cats).put("file", file).put("idAd", idAd).put("anuncios", anuncios);
	}

	private JSONObject filtersDictionary() throws Exception {
		JSONObject out = new JSONObject();
		for (JSONObject c : list(categorias)) {
			JSONObject subs = new JSONObject();
			for (JSONObject s : list(c.getJSONArray("subcategorias"))) {
				JSONObject dic = new JSONObject();
				for (JSONObject f : list(s.getJSONArray("filtros"))) {
					dic.put(f.getString("id"), filtroJson(f, s.getJSONArray("filtros"), -1));
				}
				subs.put(s.getString("id"), new JSONObject().put("diccionario", dic));
			}
			out.put(c.getString("id"), new JSONObject().put("diccionario", subs));
		}
		return out;
	}

	/**
	 * A filter as Filtro reads it; a select option also carries, for each dependent filter, the options for it
	 * (a numeric one takes its range for that option from "por_opcion" when the seed gives one).
	 */
	private JSONObject filtroJson(JSONObject f, JSONArray all, int parentOption) throws Exception {
		JSONObject dic = new JSONObject();
		String tipo = f.getString("tipo_dato");
		if (tipo.equals("select")) {
			for (int i = 0; i < f.getJSONArray("opciones").length(); i++) {
				JSONArray opt = f.getJSONArray("opciones").getJSONArray(i);
				if (parentOption >= 0 && opt.length() > 2 && opt.getInt(2) != parentOption) {
					continue;
				}
				JSONObject o = new JSONObject().put("id", opt.getString(0)).put("nombre", opt.getString(1));
				for (JSONObject child : list(all)) {
					if (child.optInt("parent_id") == f.getInt("id")) {
						o.put("filtro_" + child.getString("id"), filtroJson(child, all, opt.getInt(0)));
					}
				}
				dic.put(opt.getString(0), o);
			}
		} else if (tipo.equals("text")) {
			dic.put("valores", f.getJSONArray("valores"));
		} else {
			JSONObject range = parentOption >= 0 && f.has("por_opcion") ? f.getJSONObject("por_opcion").optJSONObject("" + parentOption) : null;
			range = range != null ? range : f;
			dic.put("max_block", range.getInt("max_block")).put("valor_max", range.getInt("valor_max"));
		}
		return new JSONObject().put("id", f.getString("id")).put("nombre", f.getString("nombre")).put("orden", f.getInt("orden"))
				.put("tipo_dato", tipo).put("parent_id", "" + f.optInt("parent_id")).put("diccionario", dic);
	}

	/** exec=53 (a subcategory, or its category with subcatId 0) and exec=63 (search): one block of the ordered list. */
	private JSONObject adsList(Http.Req r) throws Exception {
		int cat = toInt(r.p("catId"), 0), sub = toInt(r.p("subcatId"), 0), bloque = Math.max(1, toInt(r.p("bloque"), 1));
		List<String> words = words(r.p("strb"));
		Map<Integer, List<String>> conds = new HashMap<>();
		Matcher m = Pattern.compile("_(\\d+):(.*?)(?=_\\d+:|$)").matcher(r.p("strvars"));
		while (m.find()) {
			conds.computeIfAbsent(Integer.parseInt(m.group(1)), k -> new ArrayList<>()).add(m.group(2));
		}
		List<Ad> found = new ArrayList<>();
		for (Ad a : publicAds()) {
			if ((cat == 0 || a.idCategoria == cat) && (sub == 0 || a.idSubCategoria == sub) && score(a, words) >= 0
					&& matches(a, conds)) {
				found.add(a);
			}
		}
		found.sort(order(r.p("orden"), words));
		int from = Math.min(found.size(), (bloque - 1) * pageSize), to = Math.min(found.size(), bloque * pageSize);
		JSONArray out = new JSONArray();
		for (Ad a : found.subList(from, to)) {
			out.put(adJson(a));
		}
		return new JSONObject().put("totalCount", "" + found.size())
				.put("nextBlockCount", "" + Math.min(pageSize, found.size() - to)).put("anuncios", out);
	}

	/** Relevance of the search words (title counts double); -1 when a word is missing. */
	private static int score(Ad a, List<String> words) {
		String t = norm(a.titulo), d = norm(a.descripcion);
		int score = 0;
		for (String w : words) {
			int s = 2 * (t.split(Pattern.quote(w), -1).length - 1) + d.split(Pattern.quote(w), -1).length - 1;
			if (s == 0) {
				return -1;
			}
			score += s;
		}
		return score;
	}

	private boolean matches(Ad a, Map<Integer, List<String>> conds) {
		for (Map.Entry<Integer, List<String>> c : conds.entrySet()) {
			String v = a.vars.get(c.getKey());
			JSONObject f = filters.get(c.getKey());
			if (c.getValue().stream().allMatch("0"::equals)) {
				continue; // a numeric filter with nothing picked reads "0 - 0"
			}
			if (v == null || f == null) {
				return false;
			}
			List<String> want = c.getValue();
			if (f.optString("tipo_dato").equals("numeric")) {
				int n = toInt(v, Integer.MIN_VALUE);
				if (n < toInt(want.get(0), 0) || want.size() > 1 && n > toInt(want.get(1), Integer.MAX_VALUE)) {
					return false;
				}
			} else if (!norm(v).equals(norm(want.get(0)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The orden values: "score" (relevance; most viewed when there are no words), anything naming
	 * fecha, precio, titulo or visitas, each with its natural direction (newest, cheapest, A-Z, most
	 * viewed) unless it ends in "asc"/"desc".
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Comparator<Ad> order(String orden, List<String> words) {
		String o = orden.toLowerCase();
		Function<Ad, Comparable> key = a -> fecha(a);
		int dir = -1;
		if (o.contains("score")) {
			// relevance: the search words, or without words the most viewed first
			key = words.isEmpty() ? a -> a.visitas : a -> score(a, words);
		} else if (o.contains("precio") || o.contains("price")) {
			key = a -> Long.parseLong("0" + a.precio.replaceAll("\\D", ""));
			dir = 1;
		} else if (o.contains("titulo") || o.contains("alfa") || o.contains("nombre")) {
			key = a -> norm(a.titulo);
			dir = 1;
		} else if (o.contains("visita")) {
			key = a -> a.visitas;
		}
		dir = o.endsWith("desc") || o.startsWith("-") ? -1 : o.endsWith("asc") ? 1 : dir;
		final Function<Ad, Comparable> k = key;
		final int d = dir;
		Comparator<Ad> c = (a, b) -> d * k.apply(a).compareTo(k.apply(b));
		return c.thenComparing(Comparator.comparing(StubServer::fecha).reversed());
	}

	private static String fecha(Ad a) {
		return a.fechaRepublicacion.isEmpty() ? a.fechaCreacion : a.fechaRepublicacion;
	}

	private JSONObject adsStatus(String ids) throws Exception {
		JSONObject out = new JSONObject();
		for (String id : ids.split("_")) {
			Ad a = ads.get(toInt(id, 0));
			if (a != null) {
				out.put(id, new JSONObject().put("status", a.status));
			}
		}
		return out;
	}

	// ---- users ----

	private JSONObject login(Http.Req r) throws Exception {
		String u = r.p("username"), p = r.p("password"), token = r.p("token");
		int n = token.length() - 6;
		if (n <= 0 || !md5(u + p + token.substring(n)).equals(token.substring(0, n)) || !recent(token.substring(n))) {
			return status(400, "message", "Solicitud no válida.");
		}
		User user = users.get(u.trim().toLowerCase());
		if (user == null || !user.password.equalsIgnoreCase(p)) {
			return status(400, "message", "Usuario o contraseña incorrectos.");
		}
		if (!user.validado) {
			return status(400, "message", "Tu cuenta aún no ha sido validada, revisa tu correo.");
		}
		return status(200, null, null).put("nombre", user.nombre).put("apellido", user.apellido);
	}

	/** The token's time (HHmmss, the app's local time) is within ten minutes of now. */
	private static boolean recent(String hhmmss) {
		if (!hhmmss.matches("([01]\\d|2[0-3])[0-5]\\d[0-5]\\d")) {
			return false;
		}
		String now = new SimpleDateFormat("HHmmss").format(new Date());
		int diff = Math.abs(seconds(now) - seconds(hhmmss));
		return Math.min(diff, 86400 - diff) <= 600;
	}

	private static int seconds(String hhmmss) {
		return Integer.parseInt(hhmmss.substring(0, 2)) * 3600 + Integer.parseInt(hhmmss.substring(2, 4)) * 60 + Integer.parseInt(hhmmss.substring(4));
	}

	private JSONObject register(Http.Req r) throws Exception {
		String username = r.p("username").trim();
		String text = captchas.get(r.p("captchaId"));
		if (text == null || !text.equalsIgnoreCase(r.p("captcha").trim())) {
			return status(400, "message", "El texto de la imagen no coincide.");
		}
		if (!username.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return status(400, "message", "El correo no es válido.");
		}
		if (users.containsKey(username.toLowerCase())) {
			return status(400, "message", "El correo ya está registrado.");
		}
		if (r.p("password").isEmpty() || !r.p("password").equals(r.p("password2"))) {
			return status(400, "message", "Las contraseñas no coinciden.");
		}
		if (r.p("nombre").trim().isEmpty() || r.p("apellido").trim().isEmpty()) {
			return status(400, "message", "Escribe tu nombre y apellido.");
		}
		captchas.remove(r.p("captchaId"));
		User u = new User();
		u.username = username;
		u.password = md5(r.p("password"));
		u.nombre = r.p("nombre").trim();
		u.apellido = r.p("apellido").trim();
		u.validado = true; // this stand-in sends no activation mail
		users.put(username.toLowerCase(), u);
		return status(200, "message", "Registro exitoso, ya puedes iniciar sesión.");
	}

	/** The user when the name and the md5 password match an account that is validated. */
	private User auth(String username, String md5) {
		User u = users.get(username.trim().toLowerCase());
		return u != null && u.validado && u.password.equalsIgnoreCase(md5) ? u : null;
	}

	// ---- my ads, comments, favourites ----

	private JSONObject myAds(String username) throws Exception {
		User u = users.get(username.trim().toLowerCase());
		if (u == null) {
			return status(400, "message", "Usuario no encontrado.");
		}
		JSONArray out = new JSONArray();
		List<Ad> mine = new ArrayList<>();
		for (Ad a : ads.values()) {
			if (a.username.equalsIgnoreCase(u.username)) {
				mine.add(a);
			}
		}
		mine.sort(Comparator.comparing((Ad a) -> a.fechaCreacion).reversed());
		for (Ad a : mine) {
			out.put(adJson(a));
		}
		return status(200, null, null).put("username", u.username).put("misanuncios", out);
	}

	/** eliminarAnuncio.php, republicarAnuncio.php and deleteMedia.php: actions of the owner on an ad. */
	private JSONObject ownAdAction(Http.Req r, String action) throws Exception {
		User u = auth(r.p("movil_username"), r.p("movil_password"));
		Ad a = ads.get(toInt(r.p("idAnuncio"), 0));
		boolean republish = action.startsWith("republicar");
		if (u == null || a == null || !a.username.equalsIgnoreCase(u.username)) {
			JSONObject out = status(400, "message", u == null ? "Usuario o contraseña incorrectos." : "El anuncio no existe.");
			return republish ? out.put("republicado", "") : out;
		}
		if (republish) {
			if (a.status != 7) {
				return status(400, "message", "Solo se republican anuncios suspendidos.").put("republicado", "");
			}
			a.status = 2;
			a.fechaRepublicacion = now();
			return status(200, "message", "Tu anuncio fue republicado.").put("republicado", a.fechaRepublicacion);
		}
		if (action.startsWith("eliminar")) {
			ads.remove(a.id);
			comments.remove(a.id);
			return status(200, "message", "Anuncio eliminado.");
		}
		if (!a.images.removeIf(img -> img.archivo.equals(r.p("archivo")))) {
			return status(400, "message", "La imagen no existe.");
		}
		return status(200, "message", "Imagen eliminada.");
	}

	private JSONObject saveComment(Http.Req r) throws Exception {
		Ad a = ads.get(toInt(r.p("idClasificado"), 0));
		if (a == null) {
			return status(400, "message", "El anuncio no existe.");
		}
		if (r.p("nombre").trim().isEmpty() || r.p("email").trim().isEmpty() || r.p("texto").trim().isEmpty()) {
			return status(400, "message", "Escribe tu nombre, correo y pregunta.");
		}
		JSONObject c = new JSONObject().put("nombre", r.p("nombre").trim()).put("email", r.p("email").trim())
				.put("texto", r.p("texto").trim()).put("fecha", now()).put("username", r.p("username"))
				.put("navegador", r.p("navegador"));
		comments.computeIfAbsent(a.id, k -> new ArrayList<>()).add(c);
		return status(200, null, null);
	}

	/** Newest first, only what a visitor may see. */
	private JSONArray commentsJson(int id) throws Exception {
		JSONArray out = new JSONArray();
		List<JSONObject> list = new ArrayList<>(comments.getOrDefault(id, Collections.emptyList()));
		Collections.reverse(list);
		for (JSONObject c : list) {
			out.put(new JSONObject().put("nombre", c.getString("nombre")).put("fecha", c.getString("fecha")).put("texto", c.getString("texto")));
		}
		return out;
	}

	private JSONObject favourites(Http.Req r) throws Exception {
		User u = auth(r.p("username"), r.p("password"));
		if (u == null) {
			return status(400, "msg", "Usuario o contraseña incorrectos.");
		}
		Set<Integer> set = favourites.computeIfAbsent(u.username.toLowerCase(), k -> new LinkedHashSet<>());
		int id = toInt(r.p("idAnuncio"), 0);
		switch (r.p("accion")) {
		case "obtener":
			JSONObject out = new JSONObject();
			for (int fav : set) {
				if (ads.containsKey(fav)) {
					out.put("" + fav, adJson(ads.get(fav)));
				}
			}
			return status(200, null, null).put("favoritos", out);
		case "agregar":
			if (!ads.containsKey(id)) {
				return status(400, "msg", "El anuncio no existe.");
			}
			return set.add(id) ? status(200, "msg", "") : status(400, "msg", "El anuncio ya está en tus favoritos.");
		case "eliminar":
			return set.remove(id) ? status(200, "msg", "") : status(400, "msg", "El anuncio no está en tus favoritos.");
		}
		return status(400, "msg", "Acción no válida.");
	}

	// ---- publishing ----

	/**
	 * guardaAnuncio.php: creates (accion crear / idAnuncio 0) or updates the user's ad. The stand-in has
	 * no review: status "" (a new ad) and 0 (sent for review) are published at once (1); variables come as "_<filterId>" (or "<filterId>") = value; the files
	 * uploaded under the same pseudo become its images, portada names the cover.
	 */
	private JSONObject saveAd(Http.Req r) throws Exception {
		User u = auth(r.p("movil_username"), r.p("movil_password"));
		if (u == null) {
			return status(400, "message", "Usuario o contraseña incorrectos.");
		}
		int id = toInt(r.p("idAnuncio"), 0);
		Ad a = ads.get(id);
		if (r.p("accion").equals("crear") || id == 0) {
			a = new Ad();
			a.id = ads.isEmpty() ? 1 : Collections.max(ads.keySet()) + 1;
			a.username = u.username;
			a.fechaCreacion = now();
		} else if (a == null || !a.username.equalsIgnoreCase(u.username)) {
			return status(400, "message", "El anuncio no existe.");
		} else {
			a.fechaModif = now();
		}
		int cat = toInt(r.p("categoria"), 0), sub = toInt(r.p("subCategoria"), 0);
		if (r.p("titulo").trim().isEmpty() || !Integer.valueOf(cat).equals(catOfSub.get(sub))) {
			return status(400, "message", "Escribe el título y elige la categoría.");
		}
		a.idCategoria = cat;
		a.idSubCategoria = sub;
		a.titulo = r.p("titulo").trim();
		a.descripcion = r.p("descripcion");
		a.url = r.p("url");
		a.telefonos = r.p("telefonos");
		a.telefonos2 = r.p("telefonos2");
		a.email = r.p("email");
		int status = r.p("status").isEmpty() ? 0 : toInt(r.p("status"), 8);
		a.status = status == 0 ? 1 : status;
		a.subStatus = toInt(r.p("subStatus"), 0);
		if (r.params.containsKey("precio")) {
			a.precio = r.p("precio");
		}
		for (Map.Entry<String, String> e : r.params.entrySet()) {
			Matcher m = Pattern.compile("_?(\\d+)").matcher(e.getKey());
			if (m.matches() && filters.containsKey(Integer.parseInt(m.group(1)))) {
				a.vars.put(Integer.parseInt(m.group(1)), e.getValue());
			}
		}
		String pseudo = r.p("pseudo");
		for (String name : uploads.keySet()) {
			if (!pseudo.isEmpty() && name.startsWith(pseudo + "_") && a.images.stream().noneMatch(i -> i.archivo.equals(name))) {
				a.images.add(new Img("uploads", name, uploadTexts.get(name)));
			}
		}
		String portada = r.p("portada");
		String cover = uploads.containsKey(portada) || !portada.startsWith(pseudo + "_") ? portada : portada.substring(pseudo.length() + 1);
		for (Img img : new ArrayList<>(a.images)) {
			if (img.archivo.equals(cover)) {
				a.images.remove(img);
				a.images.add(0, img);
			}
		}
		ads.put(a.id, a);
		return status(200, "message", "Tu anuncio se guardó correctamente.").put("idAnuncio", "" + a.id);
	}

	// ---- news search (I7C_App.BuscarHandlerAT) ----

	private JSONObject newsSearch(Http.Req r) throws Exception {
		List<String> words = words(r.p("q"));
		String ini = r.p("fechaIni"), fin = r.p("fechaFin");
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject n : list(news)) {
			String text = norm(n.getString("encabezado") + " " + n.getString("texto")), day = n.getString("fechaHora").substring(0, 10);
			if (words.stream().allMatch(text::contains) && (ini.isEmpty() || day.compareTo(ini) >= 0)
					&& (fin.isEmpty() || day.compareTo(fin) <= 0)) {
				found.add(n);
			}
		}
		Comparator<JSONObject> byDate = Comparator.comparing(n -> n.optString("fechaHora"));
		found.sort(r.p("orden").equalsIgnoreCase("ASC") ? byDate : byDate.reversed());
		int from = Math.min(found.size(), toInt(r.p("offset"), 0));
		int to = Math.min(found.size(), from + toInt(r.p("limit"), 20));
		JSONArray docs = new JSONArray();
		JSONObject highlighting = new JSONObject();
		for (JSONObject n : found.subList(from, to)) {
			docs.put(new JSONObject().put("id", n.getString("id")).put("encabezado", n.getString("encabezado"))
					.put("fechaHora", n.getString("fechaHora")).put("url", n.getString("url")));
			String snippet = n.getString("texto");
			for (String w : words) {
				snippet = snippet.replaceAll("(?i)(" + Pattern.quote(w) + ")", "<em>$1</em>");
			}
			highlighting.put(n.getString("id"), new JSONObject().put("bodytext", new JSONArray().put(snippet)));
		}
		return new JSONObject().put("response", new JSONObject().put("numFound", "" + found.size()).put("start", from)
				.put("docs", docs)).put("highlighting", highlighting);
	}

	// ---- Twitter stand-in: OAuth 1.0a tokens (signpost) and the REST calls of twitter4j ----

	private Object twitter(Http.Req r, String path) throws Exception {
		Map<String, String> oauth = new HashMap<>();
		// Only the name="value" pairs of the Authorization header are read; oauth_signature,
		// oauth_nonce and oauth_timestamp are never checked here, unlike Twitter, which verifies
		// the OAuth 1.0a signature against the consumer and token secrets and answers 401 to a bad
		// or stale one.
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(r.header("Authorization"));
		while (m.find()) {
			oauth.put(m.group(1), Http.unescape(m.group(2)));
		}
		String token = oauth.getOrDefault("oauth_token", "");
		switch (path) {
		case "/oauth/request_token": {
			if (oauth.getOrDefault("oauth_consumer_key", "").isEmpty()) {
				r.status = 401;
				return "Missing consumer key";
			}
			// The token secret returned here is kept nowhere, so no later call is checked against
			// it, whereas Twitter ties each request token to its secret through the signature of
			// the access-token call.
			String rt = "rt" + hex(8), secret = hex(12);
			callbacks.put(rt, oauth.get("oauth_callback"));
			twitterVerifiers.put(rt, hex(6));
			return "oauth_token=" + rt + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true";
		}
		// Twitter's authorize endpoint shows a sign-in and consent page and redirects only after
		// the user approves; this stub answers at once with a 302 to the stored callback, so there
		// is no browser step and no way to deny.
		case "/oauth/authorize": {
			// The user says yes: back to the app's callback with the verifier.
			String rt = r.p("oauth_token"), verifier = twitterVerifiers.get(rt);
			if (verifier == null) {
				r.status = 401;
				return "Invalid request token";
			}
			String callback = callbacks.get(rt);
			r.status = 302;
			r.location = callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + rt + "&oauth_verifier=" + verifier;
			return "";
		}
		case "/oauth/access_token": {
			String verifier = twitterVerifiers.get(token);
			if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
				r.status = 401;
				return "Invalid verifier";
			}
			twitterVerifiers.remove(token);
			callbacks.remove(token);
			// Every access token belongs to the one seeded account, whichever consumer key or
			// request token led to it; Twitter issues the token for whichever user authorised.
			String at = twitterUser.getLong("id") + "-" + hex(10);
			accessTokens.add(at);
			// The access token secret is fresh random hex that is never stored or checked on later
			// calls, unlike Twitter, where every signed request depends on it.
			return "oauth_token=" + at + "&oauth_token_secret=" + hex(12) + "&user_id=" + twitterUser.getLong("id")
					+ "&screen_name=" + twitterUser.getString("screen_name");
		}
		}
		if (!accessTokens.contains(token)) {
			r.status = 401;
			return twitterError(89, "Invalid or expired token.");
		}
		switch (path) {
		case "/1.1/account/verify_credentials.json":
			return twitterUserJson();
		case "/1.1/users/show.json":
			// Only the single seeded account can be looked up; any other user_id or screen_name
			// gives 404 with code 50, where Twitter would return that user's profile.
			if (!r.p("user_id").equals(twitterUser.getString("id")) && !r.p("screen_name").equalsIgnoreCase(twitterUser.getString("screen_name"))) {
				r.status = 404;
				return twitterError(50, "User not found.");
			}
			return twitterUserJson();
		case "/1.1/statuses/update.json":
		case "/1.1/statuses/update_with_media.json":
			// The only check on a new status is that it is not empty when no file came with it;
			// this stub accepts any length and a repeat of an earlier status, both of which
			// Twitter rejects.
			if (r.p("status").isEmpty() && r.files.isEmpty()) {
				r.status = 403;
				return twitterError(170, "Missing required parameter: status.");
			}
			Tweet t = new Tweet();
			t.screenName = twitterUser.getString("screen_name");
			t.status = r.p("status");
			for (Map.Entry<String, byte[]> e : r.files.entrySet()) {
				t.mediaName = r.fileNames.get(e.getKey());
				t.media = e.getValue();
			}
			tweets.add(t);
			// Ids count up from 1001 with each tweet kept in tweets, unlike Twitter's large
			// time-based ids, and source, truncated, favorited and retweeted are fixed values
			// here.
			return new JSONObject().put("id", 1000 + tweets.size()).put("id_str", "" + (1000 + tweets.size()))
					.put("created_at", twitterDate()).put("text", t.status).put("source", "web").put("truncated", false)
					.put("favorited", false).put("retweeted", false).put("user", twitterUserJson());
		}
		return null;
	}

	private JSONObject twitterUserJson() throws Exception {
		String id = twitterUser.getString("id");
		// description and location are always empty and created_at is the time of the call, not
		// the account's creation date as on Twitter; statuses_count counts only the tweets posted
		// to this server since it started.
		return new JSONObject().put("id", twitterUser.getLong("id")).put("id_str", id).put("name", twitterUser.getString("name"))
				.put("screen_name", twitterUser.getString("screen_name")).put("description", "").put("location", "")
				.put("profile_image_url", base + "img/tw_" + id + "_normal.png")
				.put("profile_image_url_https", base + "img/tw_" + id + "_normal.png").put("protected", false)
				.put("statuses_count", tweets.size())
				.put("created_at", twitterDate());
	}

	private static JSONObject twitterError(int code, String message) throws Exception {
		return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message)));
	}

	private static String twitterDate() {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
	}

	// ---- JSON of an ad, as Anuncio reads it ----

	private JSONObject adJson(Ad a) throws Exception {
		JSONObject o = new JSONObject().put("id", "" + a.id).put("idCategoria", "" + a.idCategoria)
				.put("idSubCategoria", "" + a.idSubCategoria).put("username", a.username).put("titulo", a.titulo)
				.put("descripcion", a.descripcion).put("precio", a.precio).put("status", "" + a.status)
				.put("subStatus", "" + a.subStatus).put("archivo", a.images.isEmpty() ? "" : imgUrl(a.images.get(0), ""))
				.put("fechaCreacion", a.fechaCreacion).put("fechaRepublicacion", a.fechaRepublicacion)
				.put("fechaModif", a.fechaModif).put("fechaCancelacion", a.fechaCancelacion).put("URL", a.url)
				.put("telefonos", a.telefonos).put("email", a.email).put("num_visitas", "" + a.visitas);
		JSONArray imgs = new JSONArray();
		for (int i = 0; i < a.images.size(); i++) {
			Img m = a.images.get(i);
			imgs.put(new JSONObject().put("idAnuncio", "" + a.id).put("folder", m.folder).put("archivo", m.archivo)
					.put("orden", "" + (i + 1)).put("texto", m.texto == null ? "" : m.texto).put("url", imgUrl(m, "_huge")));
		}
		JSONArray vars = new JSONArray();
		for (JSONObject f : list(subFilters.getOrDefault(a.idSubCategoria, new JSONArray()))) {
			String v = a.vars.get(f.getInt("id"));
			if (v != null) {
				String valor = v;
				for (int i = 0; f.has("opciones") && i < f.getJSONArray("opciones").length(); i++) {
					if (f.getJSONArray("opciones").getJSONArray(i).getString(0).equals(v)) {
						valor = f.getJSONArray("opciones").getJSONArray(i).getString(1);
					}
				}
				vars.put(new JSONObject().put("id_variable", f.getString("id")).put("orden", f.getString("orden"))
						.put("nombre", f.getString("nombre")).put("valor", valor).put("tipo_dato", f.getString("tipo_dato")));
			}
		}
		return o.put("imagenes", imgs).put("comentarios", commentsJson(a.id)).put("variables", vars);
	}

	private String imgUrl(Img m, String variant) {
		return base + m.folder + "/" + m.archivo.replace(".jpg", variant + ".jpg");
	}

	// ---- small helpers ----

	private List<Ad> publicAds() {
		List<Ad> out = new ArrayList<>();
		for (Ad a : ads.values()) {
			if (a.status == 1 || a.status == 2) {
				out.add(a);
			}
		}
		return out;
	}

	private int count(int cat, int sub) {
		int n = 0;
		for (Ad a : publicAds()) {
			n += a.idCategoria == cat && (sub == 0 || a.idSubCategoria == sub) ? 1 : 0;
		}
		return n;
	}

	private static JSONObject status(int code, String key, String message) throws Exception {
		JSONObject o = new JSONObject().put("estatus", "" + code);
		return key == null ? o : o.put(key, message);
	}

	private static List<JSONObject> list(JSONArray arr) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < arr.length(); i++) {
			out.add(arr.getJSONObject(i));
		}
		return out;
	}

	private static List<String> keys(JSONObject o) {
		List<String> out = new ArrayList<>();
		o.keys().forEachRemaining(out::add);
		return out;
	}

	private static int toInt(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static List<String> words(String text) {
		List<String> out = new ArrayList<>(Arrays.asList(norm(text).trim().split("\\s+")));
		out.remove("");
		return out;
	}

	/** Lower case without accents, for searching. */
	private static String norm(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			sb.append(String.format("%02x", random.nextInt(256)));
		}
		return sb.toString();
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
