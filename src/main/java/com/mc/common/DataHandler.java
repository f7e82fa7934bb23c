/*
 * Static helpers used across the program: emptiness tests for strings, collections, maps and
 * arrays, the client address of a request, random keys, case-insensitive sorting, a size-capped
 * error log, and the host and port for reaching a datasource. The only shared value is the
 * error-log cap. getFinalIpAndPortCheckSSH uses isEmpty on ssh_host to choose between the stored
 * address and an SSH tunnel.
 */
package com.mc.common;

import com.mc.utils.SSHUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DataHandler {

    /** Error logs stop growing past this size. */
    private static final int MAX_ERROR_LOG = 100000;

    /**
     * Whitespace-only text counts as empty, as do empty collections, maps and arrays of any
     * component type. Any other non-null object, such as 0 or false, is not empty.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return StringUtils.isBlank((CharSequence) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * Headers are tried in the listed order, and the first that is non-blank and not the word
     * unknown wins. A forwarded chain such as "a, b" gives a. Without any of these headers, the
     * socket peer address is returned.
     */
    public static String getIPAddr(HttpServletRequest request) {
        for (String header : new String[]{"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"}) {
            String ip = request.getHeader(header);
            if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip.trim())) {
                return ip.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }

    /**
     * nextInt(1, MAX - offset) yields 1 to MAX-offset-1, so the key lies in offset+1 to
     * Integer.MAX_VALUE-1. For example, offset 100 gives 101 to MAX-1. An offset of MAX-1 or more
     * makes the bound not exceed the origin, and nextInt throws.
     */
    public static Integer generateIntKey(int offset) {
        return ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE - offset) + offset;
    }

    /**
     * A fresh random UUID is appended to the seed before hashing, so equal seeds still give
     * different keys. Removing the dashes leaves 32 hex characters.
     */
    public static String generateStringKey(String seed) {
        return UUID.nameUUIDFromBytes((seed + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
    }

    public static void sortListByASC(List<String> list) {
        if (list != null) {
            list.sort(Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        }
    }

    public static void buildErrorMessage(StringBuilder sb, String message) {
        // The size check comes before the append, so one last message can push the builder past
        // MAX_ERROR_LOG. After that, every further message is dropped.
        if (sb.length() < MAX_ERROR_LOG) {
            sb.append(message).append("\r\n");
        }
    }

    public static String getLongText(byte[] bytes, int exportType) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Host and port to connect to: the datasource's own, or the local end of an SSH tunnel when
     * ssh_host is set.
     */
    public static Pair<String, String> getFinalIpAndPortCheckSSH(Map dataSourceInfo) {
        // A missing or blank ssh_host means a direct connection to the stored ip and port, both
        // turned into strings by String.valueOf.
        if (isEmpty(dataSourceInfo.get("ssh_host"))) {
            return Pair.of(String.valueOf(dataSourceInfo.get("ip")), String.valueOf(dataSourceInfo.get("port")));
        }
        try {
            // With a tunnel, the client connects to the loopback address on the local port from
            // SSHUtil. Any failure is rethrown unchecked with its cause kept.
            return Pair.of("127.0.0.1", String.valueOf(SSHUtil.getForwardedPort(dataSourceInfo)));
        } catch (Exception e) {
            throw new RuntimeException("SSH tunnel failed: " + e.getMessage(), e);
        }
    }
}
