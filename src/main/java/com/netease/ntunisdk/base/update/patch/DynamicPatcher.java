/*
 * Checks a remote service for dex files for the "base" component, for each locally recorded
 * library channel and for "extras", and downloads each matching entry. Each download has its size
 * and signature checked, is moved into a given directory and is recorded in the
 * "unisdk_dynamic_info" preferences. checkAndDownload drives the flow: it loads recorded patch
 * names and hashes into a static set, queries each component and filters entries through
 * shouldUpdate. It then calls downloadAndVerify and, on success, preloadDex. shouldUpdate reads
 * that set and refills a second static set, so both hold meaning only inside a checkAndDownload
 * run, while validateDexFiles later re-checks every recorded file.
 */
package com.netease.ntunisdk.base.update.patch;

import android.text.TextUtils;
import android.util.Base64;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.update.common.LogReporter;
import com.netease.ntunisdk.base.update.common.SpHelper;
import com.netease.ntunisdk.base.update.common.UpdateHttp;
import com.netease.ntunisdk.base.utils.Crypto;
import com.netease.ntunisdk.base.utils.HashUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; everything lives in the two static sets and the preferences store.
 */
final class DynamicPatcher {

    /**
     * Stored file names and hash strings of every recorded patch, rebuilt at the start of each
     * checkAndDownload. Downloads made later in the same run are written to preferences but not
     * added here.
     */
    private static Set<String> appliedPatches;
    /**
     * Union of comma-separated targeting values from game_id, package_name, app_ver and mobile_ver
     * of the entry being checked; replaced on each shouldUpdate call that gets past the
     * probability step.
     */
    private static Set<String> paramSet;

    /**
     * Returns 1 if at least one entry was downloaded and verified, else 0, including when game_id
     * or channel is missing locally. Each of the three query stages catches its own exceptions, so
     * a failure in one stage does not stop the later ones.
     */
    static int checkAndDownload(File dexDir) {
        String gameId = SpHelper.getString("unisdk_dynamic_info", "game_id", "");
        String channel = SpHelper.getString("unisdk_dynamic_info", "channel", "");
        if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(channel)) {
            UniSdkUtils.w("UniBaseUpdater", "local gameId or channel not found.");
            return 0;
        }
        // channel holds several library channels separated by ";", each queried on its own below.
        String[] libChls = channel.split(";");
        SpHelper.load("unisdk_dynamic_info");
        appliedPatches = new HashSet<>();
        // File name and hash go into the same set, so either one matching an incoming entry is
        // enough to skip it.
        int cnt = SpHelper.getInt("unisdk_dynamic_info", "KEY_PATCH_DEX_CNT", 0);
        for (int i = 0; i != cnt; ++i) {
            appliedPatches.add(new File(SpHelper.getString("unisdk_dynamic_info", "KEY_PATCH_DEX_" + i, "")).getName());
            appliedPatches.add(SpHelper.getString("unisdk_dynamic_info", "KEY_PATCH_DEX_" + i + "_hash_value", ""));
        }

        int result = 0;
        try {
            String mainVer = SpHelper.getString("unisdk_dynamic_info", "unibase_ver", "");
            String subVer = SpHelper.getString("unisdk_dynamic_info", "unibase_sub_ver", "");
            // The query sends only the main version, but matching uses the full "main(sub)" form:
            // main 2.1 and sub 5 give "2.1(5)", which must equal the entry's unisdk_ver.
            JSONObject resp = RemoteApi.query("base", mainVer);
            UniSdkUtils.d("UniBaseUpdater", "base resp: " + resp);
            // The response is either an object with a data array of entries or a single entry
            // itself; both paths run the same checks.
            if (resp.has("data")) {
                UniSdkUtils.d("UniBaseUpdater", "remote json has data array");
                JSONArray jsonArray = resp.getJSONArray("data");
                for(int i = 0; jsonArray != null && i != jsonArray.length(); ++i) {
                    JSONObject remoteObj = jsonArray.getJSONObject(i);
                    // Only the first matching entry is taken; the break ends the scan.
                    if (shouldUpdate(remoteObj, mainVer + "(" + subVer + ")", false)) {
                        LogReporter.logStep("unisdk_dynamic_info", "match_patch_info", remoteObj.getString("name"), remoteObj.getString("download_url"));
                        int downloadingResult = downloadAndVerify(remoteObj, dexDir);
                        if (downloadingResult > 0) {
                            preloadDex(remoteObj, dexDir);
                        }
                        // result is still 0 here, so this sets it to the base outcome; later
                        // stages can only raise it.
                        result = Math.max(0, downloadingResult);
                        break;
                    }
                }
            } else {
                UniSdkUtils.d("UniBaseUpdater", "remote json has no data array, single obj");
                if (shouldUpdate(resp, mainVer + "(" + subVer + ")", false)) {
                    LogReporter.logStep("unisdk_dynamic_info", "match_patch_info", resp.getString("name"), resp.getString("download_url"));
                    int downloadingResult = downloadAndVerify(resp, dexDir);
                    if (downloadingResult > 0) {
                        preloadDex(resp, dexDir);
                    }
                    result = Math.max(0, downloadingResult);
                }
            }
        } catch (Exception e) {
            UniSdkUtils.w("UniBaseUpdater", "checkAndDownload-1." + "req base: " + e);
        }

