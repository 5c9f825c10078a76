-- Shared by the change and lease scripts: org 1, main book 1 in period 2024-05 (previous 2024-04), and fin card 21
-- of real card 11 (original value 12000, 120 periods expected, 20 used before May, 100 depreciated in May).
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
insert into t_fa_card_fin (fid, fnumber, fbillstatus, forg, fdepreuseid, frealcardid, fassetbookid, fperiodid, fbizperiodid,
  fendperiodid, fdepremethodid, fcurrencyid, fbasecurrencyid, ffinaccountdate, foriginalval, faccumdepre, fdecval, fnetworth,
  fnetamount, fpreresidualval, faddupyeardepre, fmonthdepre, fmonthorigvalchg, fyearorigvalchg, fpreusingamount, fdepredamount, fisneeddepre)
  values (21, 'A001', 'C', 1, 1, 11, 1, 202405, 202405, 99999999999, 1, 1, 1, '2022-08-01', 12000, 2100, 0, 9900,
  9900, 0, 500, 100, 0, 0, 120, 20, '0');
