// Stand-in for the node runtime's annotation (the runtime can't be had here): several keys of a
// managed class.
package com.kabira.platform.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface KeyList
{
    Key[] keys();
}
