// Part of the stand-in for kaaes' spotify-web-api-android models (a helper the real library does not
// have): a model's instance fields go to a Parcel in name order and come back the same way, so each
// Parcelable model only declares its CREATOR.
package kaaes.spotify.webapi.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

abstract class ParcelableModel implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // Fields go to the parcel through writeValue, sorted by name, rather than in the fixed
            // order the library's hand-written models use, so only this stub's CREATORs can read
            // back a parcel written here.
            for (Field f : fields(getClass())) {
                dest.writeValue(f.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != ParcelableModel.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) fields.add(f);
            }
        }
        Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return fields;
    }

    static class ModelCreator<T extends ParcelableModel> implements Parcelable.Creator<T> {
        private final Class<T> type;

        ModelCreator(Class<T> type) {
            this.type = type;
        }

        @Override
        public T createFromParcel(Parcel source) {
            try {
                T model = type.getDeclaredConstructor().newInstance();
                for (Field f : fields(type)) {
                    f.set(model, source.readValue(type.getClassLoader()));
                }
                return model;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public T[] newArray(int size) {
            return (T[]) Array.newInstance(type, size);
        }
    }
}
