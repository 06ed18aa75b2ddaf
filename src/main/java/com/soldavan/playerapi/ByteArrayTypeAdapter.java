/*
 * Gson adapter for byte arrays using Android's Base64 encoder; it takes effect only on a Gson
 * instance it is registered with.
 */
package com.soldavan.playerapi;

import android.util.Base64;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes byte arrays as Base64 strings and reads them back, instead of Gson's array of numbers.
 */
public class ByteArrayTypeAdapter extends TypeAdapter<byte[]> {

    @Override
    public void write(JsonWriter out, byte[] value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        // NO_WRAP omits the line breaks Base64 inserts by default, so the whole value is one
        // unbroken JSON string.
        out.value(Base64.encodeToString(value, Base64.NO_WRAP));
    }

    @Override
    public byte[] read(JsonReader in) throws IOException {
        // A JSON null yields a null array, not an empty one, which mirrors what write emits for
        // null.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return Base64.decode(in.nextString(), Base64.DEFAULT);
    }
}
