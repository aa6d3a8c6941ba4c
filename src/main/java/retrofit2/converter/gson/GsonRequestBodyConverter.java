/*
 * Turns a value into a JSON request body. The value is serialized by its TypeAdapter through a
 * Gson JsonWriter into an in-memory okio buffer, encoded as UTF-8. The bytes are then wrapped with
 * the media type application/json; charset=UTF-8.
 */
package retrofit2.converter.gson;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import retrofit2.Converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

final class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
    /**
     * The charset named here matches the UTF-8 writer, so the declared and actual encodings agree.
     */
    private static final MediaType MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override public RequestBody convert(T value) throws IOException {
        // The whole body is built in memory before the request exists, so its length is known up
        // front.
        okio.Buffer buffer = new okio.Buffer();
        // stream that writes into the buffer
        OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
        // newJsonWriter applies the Gson settings, such as null serialization and HTML escaping.
        com.google.gson.stream.JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        // Close before buffer.readByteString(), so that output still held by the writer chain
        // reaches the buffer.
        jsonWriter.close();
        return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
    }
}
