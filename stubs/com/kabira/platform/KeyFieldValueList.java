// Stand-in for the node runtime's key values (the runtime can't be had here): the value of each key
// field that a KeyQuery looks for.
package com.kabira.platform;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyFieldValueList
{
    final Map<String, Object> values = new LinkedHashMap<>();

    public void add(String fieldName, Object value)
    {
        values.put(fieldName, value);
    }
}
