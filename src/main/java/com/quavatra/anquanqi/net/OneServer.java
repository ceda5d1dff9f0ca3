/*
 * Fetches a daily title and image and stores them through RhythmUtil.saveTodayValue under the keys
 * "forward" and "img_url". getOne asks getOneIds for the newest id, builds the list URL from it,
 * and falls back to a fixed list URL when it gets "-1" or "0". It then reads the first
 * content_list item. download and downloadHistory instead stream a zip named by date and unpack
 * its entries into CommonData.ALBUM_PATH, with getDate supplying the yyyyMMdd name for download.
 * The fetching methods report string codes instead of throwing: "0" for success, "-1" for failure,
 * and "-2" from getOne only when no network is available.
 */
package com.quavatra.anquanqi.net;

import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.NetManager;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.XDns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 控制网络的连接
 */
public class OneServer {


    /**
     * Request URL for the id list; getOneIds takes the first element of its "data" array.
     */
    private static String ONE_IDS_URL = "http://v3.wufazhuce.com:8000/api/onelist/idlist/";
    /**
     * Fixed list URL that getOne requests when no usable id came back, so a failed id lookup still
     * leads to one content request.
     */
    private static String ONE_URL = "http://v3.wufazhuce.com:8000/api/onelist/4223/0";
    /**
     * Prefix that getOne completes as prefix + id + "/0"; for example, an id "X" gives prefix +
     * "X/0".
     */
    private static String ONE_LIST_URL = "http://v3.wufazhuce.com:8000/api/onelist/";
    /**
     * Base for the zip archives; both download methods append a yyyyMMdd string and ".zip".
     */
    private static final String zipUrl = "https://file.appfiles.example/";


    /**
     * 获取one_ids
     */
    private static String getOneIds() {
        // Returns the first id as a string. It returns "0" when the data array is empty, and "-1"
        // on a non-200 status, a missing "data" key or any exception. getOne treats "0" and "-1"
        // the same way.
        try {
            // Connect, write and read timeouts of 3 seconds with connection retries off, so an
            // unreachable host fails quickly. XDns(1500) is installed as the client's resolver.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3000, TimeUnit.MILLISECONDS)
                    .writeTimeout(3000, TimeUnit.MILLISECONDS)
                    .readTimeout(3000, TimeUnit.MILLISECONDS)
                    .dns(new XDns(1500))
                    .retryOnConnectionFailure(false)  //不开启自动重连
                    .build();
            Request request = new Request.Builder().get().url(ONE_IDS_URL).build();
            Response response = client.newCall(request).execute();
            // Only HTTP 200 is parsed; any other status falls through to "-1".
            if (response.code() == 200) {
                String json = response.body().string();
                final JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("data")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    if (jsonArray.length() > 0) {
                        return jsonArray.getString(0);
                    }
                    return "0";
                }
            }
            return "-1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-1";
    }


    /**
     * 得到one信息
     *
     * @return 0 获取数据成功
     * -1 获取数据失败
     * -2 网络错误
     */
    public static String getOne() {
        // Availability is checked first, so an offline device gets "-2" without either request
        // being attempted.
        if (NetManager.isNetworkAvailable(RhythmApp.applicationContext)) {
            try {
                String ids = getOneIds();
                String url;
                // Both failure codes from getOneIds select the fixed list URL; any other value is
                // spliced into the list prefix.
                if ("-1".equals(ids) || "0".equals(ids)) {
                    url = ONE_URL;
                } else {
                    url = ONE_LIST_URL + ids + "/0";
                }

                // Same fail-fast client settings as in getOneIds; a new client is built on every
                // call.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3000, TimeUnit.MILLISECONDS)
                        .writeTimeout(3000, TimeUnit.MILLISECONDS)
                        .readTimeout(3000, TimeUnit.MILLISECONDS)
                        .dns(new XDns(1500))
                        .retryOnConnectionFailure(false)  //不开启自动重连
                        .build();
                Request request = new Request.Builder().get().url(url).build();
                Response response = client.newCall(request).execute();
                if (response.code() == 200) {
                    String json = response.body().string();
                    final JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // Only element 0 of content_list is read. An empty array makes
                        // getJSONObject(0) throw, which reaches the catch and yields "-1". A
                        // "data" object without content_list still returns "0" and saves nothing.
                        if (data.has("content_list")) {
                            JSONArray jsonArray = data.getJSONArray("content_list");
                            String title = jsonArray.getJSONObject(0).getString("forward");//标题
                            String url_image = jsonArray.getJSONObject(0).getString("img_url");//图片
                            // download writes these same two keys, so whichever source ran last
                            // supplies the day's title and image.
                            RhythmUtil.saveTodayValue("forward", title);
                            RhythmUtil.saveTodayValue("img_url", url_image);
                        }
                        return "0";
                    }
                }
                return "-1";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "-1";
        } else {
            return "-2";
        }
    }

