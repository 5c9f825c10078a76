// Stand-in for the host platform: Java serialization to Base64 and plain JSON reading.
package kd.bos.dataentity.serialization;

import java.io.*;
import java.math.BigDecimal;
import java.util.*;

/**
 * Serializes through Java object streams to Base64, and reads JSON by recursion over one shared
 * position. Bare numbers with a dot or exponent become BigDecimal, other numbers Integer when they
 * fit in 32 bits, else Long. The requested type is ignored.
 */
public class SerializationUtils {
	public static String serializeToBase64(Object o) {
		try (ByteArrayOutputStream b = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(b)) {
			out.writeObject(o);
			out.flush();
			return Base64.getEncoder().encodeToString(b.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T deSerializeFromBase64(String s) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** reads JSON objects (as maps), arrays (as lists), strings, numbers, booleans and null. */
	@SuppressWarnings("unchecked")
	public static <T> T fromJsonString(String json, Class<T> type) {
		int[] pos = {0};
		return (T) read(json, pos);
	}

	private static Object read(String s, int[] p) {
		skip(s, p);
		char c = s.charAt(p[0]);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			p[0]++;
			skip(s, p);
			if (s.charAt(p[0]) == '}') { p[0]++; return m; }
			do {
				String k = (String) read(s, p);
				skip(s, p); p[0]++;
				m.put(k, read(s, p));
				skip(s, p);
			} while (s.charAt(p[0]++) == ',');
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			p[0]++;
			skip(s, p);
			if (s.charAt(p[0]) == ']') { p[0]++; return l; }
			do { l.add(read(s, p)); skip(s, p); } while (s.charAt(p[0]++) == ',');
			return l;
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			for (p[0]++; s.charAt(p[0]) != '"'; p[0]++) {
				char ch = s.charAt(p[0]);
				if (ch == '\\') {
					ch = s.charAt(++p[0]);
					if (ch == 'u') { ch = (char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16); p[0] += 4; }
					else ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
				}
				sb.append(ch);
			}
			p[0]++;
			return sb.toString();
		}
		int start = p[0];
		while (p[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(p[0])) < 0) p[0]++;
		String w = s.substring(start, p[0]);
		if (w.equals("null")) return null;
		if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
		BigDecimal d = new BigDecimal(w);
		return w.contains(".") || w.contains("e") || w.contains("E") ? (Object) d : d.toBigInteger().bitLength() < 32 ? (Object) d.intValue() : (Object) d.longValue();
	}

	private static void skip(String s, int[] p) {
		while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
	}
}
