// Stand-in for the minidao SQL Server helper of the same name: drops ORDER BY clauses,
// which SQL Server refuses inside a derived table such as a count query.
package org.jeecgframework.minidao.util;

public class SqlServerParse {

    /** Removes each ORDER BY clause, up to the parenthesis that closes its query or the end of the text. */
    public String removeOrderBy(String sql) {
        StringBuilder out = new StringBuilder();
        String lower = sql.toLowerCase();
        int i = 0;
        while (i < sql.length()) {
            if (lower.startsWith("order by", i)) {
                int depth = 0;
                while (i < sql.length() && !(depth == 0 && sql.charAt(i) == ')')) {
                    char c = sql.charAt(i++);
                    depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                }
                continue;
            }
            out.append(sql.charAt(i++));
        }
        return out.toString();
    }
}
