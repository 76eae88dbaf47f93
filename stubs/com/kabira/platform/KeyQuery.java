// Stand-in for the node runtime's key query (the runtime can't be had here): finds a managed object by
// the values of the fields that its class's @Key or @KeyList names, and creates a missing one through
// the constructor whose parameters carry @KeyField, refusing one that another object's unique key holds.
package com.kabira.platform;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class KeyQuery<T>
{
    private final Class<T> type;
    private final String[] fields;
    private KeyFieldValueList values = new KeyFieldValueList();

    KeyQuery(Class<T> type, String keyName)
    {
        this.type = type;
        this.fields = keyFields(type, keyName);
    }

    public void defineQuery(KeyFieldValueList values)
    {
        this.values = values;
    }

    /**
     * The lock mode is ignored in this stub, which takes no lock on the object it returns and only
     * holds the store's monitor during the search, unlike the runtime, which locks the result in
     * the given mode.
     */
    public T getSingleResult(LockMode lockMode)
    {
        synchronized (ManagedObject.STORE)
        {
            for (Object stored : ManagedObject.STORE)
            {
                if (type.isInstance(stored) && matches(stored))
                {
                    return type.cast(stored);
                }
            }
            return null;
        }
    }

    /**
     * The additional fields are ignored in this stub, so a created object gets only its key
     * fields, unlike the runtime, which also sets these fields on an object it creates.
     */
    public T getOrCreateSingleResult(LockMode lockMode, KeyFieldValueList additionalFields)
    {
        synchronized (ManagedObject.STORE)
        {
            T found = getSingleResult(lockMode);
            if (found == null)
            {
                found = create();
                refuseDuplicate(found);
                ManagedObject.STORE.add(found);
            }
            return found;
        }
    }

    private boolean matches(Object stored)
    {
        for (String field : fields)
        {
            if (!Objects.equals(read(stored, field), values.values.get(field)))
            {
                return false;
            }
        }
        return true;
    }

    private void refuseDuplicate(T created)
    {
        for (Key key : keys(type))
        {
            for (Object stored : ManagedObject.STORE)
            {
                if (key.unique() && type.isInstance(stored)
                    && Arrays.stream(key.fields()).allMatch(f -> Objects.equals(read(stored, f), read(created, f))))
                {
                    throw new IllegalStateException(type.getName() + " not unique on key " + key.name());
                }
            }
        }
    }

    private T create()
    {
        for (Constructor<?> constructor : type.getDeclaredConstructors())
        {
            Parameter[] parameters = constructor.getParameters();
            Object[] arguments = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++)
            {
                KeyField keyField = parameters[i].getAnnotation(KeyField.class);
                if (keyField == null)
                {
                    arguments = null;
                    break;
                }
                arguments[i] = values.values.get(keyField.fieldName());
            }
            if (arguments != null && parameters.length > 0)
            {
                try
                {
                    constructor.setAccessible(true);
                    return type.cast(constructor.newInstance(arguments));
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException("cannot create " + type.getName(), e);
                }
            }
        }
        throw new IllegalStateException(type.getName() + " has no constructor of key fields");
    }

    private static Object read(Object stored, String fieldName)
    {
        for (Class<?> c = stored.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(stored);
            }
            catch (NoSuchFieldException e)
            {
                // declared higher up
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException(stored.getClass().getName() + " has no field " + fieldName);
    }

    private static List<Key> keys(Class<?> type)
    {
        List<Key> keys = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            if (c.getAnnotation(Key.class) != null)
            {
                keys.add(c.getAnnotation(Key.class));
            }
            if (c.getAnnotation(KeyList.class) != null)
            {
                keys.addAll(Arrays.asList(c.getAnnotation(KeyList.class).keys()));
            }
        }
        return keys;
    }

    private static String[] keyFields(Class<?> type, String keyName)
    {
        for (Key key : keys(type))
        {
            if (key.name().equals(keyName))
            {
                return key.fields();
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no key " + keyName);
    }
}
