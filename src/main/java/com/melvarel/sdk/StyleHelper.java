/*
 * Each method reads one attribute from a style resource through a one-entry TypedArray. It returns
 * defaultValue when the style lacks that attribute and recycles the array before returning.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads single attributes from a style resource.
 */
class StyleHelper {

    int getDimensionInPixelFromStyle(Context context, int attribute, int styleResource, int defaultValue) {
        TypedArray typedArray = context.obtainStyledAttributes(styleResource, new int[]{attribute});
        // Converts the dimension to whole pixels.
        int value = typedArray.getDimensionPixelSize(0, defaultValue);
        typedArray.recycle();
        return value;
    }

    int getLayoutDimension(Context context, int attribute, int styleResource, int defaultValue) {
        TypedArray typedArray = context.obtainStyledAttributes(styleResource, new int[]{attribute});
        // Unlike a pixel size, this also accepts match_parent and wrap_content, which come back as
        // -1 and -2.
        int value = typedArray.getLayoutDimension(0, defaultValue);
        typedArray.recycle();
        return value;
    }
}
