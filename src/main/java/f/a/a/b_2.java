package f.a.a;

import c.aa;
import c.u;

import com.google.a.f_2;
import com.google.a.w;

import d.c_2$1;

import f.e_2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

final class b_2<T> implements e_2<T, aa> {
    /**
     * This charset label must match the UTF_8 writer below, or the bytes would be labelled with
     * the wrong charset.
     */
    private static final u MEDIA_TYPE = u.a("application/json; charset=UTF-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final f_2 gson;
    private final w<T> adapter;

    b_2(f_2 gson, w<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override public aa a(T value) throws IOException {
        // The whole value is encoded into memory first, and the result is built only after writing
        // ends.
        d.c_2 buffer = new d.c_2();
        // stream that writes into the buffer
        OutputStreamWriter writer = new OutputStreamWriter(new c_2$1(buffer), UTF_8);
        com.google.a.d.c_2 jsonWriter = gson.a(writer);
        adapter.a(jsonWriter, value);
        // Close before buffer.m(), so that output still held by the writer chain reaches the
        // buffer.
        jsonWriter.close();
        return aa.a(MEDIA_TYPE, buffer.m());
    }
}
