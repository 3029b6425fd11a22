-- Schema of the repository (repo/*) on MariaDB 10.2 or later.
-- Load it with:  mariadb -uroot < db/openidm.sql
-- It can be loaded again: existing tables and rows are kept.
-- conf/repo.jdbc.json maps each repository collection to one of these tables.

CREATE DATABASE IF NOT EXISTS openidm CHARACTER SET utf8mb4 COLLATE utf8mb4_bin;
USE openidm;

-- The collections of the generic tables, e.g. managed/user; objecttypes_id of a generic row points here.
CREATE TABLE IF NOT EXISTS objecttypes (
    id BIGINT NOT NULL AUTO_INCREMENT,
    objecttype VARCHAR(255) NOT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY idx_objecttypes_objecttype (objecttype)
) ENGINE = InnoDB;

-- Generic tables: the whole object as JSON in fullobject, and its searchable values in the property table,
-- one row per value (propkey is the JSON pointer, e.g. /userName; proptype the Java type of the value).

CREATE TABLE IF NOT EXISTS genericobjects (
    id BIGINT NOT NULL AUTO_INCREMENT,
    objecttypes_id BIGINT NOT NULL,
    objectid VARCHAR(255) NOT NULL,
    rev VARCHAR(38) NOT NULL,
    fullobject MEDIUMTEXT,
    PRIMARY KEY (id),
    UNIQUE KEY idx_genericobjects_object (objecttypes_id, objectid),
    CONSTRAINT fk_genericobjects_objecttypes FOREIGN KEY (objecttypes_id)
        REFERENCES objecttypes (id) ON DELETE CASCADE
) ENGINE = InnoDB;

CREATE TABLE IF NOT EXISTS genericobjectproperties (
    genericobjects_id BIGINT NOT NULL,
    propkey VARCHAR(255) NOT NULL,
    proptype VARCHAR(32),
    propvalue VARCHAR(2000),
    KEY fk_genericobjectproperties_genericobjects (genericobjects_id),
    KEY idx_genericobjectproperties_prop (propkey, propvalue(180)),
    CONSTRAINT fk_genericobjectproperties_genericobjects FOREIGN KEY (genericobjects_id)
        REFERENCES genericobjects (id) ON DELETE CASCADE
) ENGINE = InnoDB;

CREATE TABLE IF NOT EXISTS managedobjects (
    id BIGINT NOT NULL AUTO_INCREMENT,
    objecttypes_id BIGINT NOT NULL,
    objectid VARCHAR(255) NOT NULL,
    rev VARCHAR(38) NOT NULL,
    fullobject MEDIUMTEXT,
    PRIMARY KEY (id),
    UNIQUE KEY idx_managedobjects_object (objecttypes_id, objectid),
    CONSTRAINT fk_managedobjects_objecttypes FOREIGN KEY (objecttypes_id)
        REFERENCES objecttypes (id) ON DELETE CASCADE
) ENGINE = InnoDB;

CREATE TABLE IF NOT EXISTS managedobjectproperties (
    managedobjects_id BIGINT NOT NULL,
    propkey VARCHAR(255) NOT NULL,
    proptype VARCHAR(32),
    propvalue VARCHAR(2000),
    KEY fk_managedobjectproperties_managedobjects (managedobjects_id),
    KEY idx_managedobjectproperties_prop (propkey, propvalue(180)),
    CONSTRAINT fk_managedobjectproperties_managedobjects FOREIGN KEY (managedobjects_id)
        REFERENCES managedobjects (id) ON DELETE CASCADE
) ENGINE = InnoDB;

CREATE TABLE IF NOT EXISTS internalobjects (
    id BIGINT NOT NULL AUTO_INCREMENT,
    objecttypes_id BIGINT NOT NULL,
    objectid VARCHAR(255) NOT NULL,
    rev VARCHAR(38) NOT NULL,
    fullobject MEDIUMTEXT,
    PRIMARY KEY (id),
    UNIQUE KEY idx_internalobjects_object (objecttypes_id, objectid),
    CONSTRAINT fk_internalobjects_objecttypes FOREIGN KEY (objecttypes_id)
        REFERENCES objecttypes (id) ON DELETE CASCADE
) ENGINE = InnoDB;

CREATE TABLE IF NOT EXISTS internalobjectproperties (
    internalobjects_id BIGINT NOT NULL,
    propkey VARCHAR(255) NOT NULL,
    proptype VARCHAR(32),
    propvalue VARCHAR(2000),
    KEY fk_internalobjectproperties_internalobjects (internalobjects_id),
    KEY idx_internalobjectproperties_prop (propkey, propvalue(180)),
    CONSTRAINT fk_internalobjectproperties_internalobjects FOREIGN KEY (internalobjects_id)
        REFERENCES internalobjects (id) ON DELETE CASCADE
) ENGINE = InnoDB;

CREATE TABLE IF NOT EXISTS configobjects (
    id BIGINT NOT NULL AUTO_INCREMENT,
    objecttypes_id BIGINT NOT NULL,
    objectid VARCHAR(255) NOT NULL,
    rev VARCHAR(38) NOT NULL,
    fullobject MEDIUMTEXT,
    PRIMARY KEY (id),
    UNIQUE KEY idx_configobjects_object (objecttypes_id, objectid),
    CONSTRAINT fk_configobjects_objecttypes FOREIGN KEY (objecttypes_id)
        REFERENCES objecttypes (id) ON DELETE CASCADE
) ENGINE = InnoDB;

CREATE TABLE IF NOT EXISTS configobjectproperties (
    configobjects_id BIGINT NOT NULL,
    propkey VARCHAR(255) NOT NULL,
    proptype VARCHAR(32),
    propvalue VARCHAR(2000),
    KEY fk_configobjectproperties_configobjects (configobjects_id),
    KEY idx_configobjectproperties_prop (propkey, propvalue(180)),
    CONSTRAINT fk_configobjectproperties_configobjects FOREIGN KEY (configobjects_id)
        REFERENCES configobjects (id) ON DELETE CASCADE
) ENGINE = InnoDB;

-- The edges between objects (repo/relationships): a generic table whose two ends also have columns of their
-- own, so that the graph queries can join on them.
CREATE TABLE IF NOT EXISTS relationships (
    id BIGINT NOT NULL AUTO_INCREMENT,
    objecttypes_id BIGINT NOT NULL,
    objectid VARCHAR(255) NOT NULL,
    rev VARCHAR(38) NOT NULL,
    fullobject MEDIUMTEXT,
    firstresourcecollection VARCHAR(255),
    firstresourceid VARCHAR(255),
    firstpropertyname VARCHAR(100),
    secondresourcecollection VARCHAR(255),
    secondresourceid VARCHAR(255),
    secondpropertyname VARCHAR(100),
    PRIMARY KEY (id),
    UNIQUE KEY idx_relationships_object (objecttypes_id, objectid),
    KEY idx_relationships_first (firstresourceid(150), firstresourcecollection(150), firstpropertyname),
    KEY idx_relationships_second (secondresourceid(150), secondresourcecollection(150), secondpropertyname),
    CONSTRAINT fk_relationships_objecttypes FOREIGN KEY (objecttypes_id)
        REFERENCES objecttypes (id) ON DELETE CASCADE
) ENGINE = InnoDB;

CREATE TABLE IF NOT EXISTS relationshipproperties (
    relationships_id BIGINT NOT NULL,
    propkey VARCHAR(255) NOT NULL,
    proptype VARCHAR(32),
    propvalue VARCHAR(2000),
    KEY fk_relationshipproperties_relationships (relationships_id),
    KEY idx_relationshipproperties_prop (propkey, propvalue(180)),
    CONSTRAINT fk_relationshipproperties_relationships FOREIGN KEY (relationships_id)
        REFERENCES relationships (id) ON DELETE CASCADE
) ENGINE = InnoDB;

-- Explicit tables: one column per field.

-- repo/link: the links between source and target objects of a mapping.
CREATE TABLE IF NOT EXISTS links (
    objectid VARCHAR(255) NOT NULL,
    rev VARCHAR(38) NOT NULL,
    linktype VARCHAR(50) NOT NULL,
    linkqualifier VARCHAR(50) NOT NULL,
    firstid VARCHAR(255) NOT NULL,
    secondid VARCHAR(255) NOT NULL,
    PRIMARY KEY (objectid),
    UNIQUE KEY idx_links_first (linktype, linkqualifier, firstid),
    UNIQUE KEY idx_links_second (linktype, linkqualifier, secondid)
) ENGINE = InnoDB;

-- repo/locks: cluster semaphores.
CREATE TABLE IF NOT EXISTS locks (
    objectid VARCHAR(255) NOT NULL,
    rev VARCHAR(38) NOT NULL,
    nodeid VARCHAR(255),
    PRIMARY KEY (objectid),
    KEY idx_locks_nodeid (nodeid)
) ENGINE = InnoDB;
