/*
 * Builds a reflection-based converter for a class by collecting the fields of the class and its
 * superclasses. Each field that c does not rule out for both directions is bound to one or more
 * names in an ordered map. The returned inner a writes a non-null object as its bound names and
 * values. It reads by creating an instance through a_4 and setting the fields whose names appear
 * in the input. Per-field conversion comes from the annotation-selected converter when one exists,
 * otherwise from the context passed in, and primitive classes get null from the factory method.
 */
package com.a.a.b.a;

import com.a.a.d_2;
import com.a.a.p;
import com.a.a.r;
import com.a.a.s;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class i implements s {
    private final com.a.a.b.c a_4;
    private final d_2 b_3;
    private final com.a.a.b.d c;

    public i(com.a.a.b.c constructor, d_2 fieldNamingStrategy, com.a.a.b.d excluder) {
        this.a_4 = constructor;
        this.b_3 = fieldNamingStrategy;
        this.c = excluder;
    }

    private b a(final com.a.a.e gson, final Field field, String name, final com.a.a.c.a<?> fieldType, boolean serialize, boolean deserialize) {
        final boolean isPrimitive = com.a.a.b.i.a((Type) fieldType.a());
        return new b(name, serialize, deserialize) {
            // The field's r is looked up once, when the bound field is built, and reused for every
            // read and write of that field.
            final r<?> a = i.this.a(gson, field, fieldType);

            @Override
            void a(com.a.a.d.a reader, Object value) throws IllegalAccessException {
                Object fieldValue = this.a.b(reader);
                // A null read into a field whose isPrimitive flag is true is dropped, so the field
                // keeps the value the created instance already holds; other fields accept null.
                if (fieldValue != null || !isPrimitive) {
                    field.set(value, fieldValue);
                }
            }

            @Override
            void a(com.a.a.d.c writer, Object value) throws IOException, IllegalAccessException {
                Object fieldValue = field.get(value);
                // Writing goes through an l built from the context, this field's r and the type
                // from fieldType.b(), rather than through the field's r directly.
                new l(gson, this.a, fieldType.b()).a(writer, fieldValue);
            }

            // a field that refers back to its own object is not written
            @Override
            public boolean a(Object value) throws IllegalAccessException {
                return this.h && field.get(value) != value;
            }
        };
    }

    private r<?> a(com.a.a.e gson, Field field, com.a.a.c.a<?> fieldType) {
        r adapter;
        // An annotated field first tries the converter that d.a builds from the annotation; a null
        // result, or no annotation, falls back to the context's converter for the field type.
        com.a.a.a.b annotation = field.getAnnotation(com.a.a.a.b.class);
        if (annotation != null) {
            adapter = d.a(this.a_4, gson, fieldType, annotation);
            if (adapter != null) {
                return adapter;
            }
        }
        adapter = gson.a(fieldType);
        return adapter;
    }

    static List<String> a(d_2 fieldNamingStrategy, Field field) {
        com.a.a.a.c annotation = field.getAnnotation(com.a.a.a.c.class);
        List<String> names = new LinkedList();
        // Without the com.a.a.a.c annotation the field has one name, from the naming strategy;
        // with it, a() comes first and the b() aliases follow in order, so index 0 is the name
        // that gets written.
        if (annotation == null) {
            names.add(fieldNamingStrategy.a(field));
        } else {
            names.add(annotation.a());
            for (String alias : annotation.b()) {
                names.add(alias);
            }
        }
        return names;
    }

    private List<String> a(Field field) {
        return a(this.b_3, field);
    }

    private Map<String, b> a(com.a.a.e gson, com.a.a.c.a<?> type, Class<?> raw) {
        Map<String, b> boundFields = new LinkedHashMap();
        // Interfaces contribute no fields and yield an empty map.
        if (!raw.isInterface()) {
            // Captured once so the duplicate-name message names the type originally requested, not
            // the superclass being scanned.
            Type declaredType = type.b();
            // walk up the class hierarchy, resolving each superclass against the declared type
            while (raw != Object.class) {
                for (Field field : raw.getDeclaredFields()) {
                    boolean serialize = a(field, true);
                    boolean deserialize = a(field, false);
                    if (serialize || deserialize) {
                        // Reached when the field takes part in at least one direction;
                        // setAccessible lets the bound field get and set non-public fields later.
                        field.setAccessible(true);
                        // The field's generic type is passed along with the type and class of the
                        // level being scanned, so that type variables can be resolved against
                        // them.
                        Type fieldType = com.a.a.b.b.a(type.b(), raw, field.getGenericType());
                        List<String> fieldNames = a(field);
                        b previous = null;
                        int i = 0;
                        while (i < fieldNames.size()) {
                            String name = fieldNames.get(i);
                            // only the first name is written, the alternates are read only
                            if (i != 0) {
                                serialize = false;
                            }
                            // put returns whichever bound field already held this name, whether it
                            // came from this class, from a subclass scanned earlier, or from an
                            // earlier name of this same field.
                            b boundField = boundFields.put(name, a(gson, field, name, com.a.a.c.a.a(fieldType), serialize, deserialize));
                            // previous keeps the first collision found. For example, names [x, x]:
                            // the first put of x returns null, the second returns the entry just
                            // added, so previous is set and the exception below reports x.
                            if (previous != null) {
                                boundField = previous;
                            }
                            i++;
                            previous = boundField;
                        }
                        // Any collision aborts the whole build, including a superclass field that
                        // reuses a subclass field's name.
                        if (previous != null) {
                            throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.g);
                        }
                    }
                }
                // Moves one level up by resolving the superclass against the current type; the
                // loop ends when that level is Object.
                type = com.a.a.c.a.a(com.a.a.b.b.a(type.b(), raw, raw.getGenericSuperclass()));
                raw = type.a();
            }
        }
        return boundFields;
    }

    static boolean a(Field field, boolean serialize, com.a.a.b.d excluder) {
        // A field is usable in a direction unless c rejects either its declared class or the field
        // itself for that direction.
        return (excluder.a(field.getType(), serialize) || excluder.a(field, serialize)) ? false : true;
    }

    @Override
    public <T> r<T> a(com.a.a.e gson, com.a.a.c.a<T> type) {
        a adapter = null;
        Class raw = type.a();
        if (Object.class.isAssignableFrom(raw)) {
            // The map is built once here and shared by all reads and writes of the returned
            // converter.
            adapter = new a(this.a_4.a(type), a(gson, type, raw));
        }
        return adapter;
    }

    public boolean a(Field field, boolean serialize) {
        return a(field, serialize, this.c);
    }

    public static final class a<T> extends r<T> {
        private final com.a.a.b.h<T> a;
        private final Map<String, b> b_3;

        private a(com.a.a.b.h<T> typeAdapter, Map<String, b> boundFields) {
            this.a = typeAdapter;
            this.b_3 = boundFields;
        }

        @Override
        public void a(com.a.a.d.c writer, T value) throws IOException {
            // A null object is handed to writer.f() and nothing else is written.
            if (value == null) {
                writer.f();
                return;
            }
            writer.d();
            try {
                // Entries come out in insertion order, which starts at the most derived class and
                // moves up through its superclasses.
                for (b boundField : this.b_3.values()) {
                    if (boundField.a(value)) {
                        writer.a(boundField.g);
                        boundField.a(writer, value);
                    }
                }
                writer.e();
            } catch (IllegalAccessException e) {
                // Fields were made accessible when they were bound, so an access failure is
                // treated as impossible.
                throw new AssertionError();
            }
        }

        @Override
        public T b(com.a.a.d.a reader) {
            Object object = null;
            // A NULL token is consumed with j(), and null is returned without creating an
            // instance.
            if (reader.f() == com.a.a.d.b.NULL) {
                reader.j();
            } else {
                object = this.a.a();
                try {
                    reader.c();
                    while (reader.e()) {
                        String name = reader.g();
                        b field = this.b_3.get(name);
                        // Names with no map entry, and fields not marked for reading, are passed
                        // to n(), so reading continues with the next name.
                        if (field == null || !field.i_2) {
                            reader.n();
                        } else {
                            field.a(reader, object);
                        }
                    }
                } catch (IllegalStateException e) {
                    // An IllegalStateException raised during reading is rethrown wrapped in p.
                    throw new p(e);
                } catch (IllegalAccessException e2) {
                    throw new AssertionError(e2);
                }
                reader.d();
            }

            return (T) object;
        }
    }

    /**
     * One entry per bound name: g is the name, h marks it for writing and i_2 for reading. A field
     * may own several entries, and h can be true on the first of them alone.
     */
    abstract static class b {
        final String g;
        final boolean h;
        final boolean i_2;

        protected b(String name, boolean serialized, boolean deserialized) {
            this.g = name;
            this.h = serialized;
            this.i_2 = deserialized;
        }

        abstract void a(com.a.a.d.a reader, Object value) throws IllegalAccessException;

        abstract void a(com.a.a.d.c writer, Object value) throws IOException, IllegalAccessException;

        abstract boolean a(Object value) throws IllegalAccessException;
    }
}
