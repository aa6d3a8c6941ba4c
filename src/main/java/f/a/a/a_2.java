package f.a.a;

import c.aa;
import c.ac;

import com.google.a.f_2;
import com.google.a.w;

import f.e_2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public final class a_2 extends e_2.a_2 {
    public static a_2 a(f_2 gson) {
        return new a_2(gson);
    }

    private final f_2 gson;

    private a_2(f_2 gson) {
        // Rejecting null here means every converter this factory builds shares a non-null gson.
        if (gson == null) throw new NullPointerException("gson == null");
        this.gson = gson;
    }

    @Override
    public e_2<?, aa> a(Type type) {
        // The adapter is looked up for the exact type given, so a generic type keeps its type
        // arguments.
        w<?> adapter = gson.a(com.google.a.c.a_2.a(type));
        return new b_2<>(gson, adapter);
    }

    @Override
    public e_2<ac, ?> a(Type type, Annotation[] annotations) {
        w<?> adapter = gson.a(com.google.a.c.a_2.a(type));
        return new c_2<>(gson, adapter);
    }
}
