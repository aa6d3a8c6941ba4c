/*
 * Round trip through Retrofit's Gson converter factory. A one-entry map is written as a JSON
 * request body and checked for content type and bytes. The same JSON is then read back through the
 * response converter and must equal the map.
 */
package retrofit2.converter.gson;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.junit.Test;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class GsonConverterTest {
    private final GsonConverterFactory factory = GsonConverterFactory.create(new Gson());
    /**
     * The factory methods need a Retrofit instance, but no request is ever made to this base URL.
     */
    private final Retrofit retrofit = new Retrofit.Builder().baseUrl("http://127.0.0.1/").build();

    @SuppressWarnings("unchecked")
    @Test
    public void valueGoesOutAsJsonAndComesBack() throws Exception {
        Map<String, String> value = Collections.singletonMap("station_name", "Kobe");
        Converter<Object, RequestBody> out = (Converter<Object, RequestBody>) factory.requestBodyConverter(
                Map.class, new Annotation[0], new Annotation[0], retrofit);
        RequestBody body = out.convert(value);
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        assertEquals("application/json; charset=UTF-8", body.contentType().toString());
        assertEquals("{\"station_name\":\"Kobe\"}", buffer.readUtf8());

        Converter<ResponseBody, ?> in = factory.responseBodyConverter(Map.class, new Annotation[0], retrofit);
        // Map equality compares only entries, so the map Gson builds equals the singleton map.
        Object back = in.convert(ResponseBody.create(MediaType.get("application/json"), "{\"station_name\":\"Kobe\"}"));
        assertEquals(value, back);
    }
}
