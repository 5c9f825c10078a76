-- Org 1, book 1 started in 2024-03 (period number 3), policy 1 covers category 01 (card category 01.001).
-- Initial real cards 11-13 (audited, not yet READY) with unsaved fin cards 21-23; asset card 31 belongs to real card 11.
-- Fin card 23 has accumulated depreciation 800 with 0 periods depreciated, and its real card 13 category 02, which no policy covers.
insert into t_org_org (fid) values (1);
insert into t_org_adminorg (fid, fnumber, fname, forgid) values (7, 'D7', 'Dept 7', 1);
insert into t_bd_currency (fid, famtprecision) values (1, 2);
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values
  (202401, '2024-01', 2024, 1, '2024-01-01', '2024-01-31'), (202403, '2024-03', 2024, 3, '2024-03-01', '2024-03-31');
insert into t_fa_depreuse (fid, fname) values (1, 'Accounting');
insert into t_fa_assetcategory (fid, fnumber, flongnumber, fisleaf) values (1, '01', '01', '0'), (2, '001', '01.001', '1'), (3, '02', '02', '1');
insert into t_fa_depresystem (fid) values (1);
insert into t_fa_depresystementry (fentryid, fid, fseq, fassetcatid, fnodepre, fdecpolicy) values (101, 1, 1, 1, '0', '0');
insert into t_fa_depremethod (fid, ftype) values (1, '1');
insert into t_fa_assetbook (fid, fnumber, fstatus, fismainbook, fenable, forgid, fdepreuseid, fcurperiodid, fstartperiodid,
  fbasecurrencyid, fdepresystemid) values (1, 'B1', 'C', '1', '1', 1, 1, 202403, 202403, 1, 1);
insert into t_fa_card_real (fid, fnumber, fbillno, fmasterid, fisbak, fbillstatus, fsourceflag, finitialcard, forgid, fassetcatid,
  fheadusedeptid, frealaccountdate) values
  (11, 'A001', 'R-A001', 11, '0', 'C', 'INITIAL', '1', 1, 2, 7, '2024-01-10'),
  (12, 'A002', 'R-A002', 12, '0', 'C', 'INITIAL', '1', 1, 2, 7, '2024-01-10'),
  (13, 'A003', 'R-A003', 13, '0', 'C', 'INITIAL', '1', 1, 3, 7, '2024-01-10');
insert into t_fa_card_fin (fid, fnumber, fbillstatus, forg, fdepreuseid, frealcardid, fassetbookid, fbizperiodid, fendperiodid,
  fassetcatid, fdepremethodid, fbasecurrencyid, fcurrencyid, ffinaccountdate, foriginalval, foriginalamount, faccumdepre, fdecval,
  fpreresidualval, faddupyeardepre, fnetworth, fnetamount, fdepredamount, fpreusingamount) values
  (21, 'A001', 'A', 1, 1, 11, 1, 0, 99999999999, 2, 1, 1, 1, '2024-01-15', 12000, 12000, 2000, 500, 600, 400, 0, 0, 10, 60),
  (22, 'A002', 'A', 1, 1, 12, 1, 0, 99999999999, 2, 1, 1, 1, '2024-01-15', 5000, 5000, 0, 0, 250, 0, 0, 0, 0, 36),
  (23, 'A003', 'A', 1, 1, 13, 1, 0, 99999999999, 2, 1, 1, 1, '2024-01-15', 3000, 3000, 800, 0, 150, 0, 0, 0, 0, 36);
insert into t_fa_asset_card (fid, frealcardid) values (31, 11);
