/*
 * Gson factory that serves only SoldaVan and returns null for every other type, so Gson keeps
 * searching other factories. Its adapter first reads the whole value into a tree, so it can check
 * for the wrapper key before choosing how to bind. Writing always goes through the delegate, which
 * produces the unwrapped form.
 */
package com.soldavan.playerapi;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.soldavan.playerapi.device.ROOT;
import com.soldavan.playerapi.device.SoldaVan;

import java.io.IOException;

/**
 * Reads a SoldaVan reply that arrives wrapped as {"soldavan": {...}} through ROOT and unwraps it;
 * an unwrapped reply is read as it is. Other types are left to Gson.
 */
public class RootTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        if (type.getRawType() != SoldaVan.class)
            return null;
        // getDelegateAdapter skips this factory, so the delegate binds SoldaVan by its normal
        // rules instead of recursing back here.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T read(JsonReader in) throws IOException {
                JsonElement tree = elementAdapter.read(in);
                // Example: {"soldavan":{...}} is bound as ROOT and its inner object is returned;
                // an object without that key, or any non-object value, goes straight to the
                // delegate.
                if (tree.isJsonObject() && tree.getAsJsonObject().has("soldavan")) {
                    // ROOT's soldavan field comes back through this adapter, unwrapped form.
                    ROOT root = gson.getAdapter(ROOT.class).fromJsonTree(tree);
                    // The unchecked cast relies on T being SoldaVan, the only type this factory
                    // creates adapters for.
                    return (T) root.soldavan;
                }
                return delegate.fromJsonTree(tree);
            }
        };
    }
}
