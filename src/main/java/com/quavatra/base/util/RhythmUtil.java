/*
 * Wraps Android SharedPreferences in static helpers and adds unrelated formatting, hashing and
 * device utilities. Two preference files are opened lazily and cached in static fields: remdname,
 * named by defaultName, and remdname_today, under a fixed name with keys prefixed by the current
 * date. Every preference accessor needs BaseApplication.applicationContext set before its first
 * call. init swaps the main file name by dropping the cached handle, so the next accessor reopens
 * under the new name. Objects are stored by Java serialization as Base64 text.
 */
package com.quavatra.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Base64;

import com.quavatra.base.BaseApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RhythmUtil {

    public static final String DATE_TABLE_NAME     = "_date";
    public static final String HISTORY_TABLE_NAME  = "_history";

    /**
     * File name used whenever remdname is (re)opened; init replaces it.
     */
    private static String defaultName = "rhythm";

    /**
     * Null means not yet opened in this process; each accessor opens it on first use.
     */
    public static SharedPreferences remdname = null;
    public static SharedPreferences remdname_today = null;

    /**
     * A null or empty appName changes nothing; remdname_today is not affected by the new name.
     */
    public static void init(String appName) {
        if (!TextUtils.isEmpty(appName)) {
            remdname = null;
            defaultName = appName;
        }
    }

    /**
     * Writes use apply, so they reach the in-memory map at once and the disk asynchronously.
     */
    public static void saveValue(String key, String value) {
        if (remdname == null) {
            remdname = BaseApplication.applicationContext.getSharedPreferences(defaultName, Context.MODE_MULTI_PROCESS);
        }
        remdname.edit().putString(key, value).apply();
    }

    public static String getValue(String key) {
        if (remdname == null) {
            remdname = BaseApplication.applicationContext.getSharedPreferences(defaultName, Context.MODE_MULTI_PROCESS);
        }
        // A missing key yields an empty string rather than null.
        return remdname.getString(key, "");
    }

    public static String getValue(String key, String defValue) {
        if (remdname == null) {
            remdname = BaseApplication.applicationContext.getSharedPreferences(defaultName, Context.MODE_MULTI_PROCESS);
        }
        return remdname.getString(key, defValue);
    }

    public static void saveInt(String key, int value) {
        if (remdname == null) {
            remdname = BaseApplication.applicationContext.getSharedPreferences(defaultName, Context.MODE_MULTI_PROCESS);
        }
        remdname.edit().putInt(key, value).apply();
    }

    public static int getInt(String key) {
        if (remdname == null) {
            remdname = BaseApplication.applicationContext.getSharedPreferences(defaultName, Context.MODE_MULTI_PROCESS);
        }
        return remdname.getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        if (remdname == null) {
            remdname = BaseApplication.applicationContext.getSharedPreferences(defaultName, Context.MODE_MULTI_PROCESS);
        }
        return remdname.getInt(key, defValue);
    }

    public static void saveLong(String key, long value) {
        if (remdname == null) {
            remdname = BaseApplication.applicationContext.getSharedPreferences(defaultName, Context.MODE_MULTI_PROCESS);
        }
        remdname.edit().putLong(key, value).apply();
    }

    public static long getLong(String key) {
        if (remdname == null) {
            remdname = BaseApplication.applicationContext.getSharedPreferences(defaultName, Context.MODE_MULTI_PROCESS);
        }
        return remdname.getLong(key, 0);
    }

    public static void saveBoolean(String key, boolean value) {
        if (remdname == null) {
            remdname = BaseApplication.applicationContext.getSharedPreferences(defaultName, Context.MODE_MULTI_PROCESS);
        }
        remdname.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        if (remdname == null) {
            remdname = BaseApplication.applicationContext.getSharedPreferences(defaultName, Context.MODE_MULTI_PROCESS);
        }
        return remdname.getBoolean(key, false);
    }

    /**
     * 存入Object类型
     */
    public static void putObject(String key, Object object) {
        if (remdname == null) {
            remdname = BaseApplication.applicationContext.getSharedPreferences(defaultName, Context.MODE_MULTI_PROCESS);
        }
        // Serializes the object into memory and stores it as one Base64 string; a non-Serializable
        // object throws an IOException here, which is printed and leaves the key unwritten.
        SharedPreferences.Editor editor = remdname.edit();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            // Base64.DEFAULT may insert line breaks; getObject decodes with the same flag, so both
            // must change together.
            editor.putString(key, new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT)));
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
                if(oos != null)
                    oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取出Object类型数据
     */
    @SuppressWarnings("unchecked")
    public static <T>T getObject(String key, Class<T> cl) {
        if (remdname == null) {
            remdname = BaseApplication.applicationContext.getSharedPreferences(defaultName, Context.MODE_MULTI_PROCESS);
        }
        // A missing key, corrupt data or an unknown class all end in null; the two null returns
        // cover the missing key and the failed read.
        if (remdname.contains(key)) {
            String str = remdname.getString(key, null);
            byte[] bytes = Base64.decode(str, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(bais);
                // The cast is unchecked, so a stored object of another type only fails as a
                // ClassCastException where the caller assigns the result.
                return (T)ois.readObject();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    bais.close();
                    if (ois != null)
                        ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        return null;
    }

    public static void saveTodayValue(String key, String value) {
        if (remdname_today == null) {
            remdname_today = BaseApplication.applicationContext.getSharedPreferences("rhythm_today", Context.MODE_MULTI_PROCESS);
        }
        // Keys become "yyyy-MM-dd_key", so values from earlier days stay in the file but are no
        // longer found; clearToday removes them.
        remdname_today.edit().putString(getTodayFormat() + "_" + key, value).apply();
    }

    public static String getTodayValue(String key) {
        if (remdname_today == null) {
            remdname_today = BaseApplication.applicationContext.getSharedPreferences("rhythm_today", Context.MODE_MULTI_PROCESS);
        }
        return remdname_today.getString(getTodayFormat() + "_" + key, "");
    }

    public static String getTodayFormat() {
        try {
            // Uses the device's default time zone, so the prefix changes at local midnight.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            return sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String doubleFormat(double value) {
        if (value == 0) {
            return "0.00";
        } else {
            // Always two decimals with at least one integer digit, e.g. 3.456 gives "3.46" and 0.5
            // gives "0.50".
            return new DecimalFormat("#0.00").format(value);
        }
    }

    public static String floatFormat(float value) {
        if (value == 0) {
            return "0.00";
        } else {
            return new DecimalFormat("#0.00").format(value);
        }
    }

    /**
     * Trims trailing zeros from the two-decimal form: 3.0 becomes "3.00" then "3", 2.5 becomes
     * "2.50" then "2.5", 1.23 stays "1.23".
     */
    public static String floatFormatEx(float value) {
        if (value == 0) {
            return "0";
        } else {
            String result = new DecimalFormat("#0.00").format(value);
            if (result.endsWith(".00")) {
                return result.substring(0, result.length() - 3);
            }
            if (result.endsWith("0")) {
                return result.substring(0, result.length() - 1);
            }
            return result;
        }
    }

    public static void startAPP(Activity context, String appPackageName){
        try{
            // Returns null when the package has no launchable activity; startActivity then throws
            // and the catch shows the toast.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
            context.startActivity(intent);
        }catch(Exception e){
            ToastTool.showToast("应用未安装");
        }
    }

    public static final boolean isApkInstalled(Context context, String packageName) {
        // The flag also matches packages removed while their data was kept; only
        // NameNotFoundException means absent.
        try {context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getMD5(String text){
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // The text is upper-cased first, so "abc" and "ABC" give the same digest; getBytes
            // uses the platform default charset.
            byte[] result = messageDigest.digest(text.toUpperCase().getBytes());
            StringBuffer sb = new StringBuffer();
            for (byte b : result) {
                // Masking maps negative bytes to 0..255 and the zero pad keeps two digits per
                // byte, e.g. 0x0a gives "0a", so the result is 32 hex characters.
                int number = b & 0xff;
                String str = Integer.toHexString(number);
                if (str.length() == 1) {
                    sb.append("0");
                }
                sb.append(str);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isMobileNO(String mobiles) {
        if(mobiles == null || mobiles.isEmpty()){
            return false;
        }
        // The length check rejects early; the regex then needs a leading 1 followed by ten digits.
        if(mobiles.length()!=11){
            return false;
        }
        Pattern regex = Pattern.compile("1\\d{10}");
        Matcher matcher = regex.matcher(mobiles);
        return matcher.matches();
    }

    public static String getMacAddress(Context context) {
        final String def = "000000000000";
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = (wifi == null) ? null : wifi.getConnectionInfo();
            // Colons are stripped, e.g. "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; no manager, no
            // info or an empty address gives def.
            return (info == null || TextUtils.isEmpty(info.getMacAddress())) ? def : (info.getMacAddress()).replace(":", "");
        }catch (Exception e){
            e.printStackTrace();
            return def;
        }
    }

    public static void clearToday() {
        // Only clears when the today file was already opened in this process; otherwise nothing is
        // removed.
        if (null != remdname_today ) {
            remdname_today.edit().clear().apply();
        }
    }

    /** * 格式化单位 * @param size */
    public static String getFormatSize(double size) {
        // Divides by 1024 until the value drops below 1 and labels that step, e.g. 500 gives
        // "500.00K" and 2048 gives kiloByte 2, megaByte about 0.002, so "2.00M".
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            // Building the BigDecimal from the double's string form keeps its printed decimal
            // value; HALF_UP then rounds to two places.
            return new BigDecimal(size + "").setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "K";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            return new BigDecimal(kiloByte + "").setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return new BigDecimal(megaByte + "").setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
        }
        return new BigDecimal(gigaByte + "").setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }

    public static String unicodeToCn(String code) {
        String[] strs = code.split("\\\\u");//因为java里边\是转义字符，需要两个\\才代表他本身
        String string = "";
        for (int i = 1; i < strs.length; i++) {
            // Each whole piece is parsed as hex, so any trailing non-hex text throws
            // NumberFormatException.
            string += (char) Integer.valueOf(strs[i], 16).intValue();
        }
        return string;
    }

    public static void remove(String key, String nextchapter) {
        if (remdname == null) {
            remdname = BaseApplication.applicationContext.getSharedPreferences(defaultName, Context.MODE_MULTI_PROCESS);
        }
        // Iterates the map from getAll while removing; each matching key is removed by its own
        // apply.
        Map<String, ?> infoMap = remdname.getAll();
        for(Map.Entry<String, ?> entry : infoMap.entrySet()){
            // Removes every key containing key as a substring unless it also contains nextchapter,
            // e.g. key "book1" with nextchapter "ch5" removes "book1_ch4" but keeps "book1_ch5".
            if(entry.getKey().contains(key) && !entry.getKey().contains(nextchapter)){
                remdname.edit().remove(entry.getKey()).apply();
            }
        }
    }
}
