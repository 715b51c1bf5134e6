/*
 * Loads the run of numbered typed-array resources that share a name prefix, found by reflection on
 * R.array.
 */
package com.renrilor.south.florida.mobile.campuslife.drawables;

import android.content.Context;
import android.content.res.TypedArray;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TypedArrayLoader {
    // Collects the arrays named <prefix>_0, <prefix>_1, ... until one is missing
    public static List<TypedArray> loadTypedArrays(Context context, String arrayPrefix) {
        List<TypedArray> arrays = new ArrayList<>();
        try {
            int counter = 0;
            do {
                Field field = null;
                try {
                    // getInt(null) reads the static resource id. With x_0, x_1 and x_3 present,
                    // only the first two are returned, because x_2 is absent.
                    field = R.array.class.getField(arrayPrefix + "_" + counter);
                    TypedArray array = context.getResources().obtainTypedArray(field.getInt(null));
                    arrays.add(array);
                    counter += 1;
                } catch (NoSuchFieldException e) {}
                if (field == null) break;
            } while (true);
        } catch (Exception exception) {
            ThrowableExtension.printStackTrace(exception);
        } finally {
            return arrays;
        }
    }
}
