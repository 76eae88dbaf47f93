// Stand-in for the node runtime's managed objects (the runtime can't be had here): the objects live in
// this JVM's memory, in one store that every thread reaches under its lock.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

public class ManagedObject
{
    static final List<Object> STORE = new ArrayList<>();

    public static void delete(Object object)
    {
        synchronized (STORE)
        {
            STORE.removeIf(stored -> stored == object);
        }
    }

    /**
     * A copy of the objects of the class and its subclasses, so that the caller may delete while it
     * walks them.
     */
    public static <T> List<T> extent(Class<T> type, QueryScope scope, LockMode lockMode)
    {
        List<T> objects = new ArrayList<>();
        synchronized (STORE)
        {
            for (Object stored : STORE)
            {
                if (type.isInstance(stored))
                {
                    objects.add(type.cast(stored));
                }
            }
        }
        return objects;
    }
}
