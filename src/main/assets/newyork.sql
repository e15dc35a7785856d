-- newyork.db: schema and a small data set. GrounzNewYork builds the database from this file on first
-- start, one statement at a time: every statement ends with a semicolon at the end of its line, and
-- no other line does.
-- Times are seconds since midnight of the service day (past 86400 after midnight). day_type is WKD,
-- SAT or SUN. Stations have 3-character ids, their platforms the id plus N or S.
-- pointx/pointy are station points on assets/maps/newyork_en_4000.png, in the map view's point
-- units: a point (x, y) is the image pixel (4x, 4y) of a 4000 x 5380 image.
-- The helper's version (DatabaseUtil opens with version 1).
PRAGMA user_version = 1;

CREATE TABLE stops (stop_id TEXT PRIMARY KEY, stop_name TEXT, stop_lat REAL, stop_lon REAL, location_type INTEGER, parent_station TEXT, pointx INTEGER, pointy INTEGER, cross_streets TEXT, is_alive INTEGER, code TEXT, is_transfer_to_airport INTEGER, is_wheelchair_accessible INTEGER);
CREATE TABLE routes (route_id TEXT PRIMARY KEY, route_short_name TEXT);
CREATE TABLE trips (trip_id TEXT PRIMARY KEY, trip_headsign TEXT, shape_id TEXT);
CREATE TABLE stop_times (trip_id TEXT, arrival_time INTEGER, stop_id TEXT, stop_sequence INTEGER, route_id TEXT, stop_headsign TEXT, day_type TEXT, shape_id TEXT);
CREATE TABLE shapes (shape_id TEXT, shape_pt_lat REAL, shape_pt_lon REAL, shape_pt_sequence INTEGER);
CREATE TABLE ferries (stop_id TEXT, departure_time INTEGER, day_type TEXT, monday INTEGER, rush_hour INTEGER);
CREATE TABLE transfers (from_stop_id TEXT, to_stop_id TEXT, min_transfer_time INTEGER);
CREATE TABLE directions (from_stop_id TEXT, to_stop_id TEXT, distance INTEGER, duration INTEGER, direction_code TEXT);
CREATE TABLE polylines (direction_code TEXT, seq INTEGER, points TEXT);
CREATE TABLE neighbors (from_stop_id TEXT, to_stop_id TEXT, route_ids TEXT);
CREATE TABLE service_times (route_id TEXT, stop_id TEXT, service_type INTEGER, service_desc TEXT, transfer_route_ids TEXT);
CREATE TABLE calendar (service_id TEXT, monday INTEGER, tuesday INTEGER, wednesday INTEGER, thursday INTEGER, friday INTEGER, saturday INTEGER, sunday INTEGER);

-- Stations (location_type 1). Stations of one complex share a map point. 140 is the Manhattan
-- ferry terminal, S31 the Staten Island one, T01 an AirTrain stop.
INSERT INTO stops VALUES
 ('125', '59 St - Columbus Circle', 40.768247, -73.981929, 1, '', 470, 420, 'Broadway & W 59 St', 1, '125', 0, 1),
 ('A24', '59 St - Columbus Circle', 40.768296, -73.981736, 1, '', 470, 420, '8 Av & W 59 St', 1, 'A24', 0, 1),
 ('127', 'Times Sq - 42 St', 40.75529, -73.987495, 1, '', 490, 480, '7 Av & Broadway & W 42 St', 1, '127', 0, 1),
 ('R16', 'Times Sq - 42 St', 40.754672, -73.986754, 1, '', 490, 480, 'Broadway & 7 Av & W 42 St', 1, 'R16', 0, 1),
 ('A27', '42 St - Port Authority Bus Terminal', 40.757308, -73.989735, 1, '', 450, 480, '8 Av & W 42 St', 1, 'A27', 0, 1),
 ('128', '34 St - Penn Station', 40.750373, -73.991057, 1, '', 480, 525, '7 Av & W 34 St', 1, '128', 0, 1),
 ('A28', '34 St - Penn Station', 40.752287, -73.993391, 1, '', 450, 525, '8 Av & W 34 St', 1, 'A28', 0, 1),
 ('R17', '34 St - Herald Sq', 40.749567, -73.98795, 1, '', 510, 530, 'Broadway & 6 Av & W 34 St', 1, 'R17', 0, 1),
 ('140', 'South Ferry', 40.701411, -74.013205, 1, '', 445, 700, 'Whitehall Terminal', 1, '140', 0, 1),
 ('142', 'South Ferry', 40.702068, -74.013664, 1, '', 445, 700, 'Peter Minuit Plaza & State St', 1, '142', 0, 1),
 ('R27', 'Whitehall St - South Ferry', 40.703087, -74.012994, 1, '', 445, 700, 'Whitehall St & State St', 1, 'R27', 0, 1),
 ('S31', 'St George', 40.643748, -74.073643, 1, '', 330, 880, 'Richmond Terrace & Bay St', 1, 'S31', 0, 1),
 ('H03', 'Howard Beach - JFK Airport', 40.660476, -73.830301, 1, '', 780, 830, '159 Av & 103 St', 1, 'H03', 1, 1),
 ('T01', 'JFK Terminal 4', 40.644, -73.7823, 1, '', 860, 880, 'JFK Airport', 1, 'T01', 0, 1);

