// Stand-in for the node runtime's annotation (the runtime can't be had here): marks a method that runs
// on the object's own node; here it only marks.
package com.kabira.internal;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Pinned
{
}