        for (String libChl : libChls) {
            try {
                String verName = SpHelper.getKeyedString("unisdk_dynamic_info", libChl, "unisdk_ver", "");
                // Stored versions look like "name(build)"; the query sends the part before "(", so
                // "3.4(12)" queries "3.4" while shouldUpdate compares against the whole "3.4(12)".
                int pos = verName.indexOf("(");
                JSONObject resp = RemoteApi.query(libChl, pos < 0 ? verName : verName.substring(0, pos));

                UniSdkUtils.d("UniBaseUpdater", libChl + " resp: " + resp);
                if (resp.has("data")) {
                    UniSdkUtils.d("UniBaseUpdater", "remote json has data array");
                    JSONArray jsonArray = resp.getJSONArray("data");
                    for(int i = 0; jsonArray != null && i != jsonArray.length(); ++i) {
                        JSONObject remoteObj = jsonArray.getJSONObject(i);
                        if (shouldUpdate(remoteObj, verName, false)) {
                            LogReporter.logStep("unisdk_dynamic_info", "match_patch_info", remoteObj.getString("name"), remoteObj.getString("download_url"));
                            int downloadingResult = downloadAndVerify(remoteObj, dexDir);
                            if (downloadingResult > 0) {
                                preloadDex(remoteObj, dexDir);
                            }
                            // Math.max keeps a success from any earlier stage or channel.
                            result = Math.max(result, downloadingResult);
                            break;
                        }
                    }
                } else {
                    UniSdkUtils.d("UniBaseUpdater", "remote json has no data array, single obj");
                    if (shouldUpdate(resp, verName, false)) {
                        LogReporter.logStep("unisdk_dynamic_info", "match_patch_info", resp.getString("name"), resp.getString("download_url"));
                        int downloadingResult = downloadAndVerify(resp, dexDir);
                        if (downloadingResult > 0) {
                            preloadDex(resp, dexDir);
                        }
                        result = Math.max(result, downloadingResult);
                    }
                }
            } catch (Exception e) {
                UniSdkUtils.w("UniBaseUpdater", "checkAndDownload-2." + "req " + libChl + ": " + e);
            }
        }

