/*
 * Maps a database type string to the SQL that lists that source's tables, and adds small helpers
 * for count queries and MySQL JDBC URLs. Type detection is case-insensitive substring matching
 * through containsDbType, which the is* checks and getTableListSql build on. Because
 * getTableListSql tries types in a fixed order, that order decides which query a given type gets.
 * Every query except the MySQL one returns two columns aliased name and comments.
 */
package org.jeecg.modules.jmreport.dyndb.util;

import org.jeecg.modules.jmreport.common.drawing.ValueUtils;

/**
 * 获取数据源所有数据库/表的SQL
 */
public class DbTableSql {
    /**
     * MySQL-family sources get the server's own table status output rather than the name/comments
     * pair that the other queries alias.
     */
    public static final String SHOW_TABLES_MYSQL = "show table status";
    public static final String TABLES_POSTGRES = "select relname as name,cast(obj_description(relfilenode,'pg_class') as varchar) as comments from pg_class c  where  relkind = 'r' and relname not like 'pg_%' and relname not like 'sql_%' order by relname";
    public static final String TABLES_ORACLE = "select table_name name,comments comments from user_tab_comments";
    public static final String TABLES_SQLSERVER = "SELECT DISTINCT CAST(d.name AS varchar(500)) name,CAST(f.value AS varchar(500)) comments FROM syscolumns a\n" +
            "LEFT JOIN systypes b ON a.xusertype= b.xusertype\n" +
            "INNER JOIN sysobjects d ON a.id= d.id\n" +
            "AND d.xtype= 'U'\n" +
            "AND d.name<> 'dtproperties'\n" +
            "LEFT JOIN syscomments e ON a.cdefault= e.id\n" +
            "LEFT JOIN sys.extended_properties g ON a.id= G.major_id\n" +
            "AND a.colid= g.minor_id\n" +
            "LEFT JOIN sys.extended_properties f ON d.id= f.major_id\n" +
            "AND f.minor_id= 0 ;";
    public static final String TABLES_OSCAR = "SELECT DISTINCT TABLE_NAME name,REMARKS comments FROM V_SYS_TABLES WHERE TABLE_SCHEM NOT IN('INFO_SCHEM','PUBLIC','STAGENT')";
    /**
     * The Kingbase, HSQLDB, SQLite and Derby queries repeat the table name as comments, so every
     * row still fills both columns.
     */
    public static final String TABLES_KINGBASE = "SELECT DISTINCT tablename name,tablename comments FROM SYS_TABLES WHERE schemaname NOT IN('SYS_CATALOG','information_schema','SYSLOGICAL','pg_catalog','sysmac','sys')";
    //hsqldb 没有数据库注释 只能显示 表名
    public static final String TABLES_HSQLDB = "SELECT TABLE_NAME name,TABLE_NAME comments FROM INFORMATION_SCHEMA.SYSTEM_TABLES WHERE TABLE_SCHEM NOT IN ('SYSTEM_LOBS','INFORMATION_SCHEMA')";
    public static final String TABLES_DB2 = "SELECT NAME name,REMARKS comments FROM SYSIBM.SYSTABLES WHERE TYPE='T' AND CREATOR NOT IN('SYSIBM','SYSTOOLS')";
    public static final String TABLES_H2 = "SELECT TABLE_NAME name,REMARKS comments FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA !='INFORMATION_SCHEMA';";
    public static final String TABLES_SQLITE = "SELECT  distinct  name as name,name as comments FROM sqlite_master where type='table' order by name";
    public static final String TABLES_DERBY = "select distinct  t.tablename as name,t.tablename as comments \n" +
            "from sys.systables t, sys.sysschemas s\n" +
            "where t.schemaid = s.schemaid\n" +
            "  and t.tabletype = 'T'\n" +
            "order by t.tablename";


    public static boolean isMysql(String dbType) {
        // MariaDB, ClickHouse and PolarDB sources are treated as MySQL, so they share its
        // table-listing query.
        return containsDbType(dbType, "mysql") || containsDbType(dbType, "mariadb") || containsDbType(dbType, "clickhouse") || containsDbType(dbType, "polardb");
    }

