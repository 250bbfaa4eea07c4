// Replacement for Realm (io.realm.Realm): the real library's native core loads only on Android devices; this one keeps the objects as JSON (one list per class) in the app's files dir (default.realm).
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Realm {
    private static final Gson GSON = new Gson();
    private static File file;

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Without init, file stays null and the first read throws NullPointerException, where Realm
     * throws IllegalStateException.
     */
    public static void init(Context context) {
        file = new File(context.getFilesDir(), "default.realm");
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /** Nothing to release: each change is written to the file at once. */
    public void close() {
    }

    /**
     * Unlike Realm, a transaction that throws is not rolled back: its earlier changes are already
     * written.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (Realm.class) {
            transaction.execute(this);
        }
    }

    /**
     * Reads a snapshot from the file now; unlike Realm's live results, later writes don't appear
     * in it.
     */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, read(load(), clazz));
    }

    /** Stores the object, replacing the stored one with the same @PrimaryKey value. */
    public void insertOrUpdate(RealmObject object) {
        store(object, true);
    }

    public void deleteAll() {
        save(new JsonObject());
    }

    void delete(RealmObject object) {
        store(object, false);
    }

    private void store(RealmObject object, boolean keep) {
        JsonObject all = load();
        List<RealmObject> list = read(all, object.getClass());
        int i = 0;
        while (i < list.size() && !sameKey(list.get(i), object)) i++;
        if (i < list.size()) list.remove(i);
        if (keep) list.add(i, object);
        all.add(object.getClass().getName(), GSON.toJsonTree(list));
        save(all);
    }

    @SuppressWarnings("unchecked")
    private static <E> List<E> read(JsonObject all, Class<?> clazz) {
        List<E> list = new ArrayList<>();
        JsonArray stored = all.getAsJsonArray(clazz.getName());
        if (stored != null) {
            for (JsonElement e : stored) list.add((E) GSON.fromJson(e, clazz));
        }
        return list;
    }

    private static boolean sameKey(RealmObject a, RealmObject b) {
        for (Field f : a.getClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(PrimaryKey.class)) return Objects.equals(value(a, f.getName()), value(b, f.getName()));
        }
        return a == b;
    }

    static Object value(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass().getName(), e);
        }
    }

    private static synchronized JsonObject load() {
        if (!file.exists()) return new JsonObject();
        try (Reader in = new FileReader(file)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private static synchronized void save(JsonObject all) {
        try (Writer out = new FileWriter(file)) {
            GSON.toJson(all, out);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
