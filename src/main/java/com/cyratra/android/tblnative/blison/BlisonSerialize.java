/*
 * Turns an object into a JSON string by reflection, or directly when the object is a Map. Each
 * field that the base class's filter allows is written under its SerializedName value or its field
 * name, as a value with a type adapter, as a JSONArray for List or ArrayList fields, or else as a
 * nested object through a recursive toJson call. Failures are caught and logged per field, so one
 * bad field leaves the rest of the output intact.
 */
package com.cyratra.android.tblnative.blison;

import android.text.TextUtils;

import com.cyratra.android.utils.TBLLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlisonSerialize extends BaseBlisonConverter {

    private final static String TAG = BlisonSerialize.class.getSimpleName();

    public BlisonSerialize(boolean isDebugMode) {
        super(isDebugMode);
    }

    /**
     * Returns null when not a single field could be written, so callers treat an empty object and
     * a failure the same way.
     */
    public String toJson(Object data) {

        String jsonResults = null;

        JSONObject jsonObject = new JSONObject();

        // check if data is Map first
        if (data instanceof Map) {
            try {
                // Maps skip reflection entirely and are converted by JSONObject's own Map
                // constructor.
                return new JSONObject((Map) data).toString();
            } catch (Exception e) {
                TBLLogger.e(TAG, String.format("Serializing class= %s failed with exception= %s", data.getClass(), e.getLocalizedMessage()));
                return null;
            }
        }

        Field[] fields = getAllClassFields(data);
        if (fields != null) {
            for (Field field : fields) {
                serializeFieldToJSONObject(jsonObject, field, data);
            }
        }

        if (jsonObject.length() != 0) {
            jsonResults = jsonObject.toString();
        }

        TBLLogger.d(TAG, jsonResults);
        return jsonResults;
    }

    private void serializeFieldToJSONObject(JSONObject jsonObject, Field field, Object data) {
        try {
            TBLLogger.d(TAG, String.format("Current field to deserialize: %s", field.getName()));

            if (!fieldAllowedForSerializeOrDeserialize(field)) {
                return;
            }

            makeAttemptsToSerializeWithDifferentObjectsTypes(jsonObject, field, data);

        } catch (Throwable e) {
            TBLLogger.e(TAG, String.format("Serializing class= %s failed with exception= %s", data.getClass(), e.getLocalizedMessage()));
        }
    }

    private void makeAttemptsToSerializeWithDifferentObjectsTypes(JSONObject jsonObject, Field field, Object data) {

        try {
            // Fields are written only when the data's class is a non-static member class; for any
            // other class this method writes nothing.
            if (isInnerClass(data.getClass())) {
                String fieldName = findFieldNameBySerializedNameOrField(field);

                if (!TextUtils.isEmpty(fieldName)) {
                    Object fieldValue = getFieldValueSource(field, data);

                    // The order of attempts matters: adapter-backed value first, then list, and
                    // only then recursion into a nested object; a nested value whose toJson is
                    // null or empty leaves the field out.
                    if (!succeededSaveAsPrimitive(fieldName, field, fieldValue, jsonObject)) {
                        if (!succeededSaveAsList(field, fieldValue, fieldName, jsonObject)) {
                            String dataJson = toJson(fieldValue);
                            if (!TextUtils.isEmpty(dataJson)) {
                                setDataToJSONObject(jsonObject, fieldName, new JSONObject(dataJson));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            TBLLogger.e(TAG, String.format("Serializing class= %s failed with exception= %s", data.getClass(), e.getLocalizedMessage()));
        }
    }

    private boolean isInnerClass(Class<?> clazz) {
        return clazz.isMemberClass() && !isStatic(clazz);
    }

    private boolean isStatic(Class<?> clazz) {
        return (clazz.getModifiers() & Modifier.STATIC) != 0;
    }

    private Object getFieldValueSource(Field field, Object data) throws IllegalAccessException {
        Object fieldValueSource;

        // When access has to be forced, it is turned off again after reading, leaving the field's
        // accessible flag as it was found.
        if (field.isAccessible()) {
            fieldValueSource = field.get(data);
        } else {
            field.setAccessible(true);
            fieldValueSource = field.get(data);
            field.setAccessible(false);
        }

        return fieldValueSource;
    }

    private boolean succeededSaveAsPrimitive(String fieldName, Field field, Object source, JSONObject jsonObject) {

        // A type adapter for the declared field type is what qualifies a value to be stored as is.
        if (getTypeAdapter(field.getType()) != null) {
            return setDataToJSONObject(jsonObject, fieldName, source);
        }
        return false;
    }

    public boolean succeededSaveAsList(Field field, Object source, String fieldName, JSONObject jsonObject) {

        try {

            Class<?> clazz = field.getType();
            // Compares the declared type exactly, so a field declared as LinkedList or Collection
            // fails this test and is serialized through toJson instead.
            if (clazz.equals(List.class) || clazz.equals(ArrayList.class)) {
                List list = (List) source;

                Iterator iterator = list.iterator();
                JSONArray jsonArray = new JSONArray();
                while (iterator.hasNext()) {

                    Object nextValue = iterator.next();

                    // Each element must serialize to a JSON object; elements whose toJson is null
                    // or empty are dropped, so the array can be shorter than the list.
                    String dataJson = toJson(nextValue);
                    if (!TextUtils.isEmpty(dataJson)) {
                        jsonArray.put(new JSONObject(dataJson));
                    }
                }

                setDataToJSONObject(jsonObject, fieldName, jsonArray);
                return true;
            }
        } catch (Exception e) {
            TBLLogger.e(TAG, String.format("Failed to save as a list with error message %s", e.getLocalizedMessage()));
        }
        return false;
    }

    private static boolean setDataToJSONObject(JSONObject jsonObject, String key, Object value) {
        boolean isSuccess = false;
        try {
            // JSONObject.put throws for a null key or a non-finite number; the catch turns that
            // into a false result.
            jsonObject.put(key, value);
            isSuccess = true;
        } catch (Exception e) {
            TBLLogger.e(TAG, String.format("Failed to set data to jsonObject, data with key - %s, Exception= %s", key, e.getLocalizedMessage()));
        }

        return isSuccess;
    }

    private String findFieldNameBySerializedNameOrField(Field field) {

        // The annotation's value takes precedence over the Java field name as the JSON key.
        SerializedName annotation = field.getAnnotation(SerializedName.class);

        if (annotation != null) {
            return annotation.value();
        }

        return field.getName();
    }
}
