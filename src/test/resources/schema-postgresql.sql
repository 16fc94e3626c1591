DROP TABLE IF EXISTS person CASCADE;
CREATE TABLE person (
    id BIGSERIAL PRIMARY KEY,
    full_name VARCHAR(100) NOT NULL,
    score INT NOT NULL,
    status VARCHAR(20),
    rank_no INT,
    created_by VARCHAR(50),
    note VARCHAR(50) DEFAULT 'none'
);
CREATE VIEW person_view AS SELECT id, full_name, score FROM person;
CREATE OR REPLACE FUNCTION add_ints(a INT, b INT) RETURNS INT AS $$ SELECT a + b $$ LANGUAGE sql;
CREATE OR REPLACE FUNCTION people_above(min_score INT) RETURNS SETOF person AS $$ SELECT * FROM person WHERE score > min_score ORDER BY id $$ LANGUAGE sql;
CREATE OR REPLACE PROCEDURE add_score(p_id BIGINT, delta INT) LANGUAGE sql AS $$ UPDATE person SET score = score + delta WHERE id = p_id $$;
