/*
 * Runs the depreciation-assignment report through Launcher against a data script and checks the
 * rows it prints. Each output line is cut down by a pattern to entry id, amount, department, card
 * number and card name. The expected lists then fix both the values and the row order. The cases
 * covered are the default filter, a wider period range, a numbered department display, an end
 * period set before the start, and an empty depreciation use.
 */
package kd.fi.fa.report.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class FaDepreciationAssignPluginTest {

	/**
	 * Lines lacking any of these columns, such as tips or headers, do not match and are dropped;
	 * an empty department or card column is captured as an empty group.
	 */
	private static final Pattern COLS = Pattern.compile("entryid=(\\d+) .*amount=(\\S+) .*tp__bos_adminorg=(\\S*) .*realnumber=(\\S*) realcardname=(\\S*)");

	/**
	 * The data is loaded once for the class, so both tests read the same rows and neither may rely
	 * on changes made by the other.
	 */
	@BeforeAll
	static void data() throws Exception {
		try (InputStream in = FaDepreciationAssignPluginTest.class.getResourceAsStream("/fa_rpt_depre_assgin.sql")) {
			Launcher.start(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Joining with single spaces keeps empty groups visible as double spaces, as in the total row
	 * "0 32  合计 ".
	 */
	private static List<String> rows(String out) {
		return Arrays.stream(out.split("\n")).map(COLS::matcher).filter(Matcher::find)
				.map(m -> String.join(" ", m.group(1), m.group(2), m.group(3), m.group(4), m.group(5))).collect(Collectors.toList());
	}

	/** Two cards in two departments: card number and name, department name (or number and name), and the total row. */
	@Test
	void rowsWithCardsAndDepartments() {
		String out = Launcher.exec("report fa_rpt_depre_assgin");
		// With the default periods only entries 73 and 74 appear, and the total row has entry 0
		// and amount 11 + 21 = 32 with no department or card number.
		assertEquals(List.of("73 11 Sales A001 Lathe", "74 21 Plant A002 Drill", "0 32  合计 "), rows(out), out);
		out = Launcher.exec("report fa_rpt_depre_assgin period_start=101 asstshowtype=2");
		// Starting at period 101 adds entries 71 and 72, so the total is 10 + 11 + 20 + 21 = 62.
		// Rows sort by card, then period, then entry, which is why both Lathe rows come first.
		// asstshowtype=2 prints the department as number,name.
		assertEquals(List.of("71 10 DP1,Sales A001 Lathe", "73 11 DP1,Sales A001 Lathe", "72 20 DP2,Plant A002 Drill",
				"74 21 DP2,Plant A002 Drill", "0 62  合计 "), rows(out), out);
	}

	/** An end period before the start pulls the start back to it; a missing depreciation use stops the query. */
	@Test
	void filterChecks() {
		String out = Launcher.exec("report fa_rpt_depre_assgin period_end=101");
		// An end of 101 pulls the start back to 101, leaving only entries 71 and 72 with a total
		// of 10 + 20 = 30.
		assertTrue(out.contains("period_start=101 period_end=101"), out);
		assertEquals(List.of("71 10 Sales A001 Lathe", "72 20 Plant A002 Drill", "0 30  合计 "), rows(out), out);
		out = Launcher.exec("report fa_rpt_depre_assgin depreuse=");
		// An empty depreciation use gives a tip and no rows at all.
		assertTrue(out.contains("tip: 请先选择折旧用途!") && out.endsWith("no rows"), out);
	}
}
