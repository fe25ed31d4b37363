// Stand-in for Google Fit (not served here): a fitness data type and its fields.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DataType {

    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", Field.FIELD_CALORIES);

    private final String name;
    private final List<Field> fields;

    private DataType(String name, Field... fields) {
        this.name = name;
        this.fields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }

    /** The field's position in this type, or -1. */
    public int indexOf(Field field) {
        return fields.indexOf(field);
    }

    @Override
    public String toString() {
        return "DataType{" + name + fields + "}";
    }
}
