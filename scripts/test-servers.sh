#!/usr/bin/env bash
# Installs (when missing) and starts the PostgreSQL and MariaDB servers the tests connect to on
# localhost, then creates their database and user: mnvx_test / mnvx / mnvx on both.
set -euo pipefail

SUDO=""
[ "$(id -u)" -eq 0 ] || SUDO="sudo"

if ! command -v pg_ctlcluster >/dev/null || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 \
        || ! command -v mariadbd >/dev/null; then
    $SUDO apt-get update -q
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q postgresql mariadb-server mariadb-client
fi

# PostgreSQL: start every cluster the package created.
pg_lsclusters -h | while read -r version cluster _; do
    $SUDO pg_ctlcluster "$version" "$cluster" start || true
done
for _ in $(seq 30); do pg_isready -q -h localhost && break; sleep 1; done
$SUDO runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
SELECT 'CREATE ROLE mnvx LOGIN PASSWORD ''mnvx''' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'mnvx')\gexec
SELECT 'CREATE DATABASE mnvx_test OWNER mnvx' WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'mnvx_test')\gexec
SQL

# MariaDB: the init script when the package ships one, else the server started by hand.
if ! mariadb-admin ping >/dev/null 2>&1; then
    $SUDO service mariadb start >/dev/null 2>&1 || {
        $SUDO install -d -o mysql -g mysql /run/mysqld
        $SUDO sh -c 'nohup mariadbd-safe >/dev/null 2>&1 &'
    }
fi
for _ in $(seq 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
$SUDO mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS mnvx_test CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'mnvx'@'localhost' IDENTIFIED BY 'mnvx';
CREATE USER IF NOT EXISTS 'mnvx'@'127.0.0.1' IDENTIFIED BY 'mnvx';
GRANT ALL ON mnvx_test.* TO 'mnvx'@'localhost';
GRANT ALL ON mnvx_test.* TO 'mnvx'@'127.0.0.1';
SQL
echo "test servers ready: PostgreSQL and MariaDB on localhost"
