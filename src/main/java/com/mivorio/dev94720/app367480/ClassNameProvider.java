/*
 * Supplies an array of class names, resolved with the given Context.
 */
package com.mivorio.dev94720.app367480;

import android.content.Context;

public interface ClassNameProvider
{
    String[] getClassNamesArray(Context context);
}