    /**
     * 下载one
     *
     * @param advance true 下载四天后的内容
     * @return 0 获取数据成功
     * -1 获取数据失败
     */
    public static String download(boolean advance) {
        // One 1 KB buffer is reused to copy every entry in the archive.
        int BUFFER_SIZE = 1024;
        byte[] buf = new byte[BUFFER_SIZE];
        try {
            // advance=false requests today's yyyyMMdd archive; advance=true requests the archive
            // dated four days later.
            String fileName = zipUrl + getDate(advance) + ".zip";
            URL url = new URL(fileName);
            URLConnection urlConnection = url.openConnection();
            // Entries are read directly from the connection stream, so the archive itself is never
            // stored before unpacking.
            ZipInputStream zipInputStream = new ZipInputStream(urlConnection.getInputStream());
            while (true) {
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                if (zipEntry == null) break;
                String entName = zipEntry.getName();
                if (!zipEntry.isDirectory()) {//不是目录的话，则新建文件
                    String entryPath = CommonData.ALBUM_PATH + entName;
                    // Each file is written under the hash code of its entry name, so subfolders
                    // are flattened. entryPath keeps the real name only for the extension test
                    // below.
                    String destFileName = CommonData.ALBUM_PATH + entName.hashCode();
                    File file = new File(destFileName);
                    file.createNewFile();
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    // Copies the current entry until read reports the end of that entry, not the
                    // end of the archive.
                    while (true) {
                        int len = zipInputStream.read(buf);
                        if (len > 0) {
                            fileOutputStream.write(buf, 0, len);
                        } else {
                            break;
                        }
                    }
                    if (entryPath.endsWith(".txt")) {
                        InputStreamReader is = new InputStreamReader(new FileInputStream(file), "gbk");
                        BufferedReader reader = new BufferedReader(is);
                        String line;
                        String msg = "";
                        while ((line = reader.readLine()) != null) {
                            msg += line;
                        }
                        RhythmUtil.saveTodayValue("forward", msg);
                    } else {
                        RhythmUtil.saveTodayValue("img_url", "file://" + destFileName);
                    }
                    fileOutputStream.close();
                } else {
                    // Directory entry names end in a slash, which is removed before the folder is
                    // created. isInsideAlbumPath keeps the folder within ALBUM_PATH.
                    String dirPath = entName.substring(0, entName.length() - 1);
                    File file = new File(CommonData.ALBUM_PATH + dirPath);
                    if (isInsideAlbumPath(file)) {
                        file.mkdirs();
                    }
                }
                // closeEntry skips any unread bytes so getNextEntry starts at the next entry
                // header.
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure partway through returns "-1", and entries already written stay on disk.
            return "-1";
        }
        return "0";
    }

    /**
     * 下载one
     *
     * @param date 要下载的日期
     * @return 0 获取数据成功
     * -1 获取数据失败
     */
    public static String downloadHistory(String date) {
        // Unpacks the same way as download but only writes files; nothing is saved through
        // RhythmUtil. The files can be found only by the hash code of their entry names.
        int BUFFER_SIZE = 1024;
        byte[] buf = new byte[BUFFER_SIZE];
        try {
            // date is used as given; archive names follow the yyyyMMdd form that getDate produces.
            String fileName = zipUrl + date + ".zip";
            URL url = new URL(fileName);
            URLConnection urlConnection = url.openConnection();
            ZipInputStream zipInputStream = new ZipInputStream(urlConnection.getInputStream());
            while (true) {
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                if (zipEntry == null) break;
                String entName = zipEntry.getName();

                if (!zipEntry.isDirectory()) {//不是目录的话，则新建文件
                    String destFileName = CommonData.ALBUM_PATH + entName.hashCode();
                    File file = new File(destFileName);
                    file.createNewFile();
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    while (true) {
                        int len = zipInputStream.read(buf);
                        if (len > 0) {
                            fileOutputStream.write(buf, 0, len);
                        } else {
                            break;
                        }
                    }
                    fileOutputStream.close();
                } else {
                    String dirPath = entName.substring(0, entName.length() - 1);
                    File file = new File(CommonData.ALBUM_PATH + dirPath);
                    if (isInsideAlbumPath(file)) {
                        file.mkdirs();
                    }
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
        return "0";
    }

    /**
     * Resolves both paths canonically, which removes ".." segments and follows links. It then
     * accepts the base itself or anything that starts with the base plus a separator. The added
     * separator stops a sibling folder such as album2 from matching a base named album.
     */
    private static boolean isInsideAlbumPath(File file) throws IOException {
        String base = new File(CommonData.ALBUM_PATH).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * A true argument moves four days ahead. 4*24*60*60*1000 = 345,600,000 ms, which
     * still fits in an int before it is added to the long time.
     */
    public static String getDate(boolean advance) {
        // Formats in the device's default time zone and locale. The fixed string after the catch
        // is returned only if formatting throws.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            if (advance)
                return dateFormat.format(System.currentTimeMillis() + 4 * 24 * 60 * 60 * 1000);
            else
                return dateFormat.format(System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "20170703";
    }
}
