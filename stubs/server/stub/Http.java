/*
 * Part of the stand-in backend used by the tests and the Start example (not the real service):
 * reads a request (query, url-encoded form, multipart form) and draws the placeholder PNGs.
 */
package stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

final class Http {

	private static final Color[] PALETTE = { new Color(0xE53935), new Color(0x1E88E5), new Color(0x43A047),
			new Color(0xFB8C00), new Color(0x8E24AA), new Color(0x00ACC1), new Color(0x6D4C41), new Color(0x3949AB) };

	/** One request: its path (slashes collapsed), all its parameters and uploaded files; plus the reply status. */
	static final class Req {
		final HttpExchange x;
		final String method, path;
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final Map<String, String> fileNames = new HashMap<>();
		int status = 200;
		String location;

		Req(HttpExchange x) throws IOException {
			this.x = x;
			method = x.getRequestMethod();
			URI uri = x.getRequestURI();
			// "//services/x.php" parses as authority "services" and path "/x.php": put it back together
			String p = (uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "") + uri.getRawPath();
			path = p.replaceAll("/{2,}", "/");
			if (uri.getRawQuery() != null) {
				form(uri.getRawQuery(), params);
			}
			byte[] body = x.getRequestBody().readAllBytes();
			String type = x.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
				Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
				if (m.find()) {
					multipart(body, m.group(1));
				}
			} else if (body.length > 0) {
				form(new String(body, StandardCharsets.ISO_8859_1), params);
			}
		}

		/** Parameter value, "" when absent. */
		String p(String key) {
			String v = params.get(key);
			return v == null ? "" : v;
		}

		String header(String name) {
			String v = x.getRequestHeaders().getFirst(name);
			return v == null ? "" : v;
		}

		private void multipart(byte[] body, String boundary) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 >= body.length || body[start] == '-') {
					break;
				}
				start += 2;
				int next = indexOf(body, delim, start);
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (next < 0 || headEnd < 0) {
					break;
				}
				String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
				byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
				Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
				Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
				if (name.find()) {
					if (file.find()) {
						files.put(name.group(1), content);
						fileNames.put(name.group(1), file.group(1));
					} else {
						params.put(name.group(1), text(content));
					}
				}
				pos = next;
			}
		}
	}

	/** Parses "a=1&b=x%20y" into the map. */
	static void form(String s, Map<String, String> into) {
		for (String pair : s.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				into.put(unescape(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : unescape(pair.substring(eq + 1)));
			}
		}
	}

	/** Percent-decoding; the bytes decide between UTF-8 and ISO-8859-1. */
	static String unescape(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && i + 2 < s.length()) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.write(c);
			}
		}
		return text(out.toByteArray());
	}

	/** UTF-8 when the bytes are valid UTF-8, else ISO-8859-1. */
	static String text(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** A solid placeholder whose colour follows the name, so different things look different. */
	static byte[] placeholder(String name, int w, int h) {
		return png(w, h, PALETTE[Math.floorMod(name.hashCode(), PALETTE.length)], null);
	}

	/** A PNG of one colour, with the text written on it when given. */
	static byte[] png(int w, int h, Color bg, String text) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		if (text != null) {
			g.setColor(Color.BLACK);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 2));
			g.drawString(text, h / 4, h * 2 / 3);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
