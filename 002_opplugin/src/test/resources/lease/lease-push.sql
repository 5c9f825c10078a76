-- Org 1, main book 1 in period 2024-05. Lease contract 31 pushed real card 11 (link row: table id of
-- fa_lease_contract = 1765961051) with fin card 21 (original value 12000, 120 periods expected, 20 used).
-- Change bill 601: after-contract 32 raises the lease assets to 13000 and the depreciation months to 150;
-- payruleentryentity (401) maps to originalval (411, adjusts depreciation) and originalamount (413, does not),
-- leaseenddate (402) to preusingamount (412): two asset change bills.
-- Change bill 602: after-contract 33 equals the before-contract 31.
insert into t_org_org (fid) values (1);
insert into t_sec_user (fid) values (1);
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
insert into t_fa_lease_contract (fid, forgid, fleaseassets, fdepremonths) values
  (31, 1, 12000, 120), (32, 1, 13000, 150), (33, 1, 12000, 120);
insert into t_fa_card_real (fid, fnumber, fmasterid, fisbak, fassetname, fbizstatus, fbillstatus, forgid, fusestatusid, fassetamount)
  values (11, 'A001', 11, '0', 'Leased plant', 'READY', 'C', 1, 1, 1);
insert into t_fa_card_real_lk (fentryid, fid, fseq, fbillhead_lk_stableid, fbillhead_lk_sbillid, fbillhead_lk_sid)
  values (111, 11, 1, 1765961051, 31, 31);
insert into t_fa_card_fin (fid, fnumber, fbillstatus, forg, fdepreuseid, frealcardid, fassetbookid, fperiodid, fbizperiodid,
  fendperiodid, fdepremethodid, fcurrencyid, fbasecurrencyid, ffinaccountdate, foriginalval, faccumdepre, fdecval, fnetworth,
  fnetamount, fpreresidualval, faddupyeardepre, fmonthdepre, fmonthorigvalchg, fyearorigvalchg, fpreusingamount, fdepredamount, fisneeddepre)
  values (21, 'A001', 'C', 1, 1, 11, 1, 202405, 202405, 99999999999, 1, 1, 1, '2022-08-01', 12000, 2100, 0, 9900,
  9900, 0, 500, 100, 0, 0, 120, 20, '0');
insert into t_fa_change_item (fid, fnumber, ftopic) values (401, 'payruleentryentity', 'fa_lease_contract'),
  (402, 'leaseenddate', 'fa_lease_contract'), (411, 'originalval', 'fa_card_fin'), (412, 'preusingamount', 'fa_card_fin'), (413, 'originalamount', 'fa_card_fin');
insert into t_fa_change_map (fid, fleasechgitemid, fcardchgitemid) values (1, 401, 411), (2, 402, 412), (3, 401, 413);
insert into t_fa_change_type (fid) values (501);
insert into t_fa_change_typeentry (fentryid, fid, fseq, fchangeitemid) values (511, 501, 1, 411), (512, 501, 2, 412), (513, 501, 3, 413);
insert into t_fa_lease_change_bill (fid, fbillno, fbillstatus, fremark, feffectivedate, fcreatorid, fleasecontractid,
  fbefcontractid, faftcontractid) values (601, 'LCB-601', 'B', 'Lease change', '2024-05-10', 1, 31, 31, 32),
  (602, 'LCB-602', 'B', 'No change', '2024-05-10', 1, 31, 31, 33);
insert into t_fa_lease_change_bill_changeitems (fpkid, fid, fbasedataid) values (1, 601, 401), (2, 601, 402), (3, 602, 401), (4, 602, 402);
