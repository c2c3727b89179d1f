// Stand-in internals for Realm (Realm's native library can't run here): the object store behind
// Realm, RealmQuery and RealmResults. Not a Realm class; package-private.
package io.realm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmMigrationNeededException;

/**
 * All objects of one configuration, kept for the life of the process and shared by every Realm
 * opened on it, on any thread. The stored objects are plain model instances, and queries hand out
 * these very objects. One thread at a time writes: a transaction holds the configuration's lock;
 * its end writes the whole store to the configuration's file, or, if it failed, puts every object
 * and field back as they were at its start.
 */
final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, ModelInfo> MODELS = new ConcurrentHashMap<>();
    private static final Gson GSON = new GsonBuilder()
            .serializeSpecialFloatingPointValues().disableHtmlEscaping().create();

    private final RealmConfiguration config;
    private final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    private Snapshot snapshot;

    private RealmStore(RealmConfiguration config) {
        this.config = config;
    }

    static RealmStore open(RealmConfiguration config) {
        synchronized (STORES) {
            String key = config.getFile().getAbsolutePath();
            RealmStore store = STORES.get(key);
            if (store == null) {
                store = new RealmStore(config);
                store.load();
                STORES.put(key, store);
            }
            return store;
        }
    }

    // ---- transactions ----

    void checkInWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /** Waits while another thread writes to this configuration. */
    void beginWrite() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction for " + config.getFile());
        }
        writeLock.lock();
        synchronized (this) {
            snapshot = new Snapshot();
        }
    }

    void commitWrite() {
        try {
            synchronized (this) {
                snapshot = null;
                save();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + config.getFile(), e);
        } finally {
            writeLock.unlock();
        }
    }

    void cancelWrite() {
        try {
            synchronized (this) {
                snapshot.restore();
                snapshot = null;
            }
        } finally {
            writeLock.unlock();
        }
    }

    // ---- reading and writing ----

    /** The objects of one class at this moment, in the order they were added. */
    synchronized List<Object> all(Class<?> type) {
        List<Object> table = tables.get(type);
        return table == null ? new ArrayList<>() : new ArrayList<>(table);
    }

    /**
     * Copies src's fields onto the stored object with the same primary key, or onto a new stored
     * one. Values are shared, not deep-copied (the models here hold strings and numbers).
     */
    synchronized Object copyOrUpdate(Object src) {
        ModelInfo info = ModelInfo.of(src.getClass());
        if (info.primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + info.type);
        }
        Object key = get(info.primaryKey, src);
        Object target = null;
        for (Object stored : all(info.type)) {
            if (RealmQuery.sameValue(get(info.primaryKey, stored), key)) {
                target = stored;
                break;
            }
        }
        if (target == null) {
            target = info.newInstance();
            add(info.type, target);
        } else if (target == src) {
            return target;
        }
        for (Field field : info.fields) {
            set(field, target, get(field, src));
        }
        return target;
    }

    synchronized void delete(Collection<?> objects) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(objects);
        for (List<Object> table : tables.values()) {
            // Removed objects stay ordinary, usable instances here. In Realm, reading a deleted
            // managed object throws IllegalStateException.
            table.removeIf(gone::contains);
        }
    }

    private void add(Class<?> type, Object obj) {
        List<Object> table = tables.get(type);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(type, table);
        }
        table.add(obj);
    }

    // ---- fields ----

    static Object get(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read " + field, e);
        }
    }

    static void set(Field field, Object obj, Object value) {
        if (value == null && field.getType().isPrimitive()) {
            return;
        }
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot write " + field, e);
        }
    }

    /** The stored fields of a model class: non-static, non-transient, non-final, up the class chain. */
    static final class ModelInfo {
        final Class<?> type;
        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        final Field primaryKey;

        private ModelInfo(Class<?> type) {
            this.type = type;
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = type; c != RealmObject.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            Field key = null;
            for (Class<?> c : chain) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || Modifier.isFinal(modifiers)
                            || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                    byName.put(field.getName(), field);
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        key = field;
                    }
                }
            }
            this.primaryKey = key;
        }

        static ModelInfo of(Class<?> type) {
            if (!RealmObject.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException(type.getName() + " is not part of the schema for this Realm");
            }
            ModelInfo info = MODELS.get(type);
            if (info == null) {
                info = new ModelInfo(type);
                MODELS.put(type, info);
            }
            return info;
        }

        Field field(String name) {
            Field field = byName.get(name);
            if (field == null) {
                throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
            }
            return field;
        }

        Object newInstance() {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create an instance of " + type.getName()
                        + " (a model needs a no-argument constructor)", e);
            }
        }

        /** Field names and types; a stored file whose signature differs needs migration. */
        JsonObject signature() {
            JsonObject signature = new JsonObject();
            for (Field field : fields) {
                signature.addProperty(field.getName(), field.getGenericType().getTypeName()
                        + (field == primaryKey ? " @PrimaryKey" : ""));
            }
            return signature;
        }
    }

    // ---- rollback ----

    private final class Snapshot {
        private final Map<Class<?>, List<Object>> tableCopy = new LinkedHashMap<>();
        private final Map<Object, Object[]> values = new IdentityHashMap<>();

        Snapshot() {
            for (Map.Entry<Class<?>, List<Object>> entry : tables.entrySet()) {
                tableCopy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                List<Field> fields = ModelInfo.of(entry.getKey()).fields;
                for (Object obj : entry.getValue()) {
                    Object[] row = new Object[fields.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = get(fields.get(i), obj);
                    }
                    values.put(obj, row);
                }
            }
        }

        void restore() {
            tables.clear();
            tables.putAll(tableCopy);
            for (Map.Entry<Class<?>, List<Object>> entry : tables.entrySet()) {
                List<Field> fields = ModelInfo.of(entry.getKey()).fields;
                for (Object obj : entry.getValue()) {
                    Object[] row = values.get(obj);
                    for (int i = 0; i < row.length; i++) {
                        set(fields.get(i), obj, row[i]);
                    }
                }
            }
        }
    }

    // ---- the file: {"schema":{class:{field:type}},"tables":{class:[{field:value}]}} ----

    private void save() throws IOException {
        JsonObject schema = new JsonObject();
        JsonObject data = new JsonObject();
        for (Map.Entry<Class<?>, List<Object>> entry : tables.entrySet()) {
            ModelInfo info = ModelInfo.of(entry.getKey());
            JsonArray rows = new JsonArray();
            for (Object obj : entry.getValue()) {
                JsonObject row = new JsonObject();
                for (Field field : info.fields) {
                    Object value = get(field, obj);
                    row.add(field.getName(), value == null ? JsonNull.INSTANCE : GSON.toJsonTree(value, field.getGenericType()));
                }
                rows.add(row);
            }
            schema.add(info.type.getName(), info.signature());
            data.add(info.type.getName(), rows);
        }
        JsonObject root = new JsonObject();
        root.add("schema", schema);
        root.add("tables", data);

        // The whole store is rewritten as one JSON document on every commit, where Realm keeps its
        // own binary file.
        File file = config.getFile();
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        File temp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Cannot replace " + file);
        }
    }

    private void load() {
        File file = config.getFile();
        if (!file.exists()) {
            return;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            JsonObject schema = root.getAsJsonObject("schema");
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("tables").entrySet()) {
                ModelInfo info = ModelInfo.of(Class.forName(entry.getKey(), false, RealmStore.class.getClassLoader()));
                if (!info.signature().equals(schema.get(entry.getKey()))) {
                    throw new IllegalStateException("the fields of " + info.type.getName() + " changed");
                }
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    JsonObject row = element.getAsJsonObject();
                    Object obj = info.newInstance();
                    for (Field field : info.fields) {
                        JsonElement value = row.get(field.getName());
                        if (value != null) {
                            set(field, obj, value.isJsonNull() ? null : GSON.fromJson(value, field.getGenericType()));
                        }
                    }
                    add(info.type, obj);
                }
            }
        } catch (Exception e) {
            // Every failure in the read ends here, whether the JSON is unreadable, a class name is
            // unknown, a field signature differs or Gson cannot convert a value. So all of them
            // either raise RealmMigrationNeededException or, when the configuration allows
            // deletion, delete the file, and the store opens empty. Realm itself reports a damaged
            // file through its own file exception, not as a needed migration.
            tables.clear();
            if (!config.shouldDeleteRealmIfMigrationNeeded()) {
                throw new RealmMigrationNeededException("Migration is required for " + file + ": " + e.getMessage(), e);
            }
            // As deleteRealmIfMigrationNeeded() asks: the old data goes, the store starts empty.
            if (!file.delete()) {
                throw new IllegalStateException("Could not delete " + file, e);
            }
        }
    }
}
