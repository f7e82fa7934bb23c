/*
 * Holds ClickHouse metadata queries, panel labels and two helpers that pick random values out of a
 * list of single-quoted values. The query strings carry unquoted %s slots for a database and, in
 * some, a table name, so whatever fills them must already be a complete SQL literal such as a
 * quoted name. getRandomEnumString and getRandomSetString share the same quote-extraction step and
 * return null when no non-blank quoted value is found; the first returns one value, the second a
 * comma-joined random subset.
 */
package com.mc.datasource.clickhouse;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * ClickHouse通用类
 **/
public class ClickHouseCommon {

    /**
     * ClickHouse SQL
     */
    public static final String SQL_GETVERSION = "SELECT VERSION()";
    /**
     * Reads database names from system.databases; the SHOW DATABASES form on the next line returns
     * the same list of names.
     */
    public static final String SQL_GETDBS = "SELECT name FROM system.databases";
    public static final String SQL_GETDBS_BACKUP = "SHOW DATABASES";
    /**
     * Ordinary tables are every system.tables row in the database except the View,
     * MaterializedView and SummingMergeTree engines; the two queries after it pick out views and
     * materialized views by engine, so SummingMergeTree tables appear in none of the three lists.
     */
    public static final String SQL_GET_TABLES=" SELECT name as object_name " +
            " FROM system.tables " +
            " WHERE engine not IN ('View', 'MaterializedView', 'SummingMergeTree') " +
            "  AND database = %s";
    public static final String SQL_GET_VIEWS =" SELECT name as object_name " +
            " FROM system.tables " +
            " WHERE engine = 'View' " +
            "  AND database = %s";
    public static final String SQL_GET_MATERIAL_VIEWS =" SELECT name as object_name " +
            " FROM system.tables " +
            " WHERE engine = 'MaterializedView' " +
            "  AND database = %s";

    /**
     * One row for a single table, holding its full engine string, stored CREATE statement, primary
     * key, row and byte totals and comment; the first %s is the database, the second the table.
     */
    public static final String SQL_GET_PROPERTY_TABLE = " SELECT   name as table_name,   engine as table_engine,   engine_full as table_engine_params," +
            "   create_table_query as table_ddl,  primary_key as table_primary_key,   total_rows as table_total_rows,  " +
            " total_bytes as table_total_bytes,   comment as table_comment   FROM   system.tables   WHERE  " +
            " database = %s   and name = %s ";

    /**
     * COLUMN_KEY holds the is_in_primary_key flag; with no ORDER BY the rows come in server order,
     * so ORDINAL_POSITION is what gives column order.
     */
    public static final String SQL_GET_COLUMNS=" SELECT " +
            "  name as COLUMN_NAME, " +
            "  type as COLUMN_TYPE, " +
            " position as ORDINAL_POSITION, " +
            "  numeric_precision as PRECISION, " +
            "  numeric_scale as SCALE, " +
            "  default_kind as COLUMN_DEFAULT_KIND, " +
            "  default_expression as COLUMN_DEFAULT, " +
            "  is_in_primary_key as COLUMN_KEY, " +
            "  comment as COLUMN_COMMENT  " +
            "  FROM   system.columns " +
            "  WHERE   database = %s " +
            "  and   table = %s";


    /**
     * Columns of every table in one database in a single pass, returned under the short aliases t,
     * a, b and c for table, name, type and comment.
     */
    public static final String SQL_SIMPLY_GET_COLUMNS=" SELECT " +
            "  table as \"t\", " +
            "  name as \"a\", " +
            "  type as \"b\", " +
            " comment as \"c\"    FROM   system.columns   WHERE   database = %s ";



    public static final String SQL_GET_TABLE_STATISTICS=" SELECT " +
            "  uuid as uuid, " +
            "  name as table_name, " +
            "  engine as table_engine, " +
            "  data_paths as data_paths, " +
            "  metadata_path as metadata_path, " +
            "  metadata_modification_time as update_time, " +
            "  metadata_version as table_version, " +
            "  total_rows as table_total_rows, " +
            "  total_bytes as table_total_bytes " +
            "  FROM   system.tables   WHERE  " +
            " database = %s   and name = %s ";