    public static boolean isOracle(String dbType) {
        // Type strings containing dm or edb are also treated as Oracle. Since matching is by
        // substring, any type string that holds the letters dm anywhere lands here.
        return containsDbType(dbType, "oracle9i") || containsDbType(dbType, "oracle") || containsDbType(dbType, "dm") || containsDbType(dbType, "edb");
    }

    public static boolean isSqlServer(String dbType) {
        return containsDbType(dbType, "sqlserver") || containsDbType(dbType, "sqlserver2012");
    }

    public static boolean isPostgres(String dbType) {
        return containsDbType(dbType, "postgresql") || containsDbType(dbType, "zenith");
    }

    /**
     * Only src is lowercased, so dbTypeName must be passed in lowercase. A null src throws.
     */
    public static boolean containsDbType(String src, String dbTypeName) {
        if (src.toLowerCase().contains(dbTypeName)) {
            return true;
        }
        return false;
    }

    /**
     * 包装统计SQL
     */
    public static String wrapCountQuery(String originalQuery) {
        // For example, "select * from t" becomes "SELECT COUNT(1) total FROM ( select * from t )
        // temp_count", so the row count is read from column total.
        return String.format("SELECT COUNT(1) total FROM ( %s ) temp_count", originalQuery);
    }

    /**
     * 找到select 结尾的下标
     */
    private static int findSelectEnd(String lowerSql){
        int start=lowerSql.toLowerCase().indexOf("select");
        // For example, in "select distinct a from t", start is 0 and "select distinct" is also at
        // 0, so the result is 15. In "select a from t" the result is 0 + 6 = 6.
        return start+(lowerSql.toLowerCase().indexOf("select distinct")==start?15:6);
    }

    public static String getTableListSql(String dbType) {
        // Checks run in order and the first substring match wins, so a type string that matches
        // several names gets the earliest query; for example, "MySQL" returns SHOW_TABLES_MYSQL.
        // Unrecognized types, and any dbType that ValueUtils.isNotEmpty rejects, yield null.
        if (ValueUtils.isNotEmpty(dbType)) {
            if (isMysql(dbType)) {
                return SHOW_TABLES_MYSQL;
            } else if (isOracle(dbType)) {
                return TABLES_ORACLE;
            } else if (isPostgres(dbType)) {
                return TABLES_POSTGRES;
            } else if (isSqlServer(dbType)) {
                return TABLES_SQLSERVER;
            } else if (containsDbType(dbType, "oscar")) {
                return TABLES_OSCAR;
            } else if (containsDbType(dbType, "kingbase")) {
                return TABLES_KINGBASE;
            } else if (containsDbType(dbType, "hsqldb")) {
                return TABLES_HSQLDB;
            } else if (containsDbType(dbType, "db2")) {
                return TABLES_DB2;
            } else if (containsDbType(dbType, "h2")) {
                return TABLES_H2;
            } else if (containsDbType(dbType, "sqlite")) {
                return TABLES_SQLITE;
            } else if (containsDbType(dbType, "derby")) {
                return TABLES_DERBY;
            }
        }
        return null;
    }

    /**
     * "allowLoadLocalInfile=" with any value, the name in any letter case, becomes
     * "allowLoadLocalInfile=false". Without the parameter, "...?useSSL=false" becomes
     * "...?useSSL=false&allowLoadLocalInfile=false", and ".../db" becomes ".../db?allowLoadLocalInfile=false".
     */
    public static String disableLocalInfileLoad(String url) {
        // Only URLs that contain mysql in any letter case are changed; all others come back
        // unchanged. A null url throws inside containsDbType.
        if (containsDbType(url, "mysql")) {
            if (url.toLowerCase().contains("allowloadlocalinfile=")) {
                // The (?i) flag matches the name in any case, and [^&]* takes in the old value up
                // to the next parameter, so later parameters are kept.
                url = url.replaceAll("(?i)allowLoadLocalInfile=[^&]*", "allowLoadLocalInfile=false");
            } else {
                // The separator depends on whether the URL already has a query string.
                url = url + (url.contains("?") ? "&" : "?") + "allowLoadLocalInfile=false";
            }
        }
        return url;
    }
}
