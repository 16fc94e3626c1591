-- Test schema for the sqlite dialect; each client boot starts from empty tables.
DROP VIEW IF EXISTS person_view;
DROP TABLE IF EXISTS person;
CREATE TABLE person (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    full_name VARCHAR(100) NOT NULL,
    score INT NOT NULL,
    status VARCHAR(20),
    rank_no INT,
    created_by VARCHAR(50),
    note VARCHAR(50) DEFAULT 'none'
);
CREATE VIEW person_view AS SELECT id, full_name, score FROM person;
