// Stand-in for the node runtime's annotation (the runtime can't be had here); here it only marks.
package com.kabira.platform.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Managed
{
}
