// Part of the stand-in for the LeanCloud SDK (com.avos.avoscloud): the local store that replaces the
// LeanCloud server. All rows live in ONE JSON file, named by the system property "avoscloud.store"
// (default: <java.io.tmpdir>/avoscloud/store.json), so the cloud data outlives the app's own data.
// Saved files (AVFile) are copied into the folder "<store file>.files" next to it.
// The file is read at the start and written at the end of every call (nothing is cached), so a
// test resets the store by deleting the file or by pointing the property at a new path.
package com.avos.avoscloud;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class LocalStore {
    static final String PROPERTY = "avoscloud.store";
    static final String USER_CLASS = "_User";
    static final String FILE_CLASS = "_File";
    static final Object LOCK = new Object();

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String PREFS = "avoscloud_current_user";
    private static final String PREFS_KEY = "user";
    private static final int DEEP = 4;

    private LocalStore() {
    }

    // ---------------------------------------------------------------- file

    static File storeFile() {
        String path = System.getProperty(PROPERTY);
        if (path == null || path.trim().length() == 0) {
            return new File(new File(System.getProperty("java.io.tmpdir"), "avoscloud"), "store.json");
        }
        return new File(path);
    }

    static File filesDir() {
        File store = storeFile().getAbsoluteFile();
        return new File(store.getParentFile(), store.getName() + ".files");
    }

    /** The whole store as read from the file: {"lastTime": n, "classes": {cls: [row, ...]}}. */
    static final class Db {
        final JSONObject root;
        final JSONObject classes;

        private Db(JSONObject root) throws JSONException {
            this.root = root;
            JSONObject c = root.optJSONObject("classes");
            if (c == null) {
                c = new JSONObject();
                root.put("classes", c);
            }
            this.classes = c;
        }

        static Db load() throws AVException {
            File file = storeFile();
            try {
                if (!file.exists()) {
                    return new Db(new JSONObject());
                }
                String text = new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8);
                if (text.trim().length() == 0) {
                    return new Db(new JSONObject());
                }
                return new Db(new JSONObject(text));
            } catch (JSONException e) {
                throw new AVException(AVException.INVALID_JSON, "store file " + file + " is not valid JSON: " + e.getMessage());
            } catch (IOException e) {
                throw new AVException(AVException.CONNECTION_FAILED, "cannot read store file " + file + ": " + e.getMessage());
            }
        }

        void write() throws AVException {
            File file = storeFile().getAbsoluteFile();
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new AVException(AVException.CONNECTION_FAILED, "cannot create folder " + dir);
            }
            File tmp = new File(dir, file.getName() + ".tmp");
            try {
                OutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(root.toString(1).getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                if (!tmp.renameTo(file)) {
                    file.delete();
                    if (!tmp.renameTo(file)) {
                        throw new IOException("rename failed");
                    }
                }
            } catch (JSONException e) {
                throw new AVException(AVException.INVALID_JSON, e.getMessage());
            } catch (IOException e) {
                throw new AVException(AVException.CONNECTION_FAILED, "cannot write store file " + file + ": " + e.getMessage());
            }
        }

        JSONArray rows(String className) {
            JSONArray rows = classes.optJSONArray(className);
            if (rows == null) {
                rows = new JSONArray();
                try {
                    classes.put(className, rows);
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return rows;
        }

        JSONObject find(String className, String objectId) {
            if (className == null || objectId == null) {
                return null;
            }
            JSONArray rows = classes.optJSONArray(className);
            if (rows == null) {
                return null;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null && objectId.equals(row.optString("objectId", null))) {
                    return row;
                }
            }
            return null;
        }

        boolean remove(String className, String objectId) {
            JSONArray rows = classes.optJSONArray(className);
            if (rows == null) {
                return false;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null && objectId.equals(row.optString("objectId", null))) {
                    rows.remove(i);
                    return true;
                }
            }
            return false;
        }

        /** A strictly increasing time, so rows saved in one millisecond still sort in save order. */
        Date nextTime() {
            long now = System.currentTimeMillis();
            long last = root.optLong("lastTime", 0L);
            if (now <= last) {
                now = last + 1;
            }
            try {
                root.put("lastTime", now);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return new Date(now);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** 24 hex digits: the time in seconds, then random bits (the form LeanCloud ids take). */
    static String newId() {
        StringBuilder sb = new StringBuilder(String.format(Locale.US, "%08x", (System.currentTimeMillis() / 1000L) & 0xffffffffL));
        byte[] b = new byte[8];
        RANDOM.nextBytes(b);
        for (byte x : b) {
            sb.append(String.format(Locale.US, "%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- values

    static String formatDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    static Date parseDate(String iso) {
        if (iso == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(iso);
        } catch (ParseException e) {
            return null;
        }
    }

    static JSONObject encodeDate(Date date) {
        JSONObject o = new JSONObject();
        try {
            o.put("__type", "Date");
            o.put("iso", formatDate(date));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /**
     * Turns a value given to put/where into its JSON form. Objects become pointers; with deep > 0
     * their own data goes along (toString, Parcel). ids gives the ids of objects being created in
     * the same save.
     */
    static Object encode(Object v, int deep, Map<AVObject, String> ids) {
        try {
            if (v == null || v == JSONObject.NULL) {
                return JSONObject.NULL;
            }
            if (v instanceof String || v instanceof Boolean) {
                return v;
            }
            if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
                return ((Number) v).longValue();
            }
            if (v instanceof Number) {
                return ((Number) v).doubleValue();
            }
            if (v instanceof Character) {
                return String.valueOf(v);
            }
            if (v instanceof Date) {
                return encodeDate((Date) v);
            }
            if (v instanceof AVFile) {
                AVFile f = (AVFile) v;
                JSONObject o = new JSONObject();
                o.put("__type", "File");
                o.put("name", f.getName());
                o.put("url", f.getUrl() == null ? JSONObject.NULL : f.getUrl());
                o.put("objectId", f.getObjectId() == null ? JSONObject.NULL : f.getObjectId());
                return o;
            }
            if (v instanceof AVObject) {
                AVObject obj = (AVObject) v;
                String id = obj.getObjectId();
                if (id == null && ids != null) {
                    id = ids.get(obj);
                }
                JSONObject o = new JSONObject();
                o.put("__type", "Pointer");
                o.put("className", obj.getClassName());
                o.put("objectId", id == null ? JSONObject.NULL : id);
                if (deep > 0 && obj.isDataAvailable()) {
                    if (obj.getCreatedAt() != null) {
                        o.put("createdAt", encodeDate(obj.getCreatedAt()));
                    }
                    if (obj.getUpdatedAt() != null) {
                        o.put("updatedAt", encodeDate(obj.getUpdatedAt()));
                    }
                    o.put("serverData", encodeMap(obj.data, deep - 1, ids));
                }
                return o;
            }
            if (v instanceof JSONObject) {
                return new JSONObject(v.toString());
            }
            if (v instanceof JSONArray) {
                return new JSONArray(v.toString());
            }
            if (v instanceof Map) {
                JSONObject o = new JSONObject();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    o.put(String.valueOf(e.getKey()), encode(e.getValue(), deep, ids));
                }
                return o;
            }
            if (v instanceof Collection) {
                JSONArray a = new JSONArray();
                for (Object item : (Collection<?>) v) {
                    a.put(encode(item, deep, ids));
                }
                return a;
            }
            if (v instanceof Object[]) {
                JSONArray a = new JSONArray();
                for (Object item : (Object[]) v) {
                    a.put(encode(item, deep, ids));
                }
                return a;
            }
            if (v instanceof byte[]) {
                JSONObject o = new JSONObject();
                o.put("__type", "Bytes");
                o.put("base64", android.util.Base64.encodeToString((byte[]) v, android.util.Base64.NO_WRAP));
                return o;
            }
            return String.valueOf(v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject encodeMap(Map<String, Object> data, int deep, Map<AVObject, String> ids) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getValue() != null) {
                o.put(e.getKey(), encode(e.getValue(), deep, ids));
            }
        }
        return o;
    }

    /** The JSON form back to Java values: Date, AVObject/AVUser, AVFile, List, Map. */
    static Object decode(Object j) {
        if (j == null || j == JSONObject.NULL) {
            return null;
        }
        if (j instanceof JSONArray) {
            JSONArray a = (JSONArray) j;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < a.length(); i++) {
                list.add(decode(a.opt(i)));
            }
            return list;
        }
        if (j instanceof JSONObject) {
            JSONObject o = (JSONObject) j;
            String type = o.optString("__type", null);
            if ("Date".equals(type)) {
                return parseDate(o.optString("iso", null));
            }
            if ("Pointer".equals(type)) {
                AVObject obj = newObject(o.optString("className", null));
                String id = o.isNull("objectId") ? null : o.optString("objectId", null);
                obj.objectId = id;
                obj.dataAvailable = false;
                JSONObject serverData = o.optJSONObject("serverData");
                if (serverData != null) {
                    obj.fillFrom(serverData, (Date) decode(o.opt("createdAt")), (Date) decode(o.opt("updatedAt")));
                }
                return obj;
            }
            if ("File".equals(type)) {
                AVFile f = new AVFile(o.optString("name", null), o.isNull("url") ? null : o.optString("url", null));
                f.objectId = o.isNull("objectId") ? null : o.optString("objectId", null);
                return f;
            }
            if ("Bytes".equals(type)) {
                return android.util.Base64.decode(o.optString("base64", ""), android.util.Base64.NO_WRAP);
            }
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                map.put(k, decode(o.opt(k)));
            }
            return map;
        }
        return j;
    }

    static AVObject newObject(String className) {
        if (USER_CLASS.equals(className)) {
            return new AVUser();
        }
        return new AVObject(className);
    }

    /** A stored row as an object of its class, data and times filled in. */
    static AVObject fromRow(String className, JSONObject row) {
        AVObject obj = newObject(className);
        obj.objectId = row.optString("objectId", null);
        obj.fillFrom(row, (Date) decode(row.opt("createdAt")), (Date) decode(row.opt("updatedAt")));
        return obj;
    }

    static boolean isReserved(String key) {
        return "objectId".equals(key) || "createdAt".equals(key) || "updatedAt".equals(key);
    }

    // ---------------------------------------------------------------- save / fetch / delete

    /** Saves every object (and unsaved objects they point at) in one write: all or nothing. */
    static void saveAll(List<? extends AVObject> objects) throws AVException {
        List<AVObject> done = new ArrayList<AVObject>();
        Map<AVObject, String> ids = new IdentityHashMap<AVObject, String>();
        Map<AVObject, JSONObject> rows = new IdentityHashMap<AVObject, JSONObject>();
        synchronized (LOCK) {
            Db db = Db.load();
            for (AVObject obj : objects) {
                if (obj != null) {
                    apply(db, obj, ids, rows, done);
                }
            }
            db.write();
        }
        for (AVObject obj : done) {
            String id = ids.get(obj);
            if (id != null) {
                obj.objectId = id;
            }
            obj.afterSave(rows.get(obj));
        }
    }

    private static void apply(Db db, AVObject obj, Map<AVObject, String> ids, Map<AVObject, JSONObject> rows,
                              List<AVObject> done) throws AVException {
        if (rows.containsKey(obj) || ids.containsKey(obj)) {
            return;
        }
        try {
            JSONObject row;
            Date now = db.nextTime();
            if (obj.getObjectId() == null) {
                String id = newId();
                ids.put(obj, id);
                // objects this one points at are created first, so the pointers carry their ids
                List<AVObject> nested = new ArrayList<AVObject>();
                for (Object v : obj.data.values()) {
                    collectUnsaved(v, nested);
                }
                for (AVObject n : nested) {
                    if (n != obj) {
                        apply(db, n, ids, rows, done);
                    }
                }
                row = new JSONObject();
                row.put("objectId", id);
                row.put("createdAt", encodeDate(now));
                row.put("updatedAt", encodeDate(now));
                for (Map.Entry<String, Object> e : obj.data.entrySet()) {
                    if (!isReserved(e.getKey()) && e.getValue() != null) {
                        row.put(e.getKey(), encode(e.getValue(), 0, ids));
                    }
                }
                check(db, obj.getClassName(), row);
                db.rows(obj.getClassName()).put(row);
            } else {
                JSONObject stored = db.find(obj.getClassName(), obj.getObjectId());
                if (stored == null) {
                    throw new AVException(AVException.OBJECT_NOT_FOUND, "Object not found: " + obj.getClassName() + " " + obj.getObjectId());
                }
                List<AVObject> nested = new ArrayList<AVObject>();
                for (Object[] op : obj.ops.values()) {
                    if ("set".equals(op[0])) {
                        collectUnsaved(op[1], nested);
                    }
                }
                for (AVObject n : nested) {
                    if (n != obj) {
                        apply(db, n, ids, rows, done);
                    }
                }
                row = new JSONObject(stored.toString());
                for (Map.Entry<String, Object[]> e : obj.ops.entrySet()) {
                    String key = e.getKey();
                    Object[] op = e.getValue();
                    if (isReserved(key)) {
                        continue;
                    }
                    if ("set".equals(op[0])) {
                        if (op[1] == null) {
                            row.remove(key);
                        } else {
                            row.put(key, encode(op[1], 0, ids));
                        }
                    } else if ("inc".equals(op[0])) {
                        row.put(key, add(row.opt(key), (Number) op[1]));
                    } else if ("del".equals(op[0])) {
                        row.remove(key);
                    }
                }
                row.put("updatedAt", encodeDate(now));
                check(db, obj.getClassName(), row);
                // replace the stored row in place, keeping its position
                Iterator<String> keys = new ArrayList<String>(toKeyList(stored)).iterator();
                while (keys.hasNext()) {
                    stored.remove(keys.next());
                }
                for (String k : toKeyList(row)) {
                    stored.put(k, row.get(k));
                }
                row = stored;
            }
            rows.put(obj, row);
            done.add(obj);
        } catch (JSONException e) {
            throw new AVException(AVException.INVALID_JSON, e.getMessage());
        }
    }

    static List<String> toKeyList(JSONObject o) {
        List<String> list = new ArrayList<String>();
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

    private static void collectUnsaved(Object v, List<AVObject> out) {
        if (v instanceof AVObject) {
            AVObject o = (AVObject) v;
            if (o.getObjectId() == null && !out.contains(o)) {
                out.add(o);
            }
        } else if (v instanceof Collection) {
            for (Object item : (Collection<?>) v) {
                collectUnsaved(item, out);
            }
        } else if (v instanceof Map) {
            for (Object item : ((Map<?, ?>) v).values()) {
                collectUnsaved(item, out);
            }
        }
    }

    private static Object add(Object current, Number amount) {
        double cur = current instanceof Number ? ((Number) current).doubleValue() : 0;
        boolean integral = (current == null || current == JSONObject.NULL || current instanceof Integer || current instanceof Long)
                && (amount instanceof Integer || amount instanceof Long || amount instanceof Short || amount instanceof Byte);
        if (integral) {
            long base = current instanceof Number ? ((Number) current).longValue() : 0L;
            return base + amount.longValue();
        }
        return cur + amount.doubleValue();
    }

    /** The server's own rules: unique user names and unique mobile numbers on _User. */
    private static void check(Db db, String className, JSONObject row) throws AVException {
        // Only the user name and the mobile number are checked here, while the LeanCloud server
        // also rejects an email that another _User already has.
        if (!USER_CLASS.equals(className)) {
            return;
        }
        String id = row.optString("objectId", null);
        String phone = row.isNull("mobilePhoneNumber") ? "" : row.optString("mobilePhoneNumber", "");
        String username = row.isNull("username") ? "" : row.optString("username", "");
        JSONArray users = db.rows(USER_CLASS);
        for (int i = 0; i < users.length(); i++) {
            JSONObject other = users.optJSONObject(i);
            if (other == null || other.optString("objectId", "").equals(id)) {
                continue;
            }
            if (phone.length() > 0 && phone.equals(other.optString("mobilePhoneNumber", null))) {
                throw new AVException(AVException.USER_MOBILEPHONE_NUMBER_TAKEN, "Mobile phone number has already been taken.");
            }
            if (username.length() > 0 && username.equals(other.optString("username", null))) {
                throw new AVException(AVException.USERNAME_TAKEN, "Username has already been taken.");
            }
        }
    }

    static void fetch(AVObject obj) throws AVException {
        if (obj.getObjectId() == null) {
            throw new AVException(AVException.MISSING_OBJECT_ID, "Missing object id.");
        }
        JSONObject row;
        synchronized (LOCK) {
            row = Db.load().find(obj.getClassName(), obj.getObjectId());
        }
        if (row == null) {
            throw new AVException(AVException.OBJECT_NOT_FOUND, "Object not found: " + obj.getClassName() + " " + obj.getObjectId());
        }
        obj.data.clear();
        obj.ops.clear();
        obj.fillFrom(row, (Date) decode(row.opt("createdAt")), (Date) decode(row.opt("updatedAt")));
        AVUser.onUserChanged(obj);
    }

    static void deleteAll(Collection<? extends AVObject> objects) throws AVException {
        synchronized (LOCK) {
            Db db = Db.load();
            for (AVObject obj : objects) {
                if (obj.getObjectId() == null) {
                    throw new AVException(AVException.MISSING_OBJECT_ID, "Missing object id.");
                }
                db.remove(obj.getClassName(), obj.getObjectId());
            }
            db.write();
        }
    }

    // ---------------------------------------------------------------- main thread

    private static Handler handler;

    /** Runs r on the main thread, after the current call returns (as the SDK's callbacks do). */
    static void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            r.run();
            return;
        }
        synchronized (LocalStore.class) {
            if (handler == null || handler.getLooper() != main) {
                handler = new Handler(main);
            }
        }
        handler.post(r);
    }

    interface Call<T> {
        T run() throws AVException;
    }

    interface Done<T> {
        void done(T result, AVException e);
    }

    /** The SDK's *InBackground form: runs the call now and hands its result or error to done on the main thread. */
    static <T> void inBackground(Call<T> call, final Done<T> done) {
        T result = null;
        AVException error = null;
        try {
            // The call runs to its end on the caller's thread and blocks it, including the file
            // read and write, unlike the SDK's InBackground methods, which do their work off the
            // calling thread. Only the delivery to done is deferred through post.
            result = call.run();
        } catch (AVException e) {
            error = e;
        }
        final T value = result;
        final AVException failure = error;
        post(new Runnable() {
            @Override
            public void run() {
                done.done(value, failure);
            }
        });
    }

    // ---------------------------------------------------------------- current user (app data)

    static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    static String readCurrentUser(Application app) {
        if (app == null) {
            return null;
        }
        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sp.getString(PREFS_KEY, null);
    }

    static void writeCurrentUser(Application app, AVUser user) {
        if (app == null) {
            return;
        }
        SharedPreferences.Editor ed = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (user == null) {
            ed.remove(PREFS_KEY);
        } else {
            ed.putString(PREFS_KEY, user.toString());
        }
        ed.commit();
    }

    static int deep() {
        return DEEP;
    }
}
