-- Stand-in for the NC ERP's SQL Server database: the tables and columns that NCServiceImpl's
-- queries read, with no rows. Loaded into PostgreSQL by services.sh.
CREATE TABLE IF NOT EXISTS gl_detail (
    pk_accountingbook varchar(40),
    pk_accasoa varchar(40),
    accountcode varchar(40),
    assid varchar(40),
    yearv varchar(4),
    adjustperiod varchar(2),
    creditamount numeric(20, 2),
    localdebitamount numeric(20, 2),
    localcreditamount numeric(20, 2),
    discardflagv varchar(1),
    dr integer,
    voucherkindv integer,
    tempsaveflag varchar(1)
);
CREATE TABLE IF NOT EXISTS bd_accasoa (
    pk_accasoa varchar(40),
    pk_account varchar(40),
    name varchar(200),
    dispname varchar(200)
);
CREATE TABLE IF NOT EXISTS bd_account (
    pk_account varchar(40),
    code varchar(40)
);
CREATE TABLE IF NOT EXISTS org_accountingbook (
    pk_accountingbook varchar(40),
    code varchar(40),
    name varchar(200)
);
CREATE TABLE IF NOT EXISTS gl_docfree1 (
    assid varchar(40),
    f1 varchar(40),
    f10 varchar(40)
);
CREATE TABLE IF NOT EXISTS org_dept (
    pk_dept varchar(40),
    code varchar(40),
    name varchar(200)
);
CREATE TABLE IF NOT EXISTS bd_project (
    pk_project varchar(40),
    project_code varchar(40),
    project_name varchar(200)
);
