package com.mc.utils;

import com.alibaba.fastjson2.JSONObject;

import org.apache.commons.lang3.RandomStringUtils;

public class CharacterUtil {

    /** A JSON object text with n random key/value pairs, for test data. */
    public static String getRandomJson(int n) {
        JSONObject json = new JSONObject();
        for (int i = 1; i <= n; i++) {
            json.put("k" + i, RandomStringUtils.randomAlphanumeric(6));
        }
        return json.toJSONString();
    }
}
