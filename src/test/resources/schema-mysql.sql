DROP VIEW IF EXISTS person_view;
DROP TABLE IF EXISTS person;
CREATE TABLE person (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    full_name VARCHAR(100) NOT NULL,
    score INT NOT NULL,
    status VARCHAR(20),
    rank_no INT,
    created_by VARCHAR(50),
    note VARCHAR(50) DEFAULT 'none'
);
CREATE VIEW person_view AS SELECT id, full_name, score FROM person;
DROP FUNCTION IF EXISTS add_ints;
CREATE FUNCTION add_ints(a INT, b INT) RETURNS INT DETERMINISTIC RETURN a + b;
DROP PROCEDURE IF EXISTS add_score;
CREATE PROCEDURE add_score(p_id BIGINT, delta INT) UPDATE person SET score = score + delta WHERE id = p_id;
