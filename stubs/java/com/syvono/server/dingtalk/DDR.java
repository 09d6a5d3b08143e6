package com.syvono.server.dingtalk;

import com.syvono.utils.UtilMap;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the company framework's DingTalk HTTP call (DingTalk cannot be had): answers the
 * two HR calls the project makes from DDStore's local data, by the url's path, with no network.
 */
@Data
public class DDR {

    private int errcode;
    private String errmsg;
    private Object result;

    public static DDR doPost(String url, Map headers, Map params, Map body) {
        DDR r = new DDR();
        String path = URI.create(url).getPath();
        if (path.endsWith("/smartwork/hrm/employee/queryonjob")) {
            List<String> ids = DDStore.workingIds(String.valueOf(body.get("status_list")));
            int offset = ((Number) body.get("offset")).intValue();
            int end = Math.min(offset + ((Number) body.get("size")).intValue(), ids.size());
            Map page = UtilMap.map("data_list", new ArrayList<>(ids.subList(Math.min(offset, end), end)));
            if (end < ids.size()) {
                page.put("next_cursor", end);
            }
            r.result = page;
        } else if (path.endsWith("/smartwork/hrm/employee/v2/list")) {
            r.result = DDStore.infos(Arrays.asList(String.valueOf(body.get("userid_list")).replace(" ", "").split(",")), null);
        } else {
            r.errcode = 404;
            r.errmsg = "不支持的接口: " + path;
        }
        return r;
    }
}
