/*
 * Loads reference lists (credential types, active business types, provinces, cities of a province,
 * areas of a city and merchant banks) through Atc.QueryInGroup, each under its own group name and
 * count name. Every method turns the query result into the same code: 0 is returned as is, 2 is
 * logged as "no data" and returned, and any other value is logged with the SQL and returned as -1.
 */
package com.mirevel;

import javax.inject.Named;

import mirevel.atc.Atc;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

public class pubSel {
    /**
     * Only this lookup sets the "cardFlag" child value. It does so on both the empty and the error
     * path, and leaves it untouched on success.
     */
    @Named("SelCredType")
    public static int SelCredType() {
        // With no wildcard, LIKE 'cardType' matches only rows whose trimmed enm_en_nam equals
        // cardType.
        String sql = "select enm_dat_opt as cTypNo, enm_dat_des as cTypNam from lyxdicenm where trim(enm_en_nam) like 'cardType'";
        int rtn = Atc.QueryInGroup(sql, "CredType", "CredTypeNum");
        switch (rtn) {
            case 0:
                return 0;
            case 2:
                Log.info("返回信息：%s ", "无身份证件类型数据。 enm_en_nam=cardType");
                Etf.setChildValue("cardFlag", "1");
                return 2;
            default:
                Log.info("返回信息：%s ", "数据库操作错误，可执行sql语句：select enm_dat_opt as cTypNo, enm_dat_des as cTypNam from lyxdicenm where trim(enm_en_nam) like 'cardType'");
                Etf.setChildValue("cardFlag", "1");
                return -1;
        }
    }

    @Named("SelBizType")
    public static int SelBizType() {
        // Only rows whose trimmed is_active is exactly '1' are listed.
        String sql = "select code as bTypNo, name  as bTypNam from bizType where trim(is_active) = '1'";
        int rtn = Atc.QueryInGroup(sql, "BizType", "BizTypeNum");
        switch (rtn) {
            case 0:
                return 0;
            case 2:
                Log.info("返回信息：%s ", "无商户合作类型。需添加，生效中的业务类型。");
                return 2;
            default:
                Log.info("返回信息：%s ", "数据库操作错误，可执行sql语句：select code as bTypNo, name  as bTypNam from bizType where trim(is_active) = '1'");
                return -1;
        }
    }

    @Named("SelPro")
    public static int SelPro() {
        // Reads every column of every row, with no filter.
        String sql = "select * from stpprovin";
        int rtn = Atc.QueryInGroup(sql, "Pros", "ProsNum");
        if (rtn == 0) {
            return 0;
        }
        if (rtn == 2) {
            Log.info("返回信息：%s ", "无省级信息。需初始化信息");
            return 2;
        }
        Log.info("返回信息：%s ", "数据库操作错误，可执行sql语句：" + sql);
        return -1;
    }

    @Named("SelCity")
    public static int SelCity(@Named("PROID") String PROID) {
        // A rejected ID returns -1 before any query runs, which is the same code as a database
        // error.
        if (!isNumericId(PROID)) {
            Log.info("返回信息：%s ", "参数非法：PROID");
            return -1;
        }
        // The check trims but the raw value is spliced in, so " 12 " yields "fatherid= 12 " and
        // null yields "fatherid=null".
        String sql = "select * from stpcitytb where fatherid=" + PROID;
        int rtn = Atc.QueryInGroup(sql, "citys", "citysNum");
        if (rtn == 0) {
            return 0;
        }
        if (rtn == 2) {
            Log.info("返回信息：%s ", "无城市信息。需初始化信息");
            return 2;
        }
        Log.info("返回信息：%s ", "数据库操作错误，可执行sql语句：" + sql);
        return -1;
    }

    @Named("SelArea")
    public static int SelArea(@Named("CITYID") String CITYID) {
        // Follows the same rules as SelCity, keyed by city instead of province.
        if (!isNumericId(CITYID)) {
            Log.info("返回信息：%s ", "参数非法：CITYID");
            return -1;
        }
        String sql = "select * from stpareatb where fatherid=" + CITYID;
        int rtn = Atc.QueryInGroup(sql, "areas", "areasNum");
        if (rtn == 0) {
            return 0;
        }
        if (rtn == 2) {
            Log.info("返回信息：%s ", "无城市地区信息。需初始化信息");
            return 2;
        }
        Log.info("返回信息：%s ", "数据库操作错误，可执行sql语句：" + sql);
        return -1;
    }

    @Named("SelMerBank")
    public static int SelMerBank() {
        // The LIKE has no wildcard, so it keeps only banks whose trimmed bank_status equals '0'.
        String sql = "select bank_code bnkCod,bank_name as bnkNam from MERACBANK where trim(bank_status) like '0'";
        int rtn = Atc.QueryInGroup(sql, "MerBnkQry", "MerBnkQryNum");
        if (rtn == 0) {
            return 0;
        }
        if (rtn == 2) {
            Log.info("返回信息：%s ", "无商户开户行维护信息。需维护商户开户银行");
            return 2;
        }
        Log.info("返回信息：%s ", "数据库操作错误，可执行sql语句：" + sql);
        return -1;
    }

    // IDs are spliced unquoted into SQL, so only plain digits are allowed; null keeps the old "fatherid=null" lookup
    private static boolean isNumericId(String id) {
        // An empty string and values like "12a" or "-3" fail \d+ and are rejected.
        return id == null || id.trim().matches("\\d+");
    }
}
