-- Org 1, book 1 (period 2024-05). Audited split bill 500: row 1 split card 11 (qty 2, 10000) into 11 and new 13, row 2
-- split card 12 (qty 4, 8000) into 12 and new 14; backups 31/32 keep the pre-split real cards, fin cards 21/22 hold the
-- after-split values, fin cards 23/24 were created. Bill 600 names fin card 26 of org 2's book 2.
insert into t_org_org (fid) values (1), (2);
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values
  (202404, '2024-04', 2024, 4, '2024-04-01', '2024-04-30'), (202405, '2024-05', 2024, 5, '2024-05-01', '2024-05-31');
insert into t_fa_depreuse (fid, fname) values (1, 'Accounting');
insert into t_fa_assetbook (fid, fnumber, fname, fismainbook, forgid, fdepreuseid, fcurperiodid)
  values (1, 'B1', 'Book 1', '1', 1, 1, 202405), (2, 'B2', 'Book 2', '1', 2, 1, 202405);
insert into t_fa_card_real (fid, fnumber, fbillno, fmasterid, fisbak, fbizstatus, fbillstatus, forgid, fassetamount) values
  (11, 'A011', 'A011', 11, '0', 'READY', 'C', 1, 1), (12, 'A012', 'A012', 12, '0', 'READY', 'C', 1, 2),
  (13, 'CARDREAL-000013', 'CARDREAL-000113', 13, '0', 'READY', 'C', 1, 1),
  (14, 'CARDREAL-000014', 'CARDREAL-000114', 14, '0', 'READY', 'C', 1, 2),
  (31, 'A011', 'A011', 11, '1', 'READY', 'C', 1, 2), (32, 'A012', 'A012', 12, '1', 'READY', 'C', 1, 4),
  (15, 'A015', 'A015', 15, '0', 'READY', 'C', 1, 1), (33, 'A015', 'A015', 15, '1', 'READY', 'C', 1, 2);
insert into t_fa_card_bus_ctr (fid, fbizstatus, fsrcbillid, fsrcbillentityname, fsublocknum)
  values (11, 'READY', 500, 'fa_assetsplitbill', 0), (12, 'READY', 500, 'fa_assetsplitbill', 0), (15, 'READY', 600, 'fa_assetsplitbill', 0);
insert into t_fa_card_fin (fid, fnumber, fbillstatus, forg, fdepreuseid, frealcardid, fassetbookid, fperiodid, fbizperiodid, fendperiodid,
  foriginalval, faccumdepre, fnetworth, fnetamount, fmonthdepre, fdepredamount, faddidepreamount, fisneeddepre) values
  (21, 'A011', 'C', 1, 1, 11, 1, 202405, 202405, 99999999999, 5000, 1000, 4000, 4000, 50, 300, 50, '0'),
  (22, 'A012', 'C', 1, 1, 12, 1, 202405, 202405, 99999999999, 4000, 400, 3600, 3600, 20, 100, 0, '0'),
  (23, 'CARDREAL-000013', 'C', 1, 1, 13, 1, 202405, 202405, 99999999999, 5000, 1000, 4000, 4000, 50, 300, 50, '0'),
  (24, 'CARDREAL-000014', 'C', 1, 1, 14, 1, 202405, 202405, 99999999999, 4000, 400, 3600, 3600, 20, 100, 0, '0'),
  (25, 'A011', 'C', 1, 1, 31, 1, 202404, 202404, 202404, 10000, 1900, 8100, 8100, 100, 300, 0, '0'),
  (26, 'A015', 'C', 2, 1, 15, 2, 202405, 202405, 99999999999, 700, 0, 700, 700, 0, 0, 0, '0');
insert into t_fa_card_version (fid, fmasterid, forgid, fdepreuseid, fbizperiodid, frealcardid) values (41, 11, 1, 1, 202404, 31);
insert into t_fa_depresplitsetup (fid, frealcardid, forgid, fdepreuseid) values (51, 13, 1, 1), (52, 14, 1, 1), (53, 11, 1, 1);
insert into t_fa_depresplitdetail (fid, frealcardid, fperiodid, fdepreuseid, forgid, famount) values
  (61, 13, 202405, 1, 1, 50), (62, 31, 202404, 1, 1, 100);
insert into t_fa_card_dynamic (fid, fentityname, fchangebillid) values (71, 'fa_assetsplitbill', 500), (72, 'fa_assetsplitbill', 600);
insert into t_fa_share (fid, fentitynum, fdataid) values (81, 'fa_card_fin', 23), (82, 'fa_card_real', 14);
insert into t_fa_assetsplitbill (fid, fbillno, fbillstatus, forgid, fsplitperiodid)
  values (500, 'SPLIT-500', 'C', 1, 202405), (600, 'SPLIT-600', 'C', 1, 202405);
insert into t_fa_assetsplitentry (fentryid, fid, fseq, frealcardid, fbef_fincardid, fbef_bakrealcardid, fbef_assetamount,
  fbef_originalval, fbef_accumdepre, fbef_networth, fbef_netamount, fbef_monthdeprechg) values
  (501, 500, 1, 11, 21, 31, 2, 10000, 2000, 8000, 8000, 0),
  (502, 500, 2, 12, 22, 32, 4, 8000, 800, 7200, 7200, 0),
  (601, 600, 1, 15, 26, 33, 2, 1400, 0, 1400, 1400, 0);
insert into t_fa_assetsplitsubentry (fdetailid, fentryid, fseq, faft_realcardid, faft_fincardid, faft_cardnumber, faft_cardbillno) values
  (511, 501, 1, 11, 21, 'A011', 'A011'), (512, 501, 2, 13, 23, 'CARDREAL-000013', 'CARDREAL-000113'),
  (521, 502, 1, 12, 22, 'A012', 'A012'), (522, 502, 2, 14, 24, 'CARDREAL-000014', 'CARDREAL-000114'),
  (611, 601, 1, 15, 26, 'A015', 'A015');
