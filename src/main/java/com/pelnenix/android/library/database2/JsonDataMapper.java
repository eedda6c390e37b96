/*
 * Converts models to and from JSON strings with a supplied `Gson` instance. Single objects are
 * read using the `Type` of the given class. Lists are read through a hand-built parameterized type
 * describing `List` of that class, so `Gson` knows the element type despite erasure. Lists are
 * written by serialising the list directly.
 */
package com.pelnenix.android.library.database2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Json data mapper using GSON converter.
 *
 */
public class JsonDataMapper<T> implements DataMapper<T, String, String> {

    private Class<T> mClass;
    private Gson mGson;
    private Type mType;

    public JsonDataMapper(Gson gson, Class<T> clazz) {
        mGson = gson;
        mType = TypeToken.get(clazz).getType();
        mClass = clazz;
    }

    @Override
    public T unmap(String rawData) {
        return mGson.fromJson(rawData, mType);
    }

    @Override
    public String map(T model) {
        return mGson.toJson(model);
    }

    public String map(List<T> list) {
        return mGson.toJson(list);
    }

    @Override
    public List<T> unmapAsList(String rawData) {
        // Passing `List.class` alone would give `Gson` no element type; `ListOfSomething` supplies
        // the class as the single type argument.
        return mGson.fromJson(rawData, new ListOfSomething(mClass));
    }

    /**
     * Describes `List<wrapped>` as a `ParameterizedType` with no owner type, enough for `Gson` to
     * build typed elements.
     */
    private class ListOfSomething<X> implements ParameterizedType {

        private Class<?> wrapped;

        public ListOfSomething(Class<X> wrapped) {
            this.wrapped = wrapped;
        }

        public Type[] getActualTypeArguments() {
            return new Type[] { wrapped };
        }

        public Type getRawType() {
            return List.class;
        }

        public Type getOwnerType() {
            return null;
        }
    }
}
