-- STAND-IN DATA (test support): one transit system's schedule database, built by the tests with
-- SQLite and served by TransitFiles. ?1 is the calendar's start_date and ?2 its end_date
-- (YYYY-MM-DD). Times are zero-padded; trip 300 runs after midnight on the previous service day.
-- Stop 2 comes before the nearer stop 1, so only the query puts the nearest first.
CREATE TABLE agency(agency_name TEXT);
INSERT INTO agency VALUES ('Lakeside Transit');
CREATE TABLE calendar(service_id INTEGER, monday INTEGER, tuesday INTEGER, wednesday INTEGER,
  thursday INTEGER, friday INTEGER, saturday INTEGER, sunday INTEGER, start_date TEXT, end_date TEXT);
INSERT INTO calendar VALUES (1, 1, 1, 1, 1, 1, 1, 1, ?1, ?2);
CREATE TABLE routes(route_id INTEGER, route_short_name TEXT, route_long_name TEXT);
INSERT INTO routes VALUES (10, '10', 'MAIN LINE'), (20, '20', 'CROSS TOWN');
CREATE TABLE trips(trip_id INTEGER, route_id INTEGER, service_id INTEGER, trip_headsign TEXT);
INSERT INTO trips VALUES (100, 10, 1, 'DOWNTOWN'), (101, 10, 1, 'DOWNTOWN'), (200, 20, 1, 'DOWNTOWN'),
  (300, 10, 1, 'AIRPORT');
CREATE TABLE stops(stop_id INTEGER, stop_name TEXT, stop_lat REAL, stop_lon REAL, stop_direction REAL);
INSERT INTO stops VALUES (2, 'SECOND STREET', 40.002, -75.0, 90), (1, 'FIRST STREET', 40.0005, -75.0, 0),
  (3, 'THIRD STREET', 40.003, -75.0, 180), (4, 'FAR STATION', 40.03, -75.0, 0);
CREATE TABLE stop_times(trip_id INTEGER, stop_id INTEGER, arrival_time TEXT, departure_time TEXT,
  stop_sequence INTEGER);
INSERT INTO stop_times VALUES
  (100, 1, '12:10:00', '12:10:00', 1), (100, 2, '12:15:00', '12:15:00', 2), (100, 3, '12:20:00', '12:20:00', 3),
  (101, 1, '13:10:00', '13:10:00', 1), (101, 2, '13:15:00', '13:15:00', 2), (101, 3, '13:20:00', '13:20:00', 3),
  (200, 1, '12:05:00', '12:05:00', 1), (200, 3, '12:12:00', '12:12:00', 2),
  (300, 1, '25:30:00', '25:30:00', 1), (300, 4, '25:50:00', '25:50:00', 2);
