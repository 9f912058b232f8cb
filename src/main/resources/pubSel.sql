-- The tables that pubSel reads.
create table lyxdicenm (enm_en_nam varchar(64), enm_dat_opt varchar(32), enm_dat_des varchar(128));
create table bizType (code varchar(32), name varchar(128), is_active char(1));
create table stpprovin (id int primary key, name varchar(64));
create table stpcitytb (id int primary key, name varchar(64), fatherid int);
create table stpareatb (id int primary key, name varchar(64), fatherid int);
create table MERACBANK (bank_code varchar(32), bank_name varchar(128), bank_status char(1));
