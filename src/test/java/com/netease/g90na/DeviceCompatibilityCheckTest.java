package com.netease.g90na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs on Robolectric so that the shadowed ActivityManager can report the device memory this check
 * reads.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCompatibilityCheckTest {
    @Test
    public void robolectricDeviceAnswersByTheRules() {
        Context context = RuntimeEnvironment.getApplication();
        // The singleton keeps the /proc/cpuinfo path it was built with, so a different cpuinfo
        // text needs its own copy of the class.
        DeviceCompatibilityCheck check = DeviceCompatibilityCheck.getInstance();
        // Robolectric's device reports 0 MB of memory, under the 800 MB limit.
        assertFalse(check.isDeviceCompatible(context));

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 2048 MB in bytes: 2048 * 0x100000 = 2147483648, well over the 800 MB limit.
        mi.totalMem = 2048L * 0x100000L;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        // With enough memory the host's cores and /proc/cpuinfo decide (arm64 hosts list NEON as asimd).
        assertEquals(check.getNumberOfCores() >= 2 && check.isSupportNeon(), check.isDeviceCompatible(context));
    }

    @Test
    public void arm64FeaturesWithAsimdCountAsNeon() throws Exception {
        assertTrue(isSupportNeonWith("processor\t: 0\nFeatures\t: fp asimd evtstrm aes pmull crc32 cpuid\n"));
        assertFalse(isSupportNeonWith("Processor\t: ARMv7 rev 5 (v7l)\nFeatures\t: half thumb fastmult vfp edsp tls\n"));
    }

    /** DeviceCompatibilityCheck as built, loaded with the given text in place of the host's /proc/cpuinfo. */
    private static boolean isSupportNeonWith(String cpuinfo) throws Exception {
        // A fresh temp file for each call; its absolute path is patched into the class below.
        File file = File.createTempFile("cpuinfo", null);
        file.deleteOnExit();
        Files.write(file.toPath(), cpuinfo.getBytes(StandardCharsets.US_ASCII));
        String name = DeviceCompatibilityCheck.class.getName();
        // The path is a constant pool entry: tag 1, a two-byte length, the characters.
        String path = file.getAbsolutePath();
        // ISO_8859_1 maps each byte to one char and back, so the replace edits the class file
        // bytes one to one. \15 is octal 13, the length of "/proc/cpuinfo". The new length is
        // written as one char behind a zero high byte, so the temp path must be under 256
        // characters and ASCII.
        byte[] code = new String(DeviceCompatibilityCheck.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class").readAllBytes(),
                StandardCharsets.ISO_8859_1).replace("\1\0\15/proc/cpuinfo", "\1\0" + (char) path.length() + path).getBytes(StandardCharsets.ISO_8859_1);
        // Defining the class in the loader's constructor makes loadClass find this patched copy
        // before it asks the parent. Its static singleton is separate from the one other tests
        // use.
        Class<?> type = new ClassLoader(DeviceCompatibilityCheckTest.class.getClassLoader()) {
            { defineClass(name, code, 0, code.length); }
        }.loadClass(name);
        // Reflection is needed because the patched class is not the DeviceCompatibilityCheck type
        // this test was compiled against.
        return (Boolean) type.getMethod("isSupportNeon").invoke(type.getMethod("getInstance").invoke(null));
    }
}
