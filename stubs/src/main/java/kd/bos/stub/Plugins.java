// Stand-in for the host platform: the plug-in registrations of every kd-plugins.txt on the classpath.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class Plugins {
	private static Map<String, List<String>> registry;

	/** the classes registered, in order, under a line's leading words (`op <entity> <operation>`, `form <formId>`, `query <formId>`; case-insensitive). */
	public static synchronized List<String> of(String... key) {
		if (registry == null) {
			Map<String, List<String>> map = new HashMap<>();
			try {
				Enumeration<URL> urls = Plugins.class.getClassLoader().getResources("kd-plugins.txt");
				while (urls.hasMoreElements()) {
					try (BufferedReader r = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
						for (String line; (line = r.readLine()) != null; ) {
							String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
							if (w.length == ("op".equals(w[0]) ? 4 : 3))
								map.computeIfAbsent(String.join(" ", Arrays.copyOf(w, w.length - 1)).toLowerCase(), k -> new ArrayList<>()).add(w[w.length - 1]);
						}
					}
				}
			} catch (java.io.IOException ex) {
				throw new IllegalStateException("cannot read kd-plugins.txt: " + ex, ex);
			}
			registry = map;
		}
		return registry.getOrDefault(String.join(" ", key).toLowerCase(), List.of());
	}
}
