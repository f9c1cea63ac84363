package com.dropbox.mfsdk.utils;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class JsonMapUtil {

    /**
     * @return the object's JSON fields (null fields left out, as in its JSON text)
     */
    public static Map<String, Object> toMap(Object object) {
        return JSON.parseObject(JSON.toJSONString(object));
    }
}
