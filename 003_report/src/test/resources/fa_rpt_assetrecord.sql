-- Asset increase/decrease record report: org 1 (cards A001, A002, partial clear of A001, change down of A002),
-- org 2 (card B001, change up of B001); periods 101..103 = 2024-01..03, 104 = 2024-04 (nothing in it).
insert into t_org_org (fid) values (1), (2);
insert into t_bd_periodtype (fid) values (1);
insert into t_bd_period (fid, fnumber, fperiodtypeid, fbegindate, fenddate) values
 (101, '202401', 1, '2024-01-01', '2024-01-31 23:59:59'), (102, '202402', 1, '2024-02-01', '2024-02-29 23:59:59'),
 (103, '202403', 1, '2024-03-01', '2024-03-31 23:59:59'), (104, '202404', 1, '2024-04-01', '2024-04-30 23:59:59');
insert into t_fa_depreuse (fid) values (1);
insert into t_bd_currency (fid) values (1);
insert into t_fa_assetcategory (fid, fnumber, fmasterid) values (11, 'C11', 11), (12, 'C12', 12);
insert into t_fa_changemode (fid, fname, ftype) values (21, 'Buy', 'ADD'), (22, 'Sell', 'REDUCE');
insert into t_fa_assetbook (fid, forgid, fdepreuseid, fbasecurrencyid) values (31, 1, 1, 1), (32, 2, 1, 1);
insert into t_fa_card_real (fid, fmasterid, fnumber, fassetname, fassetamount, forgid, fassetcatid, foriginmethodid, fsourceflag) values
 (1001, 1001, 'A001', 'Lathe', 10, 1, 11, 21, 'PURCHASE'), (1002, 1002, 'A002', 'Drill', 5, 1, 11, 21, 'PURCHASE'),
 (1003, 1003, 'B001', 'Truck', 2, 2, 12, 21, 'PURCHASE');
insert into t_fa_card_fin (fid, fnumber, fbillstatus, ffinaccountdate, forg, fdepreuseid, frealcardid, fassetbookid, fperiodid,
 fbizperiodid, fendperiodid, fassetcatid, foriginalval, faccumdepre, fnetworth, fnetamount, fpreusingamount, fdepredamount) values
 (2001, 'A001', 'C', '2024-01-10', 1, 1, 1001, 31, 101, 101, 99999999999, 11, 1000, 100, 900, 900, 0, 0),
 (2002, 'A002', 'C', '2024-02-10', 1, 1, 1002, 31, 102, 102, 99999999999, 11, 500, 50, 450, 450, 0, 0),
 (2003, 'B001', 'C', '2024-01-12', 2, 1, 1003, 32, 101, 101, 99999999999, 12, 2000, 0, 2000, 2000, 0, 0);
insert into t_gl_voucher (fid, fbillno, fsourcebill, forgid, fperiodid) values (41, 'PZ-001', 2001, 1, 101), (42, 'PZ-002', 2003, 2, 101);
insert into t_fa_clearbill (fid, fbillno, fbillstatus, fcleardate, forgid, fchangemodeid, fclearperiodid) values (3001, 'QL-1', 'C', '2024-02-15', 1, 22, 102);
insert into t_fa_clearbilldetail (fentryid, fid, fisclearall, frealcardid, ffincardid, fdepreuseid, fbasecurrencyid,
 fassetvalue, faddupdepre, fnetamount, fclearqty) values (3101, 3001, '2', 1001, 2001, 1, 1, 300, 30, 270, 3);
insert into t_fa_change_dept (fid, fbillno, fbillstatus, fchangedate, forgid) values
 (5001, 'BD-1', 'C', '2024-01-20', 2), (5002, 'BD-2', 'C', '2024-02-05', 1);
insert into t_fa_change_deptentry (fentryid, fid, frealcard1id, ffincard1id, fbasecurrency1id, fdepreuse1id, ffield, fbeforevalue, faftervalue) values
 (5101, 5001, 1003, 2003, 1, 1, 'fa_card_fin.originalval', '2000', '2300'),
 (5201, 5002, 1002, 2002, 1, 1, 'fa_card_fin.originalval', '500', '400');
