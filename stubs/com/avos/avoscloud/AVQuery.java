// Stand-in for com.avos.avoscloud.AVQuery (LeanCloud SDK): a query over one class of the local store
// (LocalStore): equal / not equal / greater / less / in / exists / matchesQuery conditions, or(...)
// of queries, ordering (also by createdAt/updatedAt), include (also dotted, e.g. "post.user"),
// skip and limit (default 100, at most 1000), count, get, and delete of the matches.
// Callbacks of the ...InBackground calls run on the main thread.
package com.avos.avoscloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AVQuery<T extends AVObject> {
    private final String className;
    private final List<Object[]> conditions = new ArrayList<Object[]>(); // {key, op, value}
    private List<AVQuery<?>> orQueries;
    private final List<Object[]> order = new ArrayList<Object[]>(); // {key, Boolean ascending}
    private final List<String> includes = new ArrayList<String>();
    private int skip = 0;
    private int limit = -1;

    public AVQuery(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    // ---------------------------------------------------------------- conditions

    private AVQuery<T> where(String key, String op, Object value) {
        conditions.add(new Object[]{key, op, value});
        return this;
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        return where(key, "eq", LocalStore.encode(value, 0, null));
    }

    public AVQuery<T> whereNotEqualTo(String key, Object value) {
        return where(key, "ne", LocalStore.encode(value, 0, null));
    }

    public AVQuery<T> whereGreaterThan(String key, Object value) {
        return where(key, "gt", LocalStore.encode(value, 0, null));
    }


    public AVQuery<T> whereLessThan(String key, Object value) {
        return where(key, "lt", LocalStore.encode(value, 0, null));
    }

    public AVQuery<T> whereLessThanOrEqualTo(String key, Object value) {
        return where(key, "lte", LocalStore.encode(value, 0, null));
    }







    /** The pointer in key must point at an object that query matches. */
    public AVQuery<T> whereMatchesQuery(String key, AVQuery<?> query) {
        return where(key, "matchesQuery", query);
    }


    /** Rows that match any of the queries (all of one class); further conditions are ANDed. */
    public static <T extends AVObject> AVQuery<T> or(List<AVQuery<T>> queries) {
        if (queries == null || queries.isEmpty()) {
            throw new IllegalArgumentException("Can't take an or of an empty list of queries");
        }
        String cls = queries.get(0).getClassName();
        for (AVQuery<T> q : queries) {
            if (!cls.equals(q.getClassName())) {
                throw new IllegalArgumentException("All queries must be for the same class");
            }
        }
        AVQuery<T> result = new AVQuery<T>(cls);
        result.orQueries = new ArrayList<AVQuery<?>>(queries);
        return result;
    }

    // ---------------------------------------------------------------- order, include, paging

    public AVQuery<T> orderByAscending(String key) {
        order.clear();
        return addAscendingOrder(key);
    }

    public AVQuery<T> orderByDescending(String key) {
        order.clear();
        return addDescendingOrder(key);
    }

    public AVQuery<T> addAscendingOrder(String key) {
        order.add(new Object[]{key, Boolean.TRUE});
        return this;
    }

    public AVQuery<T> addDescendingOrder(String key) {
        order.add(new Object[]{key, Boolean.FALSE});
        return this;
    }

    public AVQuery<T> include(String key) {
        includes.add(key);
        return this;
    }

    public AVQuery<T> skip(int skip) {
        this.skip = Math.max(0, skip);
        return this;
    }


    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }


    // ---------------------------------------------------------------- running

    private List<JSONObject> matchingRows(LocalStore.Db db) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray rows = db.classes.optJSONArray(className);
        if (rows == null) {
            return out;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && matches(row, db)) {
                out.add(row);
            }
        }
        return out;
    }

    private List<JSONObject> pageRows(LocalStore.Db db) {
        List<JSONObject> rows = matchingRows(db);
        if (!order.isEmpty()) {
            Collections.sort(rows, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    for (Object[] o : order) {
                        String key = (String) o[0];
                        int c = sortCompare(norm(a.opt(key)), norm(b.opt(key)));
                        if (c != 0) {
                            return (Boolean) o[1] ? c : -c;
                        }
                    }
                    return 0;
                }
            });
        }
        int max = limit < 0 ? 100 : Math.min(limit, 1000);
        int from = Math.min(skip, rows.size());
        int to = Math.min(rows.size(), from + max);
        return new ArrayList<JSONObject>(rows.subList(from, to));
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws AVException {
        List<T> result = new ArrayList<T>();
        synchronized (LocalStore.LOCK) {
            LocalStore.Db db = LocalStore.Db.load();
            for (JSONObject row : pageRows(db)) {
                AVObject obj = LocalStore.fromRow(className, row);
                for (String path : includes) {
                    resolve(obj, path.split("\\."), 0, db);
                }
                result.add((T) obj);
            }
        }
        return result;
    }

    public void findInBackground(final FindCallback<T> callback) {
        LocalStore.inBackground(() -> find(), (result, e) -> {
            if (callback != null) {
                callback.done(result, e);
            }
        });
    }

    public T getFirst() throws AVException {
        int oldLimit = limit;
        limit = 1;
        try {
            List<T> list = find();
            return list.isEmpty() ? null : list.get(0);
        } finally {
            limit = oldLimit;
        }
    }


    /** The object of this class with that id (conditions are not applied), includes resolved. */
    @SuppressWarnings("unchecked")
    public T get(String objectId) throws AVException {
        synchronized (LocalStore.LOCK) {
            LocalStore.Db db = LocalStore.Db.load();
            JSONObject row = db.find(className, objectId);
            if (row == null) {
                throw new AVException(AVException.OBJECT_NOT_FOUND, "Object not found: " + className + " " + objectId);
            }
            AVObject obj = LocalStore.fromRow(className, row);
            for (String path : includes) {
                resolve(obj, path.split("\\."), 0, db);
            }
            return (T) obj;
        }
    }

    public void getInBackground(String objectId, final GetCallback<T> callback) {
        LocalStore.inBackground(() -> get(objectId), (result, e) -> {
            if (callback != null) {
                callback.done(result, e);
            }
        });
    }

    /** Number of matching rows (skip and limit do not apply). */
    public int count() throws AVException {
        synchronized (LocalStore.LOCK) {
            return matchingRows(LocalStore.Db.load()).size();
        }
    }

    public void countInBackground(final CountCallback callback) {
        LocalStore.inBackground(() -> count(), (result, e) -> {
            if (callback != null) {
                callback.done(result == null ? 0 : result, e);
            }
        });
    }

    /** Deletes the rows find() would return. */
    public void deleteAll() throws AVException {
        synchronized (LocalStore.LOCK) {
            LocalStore.Db db = LocalStore.Db.load();
            for (JSONObject row : pageRows(db)) {
                db.remove(className, row.optString("objectId"));
            }
            db.write();
        }
    }

    public void deleteAllInBackground(final DeleteCallback callback) {
        LocalStore.inBackground(() -> {
            deleteAll();
            return null;
        }, (none, e) -> {
            if (callback != null) {
                callback.done(e);
            }
        });
    }

    // ---------------------------------------------------------------- matching

    boolean matches(JSONObject row, LocalStore.Db db) {
        for (Object[] c : conditions) {
            if (!matchOne(row, (String) c[0], (String) c[1], c[2], db)) {
                return false;
            }
        }
        if (orQueries != null) {
            for (AVQuery<?> q : orQueries) {
                if (q.matches(row, db)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static boolean matchOne(JSONObject row, String key, String op, Object value, LocalStore.Db db) {
        Object field = row.has(key) ? row.opt(key) : null;
        if (field == JSONObject.NULL) {
            field = null;
        }
        switch (op) {
            case "eq":
                return equalOrContains(field, value);
            case "ne":
                return !equalOrContains(field, value);
            case "gt":
            case "lt":
            case "lte": {
                Integer c = compare(norm(field), norm(value));
                if (c == null) {
                    return false;
                }
                if ("gt".equals(op)) {
                    return c > 0;
                }
                if ("lt".equals(op)) {
                    return c < 0;
                }
                return c <= 0;
            }
            case "matchesQuery":
                return pointsAtMatch(field, (AVQuery<?>) value, db);
            default:
                return false;
        }
    }

    private static boolean pointsAtMatch(Object field, AVQuery<?> inner, LocalStore.Db db) {
        if (field instanceof JSONArray) {
            JSONArray a = (JSONArray) field;
            for (int i = 0; i < a.length(); i++) {
                if (pointsAtMatch(a.opt(i), inner, db)) {
                    return true;
                }
            }
            return false;
        }
        if (!(field instanceof JSONObject) || !"Pointer".equals(((JSONObject) field).optString("__type"))) {
            return false;
        }
        JSONObject p = (JSONObject) field;
        if (!inner.getClassName().equals(p.optString("className"))) {
            return false;
        }
        JSONObject target = db.find(p.optString("className"), p.optString("objectId", null));
        return target != null && inner.matches(target, db);
    }

    private static boolean equalOrContains(Object field, Object value) {
        Object v = value == JSONObject.NULL ? null : value;
        if (field instanceof JSONArray && !(v instanceof JSONArray)) {
            JSONArray a = (JSONArray) field;
            for (int i = 0; i < a.length(); i++) {
                if (same(norm(a.opt(i)), norm(v))) {
                    return true;
                }
            }
            return false;
        }
        if (field instanceof JSONArray) {
            return field.toString().equals(v.toString());
        }
        return same(norm(field), norm(v));
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b);
    }

    /** A value in JSON form as something comparable: Double (numbers, dates), String, Boolean. */
    static Object norm(Object v) {
        if (v == null || v == JSONObject.NULL) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof String || v instanceof Boolean) {
            return v;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            String type = o.optString("__type", "");
            if ("Date".equals(type)) {
                java.util.Date d = LocalStore.parseDate(o.optString("iso", null));
                return d == null ? null : (double) d.getTime();
            }
            if ("Pointer".equals(type)) {
                return "\u0000pointer:" + o.optString("className") + ":" + (o.isNull("objectId") ? "" : o.optString("objectId"));
            }
            if ("File".equals(type)) {
                return o.optString("url", o.optString("name"));
            }
        }
        return String.valueOf(v);
    }

    private static Integer compare(Object a, Object b) {
        if (a instanceof Double && b instanceof Double) {
            return ((Double) a).compareTo((Double) b);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return null;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return 1;
        }
        if (v instanceof Double) {
            return 2;
        }
        return 3;
    }

    private static int sortCompare(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return ra < rb ? -1 : 1;
        }
        Integer c = compare(a, b);
        return c == null ? 0 : c;
    }

    // ---------------------------------------------------------------- include

    private static void resolve(Object value, String[] path, int i, LocalStore.Db db) {
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                resolve(item, path, i, db);
            }
            return;
        }
        if (!(value instanceof AVObject) || i >= path.length) {
            return;
        }
        Object child = ((AVObject) value).data.get(path[i]);
        fill(child, db);
        if (i + 1 < path.length) {
            resolve(child, path, i + 1, db);
        }
    }

    private static void fill(Object child, LocalStore.Db db) {
        if (child instanceof List) {
            for (Object item : (List<?>) child) {
                fill(item, db);
            }
            return;
        }
        if (child instanceof AVObject) {
            AVObject o = (AVObject) child;
            if (!o.dataAvailable) {
                JSONObject row = db.find(o.getClassName(), o.getObjectId());
                if (row != null) {
                    o.fillFrom(row, (java.util.Date) LocalStore.decode(row.opt("createdAt")),
                            (java.util.Date) LocalStore.decode(row.opt("updatedAt")));
                }
            }
        }
    }
}
