/*
 * Loads a JSON config in the background that links platform names and numeric share types to
 * package-name lists, and types to app names. The JSON comes from an asset copied into the app's
 * files directory on first run, and from that copy on later runs. Results go into three static
 * maps that the lookup methods read. Lookups made before the load thread finishes, or with unknown
 * keys, return null.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class PackageTable {

    private static final String TAG = "PackageTable";
    private static final String CONFIG_FILE_NAME = "share_compat_config.json";

    private static Map<String, List<String>>    sPlatformMap = new HashMap<>();
    private static SparseArray<List<String>>    sTypeMap = new SparseArray<List<String>>();
    private static SparseArray<String>          sAppNameMap = new SparseArray<String>();

    static void init(final Context context) {
        UniSdkUtils.i(TAG, "init");
        // Parsing runs off the calling thread, so init returns before any map is filled.
        new Thread() {
            @Override
            public void run() {
                File file = new File(context.getFilesDir(), CONFIG_FILE_NAME);
                // On any read failure this is an empty string, and new JSONObject("") then throws,
                // which the catch below absorbs, leaving all maps empty.
                String content = copyAndReadAssets(context, CONFIG_FILE_NAME, file.getPath());
                List<String> pkgSet;
                UniSdkUtils.i(TAG, "content="+content);
                try{
                    JSONObject jsonObject = new JSONObject(content);
                    Iterator<String>it = jsonObject.keys();
                    while (it.hasNext())
                    {
                        String platformName=it.next();
                        // If a value is not an object or lacks packages or types, the null
                        // dereference that follows throws, and the catch ends parsing with earlier
                        // entries already stored.
                        JSONObject o=jsonObject.optJSONObject(platformName);
                        String appName = o.optString("name");
                        JSONArray  pkgNames=o.optJSONArray("packages");
                        // One list per platform, shared by reference between sPlatformMap and
                        // every type of that platform.
                        pkgSet=new LinkedList<String>();
                        for(int i=0;i!=pkgNames.length(); i++)
                        {
                            pkgSet.add(pkgNames.optString(i));
                        }
                        JSONArray types = o.optJSONArray("types");
                        for (int j=0;j!=types.length(); j++)
                        {
                            // optInt gives 0 for a non-numeric entry, so such an entry is stored
                            // under type 0.
                            int t=types.optInt(j);
                             // If two platforms list the same type, the platform handled later
                             // replaces the earlier one's packages and name for that type.
                             sTypeMap.put(t, pkgSet);
                            sAppNameMap.put(t, appName);
                        }
                        // Keys are stored as written, but getPackageSet lowercases its query, so a
                        // key like "Facebook" in the file can never be found.
                        sPlatformMap.put(platformName, pkgSet);
                    }
                    UniSdkUtils.i(TAG, String.valueOf(sPlatformMap));
                    UniSdkUtils.i(TAG, String.valueOf(sTypeMap));
                    UniSdkUtils.i(TAG, String.valueOf(sAppNameMap));
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }.start();
    }

    static List<String> getPackageSet(String platform){
        // Null or empty input returns null without touching the map.
        return TextUtils.isEmpty(platform) ? null : sPlatformMap.get(platform.toLowerCase());
    }

    static List<String> getPackageSet(int type){
        // SparseArray.get returns null for a type that was never loaded.
        return sTypeMap.get(type);
    }

    static String getAppName(int type){
        return sAppNameMap.get(type);
    }

    /**
     * Returns the bytes read, decoded as text. After an exception it returns whatever was read
     * before the failure, often an empty string.
     */
    private static  String copyAndReadAssets(Context context, String filename, String abs_path){
        InputStream myInput = null;
        OutputStream myOutput = null;
        ByteArrayOutputStream result=new ByteArrayOutputStream();
        try{
            File file = new File(abs_path);
            // The copy is made only once, so a later run reads the stored file even if the bundled
            // asset has changed.
            if (!file.exists()){
                myInput = context.getAssets().open(filename);
                // The result is only logged, because FileOutputStream creates the file anyway.
                boolean rs = file.createNewFile();
                Log.d(TAG, "createNewFile result=" + rs);
                myOutput = new FileOutputStream(file);
            }else {
                myInput = new FileInputStream(file);
            }
            byte[] buffer = new byte[1024];
            int length = myInput.read(buffer);
            // read returns -1 at end of stream, and with a non-empty buffer it never returns 0
            // before that.
            while (length>0) {
                // The bytes are decoded once at the end, so a multi-byte character split across
                // chunks stays whole.
                result.write(buffer, 0, length);
                if (myOutput != null) {
                    myOutput.write(buffer,0,length);
                }
                length = myInput.read(buffer);
            }
            if (myOutput != null) {
                myOutput.flush();
            }
        }catch (FileNotFoundException e) {
            // Raised when the asset is absent. In that case no file was created, so the result is
            // empty.
            Log.w(TAG, ""+e);
        } catch (IOException e) {
            Log.w(TAG, ""+e);
            // A copy cut short is removed, so the next start copies the asset again.
            if (myOutput != null) {
                new File(abs_path).delete();
            }
        }finally {
            try{
                if (myInput != null) {
                    myInput.close();
                }
                if (myOutput != null) {
                    myOutput.close();
                }
            }catch (IOException e) {
                Log.w(TAG, "close: "+e);
            }
        }
        // toString decodes with the platform default charset.
        return result.toString();
    }
}
