package com.syvono.server.aliwork;

import com.syvono.utils.UtilList;
import com.syvono.utils.UtilMap;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the company framework's Yida constants and value builders (the framework cannot be
 * had).
 */
public class YDConf {

    public enum FORM_QUERY {
        retrieve_list_all, retrieve_id
    }

    public enum FORM_OPERATION {
        create, update, upsert, upsert_v2, start, delete
    }

    /** One search condition. */
    public static Map searchCondition_TextFiled(String key, Object value, String operator) {
        return UtilMap.map("key, value, operator", key, value, operator);
    }

    /** The value of an association field: one linked instance. */
    public static List<Map> associationForm(String appType, String formUuid, String formInstId, String title, String subTitle, boolean isProcess) {
        return UtilList.asList(UtilMap.map("appType, formUuid, formInstId, title, subTitle, isProcess",
                appType, formUuid, formInstId, title, subTitle, isProcess));
    }
}