        // Extras use a fixed version string rather than a stored one.
        String extrasVersion = "1.0";
        try {
            JSONObject resp = RemoteApi.query("extras", extrasVersion);

            UniSdkUtils.d("UniBaseUpdater", "extras resp: " + resp);
            // Unlike the other stages, extras require a data array; getJSONArray throws when it is
            // absent and the catch below logs it.
            JSONArray jsonArray = resp.getJSONArray("data");
            if (jsonArray != null) {
                // No break here: every matching extras entry is downloaded.
                for(int i = 0; i != jsonArray.length(); ++i) {
                    JSONObject remoteObj = jsonArray.getJSONObject(i);
                    // chlStrict true adds the per-channel last-hash check in shouldUpdate.
                    if (shouldUpdate(remoteObj, extrasVersion, true)) {
                        LogReporter.logStep("unisdk_dynamic_info", "match_patch_info", remoteObj.getString("name"), remoteObj.getString("download_url"));
                        int downloadingResult = downloadAndVerify(remoteObj, dexDir);
                        if (downloadingResult > 0) {
                            preloadDex(remoteObj, dexDir);
                        }
                        result = Math.max(result, downloadingResult);
                    }
                }
            }
        } catch (Exception e) {
            UniSdkUtils.w("UniBaseUpdater", "checkAndDownload-3." + "req extras: " + e);
        }
        return result;
    }

    /**
     * Applies filters in order and returns false at the first that fails: required fields, exact
     * version match, Base64-decodable hash_value, probability, targeting lists, already-recorded
     * name or hash, and for chlStrict the last hash stored for the entry's channel. JSON lookups
     * outside the inner try blocks throw to the caller.
     */
    private static boolean shouldUpdate(JSONObject remoteObj, String wholeVer, boolean chlStrict) throws JSONException {
        // 非空检查
        if (remoteObj == null || wholeVer == null) {
            UniSdkUtils.w("UniBaseUpdater", "null remoteObj or null wholeVer");
            return false;
        }

        // 参数个数检查
        if (!remoteObj.has("unisdk_ver")
                || !remoteObj.has("name")
                || !remoteObj.has("channel")
                || !remoteObj.has("hash_value")
                || !remoteObj.has("size")
                || !remoteObj.has("download_url")) {
            UniSdkUtils.w("UniBaseUpdater", "miss param in remoteObj");
            return false;
        }
        String unisdkVer = remoteObj.getString("unisdk_ver");
        // A patch is built for one library version; an entry for any other version is not for
        // the local library.
        if (!unisdkVer.equals(wholeVer)) {
            UniSdkUtils.d("UniBaseUpdater", "versions differ");
            return false;
        }

        // 有效性检查
        byte[] hashValue = null;
        // The decoded bytes are not used further; this step only rejects a hash_value that Base64
        // cannot decode.
        try {
            hashValue = Base64.decode(remoteObj.getString("hash_value"), Base64.DEFAULT);
        } catch (Exception e) {
            UniSdkUtils.w("UniBaseUpdater", "hash value invalid format: " + e);
        }
        if (hashValue == null) {
            return false;
        }

        // 概率检查
        if (remoteObj.has("probability")) {
            String targetProb = remoteObj.getString("probability");
            int myRandom = SpHelper.getInt("unisdk_dynamic_info", "probability", 100);
            // The local value defaults to 100. An entry passes when its probability is "*" or
            // "100", or is at least the local value: target "30" is rejected with local 45 and
            // accepted with local 20. With no stored local value any target below 100 is rejected;
            // a non-numeric target is logged and the entry stays eligible.
            if (!"*".equals(targetProb) && !"100".equals(targetProb)) {
                try {
                    if (Integer.parseInt(targetProb) < myRandom) {
                        UniSdkUtils.d("UniBaseUpdater", "beat by probability");
                        return false;
                    }
                } catch (Exception e) {
                    UniSdkUtils.d("UniBaseUpdater", "probability: " + e);
                }
            }
        }

        // 参数检查
        paramSet = new HashSet<>();

        try {
            if (remoteObj.has("game_id")) {
                addParams(remoteObj.getString("game_id"));
            }
            if (remoteObj.has("package_name")) {
                addParams(remoteObj.getString("package_name"));
            }
            if (remoteObj.has("app_ver")) {
                addParams(remoteObj.getString("app_ver"));
            }
            if (remoteObj.has("mobile_ver")) {
                addParams(remoteObj.getString("mobile_ver"));
            }
        } catch (JSONException e) {
            UniSdkUtils.w("UniBaseUpdater", "getParamSet: " + e);
        }

        if (remoteObj.has("game_id")) {
            String remoteGameIds = remoteObj.getString("game_id");
            // A missing local value defaults to "0", which only matches if "0" is listed.
            String localGameId = SpHelper.getString("unisdk_dynamic_info", "game_id", "0");
            if (!"*".equals(remoteGameIds) && !paramSet.contains(localGameId)) {
                UniSdkUtils.d("UniBaseUpdater", "not in game_id list");
                return false;
            }
        }
        if (remoteObj.has("app_ver")) {
            String remoteAppVer = remoteObj.getString("app_ver");
            // app_ver is stored as an int and compared as its decimal string.
            String localAppVer = String.valueOf(SpHelper.getInt("unisdk_dynamic_info", "app_ver", 0));
            if (!"*".equals(remoteAppVer) && !paramSet.contains(localAppVer)) {
                UniSdkUtils.d("UniBaseUpdater", "not in app_ver list");
                return false;
            }
        }
        if (remoteObj.has("package_name")) {
            String remotePkgName = remoteObj.getString("package_name");
            String localPkgName = SpHelper.getString("unisdk_dynamic_info", "package_name", "0");
            if (!"*".equals(remotePkgName) && !paramSet.contains(localPkgName)) {
                UniSdkUtils.d("UniBaseUpdater", "not in package_name list");
                return false;
            }
        }
        // udid and mac are not split into the set; they pass when the local value is a substring
        // of the remote string, e.g. remote "aa,bb" with local "bb".
        if (remoteObj.has("udid")) {
            String remoteUdid = remoteObj.getString("udid");
            String localUdid = SpHelper.getString("unisdk_dynamic_info", "udid", "0");
            if (!"*".equals(remoteUdid) && !remoteUdid.contains(localUdid)) {
                UniSdkUtils.d("UniBaseUpdater", "not in udid list");
                return false;
            }
        }
        if (remoteObj.has("mac")) {
            String remoteMac = remoteObj.getString("mac");
            String localMac = SpHelper.getString("unisdk_dynamic_info", "mac", "0");
            if (!"*".equals(remoteMac) && !remoteMac.contains(localMac)) {
                UniSdkUtils.d("UniBaseUpdater", "not in mac list");
                return false;
            }
        }
        if (remoteObj.has("mobile_ver")) {
            String remoteMobileVerList = remoteObj.getString("mobile_ver");
            String mobileVer = SpHelper.getString("unisdk_dynamic_info", "mobile_ver", "0");
            if (!"*".equals(remoteMobileVerList) && !paramSet.contains(mobileVer)) {
                UniSdkUtils.d("UniBaseUpdater", "not in mobile_ver list");
                return false;
            }
        }

        // 避免全量包重复下载，补丁重复应用
        if (appliedPatches.contains(remoteObj.getString("name"))) {
            UniSdkUtils.d("UniBaseUpdater", "already has the same patch name");
            return false;
        }
        if (appliedPatches.contains(remoteObj.getString("hash_value"))) {
            UniSdkUtils.d("UniBaseUpdater", "already has the same patch hash value");
            return false;
        }

        // 额外文件，避免重复下载
        if (chlStrict) {
            // Compares with the hash downloadAndVerify last recorded for this channel, so an
            // extras file with unchanged content is not fetched again even under a new name.
            String lastDownloadHash = SpHelper.getKeyedString("unisdk_dynamic_info", remoteObj.getString("channel"), "hash_value", "");
            if (remoteObj.getString("hash_value").equals(lastDownloadHash)) {
                UniSdkUtils.d("UniBaseUpdater", "equal last download hash");
                return false;
            }
        }

        return true;
    }

    /**
     * Returns 1 when the temp file downloaded, has the advertised nonzero size and its MD5 string
     * passes Crypto.rsaVerify against hash_value with the embedded key; otherwise it deletes the
     * temp file and returns 0. The result reflects verification only, so it is 1 even when the
     * move fails or the name is refused.
     */
    private static int downloadAndVerify(JSONObject patchObj, File targetDir) throws Exception {
        long size = patchObj.getLong("size");
        String hashValue = patchObj.getString("hash_value");
        String downloadUrl = patchObj.getString("download_url");
        // A relative download_url is joined to the service base URL; when the base ends with "/"
        // and the path starts with "/", one slash is dropped, so "base/" plus "/p.dex" gives
        // "base/p.dex".
        if (!TextUtils.isEmpty(downloadUrl) && !downloadUrl.startsWith("http")) {
            String head = RemoteApi.getBaseUrl();
            if (head.endsWith("/") && downloadUrl.startsWith("/")) {
                downloadUrl = head + downloadUrl.substring(1);
            } else {
                downloadUrl = head + downloadUrl;
            }
        }
        String fileName = patchObj.getString("name");
        String tmpFileName = fileName + "_tmp";
        String patchChannel = patchObj.getString("channel");
        // childFile throws for a name whose canonical path leaves targetDir.
        File targetFile = childFile(targetDir, fileName);
        File tmpFile = childFile(targetDir, tmpFileName);

        // 下载
        UniSdkUtils.d("UniBaseUpdater", "download url: " + downloadUrl);
        // Downloads to name + "_tmp", so an unverified file never sits under the final name.
        boolean downloaded = UpdateHttp.downloadFile(downloadUrl, tmpFile.getPath());
        if (downloaded) {
            LogReporter.logStep("unisdk_dynamic_info", "download_patch_success", fileName, downloadUrl);
        }
        UniSdkUtils.d("UniBaseUpdater", "download " + fileName + ", result=" + downloaded);

        // 校验
        String fileHash = HashUtil.calculateHash("md5".toUpperCase(), tmpFile.getPath());
        // The size check is exact: 1023 bytes against size 1024 fails. The signed data is the
        // bytes of the MD5 string, not the file itself.
        boolean verified = downloaded && 0 < tmpFile.length() && tmpFile.length() == size
                && Crypto.rsaVerify(fileHash.getBytes(), hashValue,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo3VZKRZAARlr5UiLvjVxO3g4IflqGJycTyqJRXywfcK2+vU4xDBVKbfmpz4h82Yi106xHDrOqlS+t6x2zsC5av/kpVsszcaA4ESsPPAxtz2q7ENtU7ngNtabvJzYPWC8zpfGx/h93TPfmdrJtt2qwpkoqSJ8uG4qTMmhO0DP+bEicjYvCLHHQu1BLu+ZcjjfiU7iMhmQxuPO03rdSGrVJ0d80nG0UCT7/npxliUujYi4zmrKXNspZW4L5mMWmX5hxGpmEUh22q5+iQ7epLCi6NDuQXN3794mmvDDS2Q8U4sRUpj2T/2Dw/uvp74sYQq8j/1VR9KHQxXINz3/CVToQQIDAQAB");
        if (verified) {
            LogReporter.logStep("unisdk_dynamic_info", "verify_patch_success", fileName, downloadUrl);
        }
        UniSdkUtils.d("UniBaseUpdater", "verify " + fileName + ", result=" + verified);

        // 文件操作
        boolean fileOpr = true;
        if (verified) {
            // The name "unisdk_base.dex" is never moved or recorded; it counts as a file operation
            // failure.
            if (!"unisdk_base.dex".equals(fileName)) {
                fileOpr = tmpFile.renameTo(targetFile);
            } else {
                UniSdkUtils.w("UniBaseUpdater", "wrong file name!");
                fileOpr = false;
            }
            if (fileOpr) {
                LogReporter.logStep("unisdk_dynamic_info", "move_patch_success", fileName, downloadUrl);
                if (!"unisdk_base.dex".equals(fileName)) {
                    // Entries are appended at index cnt and the count is written last, so loops
                    // over 0..cnt-1 here and in validateDexFiles only reach indices whose keys
                    // were already stored.
                    int cnt = SpHelper.getInt("unisdk_dynamic_info", "KEY_PATCH_DEX_CNT", 0);
                    SpHelper.putString("unisdk_dynamic_info", "KEY_PATCH_DEX_" + cnt, targetFile.getPath(), false);
                    SpHelper.putLong("unisdk_dynamic_info", "KEY_PATCH_DEX_" + cnt + "_size", size, false);
                    SpHelper.putString("unisdk_dynamic_info", "KEY_PATCH_DEX_" + cnt + "_hash_value", hashValue, false);
                    SpHelper.putString("unisdk_dynamic_info", "KEY_PATCH_DEX_" + cnt + "_download_url", downloadUrl, false);
                    // notify 1 marks a fresh entry so validateDexFiles logs apply_patch_success
                    // for it once.
                    SpHelper.putInt("unisdk_dynamic_info", "KEY_PATCH_DEX_" + cnt + "_notify", 1, false);
                    // Stored per channel for the chlStrict check in shouldUpdate.
                    SpHelper.putKeyedString("unisdk_dynamic_info", patchChannel, "hash_value", hashValue);
                    SpHelper.putInt("unisdk_dynamic_info", "KEY_PATCH_DEX_CNT", cnt + 1, true);
                } else {
                    UniSdkUtils.w("UniBaseUpdater", "wrong file name!");
                }
            }
        } else {
            // An unverified temp file is deleted; a verified one that failed to move stays in
            // place.
            fileOpr = tmpFile.delete();
        }
        UniSdkUtils.d("UniBaseUpdater", "fileOpr " + fileName + ", result=" + fileOpr);

        return verified ? 1 : 0;
    }

    /**
     * Builds a DexClassLoader over the moved file with PatchHost's loader as parent and the stored
     * dex_cache_path as output directory; the loader is not kept, so only its construction runs.
     * Throws if name or download_url is missing or childFile rejects the name.
     */
    private static void preloadDex(JSONObject patchObj, File targetDir) throws Exception {
        String fileName = patchObj.getString("name");
        File targetFile = childFile(targetDir, fileName);

        ClassLoader parentClassLoader = PatchHost.class.getClassLoader();
        new DexClassLoader(
                targetFile.getPath(),
                SpHelper.getString("unisdk_dynamic_info", "dex_cache_path", ""),
                null,
                parentClassLoader);
        LogReporter.logStep("unisdk_dynamic_info", "preload_patch_success", fileName, patchObj.getString("download_url"));
    }

    /**
     * Re-checks each recorded file by computing its MD5 string and verifying it against the stored
     * hash_value with the same key downloadAndVerify uses. Stops at the first failure and returns
     * 11; returns 10 when every entry passes, including when none is recorded.
     */
    static int validateDexFiles() {
        int cnt = SpHelper.getInt("unisdk_dynamic_info", "KEY_PATCH_DEX_CNT", 0);
        boolean passed = true;
        for (int i = 0; i != cnt; ++i) {
            File patch = new File(SpHelper.getString("unisdk_dynamic_info", "KEY_PATCH_DEX_" + i, ""));
            String calHash = HashUtil.calculateHash("MD5", patch.getPath());
            UniSdkUtils.d("UniBaseUpdater", "path-" + i + ", cal=" + calHash);
            try {
                String spHash = SpHelper.getString("unisdk_dynamic_info", "KEY_PATCH_DEX_" + i + "_hash_value", "");
                UniSdkUtils.d("UniBaseUpdater", "path-" + i + ", sp=" + spHash);
                passed = Crypto.rsaVerify(calHash.getBytes(), spHash,
                        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo3VZKRZAARlr5UiLvjVxO3g4IflqGJycTyqJRXywfcK2+vU4xDBVKbfmpz4h82Yi106xHDrOqlS+t6x2zsC5av/kpVsszcaA4ESsPPAxtz2q7ENtU7ngNtabvJzYPWC8zpfGx/h93TPfmdrJtt2qwpkoqSJ8uG4qTMmhO0DP+bEicjYvCLHHQu1BLu+ZcjjfiU7iMhmQxuPO03rdSGrVJ0d80nG0UCT7/npxliUujYi4zmrKXNspZW4L5mMWmX5hxGpmEUh22q5+iQ7epLCi6NDuQXN3794mmvDDS2Q8U4sRUpj2T/2Dw/uvp74sYQq8j/1VR9KHQxXINz3/CVToQQIDAQAB");
                UniSdkUtils.d("UniBaseUpdater", "path-" + i + ", rsaVerify=" + passed);
                // notify is 1 only after a fresh download, so apply_patch_success is logged once
                // per entry; the flag is cleared below even when verification failed.
                if (1 == SpHelper.getInt("unisdk_dynamic_info", "KEY_PATCH_DEX_" + i + "_notify", 0)) {
                    LogReporter.logStep("unisdk_dynamic_info", "apply_patch_success", patch.getName(), SpHelper.getString("unisdk_dynamic_info", "KEY_PATCH_DEX_" + i + "_download_url", ""));
                }
                SpHelper.putInt("unisdk_dynamic_info", "KEY_PATCH_DEX_" + i + "_notify", 0, true);
            } catch (Exception e) {
                UniSdkUtils.w("UniBaseUpdater", "validateDex-2: " + e);
                // Any exception while verifying or reading preferences counts as a failure and
                // ends the loop.
                passed = false;
            }
            if (!passed) {
                break;
            }
        }

        return passed ? 10 : 11;
    }

    /**
     * Builds dir/name and throws IOException unless its canonical path lies under dir's canonical
     * path. The trailing separator in the prefix keeps dir "a/b" from admitting "a/bc/x"; a name
     * like "../x" is rejected.
     */
    private static File childFile(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("file name outside target directory: " + name);
        }
        return file;
    }

    /**
     * Empty and "*" add nothing; otherwise the value is split on commas and every piece is added
     * as is, so "1, 2" adds "1" and " 2" with the space kept.
     */
    private static void addParams(String param) {
        if (TextUtils.isEmpty(param) || "*".equals(param)) {
            //nothing
        } else if (!param.contains(",")) {
            paramSet.add(param);
        } else {
            String[] pms = param.split(",");
            Collections.addAll(paramSet, pms);
        }
    }
}
