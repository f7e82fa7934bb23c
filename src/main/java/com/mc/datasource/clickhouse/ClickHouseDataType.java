/*
 * Classifies ClickHouse column type names into numeric codes by case-insensitive prefix matching.
 * getColumnSubType walks a fixed chain of is* tests and returns the code of the first that
 * matches: a three-digit number whose hundreds digit is the family (1xx strings, 2xx decimals and
 * floats, 3xx dates, 4xx integers, 5xx JSON, enums and sets, 6xx UUID and IP, 7xx geometry, 8xx
 * composite and other types), or 9999. getColumnType calls it and folds that code to its family
 * number 1 to 8, keeping 9999 for anything else. Each is* test lowercases its input and checks
 * startsWith against one of the lowercase name fields, so parameters such as (10, 2) are ignored,
 * and names that are prefixes of others are kept apart by order in the chain or by explicit
 * exclusions.
 */
package com.mc.datasource.clickhouse;

/**
 * ClickHouse数据类型
 **/
public class ClickHouseDataType {
    // int类型
    private static String INT8 = "int8";
    /**
     * Each name field is a lowercase prefix compared with the lowercased type text, and startsWith
     * anchors at the first character, so int8 does not match UInt8.
     */
    private static String INT16 = "int16";
    private static String INT32 = "int32";
    private static String INT64 = "int64";
    private static String INT128 = "int128";
    private static String INT256 = "int256";
    private static String UINT8 = "uint8";
    private static String UINT16 = "uint16";
    private static String UINT32 = "uint32";
    private static String UINT64 = "uint64";
    private static String UINT128 = "uint128";
    private static String UINT256 = "uint256";

    // 浮点类型
    private static String FLOAT32 = "float32";
    private static String FLOAT64 = "float64";
    private static String BFLOAT16 = "bfloat16";

    // 高精度数据
    private static String DECIMAL = "decimal";
    private static String DECIMAL32 = "decimal32";
    private static String DECIMAL64 = "decimal64";
    private static String DECIMAL128 = "decimal128";
    private static String DECIMAL256 = "decimal256";

    // 日期类型
    private static String DATE = "date";
    private static String DATE32 = "date32";
    private static String DATETIME = "datetime";
    private static String DATETIME64 = "datetime64";

    // 字符串类型
    private static String STRING = "string";
    private static String FIXEDSTRING = "fixedstring";

    // 枚举
    private static String ENUM = "enum";

    // 布尔类型
    private static String BOOL = "bool";

    // UUID类型
    private static String UUID = "uuid";

    // JSON类型
    private static String JSON = "json";

    // IPV4类型
    private static String IPV4 = "ipv4";
    // IPV6类型
    private static String IPV6 = "ipv6";

    // 数组
    private static String ARRAY = "array";

    // 元祖
    private static String TUPLE = "tuple";

    // MAP类型
    private static String MAP = "map";

    // 动态类型
    private static String VARIANT = "variant";

    // 字典类型
    private static String LOWCARDINALITY = "lowcardinality";

    // 可空类型
    private static String NULLABLE = "nullable";

    // 特殊数据结构
    private static String AGGREGATEFUNCTION = "aggregatefunction";
    private static String SET = "set";
    private static String INTERVAL = "interval";

    // 地理数据
    private static String POINT = "point";
    private static String RING = "ring";
    private static String LINESTRING = "linestring";
    private static String POLYGON = "polygon";
    private static String MULTILINESTRING = "multilinestring";
    private static String MULTIPOLYGON = "multipolygon";


    /**
     * Exclusive bounds on each hundred map the sub-code to its family: "FixedString(16)" gives
     * 102, which lies between 100 and 200, so 1; "Nullable(Int32)" gives 403 and so 4.
     */
    public static Integer getColumnType(String checkType) {
        int numType = getColumnSubType(checkType);
        if (numType > 100 && numType < 200) {
            // 字符串类型
            return 1;
        }else if (numType > 200 && numType < 300) {
            // 小数类型
            return 2;
        }else if (numType > 300 && numType < 400) {
            // 时间类型
            return 3;
        }else if (numType > 400 && numType < 500) {
            // Int类型
            return 4;
        }else if (numType > 500 && numType < 600) {
            // 枚举类型
            return 5;
        }else if (numType > 600 && numType < 700) {
            // 类IP类型
            return 6;
        }else if (numType > 700 && numType < 800) {
            // 地理数据
            return 7;
        }else if (numType > 800 && numType < 900) {
            // 其他非简单类型
            return 8;
        }else {
            // A 9999 sub-code from getColumnSubType lands here and is passed on unchanged as 9999.
            return 9999;
        }
    }

