// Stand-in for the minidao annotation of the same name (the maker's library is not used here):
// the SQL text of a DAO method, rendered with FreeMarker and run with named parameters.
package org.jeecgframework.minidao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Sql {
    String value();
}