-- N and S platforms (location_type 0) of the subway stations, at their station's point.
INSERT INTO stops
 SELECT stop_id || d.dir, stop_name, stop_lat, stop_lon, 0, stop_id, pointx, pointy, cross_streets, is_alive, code, is_transfer_to_airport, is_wheelchair_accessible
 FROM stops, (SELECT 'N' AS dir UNION ALL SELECT 'S') d
 WHERE stop_id IN ('125', 'A24', '127', 'R16', 'A27', '128', 'A28', 'R17', '142', 'R27', 'H03');

INSERT INTO routes VALUES ('1', '1'), ('A', 'A'), ('R', 'R'), ('T', 'T');

INSERT INTO calendar VALUES ('WKD', 1, 1, 1, 1, 1, 0, 0), ('SAT', 0, 0, 0, 0, 0, 1, 0), ('SUN', 0, 0, 0, 0, 0, 0, 1);

-- Generator tables, dropped at the end. A pattern is one route in one direction (its shape), run
-- from its terminal at the headways of gen_headway, shifted by shift seconds. gen_pattern_stop
-- gives each stop of the pattern its real sequence number and the time from the terminal.
CREATE TABLE gen_pattern (shape_id TEXT, route_id TEXT, service TEXT, shift INTEGER, headsign TEXT);
INSERT INTO gen_pattern VALUES
 ('1..S03R', '1', 'SUB', 0, 'South Ferry'),
 ('1..N03R', '1', 'SUB', 0, 'Van Cortlandt Park - 242 St'),
 ('A..S57R', 'A', 'SUB', 180, 'Far Rockaway - Mott Av'),
 ('A..N57R', 'A', 'SUB', 180, 'Inwood - 207 St'),
 ('R..S93R', 'R', 'SUB', 300, 'Bay Ridge - 95 St'),
 ('R..N93R', 'R', 'SUB', 300, 'Forest Hills - 71 Av'),
 ('T..S01R', 'T', 'AIR', 0, 'JFK Terminal 4'),
 ('T..N01R', 'T', 'AIR', 0, 'Howard Beach - JFK Airport');
CREATE TABLE gen_pattern_stop (shape_id TEXT, stop_id TEXT, seq INTEGER, offset INTEGER);
INSERT INTO gen_pattern_stop VALUES
 ('1..S03R', '125S', 23, 1980), ('1..S03R', '127S', 25, 2160), ('1..S03R', '128S', 26, 2280), ('1..S03R', '142S', 38, 3240),
 ('1..N03R', '142N', 1, 0), ('1..N03R', '128N', 13, 960), ('1..N03R', '127N', 14, 1080), ('1..N03R', '125N', 16, 1260),
 ('A..S57R', 'A24S', 9, 1200), ('A..S57R', 'A27S', 10, 1380), ('A..S57R', 'A28S', 11, 1500), ('A..S57R', 'H03S', 29, 4380),
 ('A..N57R', 'H03N', 8, 1320), ('A..N57R', 'A28N', 26, 4200), ('A..N57R', 'A27N', 27, 4320), ('A..N57R', 'A24N', 28, 4500),
 ('R..S93R', 'R16S', 18, 1800), ('R..S93R', 'R17S', 19, 1920), ('R..S93R', 'R27S', 29, 2700),
 ('R..N93R', 'R27N', 17, 1680), ('R..N93R', 'R17N', 27, 2460), ('R..N93R', 'R16N', 28, 2580),
 ('T..S01R', 'H03', 1, 0), ('T..S01R', 'T01', 5, 660),
 ('T..N01R', 'T01', 1, 0), ('T..N01R', 'H03', 5, 660);
