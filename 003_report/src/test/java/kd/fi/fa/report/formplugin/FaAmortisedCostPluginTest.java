package kd.fi.fa.report.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** Data dated relative to the current month (the default period): see fa_rpt_amortisedcost.sql. */
class FaAmortisedCostPluginTest {

	@BeforeEach
	void data() throws Exception {
		try (InputStream in = getClass().getResourceAsStream("/fa_rpt_amortisedcost.sql")) {
			Launcher.start(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Default filter: the live contract from the query, the one terminated in the month recomputed by the form. */
	@Test
	void defaultQuery() {
		String out = Launcher.exec("report fa_rpt_amortisedcost click=tool_qing");
		assertTrue(out.contains("form: fa_qing_amortised_cost showType=MainNewTabPage queryparam="), out);
		assertTrue(out.contains("hidden columns: [istermination]"), out);
		assertTrue(out.contains("leasecontract=11 endleaseliab=785 rent=100 interest=8 rptaddupyearrent=100 rptaddupyearinterest=8 rptaccumrent=200 "
				+ "rptaccuminterest=18 finterestdays=1 startleaseliab=877 startnetamount=890 monthdepre=10 addupyeardepre=20 accumdepre=120 "
				+ "endnetamount=880 aging0=93 aging1=692\n"), out);
		assertTrue(out.contains("leasecontract=12 endleaseliab=0 rent=50 interest=4 rptaddupyearrent=50 rptaddupyearinterest=4 rptaccumrent=100 "
				+ "rptaccuminterest=10 finterestdays=1 startleaseliab=46 startnetamount=455 "), out);
		assertTrue(out.endsWith("2 row(s)"), out);
	}

	/** Contracts terminated before the month: right-of-use figures predicted (LC depreciates on) or from history (LD, LF). */
	@Test
	void terminatedBeforeMonth() {
		String out = Launcher.exec("report fa_rpt_amortisedcost q_org=1,2 q_includetermination=1");
		assertTrue(out.contains("leasecontract=12 ") && out.contains(" istermination=true "), out);
		assertTrue(out.contains("leasecontract=13 endleaseliab=0 ") && out.contains("accumdepre=240 endnetamount=960 aging0= "), out);
		assertTrue(out.contains("leasecontract=14 endleaseliab=0 ") && out.contains("accumdepre=300 endnetamount=700 aging0= "), out);
		// lease liability read under the settle-share source; a card with no current financial card from history
		assertTrue(out.contains("leasecontract=15 endleaseliab=0 rent=0 interest=0 rptaddupyearrent=70 rptaddupyearinterest=6 rptaccumrent=140 "), out);
		assertTrue(out.contains("leasecontract=16 ") && out.contains("accumdepre=160 endnetamount=640 aging0= "), out);
	}

	/** The band above the open-ended last one takes a new year; one not above the band before is refused. */
	@Test
	void agingBands() {
		String out = Launcher.exec("report fa_rpt_amortisedcost bar_year[1]=2 bar_year[1]=3 bar_year[1]=1");
		assertTrue(out.startsWith("tip: 填入年数必须大于上一行年数且小于下一行年数，请重新设置\nfilter:"), out);
		assertTrue(out.contains("agingentity[1]: overdueage=1 - 3 bar_year=3\nagingentity[2]: overdueage=3 - 不设置 bar_year=0\n"), out);
		assertTrue(out.contains(" aging0=93 aging1=192 aging2=500\n"), out);
	}

	@Test
	void emptyOrganization() {
		String out = Launcher.exec("report fa_rpt_amortisedcost q_org=");
		assertTrue(out.startsWith("tip: 请先选择核算组织。\n"), out);
		assertTrue(out.endsWith("no rows"), out);
		assertFalse(out.contains("leasecontract="), out);
	}
}
