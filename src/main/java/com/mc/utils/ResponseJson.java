/*
 * Builds the JSON bodies the API returns: every builder starts from one code and msg pair, and the
 * data variants add a data field to it.
 */
package com.mc.utils;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.ErrorCode;

import org.apache.commons.lang3.StringUtils;

/**
 * Response bodies: {"code":200,"msg":"success","data":...} or {"code":<error code>,"msg":...}.
 */
public class ResponseJson {

    public static final int SUCCESS = 200;
    public static final int FAIL = 500;

    private static JSONObject body(int code, String msg) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        return json;
    }

    public static JSONObject buildSuccessBody() {
        // The success msg is fixed, and this variant has no data key.
        return body(SUCCESS, "success");
    }

    public static JSONObject buildSuccessBody(Object data) {
        JSONObject json = buildSuccessBody();
        json.put("data", data);
        return json;
    }

    public static JSONObject buildFailBody(String msg) {
        return body(FAIL, msg);
    }

    public static JSONObject buildFailBody(ErrorCode code, String msg) {
        // A null, empty or whitespace-only msg falls back on the error code's own description.
        return body(code.getCode(), StringUtils.isBlank(msg) ? code.getDescription() : msg);
    }

    public static JSONObject buildFailBodyWithData(String msg, Object data) {
        JSONObject json = buildFailBody(msg);
        json.put("data", data);
        return json;
    }

    public static JSONObject buildUserErrorBody(String msg) {
        // Uses the code of ErrorCode.USER_ERROR in place of FAIL.
        return body(ErrorCode.USER_ERROR.getCode(), msg);
    }
}