    /**
     * The input must be non-null, because the first test already calls toLowerCase on it; case and
     * any bracketed parameters do not affect the result.
     */
    public static Integer getColumnSubType(String checkType) {
        // The first matching test wins, so order matters: string comes before fixedstring, decimal
        // before its sized forms, and date before date32, datetime and datetime64. That is why
        // isDecimal, isDate and isDateTime exclude the longer names themselves.
        if (isString(checkType)) {
            // 字符串
            return 101;
        }else if (isFixedString(checkType)) {
            // 固定长度字符串
            return 102;
        }else if (isDecimal(checkType)) {
            // 高精度
            return 201;
        }else if (isDecimal32(checkType)) {
            // 定长高精度
            return 202;
        }else if (isDecimal64(checkType)) {
            // 定长高精度
            return 203;
        }else if (isDecimal128(checkType)) {
            // 定长高精度
            return 204;
        }else if (isDecimal256(checkType)) {
            // 定长高精度
            return 205;
        }else if (isFloat32(checkType)) {
            // 浮点
            return 206;
        }else if (isFloat64(checkType)) {
            // 浮点
            return 207;
        }else if (isBFloat16(checkType)) {
            // 浮点
            return 208;
        }else if (isDate(checkType)) {
            // 日期
            return 301;
        }else if (isDate32(checkType)) {
            // 日期
            return 302;
        }else if (isDateTime(checkType)) {
            // 日期
            return 303;
        }else if (isDateTime64(checkType)) {
            // 日期
            return 304;
        }else if (isInt8(checkType)) {
            // int类型
            return 401;
        }else if (isInt16(checkType)) {
            // int类型
            return 402;
        }else if (isInt32(checkType)) {
            // int类型
            return 403;
        }else if (isInt64(checkType)) {
            // int类型
            return 404;
        }else if (isInt128(checkType)) {
            // int类型
            return 405;
        }else if (isInt256(checkType)) {
            // int类型
            return 406;
        }else if (isUInt8(checkType)) {
            // int类型
            return 407;
        }else if (isUInt16(checkType)) {
            // int类型
            return 408;
        }else if (isUInt32(checkType)) {
            // int类型
            return 409;
        }else if (isUInt64(checkType)) {
            // int类型
            return 410;
        }else if (isUInt128(checkType)) {
            // int类型
            return 411;
        }else if (isUInt256(checkType)) {
            // int类型
            return 412;
        }else if (isJSON(checkType)) {
            // json类型
            return 501;
        }else if (isEnum(checkType)) {
            // 枚举类型
            return 502;
        }else if (isSet(checkType)) {
            // set类型
            return 503;
        }else if (isUUID(checkType)) {
            // uuid类型
            return 601;
        }else if (isIPV4(checkType)) {
            // ipv4类型
            return 602;
        }else if (isIPV6(checkType)) {
            // ipv6类型
            return 603;
        }else if (isPoint(checkType)) {
            // 地理数据-点
            return 701;
        }else if (isRing(checkType)) {
            // 地理数据-圆环
            return 702;
        }else if (isLineString(checkType)) {
            // 地理数据-直线
            return 703;
        }else if (isPolygon(checkType)) {
            // 地理数据-多边形
            return 704;
        }else if (isMultiLineString(checkType)) {
            // 地理数据-多线
            return 705;
        }else if (isMultiPolygon(checkType)) {
            // 地理数据-多边形
            return 706;
        }else if (isARRAY(checkType)) {
            // 数组
            return 801;
        }else if (isTUPLE(checkType)) {
            // 元组
            return 802;
        }else if (isMAP(checkType)) {
            // MAP类型
            return 803;
        }else if (isBOOL(checkType)) {
            // Any type starting with bool, Boolean included, is grouped with the composite types
            // as 804, not with the integers.
            return 804;
        }else if (isInteval(checkType)) {
            // Names beginning with interval map to 805 whatever unit follows.
            return 805;
        }else if (isAggregateFunction(checkType)) {
            // AggregateFunction(...) is matched by its prefix only; its function and argument
            // types are not examined.
            return 806;
        }else if (isVariant(checkType)) {
            // 动态类型
            return 807;
        }else if (isLowCardinality(checkType)) {
            // 字典类型
            return 808;
        }else if (isNullable(checkType)) {
            // 可空类型，取括号内的真实类型
            String realType = checkType.substring(9, checkType.length() - 1);
            // "Nullable(" is nine characters, so substring(9, length-1) strips it and the closing
            // bracket: "Nullable(DateTime64(3))" becomes "DateTime64(3)", which recurses to 304.
            // The text must really have the form Nullable(...); a bare "Nullable" has length 8 and
            // substring throws.
            return ClickHouseDataType.getColumnSubType(realType);
        }else {
            // Any name that none of the tests recognise gets 9999, which getColumnType passes on
            // as 9999.
            return 9999;
        }
    }

