// Stand-in for the node runtime's annotation (the runtime can't be had here): names the key field that
// a constructor parameter sets, so the stand-in KeyQuery can create a missing object.
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface KeyField
{
    String fieldName();
}
