-- Each run of the example starts from an empty table.
DROP TABLE IF EXISTS note;
CREATE TABLE note (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    title TEXT NOT NULL
);