    public static boolean isBOOL(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(BOOL)) {
            return true;
        }
        return false;
    }

    public static boolean isInteval(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(INTERVAL)) {
            return true;
        }
        return false;
    }

    /**
     * Only the leading characters count, so Int8 matches but UInt8 does not, since that text
     * begins with u.
     */
    public static boolean isInt8(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(INT8)) {
            return true;
        }
        return false;
    }

    /**
     * int16 is not a prefix of int128 or int256, so the sized signed tests cannot claim each
     * other's types.
     */
    public static boolean isInt16(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(INT16)) {
            return true;
        }
        return false;
    }

    public static boolean isInt32(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(INT32)) {
            return true;
        }
        return false;
    }

    public static boolean isInt64(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(INT64)) {
            return true;
        }
        return false;
    }

    public static boolean isInt128(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(INT128)) {
            return true;
        }
        return false;
    }

    public static boolean isInt256(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(INT256)) {
            return true;
        }
        return false;
    }

    /**
     * No signed prefix matches text beginning with uint, so the unsigned tests are reached with
     * their own codes 407 to 412.
     */
    public static boolean isUInt8(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(UINT8)) {
            return true;
        }
        return false;
    }

    public static boolean isUInt16(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(UINT16)) {
            return true;
        }
        return false;
    }

    public static boolean isUInt32(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(UINT32)) {
            return true;
        }
        return false;
    }

    public static boolean isUInt64(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(UINT64)) {
            return true;
        }
        return false;
    }

    public static boolean isUInt128(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(UINT128)) {
            return true;
        }
        return false;
    }

    public static boolean isUInt256(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(UINT256)) {
            return true;
        }
        return false;
    }
    /**
     * Float32 and Float64 share only the prefix float, so each test matches its own width.
     */
    public static boolean isFloat32(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(FLOAT32)) {
            return true;
        }
        return false;
    }

    public static boolean isFloat64(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(FLOAT64)) {
            return true;
        }
        return false;
    }

    /**
     * BFloat16 begins with b, so neither float test claims it and it reaches this check and gets
     * 208.
     */
    public static boolean isBFloat16(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(BFLOAT16)) {
            return true;
        }
        return false;
    }

    /**
     * "decimal" is a prefix of "decimal32" and the other sized names, so those are excluded
     * explicitly, as in isDate.
     */
    public static boolean isDecimal(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(DECIMAL) && !isDecimal32(checkType) && !isDecimal64(checkType) && !isDecimal128(checkType) && !isDecimal256(checkType)) {
            return true;
        }
        return false;
    }

    /**
     * For "Decimal32(4)", isDecimal returns false, so the chain reaches this test and returns 202.
     */
    public static boolean isDecimal32(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(DECIMAL32)) {
            return true;
        }
        return false;
    }

    public static boolean isDecimal64(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(DECIMAL64)) {
            return true;
        }
        return false;
    }

    public static boolean isDecimal128(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(DECIMAL128)) {
            return true;
        }
        return false;
    }
    public static boolean isDecimal256(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(DECIMAL256)) {
            return true;
        }
        return false;
    }
    /**
     * Anchored at the start, so FixedString(n) does not match here and falls through to 102.
     */
    public static boolean isString(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(STRING)) {
            return true;
        }
        return false;
    }
    public static boolean isFixedString(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(FIXEDSTRING)) {
            return true;
        }
        return false;
    }
    /**
     * "Date32" starts with date, but isDate32 is true for it, so this returns false and the chain
     * moves on to 302.
     */
    public static boolean isDate(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(DATE) && !isDateTime(checkType) && !isDate32(checkType) && !isDateTime64(checkType)) {
            return true;
        }
        return false;
    }

    public static boolean isDate32(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(DATE32)) {
            return true;
        }
        return false;
    }
    /**
     * "DateTime('UTC')" matches here, while "DateTime64(3)" is refused so it can reach
     * isDateTime64 and get 304.
     */
    public static boolean isDateTime(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(DATETIME) && !isDateTime64(checkType)) {
            return true;
        }
        return false;
    }

    public static boolean isDateTime64(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(DATETIME64)) {
            return true;
        }
        return false;
    }

    /**
     * Enum8 and Enum16 both match and get 502; their quoted values are in the form
     * getRandomEnumString reads.
     */
    public static boolean isEnum(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(ENUM)) {
            return true;
        }
        return false;
    }

    /**
     * 英文逗号分隔开
     */
    public static boolean isSet(String checkType) {
        // JSON and Enum are tested first, so an Enum never reaches this test; any name starting
        // with set gets 503.
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(SET)) {
            return true;
        }
        return false;
    }

    public static boolean isUUID(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(UUID)) {
            return true;
        }
        return false;
    }

    public static boolean isJSON(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(JSON)) {
            return true;
        }
        return false;
    }
    /**
     * IPv4 and IPv6 differ in the last character of the prefix, so each matches only its own type;
     * both fall in family 6 with UUID.
     */
    public static boolean isIPV4(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(IPV4)) {
            return true;
        }
        return false;
    }
    public static boolean isIPV6(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(IPV6)) {
            return true;
        }
        return false;
    }

    /**
     * Only the outer name counts: "Array(Nullable(String))" is 801, and the element type is not
     * unwrapped the way Nullable is.
     */
    public static boolean isARRAY(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(ARRAY)) {
            return true;
        }
        return false;
    }
    public static boolean isTUPLE(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(TUPLE)) {
            return true;
        }
        return false;
    }
    /**
     * Any name beginning with map is taken as a Map, and its key and value types are ignored.
     */
    public static boolean isMAP(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(MAP)) {
            return true;
        }
        return false;
    }

    /**
     * Variant(T1, T2) is matched by prefix, and its member types are not examined.
     */
    public static boolean isVariant(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(VARIANT)) {
            return true;
        }
        return false;
    }

    /**
     * This is tested before isNullable, so "LowCardinality(Nullable(String))" ends at 808 and the
     * inner type is never classified.
     */
    public static boolean isLowCardinality(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(LOWCARDINALITY)) {
            return true;
        }
        return false;
    }

    /**
     * Reports only the wrapper; getColumnSubType strips it by position and classifies what is
     * inside.
     */
    public static boolean isNullable(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(NULLABLE)) {
            return true;
        }
        return false;
    }

    public static boolean isAggregateFunction(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(AGGREGATEFUNCTION)) {
            return true;
        }
        return false;
    }

    /**
     * The Point, Ring, LineString and Polygon prefixes do not overlap, so the tests can run in any
     * order.
     */
    public static boolean isPoint(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(POINT)) {
            return true;
        }
        return false;
    }

    public static boolean isRing(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(RING)) {
            return true;
        }
        return false;
    }
    public static boolean isLineString(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(LINESTRING)) {
            return true;
        }
        return false;
    }
    /**
     * "MultiPolygon" starts with multi, not polygon, so it falls through to isMultiPolygon and
     * gets 706.
     */
    public static boolean isPolygon(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(POLYGON)) {
            return true;
        }
        return false;
    }

    /**
     * MultiLineString likewise fails isLineString and is matched here as 705.
     */
    public static boolean isMultiLineString(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(MULTILINESTRING)) {
            return true;
        }
        return false;
    }

    public static boolean isMultiPolygon(String checkType) {
        checkType = checkType.toLowerCase();
        if (checkType.startsWith(MULTIPOLYGON)) {
            return true;
        }
        return false;
    }
}
