-- Amortised-cost report data, dated relative to the current month M0 (the report's default period).
-- Org 1 (book at M0): contract 11 live, contract 12 terminated on day 10 of M0.
-- Org 2 (book at M0-3): contracts 13 and 14 terminated on day 6 of M0-2; card LC still depreciates, card LD does not.
-- Contract 15, terminated then too, has its interest detail under its settle-share source 25; contract 16's card LF
-- has no current financial card (closed at M0-1).
INSERT INTO t_org_org (fid) VALUES (1), (2);
INSERT INTO t_fa_depreuse (fid, fname) VALUES (1, 'Use 1');
INSERT INTO t_fa_depremethod (fid, ftype) VALUES (1, '1');
-- periods M0-14 .. M0+40, id 1000 = M0
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod, fperiodtypeid)
  SELECT 1000 + X, 'P' || (1000 + X), 'P', YEAR(d), MONTH(d), d, DATEADD('DAY', -1, DATEADD('MONTH', 1, d)), '0', 1
  FROM (SELECT X, DATEADD('MONTH', X, DATE_TRUNC('MONTH', CURRENT_DATE)) d FROM SYSTEM_RANGE(-14, 40));
INSERT INTO t_fa_assetbook (fid, fnumber, fismainbook, forgid, fdepreuseid, fstartperiodid, fcurperiodid, fperiodtypeid) VALUES
  (1, 'B1', '1', 1, 1, 986, 1000, 1), (2, 'B2', '1', 2, 1, 986, 997, 1);
INSERT INTO t_fa_lease_contract (fid, fmasterid, fsettlesharesrcid, forgid, fleasestartdate, fleaseterminationdate,
  faddupyearrent, faddupyearinterest, faccumrent, faccuminterest) VALUES
  (11, 11, 0, 1, DATEADD('MONTH', -13, DATE_TRUNC('MONTH', CURRENT_DATE)), NULL, 0, 0, 0, 0),
  (12, 12, 0, 1, DATEADD('MONTH', -13, DATE_TRUNC('MONTH', CURRENT_DATE)), DATEADD('DAY', 9, DATE_TRUNC('MONTH', CURRENT_DATE)), 0, 0, 0, 0),
  (13, 13, 0, 2, DATEADD('MONTH', -13, DATE_TRUNC('MONTH', CURRENT_DATE)), DATEADD('DAY', 5, DATEADD('MONTH', -2, DATE_TRUNC('MONTH', CURRENT_DATE))), 0, 0, 0, 0),
  (14, 14, 0, 2, DATEADD('MONTH', -13, DATE_TRUNC('MONTH', CURRENT_DATE)), DATEADD('DAY', 5, DATEADD('MONTH', -2, DATE_TRUNC('MONTH', CURRENT_DATE))), 0, 0, 0, 0),
  (15, 15, 25, 2, DATEADD('MONTH', -13, DATE_TRUNC('MONTH', CURRENT_DATE)), DATEADD('DAY', 5, DATEADD('MONTH', -2, DATE_TRUNC('MONTH', CURRENT_DATE))), 0, 0, 0, 0),
  (16, 16, 0, 2, DATEADD('MONTH', -13, DATE_TRUNC('MONTH', CURRENT_DATE)), DATEADD('DAY', 5, DATEADD('MONTH', -2, DATE_TRUNC('MONTH', CURRENT_DATE))), 0, 0, 0, 0);
INSERT INTO t_fa_interest_detail (fid, fleasecontractid) VALUES (21, 11), (22, 12), (23, 25);
-- entries: (entry id, detail id, seq, month offset, day offset, rent, interest)
INSERT INTO t_fa_interest_detailentry (fentryid, fid, fseq, fdate, fleaseliabpay, fleaseliabint)
  SELECT e, d, s, DATEADD('DAY', dd, DATEADD('MONTH', m, DATE_TRUNC('MONTH', CURRENT_DATE))), pay, itr FROM (VALUES
  (211, 21, 1, -13, 0, 100, 10), (212, 21, 2, 0, 0, 100, 8), (213, 21, 3, 1, 0, 100, 7), (214, 21, 4, 13, 0, 100, 5),
  (215, 21, 5, 30, 0, 100, 3), (216, 21, 6, 40, 0, 500, 0),
  (221, 22, 1, -13, 0, 50, 6), (222, 22, 2, 0, 0, 50, 4), (223, 22, 3, 0, 19, 50, 3), (224, 22, 4, 1, 0, 50, 2),
  (231, 23, 1, -13, 0, 70, 9), (232, 23, 2, -3, 0, 70, 6)) AS v(e, d, s, m, dd, pay, itr);
INSERT INTO t_fa_card_real (fid, fnumber, fmasterid, fisbak, forgid, fsrcbillid) VALUES
  (31, 'LA', 31, '0', 1, 11), (32, 'LB', 32, '0', 1, 12), (33, 'LC', 33, '0', 2, 13), (34, 'LD', 34, '0', 2, 14), (36, 'LF', 36, '0', 2, 16);
INSERT INTO t_fa_card_fin (fid, fnumber, fbillstatus, fisneeddepre, forg, fdepreuseid, frealcardid, fbizperiodid, fendperiodid, fdepremethodid,
  foriginalval, fpreresidualval, fdecval, fnetamount, fmonthdepre, faddupyeardepre, faccumdepre, fpreusingamount, fdepredamount) VALUES
  (41, 'LA', 'C', '1', 1, 1, 31, 1000, 99999999999, 1, 1000, 0, 0, 880, 10, 20, 120, 60, 12),
  (42, 'LB', 'C', '1', 1, 1, 32, 1000, 99999999999, 1, 500, 0, 0, 450, 5, 15, 50, 60, 10),
  (43, 'LC', 'C', '1', 2, 1, 33, 997, 99999999999, 1, 1200, 0, 0, 1000, 0, 0, 200, 60, 10),
  (44, 'LD', 'C', '0', 2, 1, 34, 997, 99999999999, 1, 1000, 0, 0, 700, 10, 30, 300, 60, 30),
  (46, 'LF', 'C', '1', 2, 1, 36, 997, 999, 1, 800, 0, 0, 640, 8, 16, 160, 60, 20);
