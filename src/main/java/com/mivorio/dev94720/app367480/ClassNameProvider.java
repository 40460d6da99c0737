package com.mivorio.dev94720.app367480;

import android.content.Context;

public abstract interface ClassNameProvider
{
    /**
     * Supplies an array of class names for the given context.
     */
    public abstract String[] getClassNamesArray(Context context);
}
