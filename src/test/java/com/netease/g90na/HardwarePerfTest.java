package com.netease.g90na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oppo.oiface.OifaceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HardwarePerfTest {
    @Test
    public void oppoStatusReachesTheListener() {
        final List<String> updates = new ArrayList<>();
        HardwarePerfOppo oppo = new HardwarePerfOppo();
        oppo.initialize();
        assertTrue(oppo.isInitialized());
        oppo.setHardwarePerfListener(new OnHardwarePerfListener() {
            @Override
            public void onHardwarePerfUpdated(String params) {
                updates.add(params);
            }
        });
        OifaceManager.getInstance().reportStatus("{\"temperature\":41}");
        assertEquals("[{\"temperature\":41}]", updates.toString());
    }

    @Test
    public void vivoWithoutServiceDisposesCleanly() {
        HardwarePerfVivo vivo = new HardwarePerfVivo();
        vivo.initialize();
        assertFalse(vivo.isInitialized());
        vivo.dispose();
    }
}
