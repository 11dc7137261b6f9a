// Stand-in for norbsoft's TypefaceCollection: a small working replacement, the typeface to use for
// each text style; a style without its own typeface gets the NORMAL one.
package com.norbsoft.typefacehelper;

import android.graphics.Typeface;
import android.util.SparseArray;

public class TypefaceCollection {
    private final SparseArray<Typeface> typefaces;

    private TypefaceCollection(SparseArray<Typeface> typefaces) {
        this.typefaces = typefaces;
    }

    public Typeface getTypeface(int style) {
        return typefaces.get(style, typefaces.get(Typeface.NORMAL));
    }

    /** The style this collection holds the typeface for, or -1 if it is not one of its typefaces. */
    int styleOf(Typeface typeface) {
        int i = typefaces.indexOfValue(typeface);
        return i < 0 ? -1 : typefaces.keyAt(i);
    }

    public static class Builder {
        private final SparseArray<Typeface> typefaces = new SparseArray<>();

        public Builder set(int style, Typeface typeface) {
            typefaces.put(style, typeface);
            return this;
        }

        public TypefaceCollection create() {
            return new TypefaceCollection(typefaces.clone());
        }
    }
}
