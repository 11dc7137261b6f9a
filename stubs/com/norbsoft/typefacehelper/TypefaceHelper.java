// Stand-in for norbsoft's TypefaceHelper: a small working replacement that gives every TextView
// under a view the collection's typeface for the TextView's current style.
package com.norbsoft.typefacehelper;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TypefaceHelper {
    private static TypefaceCollection collection;

    private TypefaceHelper() { }

    public static void init(TypefaceCollection typefaceCollection) {
        collection = typefaceCollection;
    }

    public static void typeface(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTypeface(collection.getTypeface(styleOf(textView.getTypeface())));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                typeface(group.getChildAt(i));
            }
        }
    }

    /**
     * A typeface already taken from the collection keeps the style it was set for, so a second
     * call leaves the view as it is even when a loaded font reports its style as NORMAL.
     */
    private static int styleOf(Typeface current) {
        if (current == null) {
            return Typeface.NORMAL;
        }
        int style = collection.styleOf(current);
        return style >= 0 ? style : current.getStyle();
    }
}
