-- schema of the database MiDPOI (action readfrommiddb: places, streets and points of interest)
CREATE TABLE gemeinden (gkz integer PRIMARY KEY, gemeinde varchar(200) NOT NULL);
CREATE TABLE strassen (idstn integer PRIMARY KEY, stn varchar(200) NOT NULL, ort varchar(200) NOT NULL DEFAULT '', ot varchar(200) NOT NULL DEFAULT '', gkz integer NOT NULL);
CREATE TABLE pois (id integer PRIMARY KEY, name varchar(200) NOT NULL, ot varchar(200) NOT NULL DEFAULT '', str_hnr varchar(200) NOT NULL DEFAULT '', idgkz integer NOT NULL);
