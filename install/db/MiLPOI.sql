-- schema of the database MiLPOI (action readfrommildb: places, streets, points of interest and stops)
CREATE TABLE gemeinden (gkz integer PRIMARY KEY, gemeinde varchar(200) NOT NULL);
CREATE TABLE strassen (idstn integer PRIMARY KEY, stn varchar(200) NOT NULL, ort varchar(200) NOT NULL DEFAULT '', ot varchar(200) NOT NULL DEFAULT '', gkz integer NOT NULL);
CREATE TABLE pois (id integer PRIMARY KEY, name varchar(200) NOT NULL, plz varchar(10) NOT NULL DEFAULT '', ort varchar(200) NOT NULL DEFAULT '', str_hnr varchar(200) NOT NULL DEFAULT '', ot varchar(200) NOT NULL DEFAULT '');
CREATE TABLE haltestellen (id integer PRIMARY KEY, haltestelle varchar(200) NOT NULL);
CREATE TABLE gemeinden_de_fr_be (id integer PRIMARY KEY, land integer NOT NULL, gemeinde varchar(200) NOT NULL);