-- Terminal departures: from_sec <= t < to_sec every step seconds. The AirTrain keeps one timetable
-- for every day, stored as WKD.
CREATE TABLE gen_headway (service TEXT, day_type TEXT, from_sec INTEGER, to_sec INTEGER, step INTEGER);
INSERT INTO gen_headway VALUES
 ('SUB', 'WKD', 0, 21600, 1200), ('SUB', 'WKD', 21600, 36000, 360), ('SUB', 'WKD', 36000, 57600, 480),
 ('SUB', 'WKD', 57600, 72000, 360), ('SUB', 'WKD', 72000, 86400, 720),
 ('SUB', 'SAT', 0, 21600, 1200), ('SUB', 'SAT', 21600, 86400, 600),
 ('SUB', 'SUN', 0, 21600, 1200), ('SUB', 'SUN', 21600, 86400, 720),
 ('AIR', 'WKD', 0, 86400, 600);
-- One row per trip. trip_id is <day_type>_<terminal departure in 1/100 minutes>_<shape_id>.
CREATE TABLE gen_run AS
 WITH RECURSIVE dep(service, day_type, t, to_sec, step) AS (
  SELECT service, day_type, from_sec, to_sec, step FROM gen_headway
  UNION ALL SELECT service, day_type, t + step, to_sec, step FROM dep WHERE t + step < to_sec)
 SELECT dep.day_type || '_' || printf('%06d', (dep.t + p.shift) * 5 / 3) || '_' || p.shape_id AS trip_id,
  p.shape_id AS shape_id, p.route_id AS route_id, p.headsign AS headsign, dep.day_type AS day_type, dep.t + p.shift AS start
 FROM dep JOIN gen_pattern p ON p.service = dep.service;

INSERT INTO trips SELECT trip_id, headsign, shape_id FROM gen_run;

INSERT INTO stop_times
 SELECT r.trip_id, r.start + s.offset, s.stop_id, s.seq, r.route_id, r.headsign, r.day_type, r.shape_id
 FROM gen_run r JOIN gen_pattern_stop s ON s.shape_id = r.shape_id;

-- Shapes follow the stations of each pattern.
INSERT INTO shapes
 SELECT s.shape_id, t.stop_lat, t.stop_lon, s.seq FROM gen_pattern_stop s JOIN stops t ON t.stop_id = s.stop_id;

-- Staten Island Ferry from Whitehall (140) and St George (S31): every 30 minutes, every 15 minutes
-- in the weekday rush hours.
INSERT INTO ferries
 WITH RECURSIVE dep(day_type, t) AS (
  SELECT 'WKD', 0 UNION ALL SELECT 'SAT', 0 UNION ALL SELECT 'SUN', 0
  UNION ALL SELECT day_type, t + 900 FROM dep WHERE t + 900 < 86400)
 SELECT f.stop_id, dep.t + f.shift, dep.day_type, 0,
  CASE WHEN dep.day_type = 'WKD' AND ((dep.t >= 25200 AND dep.t < 34200) OR (dep.t >= 59400 AND dep.t < 68400)) THEN 1 ELSE 0 END
 FROM dep, (SELECT '140' AS stop_id, 0 AS shift UNION ALL SELECT 'S31', 900) f
 WHERE dep.t % 1800 = 0 OR (dep.day_type = 'WKD' AND ((dep.t >= 25200 AND dep.t < 34200) OR (dep.t >= 59400 AND dep.t < 68400)));

-- Transfers: every station reached by train has its own row, then the transfers inside a complex.
INSERT INTO transfers SELECT DISTINCT substr(stop_id, 1, 3), substr(stop_id, 1, 3), 180 FROM gen_pattern_stop;
INSERT INTO transfers VALUES
 ('125', 'A24', 180), ('A24', '125', 180),
 ('127', 'R16', 180), ('R16', '127', 180),
 ('127', 'A27', 300), ('A27', '127', 300), ('R16', 'A27', 300), ('A27', 'R16', 300),
 ('142', 'R27', 180), ('R27', '142', 180),
 ('140', 'R27', 180), ('R27', '140', 180), ('140', '142', 120), ('142', '140', 120);

