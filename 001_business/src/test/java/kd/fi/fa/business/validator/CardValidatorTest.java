/*
 * Tests the financial-card validator (save, submit, audit, unaudit, delete of initial cards) and
 * the real-card validator (number check, save, submit, unaudit, delete) against one fixed data
 * set. Each check returns a map from a card's position in the batch to its messages. Most
 * assertions pair a passing card with a failing one and expect only the failing index. Tests that
 * need more rows insert them with exec after the fixture is loaded.
 */
package kd.fi.fa.business.validator;

import static kd.fi.fa.business.TestDb.exec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.validator.po.FinCardValidatorParam;

/** 财务卡片、实物卡片的操作校验：每个校验一张通过的卡片和一张违反规则的卡片 */
class CardValidatorTest {

	// Book 1 of org 1 (current period 2024-02, policy: category C no impairment). Real cards: 100 purchased (fin 200,
	// temporary), 101 split (fin 201, 3 decimals in originalval), 102 purchased with a non-leaf category, a non-leaf unit
	// (dept 10 is not one of its depts), a start date before all periods and no use status (fin 202, audited, accumdepre
	// without periods), 103 without fin card. Fin 204 points at a missing real card.
	static final String DATA = """
			insert into t_org_org(fid) values (1), (2);
			insert into t_org_structure(fid, fview, forgid, fparentid, fisleaf) values (1, '09', 1, 2, '1'), (2, '09', 2, 0, '0');
			insert into t_org_adminorg(fid, fnumber, forgid) values (10, 'D10', 1), (11, 'D11', 2);
			insert into t_bd_currency(fid, famtprecision) values (1, 2);
			insert into t_bd_periodtype(fid) values (1);
			insert into t_bd_period(fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values
			 (202401, '202401', 1, 2024, 1, '2024-01-01', '2024-01-31', '0'),
			 (202402, '202402', 1, 2024, 2, '2024-02-01', '2024-02-29', '0'),
			 (202403, '202403', 1, 2024, 3, '2024-03-01', '2024-03-31', '0');
			insert into t_fa_depreuse(fid) values (1);
			insert into t_fa_assetcategory(fid, fnumber, flongnumber, fisleaf) values (20, 'C01', 'C!C01', '1'), (21, 'C', 'C', '0');
			insert into t_fa_depresystem(fid) values (1);
			insert into t_fa_depresystementry(fentryid, fid, fseq, fassetcatid, fnodepre, fdecpolicy) values (1, 1, 1, 21, '0', '1');
			insert into t_fa_depremethod(fid, ftype) values (1, '1');
			insert into t_fa_usestatus(fid) values (1);
			insert into t_fa_changemode(fid) values (1);
			insert into t_fa_assetbook(fid, fnumber, forgid, fdepreuseid, fcurperiodid, fstartperiodid, fperiodtypeid, fdepresystemid,
			 fstatus, fismainbook, fenable) values (1, 'B1', 1, 1, 202402, 202401, 1, 1, 'C', '1', '1');
			insert into t_fa_card_real(fid, fmasterid, fnumber, fsourceflag, fbillstatus, fbizstatus, frealaccountdate, finitialcard,
			 fjustrealcard, fisbak, forgid, fassetunitid, fheadusedeptid, fassetcatid, fusestatusid, foriginmethodid) values
			 (100, 100, 'A001', 'PURCHASE', 'C', 'READY', '2024-02-05', '0', '0', '0', 1, 1, 10, 20, 1, 1),
			 (101, 101, 'A002', 'SPLIT', 'C', 'READY', '2024-02-05', '0', '0', '0', 1, 1, 10, 20, 1, 1),
			 (102, 102, 'A003', 'PURCHASE', 'C', 'READY', '2023-12-01', '0', '0', '0', 1, 2, 10, 21, 0, 1),
			 (103, 103, 'A004', 'PURCHASE', 'C', 'READY', '2024-02-05', '0', '0', '0', 1, 1, 10, 20, 1, 0);
			insert into t_fa_card_fin(fid, fnumber, fbillstatus, forg, fdepreuseid, frealcardid, fassetbookid, fperiodid, fbizperiodid,
			 fassetcatid, frealassetcatid, fdepremethodid, fbasecurrencyid, fcurrencyid, ffinaccountdate, foriginalval, foriginalamount,
			 faccumdepre, fdecval, fpreresidualval, faddupyeardepre, fpreusingamount, fdepredamount, fnetamount, fnetworth) values
			 (200, 'A001', 'A', 1, 1, 100, 1, 202402, 202402, 20, 20, 1, 1, 1, '2024-02-10', 1000, 1000, 0, 0, 50, 0, 60, 0, 1000, 1000),
			 (201, 'A002', 'C', 1, 1, 101, 1, 202402, 202402, 20, 20, 1, 1, 1, '2024-02-10', 1000.125, 1000, 0, 0, 50, 0, 60, 0, 1000, 1000),
			 (202, 'A003', 'C', 1, 1, 102, 1, 202402, 202402, 20, 20, 1, 1, 1, '2024-02-10', 1000, 1000, 100, 0, 50, 0, 60, 0, 900, 900),
			 (204, 'A009', 'C', 1, 1, 999, 1, 202402, 202402, 20, 20, 1, 1, 1, '2024-02-10', 1000, 1000, 0, 0, 50, 0, 60, 0, 1000, 1000);
			insert into t_fa_depresplitsetup(fid, frealcardid) values (700, 101);
			""";