    /**
     * The eight labels of SQL_GET_TABLE_STATISTICS other than table_name, in the order that query
     * selects them.
     */
    public static final String[] TUPLE_STATISTICS= new String[]{"uuid", "table_engine","data_paths","metadata_path","update_time","table_version","table_total_rows","table_total_bytes"};

    /**
     * Only the names of columns flagged is_in_primary_key=1 for one table.
     */
    public static final String SQL_GET_PRIMARY_KEY_COLUMNS= "SELECT  " +
            "name as \"COLUMN_NAME\" "+
            "  FROM   system.columns " +
            "  WHERE   database = %s " +
            "  and   table = %s and is_in_primary_key=1";

    public static final String SQL_USERS = "select   uu.name as user_name, " +
            "  uu.default_database, " +
            "  uu.auth_type, " +
            "  uu.host_ip, " +
            "  uu.host_names, " +
            "  uu.host_names_regexp, " +
            "  uu.host_names_like " +
            "  from   system.users as uu";


    /**
     * Queries running on the server at the moment of the call, one row each from system.processes.
     */
    public static final String SQL_GET_PROCESSES="SELECT " +
            "  pp.query_id, " +
            "  pp.user,\n" +
            "  pp.query_kind,\n" +
            "  pp.thread_ids,\n" +
            "  pp.current_database,\n" +
            "  pp.address,\n" +
            "  pp.port,\n" +
            "  pp.interface,\n" +
            "  pp.query\n" +
            "  FROM\n" +
            "  system.processes pp";


    /**
     * table detail Panel
     */
    public static final String COLUMNS = "Columns";
    public static final String DDL = "DDL";
    public static final String SOURCE = "Source";
    public static final String STATISTICS = "Statistics";

    /**
     * list<String> 类型的枚举获取随机值使用：
     */
    public static  String getRandomEnumString(String enums) {
        List<String> strings = new ArrayList<>();
        // The lazy '(.*?)' takes the text between each pair of single quotes, so "Enum8('a' = 1,
        // 'b' = 2)" yields a and b; blank values such as '' are dropped.
        Pattern pattern = Pattern.compile("'(.*?)'");
        Matcher matcher = pattern.matcher(enums);
        while (matcher.find()){
            String value = matcher.group(1);
            if (!StringUtils.isBlank(value)){
                strings.add(value);
            }
        }
        // With no non-blank quoted value there is nothing to pick from, so null is returned.
        if (strings.isEmpty()){
            return null;
        }
        // Each collected value has an equal chance, drawn from a new Random made for this call.
        return strings.get(new Random().nextInt(strings.size()));
    }


    /**
     * 返回使用‘,’进行拼接的
     */
    public static String getRandomSetString(String enums){
        List<String> originalList = new ArrayList<>();
        Pattern pattern = Pattern.compile("'(.*?)'");
        Matcher matcher = pattern.matcher(enums);
        while (matcher.find()){
            String value = matcher.group(1);
            if (!StringUtils.isBlank(value)){
                originalList.add(value);
            }
        }
        if (originalList.isEmpty()){
            return null;
        }
        // 只有一个值时无法随机出非零长度，直接返回
        if (originalList.size() == 1){
            return originalList.get(0);
        }

        // 随机获取子列表的长度
        Random random = new Random();
        int subListSize;
        // nextInt(size) yields 0 to size-1 and zero is redrawn, so the subset holds between 1 and
        // size-1 values and never all of them; with three values it takes 1 or 2. The early return
        // for one value keeps this loop from spinning, since nextInt(1) is always 0.
        do {
            subListSize = random.nextInt(originalList.size());
        } while (subListSize == 0);

        // 随机抽取子列表
        List<String> sublist = new ArrayList<>();
        List<String> tempList = new ArrayList<>(originalList);
        // Draws without replacement by removing each picked element from the copy, so no value
        // repeats and the order is random; tempList cannot run out first because subListSize is
        // below the list size.
        while (sublist.size() < subListSize && tempList.size() > 0) {
            int index = random.nextInt(tempList.size());
            String element = tempList.get(index);
            sublist.add(element);
            tempList.remove(index);
        }

        // Joined with a bare comma and no spaces; for values a, b, c and a size of 2 the result
        // may be "c,a".
        return String.join(",", sublist);
    }
}
