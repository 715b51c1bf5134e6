/*
 * Static helpers for the app. They resolve an institution's full name from the stored config and
 * build per-institution property keys from it, and they cache the user's layout choice over stored
 * preferences. Further helpers check permissions and connectivity, encrypt with AES, serialize
 * objects and format exception messages. Two static maps, one for resolved names and one for the
 * layout, are created on first use and kept for the life of the process. getInstitutionName feeds
 * institutionSuffix and the icon-module lookups, so an unresolved name sends those to their
 * unsuffixed keys.
 */
package com.renrilor.south.florida.mobile.campuslife;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.c.a.courses.PlistDict;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.InstitutionsScreen;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailConfig;
import com.renrilor.south.florida.mobile.campuslife.tasks.ConfigLoadTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Util {

    public static boolean isDisabled(){
        return false;
    }

    // Looks up the full institution name for a display or full name, using the stored institution config
    public static String getInstitutionName(String institution) {
        if (institution == null) {
            return null;
        }

        if(institutionNameCache == null) {
            institutionNameCache = new HashMap<>();
        }

        // Only successful lookups are cached below, so an unknown name rescans the config on every
        // call.
        String ret = institutionNameCache.get(institution);

        if(ret != null) {
            return ret;
        }

        try {
            PlistDict pendingRequest = null;

            // The parsed config is kept in PushNotificationStateStore.pendingRequest, so the
            // stored string is parsed once while that field stays set. A blank stored value leaves
            // it null, and the method returns null.
            if(PushNotificationStateStore.pendingRequest == null) {
                String configStr = PushNotificationStateStore.getStoredValue("com.dub.app.institution_config");
                if(!CommonUtils.isBlank(configStr)) {
                    PlistDict configDict = ConfigLoadTask.parseConfig(configStr);
                    PushNotificationStateStore.pendingRequest = configDict;
                    pendingRequest = configDict;
                }
            } else {
                pendingRequest = PushNotificationStateStore.pendingRequest;
            }

            if(pendingRequest != null) {
            		
                // Copied into an ArrayList because the fixed-size list from Arrays.asList cannot
                // remove. Dropping InstitutionsScreen.configKeys leaves only institution entries
                // to scan.
                List<String> keys = new ArrayList<>(Arrays.asList(pendingRequest.getKeys()));

                for (String configKey : InstitutionsScreen.configKeys) {
                    if (keys.contains(configKey)) {
                        keys.remove(configKey);
                    }
                }

                String[] configKeys = keys.toArray(new String[keys.size()]);

                for (int i = 0; i < configKeys.length; i++) {
                    String key = configKeys[i];
                    PlistDict val = pendingRequest.getDict(key);

                    // Matches case-insensitively on displayName or fullName, with fullName falling
                    // back to displayName; an entry with displayName North and no fullName
                    // resolves "north" to "North". A null displayName throws, and the catch below
                    // turns that into a null result.
                    String shortName = val.getString("displayName");
                    String longName = val.getString("fullName");

                    if (CommonUtils.isBlank(longName)) {
                        longName = shortName;
                    }

                    if (shortName.equalsIgnoreCase(institution) || longName.equalsIgnoreCase(institution)) {
                        ret = longName;
                        break;
                    }
                }

                if (ret != null) {
                    institutionNameCache.put(institution, ret);
                }
            }
        } catch (Exception ex) {
            Log.d("getInstitutionName:",ex.getMessage());
        }

        return ret;
    }

    public static boolean shouldUseCustomTabs(Context context){
        // Never on tablets, and otherwise only when the ENABLE_CUSTOM_TABS_APP resource equals
        // CUSTOM_TABS_ENABLE, ignoring case.
        if(TabletHelper.isTablet(context)) return false;
        String ret = context.getString(R.string.ENABLE_CUSTOM_TABS_APP);
        if(CommonUtils.isBlank(ret) || !ret.equalsIgnoreCase("CUSTOM_TABS_ENABLE")) return false;
        else{
            return isCustomTabSupported(context);
        }
    }

    private static boolean isCustomTabSupported(Context context){
        try{
         // Takes the text before the first dot of the browser package's versionName as its major
         // version, so "52.0.2743" gives 52 and passes the 45 threshold. A missing package or a
         // non-numeric major version throws and yields false.
         String version =   context.getApplicationContext().getPackageManager().getPackageInfo("com.android.chrome", 0).versionName;
            String aVersion = "";
            if(version.contains(".")){
                aVersion = version.substring(0,version.indexOf('.'));
            }
            else{
                aVersion = version;
            }
          int versionCode = Integer.valueOf(aVersion);
            if(versionCode >= 45){
                return true;
            }
            else return false;
        }catch (Exception ex) {
            Log.i("CampusApp", "app/Util isCustomTabSupported exception:" + exceptionMessage(ex));
            return false;
        }
    }

    public static boolean hasEmailAccount() {
        EmailConfig config = new EmailConfig();

        return config.isConfigured() && !config.getSources().isEmpty();
    }

    public static boolean hasCalendarPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, both write and read calendar permissions are required; earlier
            // releases check write only.
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCallPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }


    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }

        return false;
    }

    public static Hashtable getDefaultLocalIconModules(String institution) {
        if(!CommonUtils.isBlank(institution)) {
            String institutionName = getInstitutionName(institution);
            // First tries the key with "_" plus the resolved name without spaces, so "North
            // Campus" adds "_NorthCampus". A blank institution, an unresolved name or an empty
            // table falls back to the unsuffixed key.
            String institutionNameInConfig = CommonUtils.isBlank(institutionName) ? "" : "_" + institutionName.replace(" ", "");
            Hashtable ret = PropertyStore.getInstance().getHashtable("com.dub.app.vanilla.default_local_icon_modules" + institutionNameInConfig);
            if(ret != null && ret.size() > 0) {
                return ret;
            }
        }
        return PropertyStore.getInstance().getHashtable("com.dub.app.vanilla.default_local_icon_modules");
    }

    public static Hashtable getLocalIconModules(String institution) {
        if(!CommonUtils.isBlank(institution)) {
            String institutionName = getInstitutionName(institution);
            String institutionNameInConfig = CommonUtils.isBlank(institutionName) ? "" : "_" + institutionName.replace(" ", "");
            Hashtable ret = PropertyStore.getInstance().getHashtable("com.dub.app.vanilla.local_icon_modules" + institutionNameInConfig);
            if(ret != null && ret.size() > 0) {
                return ret;
            }
        }

        return PropertyStore.getInstance().getHashtable("com.dub.app.vanilla.local_icon_modules");
    }

    private static Map<String, String> institutionNameCache;
    private static Map<String, String> layoutCache;

    public static void setUserLayout(Context context, String layout) {
        if(layoutCache == null) {
            layoutCache = new HashMap<>();
        }

        // The same derived key is used for storage and cache, which keeps the two in step.
        String key = CommonUtil.appendConfigName("com.dub.app.vanilla.app.design.layout.user");

        // Null clears both the stored preference and the cache; any other value is written to
        // both.
        if(layout == null) {
            PushNotificationStateStore.removePushPreference(context, key);

            layoutCache.remove(key);
        } else {
            PushNotificationStateStore.savePushPreference(context, key, layout);

            layoutCache.put(key, layout);
        }
    }

    public static String getUserLayout(Context context) {
        if(layoutCache == null) {
            layoutCache = new HashMap<>();
        }

        String key = CommonUtil.appendConfigName("com.dub.app.vanilla.app.design.layout.user");

        String layout = layoutCache.get(key);

        // On a cache miss, a stored value is read and sent back through setUserLayout to fill the
        // cache. A missing value is not cached, so each later call reads storage again.
        if(layout == null) {
            String storedLayout = PushNotificationStateStore.readPushPreference(context, key);

            if(storedLayout != null) {
                setUserLayout(context, storedLayout);
            }

            layout = storedLayout;
        }

        return layout;
    }

    public static String institutionSuffix(String institution) {
        String institutionName = getInstitutionName(institution);
        // Gives "" for a null or unresolved institution, otherwise "_" plus the full name with
        // spaces removed.
        String institutionNameInConfig = CommonUtils.isBlank(institutionName) ? "" : "_" + institutionName.replace(" ", "");

        return institutionNameInConfig;
    }

    /**
     * Shared by encrypt and decrypt; data can only be decrypted with the same vector bytes it was
     * encrypted with.
     */
    private static byte[] iv = {
            0, 0, 0, 0, 0, 0, 0, 0, //iv
            0, 0, 0, 0, 0, 0, 0, 0
    };

    public static byte[] encrypt(byte[] message, String key) {
        // key must be non-null, because getBytes runs outside the try. Its default-charset bytes
        // fill a 16-byte AES key: a 20-byte key keeps its first 16 bytes, and a 10-byte key is
        // followed by six zero bytes.
        byte[] rawKey = key.getBytes();
        byte[] rawVector = iv;

        byte[] ret = new byte[16];
        System.arraycopy(rawKey, 0, ret, 0, Math.min(rawKey.length, 16));

        rawKey = ret;

        if(rawKey.length < 16) {
            return null;
        }

        if(rawVector != null && rawVector.length != 16) {
            return null;
        }

        try {
            Cipher cipher;

            if (rawVector != null) {
                SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES/CBC/PKCS7Padding");
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                // PKCS7 padding rounds the output up to the next multiple of 16 bytes, so a 5-byte
                // message encrypts to 16 bytes and a 16-byte message to 32.
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(rawVector));
            } else {
                SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES/ECB/PKCS7Padding");
                cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            }
            return cipher.doFinal(message);
        } catch (Exception ex) {
            Log.i("CampusApp", "Util.encrypt exception:" + exceptionMessage(ex));
            return null;
        }
    }

    public static byte[] decrypt(byte[] encrypted, String key) {
        // Derives the key exactly as encrypt does, so reversing it needs the same key string and
        // default charset.
        byte[] rawKey = key.getBytes();
        byte[] rawVector = iv;

        byte[] ret = new byte[16];
        System.arraycopy(rawKey, 0, ret, 0, Math.min(rawKey.length, 16));

        rawKey = ret;

        if(rawKey.length < 16) {
            return null;
        }

        if(rawVector != null && rawVector.length != 16) {
            return null;
        }

        try {
            Cipher cipher;

            if (rawVector != null) {
                SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES/CBC/PKCS7Padding");
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(rawVector));
            } else {
                SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES/ECB/PKCS7Padding");
                cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            }
            // A wrong key or damaged input usually fails the padding check. That failure, like any
            // other exception, prints a stack trace and returns null.
            return cipher.doFinal(encrypted);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

        return activities.size() > 0;
    }
    
    private static byte[] toMessageBytes(Exception ex) {
        // Null gives an empty array. A null message falls back to the exception's class string,
        // encoded as UTF-8, and an encoding failure also gives an empty array.
        if(ex == null) {
            return new byte[0];
        }

        byte[] ret = null;
        try {
            String message = ex.getMessage();
            if(message == null) {
                message = ex.getClass().toString();
            }
            ret = message.getBytes("utf-8");
        } catch(Exception exOther) {
            exOther.printStackTrace();
        }

        if(ret == null) {
            ret = new byte[0];
        }

        return ret;
    }

    public static String exceptionMessage(Exception ex) {
        byte[] bytes = null;

        String string = null;
        try {
            bytes = toMessageBytes(ex);

            // Empty bytes, from a null exception or an empty message, leave string null so the
            // fixed fallback below applies; the method never returns null.
            if(bytes.length > 0) {
                string = new String(bytes, "utf-8");
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }

        if(string == null) {
            string = "deadbeef";
        }

        return string;
    }

    public static byte[] serialize(Object obj) {
        // Null in gives null out; any failure, such as a non-serializable object, is printed and
        // also returns null.
        if(obj == null) {
            return null;
        }

        byte[] ret = null;
        ObjectOutputStream oos = null;
        ByteArrayOutputStream bos = null;

        try {
            bos = new ByteArrayOutputStream(8*1024); //8KB buffer
            oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            // Flushing pushes ObjectOutputStream's buffered data into bos before the bytes are
            // copied out.
            oos.flush();

            ret = bos.toByteArray();
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            closeQuietly(bos);
            closeQuietly(oos);
        }

        return ret;
    }

    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] bytes) {
        T ret = null;

        if(bytes == null) {
            return ret;
        }

        ObjectInputStream ois = null;
        ByteArrayInputStream bais = null;

        try {
            bais = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bais);
            // The cast is unchecked because of erasure, so a wrong T shows up as
            // ClassCastException where the caller uses the result, not here. Read failures return
            // null.
            ret = (T)ois.readObject();
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            closeQuietly(ois);
            closeQuietly(bais);
        }

        return ret;
    }

    public static byte[] getBytes(String str, String charsetName) {
        // Rejects null data and a null or empty charset name; an unsupported charset falls back to
        // the platform default instead of failing.
        if (str == null) {
            throw new IllegalArgumentException("data may not be null");
        }

        if (charsetName == null || charsetName.length() == 0) {
            throw new IllegalArgumentException("charset may not be null or empty");
        }

        try {
            return str.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            return str.getBytes();
        }
    }

    public static int parseIntOr(String str, int default_) {
        // Null or empty text returns the default. Otherwise whitespace is trimmed, so " 42 " gives
        // 42, while "4x" is logged and returns the default.
        if(TextUtils.isEmpty(str)) {
            return default_;
        }

        int ret = default_;

        try {
            ret = Integer.parseInt(str.trim());
        } catch(Exception ex1) {
            Log.i("CampusApp", "Util.parseInt(" + str + ") exception: " + exceptionMessage(ex1));
        }

        return ret;
    }

    public static void closeQuietly(Closeable stream) {
        // Ignores null; only IOException from close is swallowed, so runtime exceptions still
        // propagate.
        if(stream == null) {
            return;
        }

        try {
            stream.close();
        } catch(IOException ex) {
            // it's fine to catch the IOException, we just want to close all streams
        }
    }
}
