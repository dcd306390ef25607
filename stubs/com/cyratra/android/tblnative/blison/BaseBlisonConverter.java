/*
 * Stand-in for the content-widget ad SDK (com.cyratra), which no registry serves: called members
 * only; its unit fetches nothing and shows nothing.
 */
package com.cyratra.android.tblnative.blison;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseBlisonConverter {

    /** Reads a scalar field's value as is. */
    public interface TypeAdapter {
    }

    private static final TypeAdapter SCALAR = new TypeAdapter() {
    };

    protected final boolean mIsDebugMode;

    public BaseBlisonConverter(boolean isDebugMode) {
        mIsDebugMode = isDebugMode;
    }

    /** The declared fields of the object's class and its superclasses; null for a null object. */
    protected Field[] getAllClassFields(Object data) {
        if (data == null) return null;
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = data.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }
        return fields.toArray(new Field[0]);
    }

    protected boolean fieldAllowedForSerializeOrDeserialize(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic();
    }

    /** Non-null for primitives, their boxes and String. */
    protected TypeAdapter getTypeAdapter(Class<?> type) {
        if (type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
                || type == Boolean.class || type == Character.class) {
            return SCALAR;
        }
        return null;
    }
}
