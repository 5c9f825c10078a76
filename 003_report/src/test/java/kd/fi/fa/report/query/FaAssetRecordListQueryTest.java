/*
 * Runs the asset-record report for orgs 1 and 2, depreciation use 1 and periods 101 to 102. It
 * reduces each printed line to eleven captured columns and compares the whole list with the
 * expected detail and subtotal rows in order. A second run over period 104 must print zero rows.
 */
package kd.fi.fa.report.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class FaAssetRecordListQueryTest {

	/**
	 * The groups follow the order in the comment above the expected list: org, method, card
	 * number, quantity, original value, depreciation, net worth, net amount, real card, add or
	 * reduce, and row type.
	 */
	private static final Pattern COLS = Pattern.compile("orgid=(\\d+) .*addredmethod=(\\d+) .*assetnumber=(\\S*) .*assetamount=(\\S+) "
			+ "originalval=(\\S+) accumdepre=(\\S+) networth=(\\S+) .*netamount=(\\S+) .*realcard=(\\d+) addredmethodtype=(\\w+) rowtype=(\\d)");

	/** Cards, a partial clear and two change bills in 2024-01..02: detail rows and subtotals in the report's order. */
	@Test
	void recordsAndSubtotals() throws Exception {
		// The script is loaded inside the test, so this test's data is set up by this run itself.
		try (InputStream in = getClass().getResourceAsStream("/fa_rpt_assetrecord.sql")) {
			Launcher.start(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		String out = Launcher.exec("report fa_rpt_assetrecord q_org=1,2 depreuse=1 period_start=101 period_end=102 showdispatch=false");
		// In the expected rows, type 1 is a detail line and type 0 a change-bill line. Type 2 is a
		// subtotal with an empty number and real card 0 that sums its group; e.g. 13 + 5 = 18 in
		// quantity and 1000 + 500 = 1500 in original value for org 1, method 21.
		List<String> rows = Arrays.stream(out.split("\n")).map(COLS::matcher).filter(Matcher::find)
				.map(m -> String.join(" ", m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6), m.group(7),
						m.group(8), m.group(9), m.group(10), m.group(11)))
				.collect(Collectors.toList());
		// org method number qty originalval accumdepre networth netamount realcard type rowtype
		assertEquals(List.of(
				"1 21 A001 13 1000 100 900 900 1001 ADD 1", // 10 left + 3 partly cleared
				"1 21 A002 5 500 50 450 450 1002 ADD 1",
				"1 21  18 1500 150 1350 1350 0 ADD 2",
				"1 22 A001 3 300 30 270 270 1001 REDUCE 1", // the clear row carries its card
				"1 22  3 300 30 270 270 0 REDUCE 2",
				"1 1455100429317956608 A002 5 100 0 100 100 1002 REDUCE 0",
				"1 1455100429317956608  5 100 0 100 100 0 REDUCE 2",
				"2 21 B001 2 2000 0 2000 2000 1003 ADD 1",
				"2 21  2 2000 0 2000 2000 0 ADD 2",
				"2 1455098287437775872 B001 2 300 0 300 300 1003 ADD 0",
				"2 1455098287437775872  2 300 0 300 300 0 ADD 2"), rows, out);
		// The last output line carries the row count, which must equal the eleven rows listed.
		assertEquals("11 row(s)", out.substring(out.lastIndexOf('\n') + 1));
		// Period 104 holds no records, so the count line must read zero.
		String none = Launcher.exec("report fa_rpt_assetrecord q_org=1,2 depreuse=1 period_start=104 period_end=104 showdispatch=false");
		assertEquals("0 row(s)", none.substring(none.lastIndexOf('\n') + 1), none);
	}
}
