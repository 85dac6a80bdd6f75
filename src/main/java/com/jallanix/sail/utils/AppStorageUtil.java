/*
 * Persists app settings in a private SharedPreferences file and converts strategy lists to and
 * from flat string entries. The static get and set helpers all use the preferences handle opened
 * by init, so init must run before any of them. A strategy list is stored as a count under
 * KEY_STRATEGY_COUNT plus one delimited string per index, and strategyListLoad reads back exactly
 * that many. Text can also be XOR-transformed and written as comma-separated decimal bytes through
 * the encrypt and decrypt helpers.
 */
package com.jallanix.sail.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jallanix.sail.logger.ALog;
import com.jallanix.sail.strategymgr.AccessStrategy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AppStorageUtil {

    /**
     * Static and shared by every helper; it stays null until init builds the instance, so earlier
     * calls throw NullPointerException.
     */
    private static SharedPreferences sharedPreferences;

    private static final String TAG = "[LXHVPN]/StoreUtil";

    public static final String KEY_TOKEN = "KEY_TOKEN";
    public static final String KEY_TOKEN_EXPIRE = "KEY_EXPIRE";
    public static final String KEY_TOKEN_DURATION = "KEY_DURATION";
    public static final String KEY_ACCOUNT = "KEY_ACCOUNT";
    public static final String KEY_LONGITUDE = "KEY_LONGITUDE";
    public static final String KEY_LATITUDE = "KEY_LATITUDE";
    public static final String KEY_CONNECT_MODE = "KEY_CONNECT_MODE";
    public static final String KEY_REGION_ID = "KEY_REGION_ID";
    public static final String KEY_STRATEGY_COUNT = "KEY_STRATEGY_COUNT";
    public static final String KEY_STRATEGY_SEQ = "KEY_STRATEGY_SEQ_";

    private volatile static AppStorageUtil instance;

    private AppStorageUtil(Context context) {
        sharedPreferences = context.getSharedPreferences("Sail", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on a volatile field: only the first call opens the file, and later
     * calls return that instance and ignore their context.
     */
    public static AppStorageUtil init(Context context) {
        if (instance == null) {
            synchronized (AppStorageUtil.class) {
                if (instance == null) {
                    instance = new AppStorageUtil(context);
                }
            }
        }
        return instance;
    }

    /**
     * commit writes synchronously and its boolean result is discarded; the other setValue
     * overloads follow the same pattern.
     */
    public synchronized static void setValue(String key, String value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public synchronized static void setValue(String key, Integer value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public synchronized static void setValue(String key, Long value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    public synchronized static void setValue(String key, Boolean value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public synchronized static String getValue(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * The default is unboxed to an int, so a null default throws rather than being returned; the
     * Long and Boolean overloads behave the same way.
     */
    public synchronized static Integer getValue(String key, Integer defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public synchronized static Long getValue(String key, Long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    public synchronized static Boolean getValue(String key, Boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public synchronized static boolean clearAllValue() {
        return sharedPreferences.edit().clear().commit();
    }

    public synchronized static void clearValue(String key) {
        sharedPreferences.edit().remove(key).commit();
    }

    /**
     * Returns "" for null or empty input; otherwise it encodes UTF-8 bytes with enDeCrypt and
     * renders them as text with bytesToString.
     */
    public static String encryptString(String inStr) {

        String result = "";

        if (TextUtils.isEmpty(inStr)) {
            return "";
        }

        byte[] inData = inStr.getBytes(StandardCharsets.UTF_8);
        byte[] outData = enDeCrypt(inData);
        result = bytesToString(outData);

        return result;
    }

    /**
     * Reverses encryptString: it parses the byte text, applies the same XOR again, and decodes the
     * result as UTF-8.
     */
    public static String decryptString(String inStr) {

        String result = "";

        if (TextUtils.isEmpty(inStr)) {
            return "";
        }
        byte[] inData = stringToBytes(inStr);
        byte[] outData = enDeCrypt(inData);
        result = new String(outData, StandardCharsets.UTF_8);

        return result;
    }

    /**
     * Each signed byte becomes a zero-padded decimal followed by a comma, e.g. {64, -5} gives
     * "064,-05,", so the result always ends with a trailing comma.
     */
    public static String bytesToString(byte[] bytes) {
        String result = "";
        if (bytes == null) {
            return result;
        }
        for (int i = 0; i < bytes.length; i++) {
            result += String.format("%03d,", bytes[i]);
        }
        return result;
    }

    /**
     * Splitting "064,-05," gives ["064", "-05"], because split drops the trailing empty piece, and
     * Byte.valueOf reads each piece back as decimal. Each piece must be a number from -128 to 127,
     * or parsing throws NumberFormatException.
     */
    public static byte[] stringToBytes(String bytesStr) {
        byte[] result = null;

        if (null == bytesStr) {
            return null;
        }

        String bytes[] = bytesStr.split(",");
        if (bytes != null && bytes.length > 0) {
            result = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                result[i] = Byte.valueOf(bytes[i]);
            }
        }
        return result;
    }

    /**
     * Byte i is XORed with key[i % 16], so running the output through this method again returns
     * the input. For example, 65 at index 0 becomes 65 ^ 1 = 64.
     */
    public static byte[] enDeCrypt(byte[] bytes) {
        byte[] result = null;

        if (bytes == null) {
            return null;
        }

        int[] secretKey = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

        // XOR each byte with the key, cycling through the key
        int len = bytes.length;
        result = new byte[len];
        int keyIndex = 0;
        for (int i = 0; i < len; i++) {
            result[i] = (byte) (bytes[i] ^ secretKey[keyIndex++]);
            // Wraps the index after the seventeenth byte, so byte 16 uses the first key value
            // again.
            keyIndex %= secretKey.length;
        }

        return result;
    }

    /**
     * Rebuilds the list saved by strategyListStore, or returns a built-in default list when no
     * positive count is stored.
     */
    public static List<AccessStrategy> strategyListLoad() {
        List<AccessStrategy> strategyList = new ArrayList<>();
        int count = 0;
        String key = "";
        String value = "";
        count = getValue(KEY_STRATEGY_COUNT, Integer.valueOf(0));
        if (count <= 0) {
            AccessStrategy strategy1 = new AccessStrategy("mainLandInOffice", "https://connect-api-prod.service.example/user/strategies/mainLandInOffice", "mainLand", "InOffice", "中国大陆", "MainLand");
            AccessStrategy strategy2 = new AccessStrategy("mainLandOutOffice", "https://connect-api-prod.service.example/user/strategies/mainLandOutOffice", "mainLand", "OutOffice", "中国大陆", "MainLand");

            AccessStrategy strategy3 = new AccessStrategy("abroadInOffice", "https://connect-api-prod.service.example/user/strategies/abroadInOffice", "abroad", "InOffice", "其它区域", "Abroad");
            AccessStrategy strategy4 = new AccessStrategy("abroadOutOffice", "https://connect-api-prod.service.example/user/strategies/abroadOutOffice", "abroad", "OutOffice", "其它区域", "Abroad");

            // The default order puts the two abroad entries before the two mainLand entries.
            strategyList.add(strategy3);
            strategyList.add(strategy4);
            strategyList.add(strategy1);
            strategyList.add(strategy2);
            ALog.getInstance().d(TAG, "<strategyListLoad> fail to read cached, use default list!");
            return strategyList;
        }
        for (int i = 0; i < count; i++) {
            key = KEY_STRATEGY_SEQ + String.valueOf(i);
            value = getValue(key, "");
            // A missing index is skipped, so the result can be shorter than count.
            if (TextUtils.isEmpty(value)) {
                ALog.getInstance().e(TAG, "<strategyListLoad> fail to get value, key=" + key);
                continue;
            }
            // Fields containing ";;;;" shift the split. A trailing empty field is dropped by
            // split, which leaves only five parts, so that entry is skipped.
            String[] valSplits = value.split(";;;;");
            if (valSplits.length < 6) {
                ALog.getInstance().e(TAG, "<strategyListLoad> fail to split value, value=" + value);
                continue;
            }
            strategyList.add(new AccessStrategy(valSplits[0], valSplits[1], valSplits[2], valSplits[3], valSplits[4], valSplits[5]));
            ALog.getInstance().d(TAG, "<strategyListLoad> strategyId=" + valSplits[0] + ", url=" + valSplits[1] + ", regionId=" + valSplits[2]
                    + ", officeId=" + valSplits[3] + ", descZhcn=" + valSplits[4] + ", descZhus=" + valSplits[5]);
        }
        ALog.getInstance().d(TAG, "<strategyListLoad> done, count=" + strategyList.size());
        return strategyList;
    }

    /**
     * Storing an empty list sets the count to 0, which makes the next load fall back to the
     * defaults. Entries at indexes beyond the new count remain in the file but are never read,
     * because load stops at count.
     */
    public static void strategyListStore(final List<AccessStrategy> strategyList) {
        int count = strategyList.size();
        String key = "";
        String value = "";

        // The count is written before the entries, and each entry goes through its own commit.
        setValue(KEY_STRATEGY_COUNT, Integer.valueOf(count));
        if (count <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            AccessStrategy strategy = strategyList.get(i);
            key = KEY_STRATEGY_SEQ + String.valueOf(i);
            // Six fields are joined in the order strategyListLoad expects: id, URL, region,
            // office, and the two descriptions.
            value = strategy.getStrategyId() + ";;;;" + strategy.getSubscribedUrl() + ";;;;" + strategy.getRegionId() + ";;;;"
                    + strategy.getOfficeId() + ";;;;" + strategy.getDescriptionZhcn() + ";;;;" + strategy.getDescriptionZhus();
            setValue(key, value);
        }
        ALog.getInstance().d(TAG, "<strategyListStore> done, count=" + strategyList.size());
    }
}
