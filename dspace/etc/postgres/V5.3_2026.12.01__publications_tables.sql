--
-- Tables of the publications add-on. DSpace 5's Flyway runs SQL migrations found in
-- [dspace.dir]/etc/postgres/ after its own (this version, 5.3, sorts after DSpace's 5.0 ones).
--

-- the publications known to the repository, with their current item and working copy; a record
-- goes with its item
CREATE TABLE quaveno_pids
(
    import_id      SERIAL PRIMARY KEY,
    pid            VARCHAR(256) NOT NULL UNIQUE,
    first_imported TIMESTAMP,
    last_modified  TIMESTAMP,
    item_id        INTEGER REFERENCES item (item_id) ON DELETE CASCADE,
    submission_id  INTEGER
);

-- when the list of updates was last read
CREATE TABLE quaveno_state
(
    last_update TIMESTAMP
);

-- queued updates: publications to fetch and apply
CREATE TABLE quaveno_updates
(
    pid         VARCHAR(256),
    update_date TIMESTAMP,
    url         VARCHAR(2048)
);
CREATE INDEX quaveno_updates_pid_idx ON quaveno_updates (pid);

-- merges of duplicate publications: source merged into target
CREATE TABLE quaveno_merge
(
    source      VARCHAR(256),
    source_item INTEGER,
    target      VARCHAR(256),
    target_item INTEGER,
    merge_date  TIMESTAMP
);

-- collection mappings: organisation key to collection (rows made through DatabaseManager.create,
-- which takes the id from <table>_seq and inserts the row before the other columns are set)
CREATE SEQUENCE quaveno_collection_mapping_seq;
CREATE TABLE quaveno_collection_mapping
(
    id            INTEGER PRIMARY KEY,
    key_text      VARCHAR(256),
    collection_id INTEGER
);

-- collections used when no mapping applies
CREATE SEQUENCE quaveno_collection_default_seq;
CREATE TABLE quaveno_collection_default
(
    id            INTEGER PRIMARY KEY,
    collection_id INTEGER
);
