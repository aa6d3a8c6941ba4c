package f.a.a;

import c.a.i;
import c.ac;
import c.u;

import com.google.a.f_2;
import com.google.a.w;

import f.e_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

final class c_2<T> implements e_2<ac, T> {
    private final f_2 gson;
    private final w<T> adapter;

    c_2(f_2 gson, w<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    private T readResponse(ac response) throws IOException {
        f_2 gson = this.gson;
        // A reader already stored on response.a is reused, so repeated reads do not open a second
        // decoder over the same stream.
        Reader responseCharStream = response.a;
        if (responseCharStream == null) {
            InputStream source = response.c();
            u contentType = response.a();
            // i.c_4 is used when there is no content type or it names no charset. Charset.forName
            // throws for a name it does not know.
            Charset charset = i.c_4;
            if (contentType != null && contentType.b != null) {
                charset = Charset.forName(contentType.b);
            }
            // The reader is stored back on response.a, which later reads pick up.
            responseCharStream = response.a = new InputStreamReader(source, charset);
        }
        com.google.a.d.a_2 jsonReader = gson.a(responseCharStream);
        try {
            return adapter.a(jsonReader);
        } finally {
            // The response is closed even when the adapter throws, so this converter reads each
            // response once.
            response.close();
        }
    }

    @Override public T a(ac response) throws IOException {
        return readResponse(response);
    }
}
