#!/bin/sh
# Host services of this machine for the project, a stand-in for the real servers: MariaDB stands
# for MySQL (database dingtalk) and PostgreSQL for the NC ERP's SQL Server database (database nc,
# loaded from nc.sql). Installs what is missing from Debian's packages and starts both servers.
# Running it twice is harmless.
set -e
cd "$(dirname "$0")"

missing=""
command -v mariadbd >/dev/null 2>&1 || missing="$missing mariadb-server"
command -v pg_ctlcluster >/dev/null 2>&1 || missing="$missing postgresql"
if [ -n "$missing" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

mariadb-admin ping >/dev/null 2>&1 || /etc/init.d/mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS dingtalk DEFAULT CHARACTER SET utf8mb4;
    CREATE USER IF NOT EXISTS 'lanyun'@'localhost' IDENTIFIED BY 'lanyun';
    GRANT ALL ON dingtalk.* TO 'lanyun'@'localhost';"

cluster=$(pg_lsclusters -h | awk 'NR == 1 {print $1 " " $2}')
pg_lsclusters -h | awk 'NR == 1 {print $4}' | grep -q online || pg_ctlcluster $cluster start
psql_admin() { su postgres -c "psql -q -v ON_ERROR_STOP=1 $*"; }
psql_admin "-tAc \"SELECT 1 FROM pg_roles WHERE rolname = 'lanyun'\"" | grep -q 1 \
    || psql_admin "-c \"CREATE ROLE lanyun LOGIN PASSWORD 'lanyun'\""
psql_admin "-tAc \"SELECT 1 FROM pg_database WHERE datname = 'nc'\"" | grep -q 1 \
    || psql_admin "-c \"CREATE DATABASE nc OWNER lanyun\""
# SQL Server compares the text periods with numbers (adjustperiod = 03); PostgreSQL needs this cast.
psql_admin "-d nc -c \"DO \\\$\\\$ BEGIN IF NOT EXISTS (SELECT 1 FROM pg_cast WHERE castsource = 'varchar'::regtype AND casttarget = 'integer'::regtype) THEN CREATE CAST (varchar AS integer) WITH INOUT AS IMPLICIT; END IF; END \\\$\\\$\""
PGPASSWORD=lanyun PGOPTIONS="-c client_min_messages=warning" psql -q -v ON_ERROR_STOP=1 -h localhost -U lanyun -d nc -f nc.sql
