-- Change bills of org 1, main book 1 in period 2024-05. Bill 100 raises fin card 21's original value
-- 12000 -> 13000 (120 periods expected, 20 used before May, 100 depreciated in May); bill 200 names
-- fin card 22, which was deleted. Both real cards are held (CHG) by their bills.
insert into t_org_org (fid) values (1);
insert into t_bd_periodtype (fid) values (1);
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod, fperiodtypeid) values
  (202404, '2024-04', 2024, 4, '2024-04-01', '2024-04-30', '0', 1),
  (202405, '2024-05', 2024, 5, '2024-05-01', '2024-05-31', '0', 1);
insert into t_bd_currency (fid, famtprecision) values (1, 2);
insert into t_fa_depreuse (fid, fname) values (1, 'Accounting');
insert into t_fa_assetbook (fid, fnumber, fname, fismainbook, forgid, fdepreuseid, fcurperiodid, fperiodtypeid, fbasecurrencyid)
  values (1, 'B1', 'Main book', '1', 1, 1, 202405, 1, 1);
insert into t_fa_usestatus (fid, fisdepre) values (1, '1');
insert into t_fa_depremethod (fid, ftype) values (1, '1');
insert into t_fa_card_real (fid, fnumber, fmasterid, fisbak, fassetname, fbizstatus, fbillstatus, forgid, fusestatusid, fassetamount)
  values (11, 'A001', 11, '0', 'Lathe', 'CHG', 'C', 1, 1, 1), (12, 'A002', 12, '0', 'Drill', 'CHG', 'C', 1, 1, 1);
insert into t_fa_card_fin (fid, fnumber, fbillstatus, forg, fdepreuseid, frealcardid, fassetbookid, fperiodid, fbizperiodid,
  fendperiodid, fdepremethodid, fcurrencyid, fbasecurrencyid, ffinaccountdate, foriginalval, faccumdepre, fdecval, fnetworth,
  fnetamount, fpreresidualval, faddupyeardepre, fmonthdepre, fmonthorigvalchg, fyearorigvalchg, fpreusingamount, fdepredamount, fisneeddepre)
  values (21, 'A001', 'C', 1, 1, 11, 1, 202405, 202405, 99999999999, 1, 1, 1, '2022-08-01', 12000, 2100, 0, 9900,
  9900, 0, 500, 100, 0, 0, 120, 20, '0');
insert into t_fa_change_dept (fid, fbillno, fbillstatus, forgid, fchangedate, fsourcetype)
  values (100, 'CHG-100', 'B', 1, '2024-05-10', '1'), (200, 'CHG-200', 'B', 1, '2024-05-10', '1');
insert into t_fa_change_deptentry (fentryid, fid, fseq, frealcard1id, ffincard1id, fdepreuse1id, fcurrency1id, fbasecurrency1id,
  ffield, fbeforevalue, faftervalue)
  values (101, 100, 1, 11, 21, 1, 1, 1, 'fa_card_fin.originalval', '12000.00', '13000.00'),
  (201, 200, 1, 12, 22, 1, 1, 1, 'fa_card_fin.originalval', '5000.00', '6000.00');
insert into t_fa_change_deptreal (fentryid, fid, fseq, frealcardid) values (102, 100, 1, 11), (202, 200, 1, 12);
insert into t_fa_change_deptfin (fdetailid, fentryid, fseq, ffincardid, fdepreuseid, fcurrencyid)
  values (103, 102, 1, 21, 1, 1), (203, 202, 1, 22, 1, 1);
insert into t_fa_card_bus_ctr (fid, fbizstatus, fsrcbillid, fsrcbillentityname, fsublocknum)
  values (11, 'CHG', 100, 'fa_change_dept', 0), (12, 'CHG', 200, 'fa_change_dept', 0);