	@BeforeEach
	void load() throws Exception {
		// Reloads DATA before each test, since several tests add vouchers or parameters with exec
		// that would otherwise change later results.
		Launcher.start(DATA);
	}

	/**
	 * Loads the fin cards in the given order. The validator reports each error under the card's
	 * position in this list, so fin(200, 201) puts errors for card 201 under key 1.
	 */
	private static FinCardValidator fin(long... ids) {
		List<DynamicObject> cards = new ArrayList<>();
		for (long id : ids) {
			cards.add(BusinessDataServiceHelper.loadSingle(id, "fa_card_fin"));
		}
		return FinCardValidator.getInstanceForSeparateCard(cards);
	}

	/**
	 * Wraps each real card with its array position as the data index, which is the key the
	 * RealCardValidator maps use.
	 */
	private static ExtendedDataEntity[] real(long... ids) {
		ExtendedDataEntity[] cards = new ExtendedDataEntity[ids.length];
		for (int i = 0; i < ids.length; i++) {
			cards[i] = new ExtendedDataEntity(BusinessDataServiceHelper.loadSingle(ids[i], "fa_card_real"), i);
		}
		return cards;
	}

	@Test
	void finSaveChecksAmountPrecision() {
		// Card 200 passes even though it is still temporary. Card 201 stores originalval 1000.125
		// while currency 1 allows 2 decimals, so it gets the precision message with the value
		// written out in full.
		assertEquals(Map.of(1, List.of("原值[1000.125]格式不正确，小数部分不能大于[2]位。")), fin(200, 201).validateFinCardForSave());
	}

	@Test
	void finSubmitChecksStatusAndAmounts() {
		// Card 202 fails twice: it is already audited (status C), and it carries accumdepre 100
		// while depredamount is 0.
		assertEquals(Map.of(1, List.of("只有暂存的卡片才能提交。", "已折旧期数和累计折旧必须同时为0，或者同时大于0。")),
				fin(200, 202).validateFinCardForSubmit());
	}

	@Test
	void finAuditAndSaveRefusedOnceDepreSumHasVoucher() throws Exception {
		// Without any voucher the audit check passes, so the failure below depends only on the
		// inserted rows.
		assertEquals(Map.of(), fin(200).validateFinCardForAudit());
		// Adds a depreciation summary for book 1 in the current period 202402 and a voucher whose
		// source bill is that summary.
		exec("insert into t_fa_depre_sum(fid, fassetbookid, fperiodid) values (500, 1, 202402);"
				+ "insert into t_gl_voucher(fid, fbillno, fsourcebill, fsourcebilltype) values (50, 'PZ-1', 500, 'fa_depre_sum')");
		String msg = "当期或后续期间折旧汇总已生成凭证，操作失败。";
		assertEquals(Map.of(0, List.of(msg)), fin(200).validateFinCardForAudit());
		// Save of the same card hits the same check, so both operations report the one message
		// under index 0.
		assertEquals(Map.of(0, List.of(msg)), fin(200).validateFinCardForSave());
	}

	@Test
	void finUnAuditRefusesCardMadeBySplit() {
		// Card 202's real card was purchased and passes; card 201's real card 101 came from a
		// split, so only index 1 is refused.
		assertEquals(Map.of(1, List.of("拆分生成的财务卡片不能反审核。")), fin(202, 201).validateFinCardForUnAudit());
	}

	@Test
	void finDeleteRefusesCardInDepreDetailWithVoucher() throws Exception {
		// Turns on the org-1 parameter enable_sum_mutil_voucher and puts card 200 into a
		// depreciation detail of period 202402 whose voucher exists.
		exec("insert into t_fa_sysparam(fid, fnumber, fvalue, forgid) values (1, 'enable_sum_mutil_voucher', '1', 1);"
				+ "insert into t_fa_depredetail(fid) values (600);"
				+ "insert into t_fa_depredetailentry(fentryid, fid, fseq, ffincardid, forgid, fdepreuseid, fperiodid) values (6001, 600, 1, 200, 1, 1, 202402);"
				+ "insert into t_gl_voucher(fid, fbillno, fsourcebill, fsourcebilltype) values (60, 'PZ-2', 600, 'fa_depredetail')");
		// The delete message starts with the card number in brackets and has no closing full stop,
		// unlike the audit message; card 202 at index 1 is not reported.
		assertEquals(Map.of(0, List.of("(A001)当期或后续期间折旧汇总已生成凭证，操作失败")), fin(200, 202).validateInitFinCardForDelete());
	}

