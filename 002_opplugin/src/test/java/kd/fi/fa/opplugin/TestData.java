/*
 * Concatenates classpath SQL scripts in the given order and starts the Launcher with the result.
 */
package kd.fi.fa.opplugin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.launcher.Launcher;

/** 测试数据：依次读取 src/test/resources 下的 SQL 脚本，合为一个脚本启动 */
public final class TestData {

	public static void start(String... resources) throws Exception {
		StringBuilder script = new StringBuilder();
		for (String resource : resources) {
			try (InputStream in = TestData.class.getResourceAsStream(resource)) {
				// A newline after each script keeps its last statement apart from the next
				// script's first. A name not on the classpath gives a null stream and fails here.
				script.append(new String(in.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
			}
		}
		Launcher.start(script.toString());
	}
}
