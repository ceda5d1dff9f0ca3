// Stand-in for com.avos.avoscloud.AVObject (LeanCloud SDK): one row of a class in the local store
// (LocalStore), with generated objectId/createdAt/updatedAt, pointers to other objects, increments,
// saves, fetches and deletes. Callbacks of the ...InBackground calls run on the main thread.
// toString() and parseAVObject(String) round-trip an object; it is Parcelable through that form.
package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AVObject implements Parcelable {
    String className;
    String objectId;
    Date createdAt;
    Date updatedAt;
    // current values (decoded: String, Number, Boolean, Date, AVObject, AVFile, List, Map)
    final Map<String, Object> data = new LinkedHashMap<String, Object>();
    // changes not yet saved: key -> {"set", value} | {"inc", Number} | {"del"}
    final Map<String, Object[]> ops = new LinkedHashMap<String, Object[]>();
    private boolean fetchWhenSave;
    boolean dataAvailable;

    public AVObject() {
        this("AVObject");
    }

    public AVObject(String className) {
        this.className = className;
        this.dataAvailable = true;
    }

    public static AVObject createWithoutData(String className, String objectId) {
        AVObject obj = LocalStore.newObject(className);
        obj.objectId = objectId;
        obj.dataAvailable = false;
        return obj;
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public boolean isDataAvailable() {
        return dataAvailable || createdAt != null || !data.isEmpty();
    }

    // ---------------------------------------------------------------- values

    public void put(String key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (value == null) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
        ops.put(key, new Object[]{"set", value});
    }

    public void remove(String key) {
        data.remove(key);
        ops.put(key, new Object[]{"del"});
    }

    public void increment(String key) {
        increment(key, 1);
    }

    public void increment(String key, Number amount) {
        Object cur = data.get(key);
        Number next;
        boolean integral = !(amount instanceof Double || amount instanceof Float)
                && !(cur instanceof Double || cur instanceof Float);
        if (integral) {
            next = (cur instanceof Number ? ((Number) cur).longValue() : 0L) + amount.longValue();
        } else {
            next = (cur instanceof Number ? ((Number) cur).doubleValue() : 0d) + amount.doubleValue();
        }
        data.put(key, next);
        Object[] op = ops.get(key);
        if (op != null && "set".equals(op[0])) {
            ops.put(key, new Object[]{"set", next});
        } else if (op != null && "inc".equals(op[0])) {
            Number before = (Number) op[1];
            Number sum = integral ? (Number) (before.longValue() + amount.longValue()) : (Number) (before.doubleValue() + amount.doubleValue());
            ops.put(key, new Object[]{"inc", sum});
        } else {
            ops.put(key, new Object[]{"inc", amount});
        }
    }

    public Object get(String key) {
        if ("objectId".equals(key)) {
            return objectId;
        }
        if ("createdAt".equals(key)) {
            return createdAt;
        }
        if ("updatedAt".equals(key)) {
            return updatedAt;
        }
        return data.get(key);
    }

    public boolean containsKey(String key) {
        return data.containsKey(key);
    }

    public boolean has(String key) {
        return containsKey(key);
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(data.keySet());
    }

    public String getString(String key) {
        Object v = get(key);
        return v instanceof String ? (String) v : null;
    }

    public int getInt(String key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public long getLong(String key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }



    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v instanceof Date ? (Date) v : null;
    }

    public List getList(String key) {
        Object v = get(key);
        return v instanceof List ? (List) v : null;
    }

    public Map<String, Object> getMap(String key) {
        Object v = get(key);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends AVObject> T getAVObject(String key) {
        Object v = get(key);
        return v instanceof AVObject ? (T) v : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends AVUser> T getAVUser(String key) {
        Object v = get(key);
        return v instanceof AVUser ? (T) v : null;
    }


    // ---------------------------------------------------------------- save

    public void setFetchWhenSave(boolean fetchWhenSave) {
        this.fetchWhenSave = fetchWhenSave;
    }


    public void save() throws AVException {
        List<AVObject> one = new ArrayList<AVObject>();
        one.add(this);
        // Writes only to the on-device LocalStore, unlike the LeanCloud SDK, which sends the save
        // to the LeanCloud server over the network.
        LocalStore.saveAll(one);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        LocalStore.inBackground(() -> {
            save();
            return null;
        }, (none, e) -> {
            if (callback != null) {
                callback.done(e);
            }
        });
    }

    public static void saveAll(Collection<? extends AVObject> objects) throws AVException {
        LocalStore.saveAll(new ArrayList<AVObject>(objects));
    }

    public static void saveAllInBackground(Collection<? extends AVObject> objects) {
        saveAllInBackground(objects, null);
    }

    public static void saveAllInBackground(Collection<? extends AVObject> objects, final SaveCallback callback) {
        LocalStore.inBackground(() -> {
            saveAll(objects);
            return null;
        }, (none, e) -> {
            if (callback != null) {
                callback.done(e);
            }
        });
    }

    /** After a successful save: the row's times, and with fetchWhenSave the stored values of the changed keys. */
    void afterSave(JSONObject row) {
        if (row != null) {
            objectId = row.optString("objectId", objectId);
            createdAt = (Date) LocalStore.decode(row.opt("createdAt"));
            updatedAt = (Date) LocalStore.decode(row.opt("updatedAt"));
            if (fetchWhenSave) {
                for (String key : ops.keySet()) {
                    Object v = LocalStore.decode(row.opt(key));
                    if (v == null) {
                        data.remove(key);
                    } else {
                        data.put(key, v);
                    }
                }
            }
        }
        ops.clear();
        dataAvailable = true;
        AVUser.onUserChanged(this);
    }

    // ---------------------------------------------------------------- fetch / delete

    public AVObject fetch() throws AVException {
        // Reads the values back from LocalStore, unlike the LeanCloud SDK, which fetches them from
        // the LeanCloud server.
        LocalStore.fetch(this);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends AVObject> void fetchInBackground(final GetCallback<T> callback) {
        final T self = (T) this;
        LocalStore.inBackground(() -> fetch(), (result, e) -> {
            if (callback != null) {
                callback.done(e == null ? self : null, e);
            }
        });
    }

    public void delete() throws AVException {
        List<AVObject> one = new ArrayList<AVObject>();
        one.add(this);
        // Removes the row from LocalStore only, unlike the LeanCloud SDK, which deletes the object
        // on the LeanCloud server.
        LocalStore.deleteAll(one);
    }

    public void deleteInBackground() {
        deleteInBackground(null);
    }

    public void deleteInBackground(final DeleteCallback callback) {
        LocalStore.inBackground(() -> {
            delete();
            return null;
        }, (none, e) -> {
            if (callback != null) {
                callback.done(e);
            }
        });
    }

    public static void deleteAll(Collection<? extends AVObject> objects) throws AVException {
        LocalStore.deleteAll(objects);
    }

    public static void deleteAllInBackground(Collection<? extends AVObject> objects, final DeleteCallback callback) {
        LocalStore.inBackground(() -> {
            deleteAll(objects);
            return null;
        }, (none, e) -> {
            if (callback != null) {
                callback.done(e);
            }
        });
    }

    // ---------------------------------------------------------------- text form

    /** Fills data and times from a stored row or a serverData object (values in JSON form). */
    void fillFrom(JSONObject values, Date created, Date updated) {
        for (String key : LocalStore.toKeyList(values)) {
            if (LocalStore.isReserved(key)) {
                continue;
            }
            Object v = LocalStore.decode(values.opt(key));
            if (v != null) {
                data.put(key, v);
            }
        }
        if (created != null) {
            createdAt = created;
        }
        if (updated != null) {
            updatedAt = updated;
        }
        dataAvailable = true;
    }

    JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("className", className);
            o.put("objectId", objectId == null ? JSONObject.NULL : objectId);
            if (createdAt != null) {
                o.put("createdAt", LocalStore.formatDate(createdAt));
            }
            if (updatedAt != null) {
                o.put("updatedAt", LocalStore.formatDate(updatedAt));
            }
            o.put("serverData", LocalStore.encodeMap(data, LocalStore.deep(), null));
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /** Reads back the form toString() writes. */
    public static AVObject parseAVObject(String str) throws Exception {
        JSONObject o = new JSONObject(str);
        AVObject obj = LocalStore.newObject(o.optString("className", "AVObject"));
        obj.objectId = o.isNull("objectId") ? null : o.optString("objectId", null);
        JSONObject serverData = o.optJSONObject("serverData");
        obj.fillFrom(serverData == null ? new JSONObject() : serverData,
                LocalStore.parseDate(o.optString("createdAt", null)), LocalStore.parseDate(o.optString("updatedAt", null)));
        return obj;
    }

    // ---------------------------------------------------------------- Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    static AVObject fromParcel(Parcel in) {
        try {
            return parseAVObject(in.readString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static final Creator<AVObject> CREATOR = new Creator<AVObject>() {
        @Override
        public AVObject createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public AVObject[] newArray(int size) {
            return new AVObject[size];
        }
    };
}
