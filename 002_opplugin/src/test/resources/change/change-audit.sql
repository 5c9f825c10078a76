-- Runs after book-2024-05.sql. Change bills of org 1: bill 100 raises fin card 21's original value
-- 12000 -> 13000; bill 200 names fin card 22, which was deleted. Both real cards are held (CHG) by their bills.
insert into t_fa_card_real (fid, fnumber, fmasterid, fisbak, fassetname, fbizstatus, fbillstatus, forgid, fusestatusid, fassetamount)
  values (11, 'A001', 11, '0', 'Lathe', 'CHG', 'C', 1, 1, 1), (12, 'A002', 12, '0', 'Drill', 'CHG', 'C', 1, 1, 1);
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
-- Real card 11 splits its depreciation 60/40 between departments 10 and 11; May's 100 is split already.
insert into t_fa_depresplitsetup (fid, frealcardid, forgid, fdepreuseid) values (400, 11, 1, 1);
insert into t_fa_depresplitsetupentry (fentryid, fid, fseq, fdeptid, fratio) values (401, 400, 1, 10, 60), (402, 400, 2, 11, 40);
insert into t_fa_depresplitdetail (fid, frealcardid, fperiodid, fdepreuseid, forgid, fdeptid, fratio, famount)
  values (300, 11, 202404, 1, 1, 10, 100, 100), (301, 11, 202405, 1, 1, 10, 60, 60), (302, 11, 202405, 1, 1, 11, 40, 40);
