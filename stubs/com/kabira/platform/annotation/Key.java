// Stand-in for the node runtime's annotation (the runtime can't be had here): a named key of a managed
// class, read by the stand-in KeyQuery.
package com.kabira.platform.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Key
{
    String name();

    String[] fields();

    boolean unique() default true;

    boolean ordered() default false;
}
