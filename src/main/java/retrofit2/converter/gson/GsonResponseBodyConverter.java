/*
 * Reads a JSON response body into a value of type T. The body's character stream is wrapped in a
 * Gson JsonReader and handed to the type's adapter. The body is closed whether the read succeeds
 * or throws.
 */
package retrofit2.converter.gson;

import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import retrofit2.Converter;

import java.io.IOException;
import java.io.Reader;

final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    private T readResponse(ResponseBody response) throws IOException {
        // The body's own reader, decoded by its content type's charset (UTF-8 when it names none).
        Reader responseCharStream = response.charStream();
        // newJsonReader applies the Gson leniency setting.
        com.google.gson.stream.JsonReader jsonReader = gson.newJsonReader(responseCharStream);
        try {
            return adapter.read(jsonReader);
        } finally {
            // Closing in finally frees the body's resources even when parsing throws.
            response.close();
        }
    }

    @Override public T convert(ResponseBody response) throws IOException {
        return readResponse(response);
    }
}
