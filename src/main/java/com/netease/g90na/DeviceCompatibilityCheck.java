package com.netease.g90na;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * Checks whether the device meets minimum SDK, memory, core count and NEON support before use.
 */
public class DeviceCompatibilityCheck {
    // the min memory limit in MB
    private static final int MIN_MEM_LIMIT = 800;

    private static final int MIN_CPU_COUNT = 2;

    private static String TAG = DeviceCompatibilityCheck.class.getSimpleName();

    private static DeviceCompatibilityCheck instance;

    private DeviceCompatibilityCheck() {
    }

    /**
     * Lazy singleton without locking; concurrent first calls may each create an instance.
     */
    public static DeviceCompatibilityCheck getInstance() {
        if (instance == null) {
            instance = new DeviceCompatibilityCheck();
        }
        return instance;
    }

    /**
     * Checks run in order and stop at the first failure, which is the only one logged as the
     * cause.
     */
    public boolean isDeviceCompatible(Context context) {
        Log.w(TAG, "begin check device compatibility ...");

        // API 14 is the lowest SDK level accepted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.e(TAG, "check fail, SDK_INT:" + Build.VERSION.SDK_INT);
            return false;
        }

        long mem_size = getTotalMemoryMB(context);
        // Devices reporting under 800 MB of total memory are rejected.
        if (mem_size < MIN_MEM_LIMIT) {
            Log.e(TAG, "check fail, kernel's accessible memory:" + mem_size + " MB, is less then " + MIN_MEM_LIMIT + " MB");
            return false;
        }

        int cpu_size = getNumberOfCores();
        if (cpu_size < MIN_CPU_COUNT) {
            Log.e(TAG, "check fail, numberOfCores:" + cpu_size);
            return false;
        }

        boolean support_neon = isSupportNeon();
        if (!support_neon) {
            Log.e(TAG, "check fail, cpu not support neon");
            return false;
        }

        Log.w(TAG, "finish check device compatibility ...");
        return true;
    }

    //获取总可用内存
    public long getTotalMemoryMB(Context c) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (null != am) {
            am.getMemoryInfo(mi);
        } else {
            Log.w(TAG, "getTotalMemoryMB fail");
            // Returning the limit itself makes a missing ActivityManager pass the memory check.
            return MIN_MEM_LIMIT;
        }

        // Bytes to MB: 0x100000 is 1048576, so 2147483648 bytes gives 2048.
        return mi.totalMem/0x100000L;//将获取的内存大小规格化
    }

    //获得CPU核心数

    /**
     * Gets the number of cores available in this device, across all processors.
     * Devices below API 17 are counted by listing "/sys/devices/system/cpu".
     *
     * @return The number of cores
     */
    public int getNumberOfCores() {
        // From API 17 the runtime count is used; older devices count cpuN entries under sysfs
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        }else{
            return getNumCoresOldPhones();
        }
    }

    // Returns false only when the cpuinfo "Features" line lacks neon and asimd; otherwise assumes support
    public boolean isSupportNeon() {
        try {
            FileInputStream fis = new FileInputStream("/proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(fis);
            BufferedReader in = new BufferedReader(ir);

            String line = null;
            try {
                while ((line = in.readLine()) != null) {
                    String[] nameval = line.split(":");
                    if (nameval.length != 2) {
                        continue;
                    }
                    String name = nameval[0].trim();
                    String val = nameval[1].trim();
                    if (name.compareToIgnoreCase("Features") == 0) {
                        // Only the first Features line decides; support means "neon" (or "asimd",
                        // its 64-bit ARM name) appears anywhere in its value.
                        return val.contains("neon") || val.contains("asimd");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                in.close();
                ir.close();
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.w(TAG, "isSupportNeon fail");
        // An unreadable file or a missing Features line counts as supported.
        return true;
    }

    private int getNumCoresOldPhones() {
        //Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by digits
                if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            Log.w(TAG, "getNumCoresOldPhones fail");
            // On failure, including a null listing, returning the minimum lets the core check
            // pass.
            return MIN_CPU_COUNT; //Default to the minimum core count
        }
    }
}