-- Walks between stations, and to the ferry piers (WFR at Whitehall, SFR at St George) that the
-- route finder joins by boat. distance in meters, duration in seconds.
INSERT INTO directions VALUES
 ('142', 'WFR', 129, 103, '142-WFR'), ('WFR', '142', 129, 103, 'WFR-142'),
 ('R27', 'WFR', 233, 186, 'R27-WFR'), ('WFR', 'R27', 233, 186, 'WFR-R27'),
 ('S31', 'SFR', 130, 104, 'S31-SFR'), ('SFR', 'S31', 130, 104, 'SFR-S31'),
 ('128', 'A28', 290, 232, '128-A28'), ('A28', '128', 290, 232, 'A28-128'),
 ('128', 'R17', 277, 222, '128-R17'), ('R17', '128', 277, 222, 'R17-128');

-- Encoded polylines (Google format) of the walks.
INSERT INTO polylines VALUES
 ('142-WFR', 0, '}rlwFjxvbM|As@vBcA'), ('WFR-142', 0, 'gllwFrtvbMwBbA}Ar@'),
 ('R27-WFR', 0, 'iylwFdtvbMpDQnF^'), ('WFR-R27', 0, 'gllwFrtvbMoF_@qDP'),
 ('S31-SFR', 0, 'mfawFfobcMsA_H'), ('SFR-S31', 0, 'aiawFffbcMrA~G'),
 ('128-A28', 0, 'y`vwFbkrbM_KpM'), ('A28-128', 0, 'ylvwFtyrbM~JqM'),
 ('128-R17', 0, 'y`vwFbkrbM~CmR'), ('R17-128', 0, 'y{uwFtwqbM_DlR');

-- The route finder's station graph: the next station of each pattern in both directions (so each
-- line neighbor appears twice, once per direction's pattern), the transfers and the walks between
-- stations. route_ids lists the routes at from_stop_id.
INSERT INTO neighbors
 SELECT n.a, n.b, coalesce((SELECT group_concat(route_id) FROM (SELECT DISTINCT p.route_id FROM gen_pattern_stop s JOIN gen_pattern p ON p.shape_id = s.shape_id WHERE substr(s.stop_id, 1, 3) = n.a ORDER BY p.route_id)), 'ferry')
 FROM (
  SELECT substr(s.stop_id, 1, 3) AS a, substr(t.stop_id, 1, 3) AS b FROM gen_pattern_stop s JOIN gen_pattern_stop t ON t.shape_id = s.shape_id
   AND t.seq = (SELECT min(seq) FROM gen_pattern_stop WHERE shape_id = s.shape_id AND seq > s.seq)
  UNION ALL SELECT substr(t.stop_id, 1, 3), substr(s.stop_id, 1, 3) FROM gen_pattern_stop s JOIN gen_pattern_stop t ON t.shape_id = s.shape_id
   AND t.seq = (SELECT min(seq) FROM gen_pattern_stop WHERE shape_id = s.shape_id AND seq > s.seq)
  UNION ALL SELECT from_stop_id, to_stop_id FROM transfers WHERE from_stop_id <> to_stop_id
  UNION ALL SELECT from_stop_id, to_stop_id FROM directions WHERE from_stop_id NOT IN ('WFR', 'SFR') AND to_stop_id NOT IN ('WFR', 'SFR')
 ) n;

-- Service at each station of each route: full time, with the other routes of the station and of
-- its transfer stations.
INSERT INTO service_times
 SELECT r.route_id, r.stop_id, 1, 'Full time', coalesce((SELECT group_concat(route_id) FROM (
   SELECT DISTINCT p.route_id FROM gen_pattern_stop s JOIN gen_pattern p ON p.shape_id = s.shape_id
   WHERE (substr(s.stop_id, 1, 3) = r.stop_id OR substr(s.stop_id, 1, 3) IN (SELECT to_stop_id FROM transfers WHERE from_stop_id = r.stop_id))
    AND p.route_id <> r.route_id ORDER BY p.route_id)), '')
 FROM (SELECT DISTINCT p.route_id AS route_id, substr(s.stop_id, 1, 3) AS stop_id FROM gen_pattern_stop s JOIN gen_pattern p ON p.shape_id = s.shape_id) r;

DROP TABLE gen_run;
DROP TABLE gen_headway;
DROP TABLE gen_pattern_stop;
DROP TABLE gen_pattern;

CREATE INDEX stop_times_stop ON stop_times (stop_id, arrival_time);
CREATE INDEX stop_times_trip ON stop_times (trip_id);
CREATE INDEX stops_point ON stops (pointx, pointy);
