// Stand-in for the minidao runtime: runs a DAO method. Its SQL is the method's @Sql text or the
// classpath file <dao package>/sql/<Dao>_<method>.sql, rendered with FreeMarker on the @Param
// values, then run with named parameters (":name", ":entity.field"; a list expands in IN (:ids)).
// A parameter that carries whole SQL text (sql, dbDynSql, querySql, expFullSql) runs as given.
// Results are mapped by @ResultType or the return type.
package org.jeecgframework.minidao.spring;

import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import freemarker.template.Configuration;
import freemarker.template.Template;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.namedparam.AbstractSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.StreamUtils;

public class MiniDaoHandler implements InvocationHandler {
    private static final List<String> RAW_SQL_PARAMS = Arrays.asList("sql", "dbDynSql", "querySql", "expFullSql");
    private static final Configuration FREEMARKER = new Configuration(Configuration.VERSION_2_3_31);

    static {
        FREEMARKER.setNumberFormat("computer");
    }

    private final Class<?> dao;
    private final BeanFactory beanFactory;
    private NamedParameterJdbcTemplate jdbc;
    private String jdbcUrl;

    public MiniDaoHandler(Class<?> dao, BeanFactory beanFactory) {
        this.dao = dao;
        this.beanFactory = beanFactory;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        Map<String, Object> params = new HashMap<>();
        String rawSql = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Param) {
                    String name = ((Param) annotation).value();
                    params.put(name, args[i]);
                    if (RAW_SQL_PARAMS.contains(name)) {
                        rawSql = (String) args[i];
                    }
                }
            }
        }
        String sql = rawSql != null ? rawSql : render(method, params);
        return execute(method, sql, rawSql != null ? null : new NestedParameterSource(params), params);
    }

    /** Runs the SQL with named parameters from source, or as given when source is null. */
    private Object execute(Method method, String sql, SqlParameterSource source, Map<String, Object> params) {
        jdbc();
        Class<?> returnType = method.getReturnType();
        Class<?> rowType = rowType(method);
        boolean query = sql.trim().toLowerCase().matches("(?s)^(select|with|show|call|\\{).*");
        if (MiniDaoPage.class.equals(returnType)) {
            MiniDaoPage<Object> page = new MiniDaoPage<>();
            page.setPage((Integer) params.get("page"));
            page.setRows((Integer) params.get("rows"));
            page.setTotal((Integer) query("SELECT COUNT(1) FROM (" + sql + ") t_count", source, mapper(Integer.class)).get(0));
            page.setPages(page.getRows() > 0 ? (page.getTotal() + page.getRows() - 1) / page.getRows() : 1);
            String pageSql = MiniDaoUtil.createPageSql(jdbcUrl, sql, page.getPage(), page.getRows());
            page.setResults((List<Object>) query(pageSql, source, mapper(rowType)));
            return page;
        }
        if (!query) {
            int count = source == null ? jdbc.getJdbcOperations().update(sql) : jdbc.update(sql, source);
            return returnType == void.class ? null : count;
        }
        List<?> rows = query(sql, source, mapper(rowType));
        if (List.class.isAssignableFrom(returnType)) {
            return rows;
        }
        if (rows.isEmpty()) {
            return returnType == int.class ? 0 : null;
        }
        return rows.get(0);
    }

    private List<?> query(String sql, SqlParameterSource source, RowMapper<?> mapper) {
        return source == null ? jdbc.getJdbcOperations().query(sql, mapper) : jdbc.query(sql, source, mapper);
    }

    private String render(Method method, Map<String, Object> params) throws Exception {
        Sql sql = method.getAnnotation(Sql.class);
        String text;
        if (sql != null) {
            text = sql.value();
        } else {
            String path = dao.getPackage().getName().replace('.', '/') + "/sql/" + dao.getSimpleName() + "_" + method.getName() + ".sql";
            text = StreamUtils.copyToString(new ClassPathResource(path).getInputStream(), StandardCharsets.UTF_8);
        }
        StringWriter out = new StringWriter();
        new Template(method.getName(), text, FREEMARKER).process(params, out);
        return out.toString();
    }

    private static Class<?> rowType(Method method) {
        ResultType resultType = method.getAnnotation(ResultType.class);
        if (resultType != null) {
            return resultType.value();
        }
        Type type = method.getGenericReturnType();
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            type = arg instanceof ParameterizedType ? ((ParameterizedType) arg).getRawType() : arg;
        }
        return type instanceof Class ? (Class<?>) type : Object.class;
    }

    private static RowMapper<?> mapper(Class<?> rowType) {
        if (Map.class.isAssignableFrom(rowType) || rowType == Object.class) {
            return new ColumnMapRowMapper();
        }
        if (BeanUtils.isSimpleValueType(rowType)) {
            return new SingleColumnRowMapper<>(rowType);
        }
        return new BeanPropertyRowMapper<>(rowType);
    }

    private synchronized NamedParameterJdbcTemplate jdbc() {
        if (jdbc == null) {
            DataSource dataSource = beanFactory.getBean(DataSource.class);
            try {
                jdbcUrl = JdbcUtils.extractDatabaseMetaData(dataSource, meta -> meta.getURL());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            jdbc = new NamedParameterJdbcTemplate(dataSource);
        }
        return jdbc;
    }

    /** Parameters by name; "entity.field" reads the field of a bean parameter. */
    private static class NestedParameterSource extends AbstractSqlParameterSource {
        private final Map<String, Object> params;

        NestedParameterSource(Map<String, Object> params) {
            this.params = params;
        }

        @Override
        public boolean hasValue(String name) {
            int dot = name.indexOf('.');
            return params.containsKey(dot < 0 ? name : name.substring(0, dot));
        }

        @Override
        public Object getValue(String name) {
            int dot = name.indexOf('.');
            if (dot < 0) {
                return params.get(name);
            }
            Object bean = params.get(name.substring(0, dot));
            return bean == null ? null : new BeanWrapperImpl(bean).getPropertyValue(name.substring(dot + 1));
        }
    }
}
