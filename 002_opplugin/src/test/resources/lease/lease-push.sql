-- Runs after book-2024-05.sql. Lease contract 31 pushed real card 11 (link row: table id of
-- fa_lease_contract = 1765961051) with fin card 21.
-- Change bill 601: after-contract 32 raises the lease assets to 13000 and the depreciation months to 150;
-- payruleentryentity (401) maps to originalval (411, adjusts depreciation) and originalamount (413, does not),
-- leaseenddate (402) to preusingamount (412): two asset change bills.
-- Change bill 602: after-contract 33 equals the before-contract 31.
insert into t_sec_user (fid) values (1);
insert into t_fa_lease_contract (fid, forgid, fleaseassets, fdepremonths) values
  (31, 1, 12000, 120), (32, 1, 13000, 150), (33, 1, 12000, 120);
insert into t_fa_card_real (fid, fnumber, fmasterid, fisbak, fassetname, fbizstatus, fbillstatus, forgid, fusestatusid, fassetamount)
  values (11, 'A001', 11, '0', 'Leased plant', 'READY', 'C', 1, 1, 1);
insert into t_fa_card_real_lk (fentryid, fid, fseq, fbillhead_lk_stableid, fbillhead_lk_sbillid, fbillhead_lk_sid)
  values (111, 11, 1, 1765961051, 31, 31);
insert into t_fa_change_item (fid, fnumber, ftopic) values (401, 'payruleentryentity', 'fa_lease_contract'),
  (402, 'leaseenddate', 'fa_lease_contract'), (411, 'originalval', 'fa_card_fin'), (412, 'preusingamount', 'fa_card_fin'), (413, 'originalamount', 'fa_card_fin');
insert into t_fa_change_map (fid, fleasechgitemid, fcardchgitemid) values (1, 401, 411), (2, 402, 412), (3, 401, 413);
insert into t_fa_change_type (fid) values (501);
insert into t_fa_change_typeentry (fentryid, fid, fseq, fchangeitemid) values (511, 501, 1, 411), (512, 501, 2, 412), (513, 501, 3, 413);
insert into t_fa_lease_change_bill (fid, fbillno, fbillstatus, fremark, feffectivedate, fcreatorid, fleasecontractid,
  fbefcontractid, faftcontractid) values (601, 'LCB-601', 'B', 'Lease change', '2024-05-10', 1, 31, 31, 32),
  (602, 'LCB-602', 'B', 'No change', '2024-05-10', 1, 31, 31, 33);
insert into t_fa_lease_change_bill_changeitems (fpkid, fid, fbasedataid) values (1, 601, 401), (2, 601, 402), (3, 602, 401), (4, 602, 402);
