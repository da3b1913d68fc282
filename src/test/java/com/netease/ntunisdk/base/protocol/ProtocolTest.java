package com.netease.ntunisdk.base.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.netease.neox.NativeInterface;
import com.netease.neox.NativeShadows;
import com.netease.neox.PluginNeoXUniSDK;
import com.netease.ntunisdk.base.protocol.view.ProtocolContentView;
import com.netease.standin.AgreementServer;
import com.netease.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The user agreement as the engine asks for it (ntShowCompactView) and the game hears back (NativeOnProtocolFinish). */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private StandInServer server;
    private AgreementServer agreement;
    private Activity act;
    private PluginNeoXUniSDK plugin;

    @Before
    public void start() {
        NativeShadows.reset();
        server = StandInServer.start();
        agreement = AgreementServer.on(server);
        act = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new PluginNeoXUniSDK();
        plugin.onCreate(act, null);
        plugin.setPropStr("COMPACT_URL", agreement.url());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void firstShowFetchesTheAgreementAndAsksToAcceptOrReject() {
        Dialog dialog = show(false);
        assertEquals("Terms of Service", text(dialog, "unisdk_protocol_title_tv"));
        assertTrue(page(dialog).startsWith("Terms of Service"));
        assertTrue(text(dialog, "unisdk_protocol_page_tv").startsWith("1/"));
        assertEquals(View.VISIBLE, view(dialog, "unisdk_protocol_accept_ll").getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "unisdk_protocol_reject_ll").getVisibility());
        assertEquals(View.GONE, view(dialog, "unisdk_protocol_confirm_ll").getVisibility());
        assertEquals("Agree", text(dialog, "unisdk_protocol_accept_btn"));
        assertEquals("Disagree", text(dialog, "unisdk_protocol_reject_btn"));
        assertEquals(1, plugin.getPropInt("USER_COMPACT_OPEN", 0));
        assertTrue(NativeInterface.CALLS.toString(), finishes().isEmpty());
    }

    @Test
    public void pagesTurnRightAndLeftAndStartAgainAfterAConfigurationChange() {
        Dialog dialog = show(false);
        String first = page(dialog);
        String count = text(dialog, "unisdk_protocol_page_tv").substring(2);
        assertTrue(Integer.parseInt(count) > 2);
        assertEquals(View.INVISIBLE, view(dialog, "unisdk_protocol_left_btn").getVisibility());

        view(dialog, "unisdk_protocol_right_btn").performClick();
        assertEquals("2/" + count, text(dialog, "unisdk_protocol_page_tv"));
        assertFalse(page(dialog).equals(first));
        assertEquals(View.VISIBLE, view(dialog, "unisdk_protocol_left_btn").getVisibility());

        view(dialog, "unisdk_protocol_left_btn").performClick();
        assertEquals("1/" + count, text(dialog, "unisdk_protocol_page_tv"));
        assertEquals(first, page(dialog));
        assertEquals(View.INVISIBLE, view(dialog, "unisdk_protocol_left_btn").getVisibility());

        view(dialog, "unisdk_protocol_right_btn").performClick();
        plugin.onConfigurationChanged(act, act.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertFalse(dialog.isShowing());
        assertEquals("1/" + count, text(again, "unisdk_protocol_page_tv"));
        assertEquals(View.VISIBLE, view(again, "unisdk_protocol_accept_ll").getVisibility());
    }

    @Test
    public void aTapOnALinkOpensIt() {
        Dialog dialog = show(false);
        View content = view(dialog, "unisdk_protocol_tv");
        long now = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent opened = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.url() + "/protocol/terms", opened.getDataString());
    }

    @Test
    public void acceptStoresTheVersionSoTheSameVersionIsSkippedButANewerOneAsked() {
        Dialog dialog = show(false);
        view(dialog, "unisdk_protocol_accept_btn").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(1), finishes());
        assertEquals(0, plugin.getPropInt("USER_COMPACT_OPEN", 1));
        assertEquals("1-1", act.getSharedPreferences("UniSDK_protocol_new", Context.MODE_PRIVATE).getString("", null));

        NativeShadows.reset();
        assertNull(show(false));
        assertEquals(Arrays.asList(0), finishes());

        agreement.publish("<p>Terms of Service, second version.</p>");
        NativeShadows.reset();
        Dialog newer = show(false);
        assertEquals("Terms of Service, second version.", page(newer).trim());
        assertTrue(finishes().isEmpty());
    }

    @Test
    public void rejectReportsTwoAndEndsTheGame() {
        Dialog dialog = show(false);
        view(dialog, "unisdk_protocol_reject_btn").performClick();
        assertEquals(Arrays.asList(2), finishes());
        assertFalse(dialog.isShowing());
        assertTrue(act.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aForcedShowOnlyAsksToConfirm() {
        Dialog dialog = show(true);
        assertEquals(View.VISIBLE, view(dialog, "unisdk_protocol_confirm_ll").getVisibility());
        assertEquals(View.GONE, view(dialog, "unisdk_protocol_accept_ll").getVisibility());
        assertEquals(View.GONE, view(dialog, "unisdk_protocol_reject_ll").getVisibility());
        assertEquals("Close", text(dialog, "unisdk_protocol_confirm_btn"));
        view(dialog, "unisdk_protocol_confirm_btn").performClick();
        assertEquals(Arrays.asList(0), finishes());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withTheServerUnreachableTheDefaultTextIsShown() {
        server.stop();
        Dialog dialog = show(false);
        assertEquals("User Agreement", text(dialog, "unisdk_protocol_title_tv"));
        assertTrue(page(dialog).startsWith("User Agreement"));
        assertEquals("Accept", text(dialog, "unisdk_protocol_accept_btn"));
        assertEquals(View.VISIBLE, view(dialog, "unisdk_protocol_reject_ll").getVisibility());
    }

    /** Asks as the engine does; returns the dialog shown, or null if the game was told to go on. */
    private Dialog show(boolean force) {
        plugin.ntShowCompactView(force);
        return showing();
    }

    private Dialog showing() {
        Dialog before = ShadowDialog.getLatestDialog();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != before && dialog.isShowing()) {
                return dialog;
            }
            if (!finishes().isEmpty()) {
                return null;
            }
            SystemClock.sleep(20);
        }
        throw new AssertionError("neither a dialog nor an answer");
    }

    private static List<Object> finishes() {
        List<Object> codes = new ArrayList<Object>();
        synchronized (NativeInterface.CALLS) {
            for (List<Object> call : NativeInterface.CALLS) {
                if (call.get(0).equals("NativeOnProtocolFinish")) {
                    codes.add(call.get(1));
                }
            }
        }
        return codes;
    }

    private String page(Dialog dialog) {
        return ((ProtocolContentView) view(dialog, "unisdk_protocol_tv")).getLayout().getText().toString();
    }

    private View view(Dialog dialog, String id) {
        return dialog.findViewById(act.getResources().getIdentifier(id, "id", act.getPackageName()));
    }

    private String text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }
}