	@Test
	void finCardWithoutRealCardGetsRequiredFieldMessage() {
		String msg = "未找到财务卡片对应的实物卡片，请检查数据是否有误。";
		// Card 204 points at real card 999, which DATA never inserts.
		assertEquals(Map.of(0, List.of(msg)), fin(204).validateFinCardForSave());
		// once too when an import card in the batch runs the import pass
		DynamicObject imported = BusinessDataServiceHelper.loadSingle(100L, "fa_card_real");
		// Setting isimport on real card 100 sends this batch through the import pass; the second
		// entry pairs card 204 with no real card.
		imported.set("isimport", true);
		List<FinCardValidatorParam> batch = List.of(new FinCardValidatorParam(imported, BusinessDataServiceHelper.loadSingle(200L, "fa_card_fin")),
				new FinCardValidatorParam(null, BusinessDataServiceHelper.loadSingle(204L, "fa_card_fin")));
		// Exactly one copy of the message is expected under index 1, so the import pass must not
		// add a second one.
		assertEquals(List.of(msg), FinCardValidator.getInstanceForAssetCard(batch).validateFinCardForSave().get(1));
		// Unaudit and delete of initial cards report the same missing-real-card message as save.
		assertEquals(Map.of(0, List.of(msg)), fin(204).validateFinCardForUnAudit());
		assertEquals(Map.of(0, List.of(msg)), fin(204).validateInitFinCardForDelete());
	}

	@Test
	void realNumberMustBeUnused() {
		ExtendedDataEntity[] cards = real(100, 101);
		// Card 101 is given the number A001, which saved card 100 already holds.
		cards[1].setValue("number", "A001");
		// Saved card 100 at index 0 gets no entry; only the renamed card is reported.
		assertEquals(Map.of(1, List.of("存在重复的资产编码【A001】")), RealCardValidator.validateForAllOption(cards));
		// with the saved card last in the batch the other card is reported too
		ExtendedDataEntity[] savedLast = real(101, 100);
		// Here the renamed card 101 is at index 0 and saved card 100 at index 1.
		savedLast[0].setValue("number", "A001");
		assertEquals(Map.of(0, List.of("存在重复的资产编码【A001】")), RealCardValidator.validateForAllOption(savedLast));
	}

	@Test
	void realSaveChecksDeptCategoryAndUnit() {
		// Card 100 has a leaf category, unit 1 is a leaf in view 09, and dept 10 belongs to org 1,
		// so save returns an empty map.
		assertEquals(Map.of(), RealCardValidator.validateForSave(real(100)));
		// A single card keeps its own index in the batch (2 here) for every message, the leaf check included.
		ExtendedDataEntity[] third = {new ExtendedDataEntity(BusinessDataServiceHelper.loadSingle(102L, "fa_card_real"), 2)};
		// Messages come in the order department, category, organisation leaf check.
		assertEquals(Map.of(2, List.of("使用部门当前资产组织不可用，请重新选择部门。", "资产类别【C】为非明细类别，请录入明细资产类别。",
				"当前资产组织非叶子节点，不能新增实物卡片。")), RealCardValidator.validateForSave(third));
	}

	@Test
	void realSubmitChecksStartDateAndBaseData() {
		// Unlike save, submit keeps an entry with an empty list for a card that passes, so get(0)
		// is an empty list rather than null.
		Map<Integer, List<String>> errors = RealCardValidator.validateForSubmit(real(100, 102));
		assertEquals(List.of(), errors.get(0));
		// Card 102 starts on 2023-12-01, before the first period 202401. Only the prefix is
		// compared because the message goes on with the earliest allowed date; the full text is
		// passed as the failure message.
		assertTrue(errors.get(1).get(0).startsWith("实物启用日期不能小于对应会计期间类型的最小时间:"), errors.get(1).get(0));
		// Card 102 has use status 0, which is no row of t_fa_usestatus; the same department and
		// category messages as on save follow.
		assertEquals(List.of("'使用状态'字段值为空或不是相应基础资料的值，请重新录入。", "使用部门当前资产组织不可用，请重新选择部门。",
				"资产类别【C】为非明细类别，请录入明细资产类别。"), errors.get(1).subList(1, errors.get(1).size()));
	}

	@Test
	void realUnAuditRefusesSplitCard() {
		// Real card 101 has source SPLIT and is refused; purchased card 100 passes.
		assertEquals(Map.of(1, List.of("卡片来源方式为拆分，不允许反审核")), RealCardValidator.validateForUnAudit(real(100, 101)));
	}

	@Test
	void realDeleteRefusesCardsWithFinCardOrSplitSetUp() {
		// Card 103 has neither a fin card nor a split setup, so key 2 is absent from the map. Card
		// 101 fails three rules: split source, fin card 201, and setup 700.
		Map<Integer, List<String>> errors = RealCardValidator.validateForDelete(real(100, 101, 103), OperateOption.create());
		assertEquals(Map.of(0, List.of("存在下游财务卡片，不允许手工删除。"),
				1, List.of("卡片来源方式为拆分，不允许手工删除", "存在下游财务卡片，不允许手工删除。", "存在折旧分摊设置，请先删除对应设置")), errors);
	}
}
