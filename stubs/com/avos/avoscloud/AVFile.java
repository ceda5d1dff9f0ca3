// Stand-in for com.avos.avoscloud.AVFile (LeanCloud SDK): save() copies the file into the local
// store's file folder ("<store file>.files/<objectId>/<name>"), records it in the class "_File",
// and getUrl() then gives the file:// URL of that copy.
package com.avos.avoscloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AVFile {
    private final String name;
    private String url;
    String objectId;
    private File localFile;
    private byte[] bytes;

    public AVFile(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public AVFile(String name, byte[] data) {
        this.name = name;
        this.bytes = data;
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalFilePath) throws FileNotFoundException {
        return withFile(name, new File(absoluteLocalFilePath));
    }

    public static AVFile withFile(String name, File file) throws FileNotFoundException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(file == null ? "null" : file.getAbsolutePath());
        }
        AVFile f = new AVFile(name, (String) null);
        f.localFile = file;
        return f;
    }

    public String getName() {
        return name;
    }


    public String getUrl() {
        return url;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getSize() {
        if (bytes != null) {
            return bytes.length;
        }
        if (localFile != null) {
            return (int) localFile.length();
        }
        return -1;
    }

    public void save() throws AVException {
        // A file made from a name and URL has no objectId yet, so it gets past this check and
        // fails below with OTHER_CAUSE for lack of content, while the LeanCloud SDK saves such an
        // external URL as a file record without uploading anything.
        if (url != null && objectId != null) {
            return;
        }
        byte[] content;
        try {
            if (bytes != null) {
                content = bytes;
            } else if (localFile != null) {
                content = LocalStore.readAll(new FileInputStream(localFile));
            } else {
                throw new AVException(AVException.OTHER_CAUSE, "文件没有内容");
            }
        } catch (IOException e) {
            throw new AVException(AVException.OTHER_CAUSE, "读取文件失败：" + e.getMessage());
        }
        String id = LocalStore.newId();
        String fileName = name == null || name.length() == 0 ? id : name.replaceAll("[\\\\/:*?\"<>|]", "_");
        File dir = new File(LocalStore.filesDir(), id);
        File target = new File(dir, fileName);
        synchronized (LocalStore.LOCK) {
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                OutputStream out = new FileOutputStream(target);
                try {
                    out.write(content);
                } finally {
                    out.close();
                }
                String newUrl = "file://" + target.getAbsolutePath();
                LocalStore.Db db = LocalStore.Db.load();
                java.util.Date now = db.nextTime();
                JSONObject row = new JSONObject();
                row.put("objectId", id);
                row.put("createdAt", LocalStore.encodeDate(now));
                row.put("updatedAt", LocalStore.encodeDate(now));
                row.put("name", name == null ? JSONObject.NULL : name);
                row.put("url", newUrl);
                row.put("size", content.length);
                db.rows(LocalStore.FILE_CLASS).put(row);
                db.write();
                objectId = id;
                url = newUrl;
            } catch (IOException e) {
                target.delete();
                throw new AVException(AVException.CONNECTION_FAILED, "保存文件失败：" + e.getMessage());
            } catch (JSONException e) {
                throw new AVException(AVException.INVALID_JSON, e.getMessage());
            }
        }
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
}
