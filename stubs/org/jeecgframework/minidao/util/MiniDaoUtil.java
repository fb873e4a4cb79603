// Stand-in for the minidao helper of the same name: the database type of a JDBC URL and the
// paging form of a query for that type.
package org.jeecgframework.minidao.util;

public class MiniDaoUtil {

    /** The type named in a JDBC URL, e.g. "jdbc:postgresql://h/db" gives "postgresql". */
    public static String getDbType(String jdbcUrl) {
        String[] parts = jdbcUrl.split(":");
        return parts.length > 1 ? parts[1].toLowerCase() : "";
    }

    /** The query limited to page {@code page} (from 1) of {@code rows} rows. */
    public static String createPageSql(String jdbcUrl, String sql, int page, int rows) {
        int offset = (Math.max(page, 1) - 1) * rows;
        String type = getDbType(jdbcUrl);
        if (type.contains("oracle") || type.equals("dm")) {
            return "SELECT * FROM (SELECT t_page.*, ROWNUM rn_page FROM (" + sql + ") t_page WHERE ROWNUM <= "
                    + (offset + rows) + ") WHERE rn_page > " + offset;
        }
        if (type.contains("sqlserver")) {
            String ordered = sql.toLowerCase().contains("order by") ? sql : sql + " ORDER BY (SELECT 0)";
            return ordered + " OFFSET " + offset + " ROWS FETCH NEXT " + rows + " ROWS ONLY";
        }
        return "SELECT * FROM (" + sql + ") t_page LIMIT " + rows + " OFFSET " + offset;
    }
}
