-- Depreciation-assignment report: org 1, depreciation use 1, periods 101..102 (book current period 102);
-- card A001 assigned to department Sales, card A002 to department Plant, in both periods; an entry of org 2 stays out.
insert into t_org_org (fid) values (1), (2);
insert into t_bd_periodtype (fid) values (1);
insert into t_bd_period (fid, fnumber, fperiodtypeid, fbegindate, fenddate) values
 (101, '202401', 1, '2024-01-01', '2024-01-31 23:59:59'), (102, '202402', 1, '2024-02-01', '2024-02-29 23:59:59');
insert into t_fa_depreuse (fid, fname) values (1, 'Book');
insert into t_fa_assetbook (fid, forgid, fdepreuseid, fstartperiodid, fcurperiodid, fperiodtypeid) values (31, 1, 1, 101, 102, 1), (32, 2, 1, 101, 102, 1);
insert into t_org_adminorg (fid, fnumber, fname) values (51, 'DP1', 'Sales'), (52, 'DP2', 'Plant');
insert into t_meta_entityobject (fid, fnumber, fname) values ('bos_adminorg', 'bos_adminorg', 'Department');
insert into t_fa_card_real (fid, fmasterid, fnumber, fbillno, fassetname, forgid, fheadusedeptid) values
 (1001, 1001, 'A001', 'KP-1', 'Lathe', 1, 51), (1002, 1002, 'A002', 'KP-2', 'Drill', 1, 52), (1003, 1003, 'B001', 'KP-3', 'Truck', 2, 52);
insert into t_fa_depredetail (fid) values (61);
insert into t_fa_depredetailentry (fentryid, fid, frealcardid, fperiodid, fdepreuseid, forgid, famount) values
 (71, 61, 1001, 101, 1, 1, 10), (72, 61, 1002, 101, 1, 1, 20), (73, 61, 1001, 102, 1, 1, 11), (74, 61, 1002, 102, 1, 1, 21),
 (75, 61, 1003, 102, 1, 2, 99);
insert into t_fa_depredetailsubentry (fdetailid, fentryid, fasstype, fassid) values
 (81, 71, 'bos_adminorg', '51'), (82, 72, 'bos_adminorg', '52'), (83, 73, 'bos_adminorg', '51'), (84, 74, 'bos_adminorg', '52'),
 (85, 75, 'bos_adminorg', '52');
