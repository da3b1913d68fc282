/*
 * Drives the agreement dialog through the running Client: each test calls ntShowCompactView as the
 * engine would, pumps the app until a dialog appears or a finish code arrives, then reads the
 * dialog's views by resource name and the NativeOnProtocolFinish codes recorded in
 * NativeInterface.CALLS. The text is fetched from AgreementServer, whose URL is set as COMPACT_URL
 * before any show. The codes seen are 1 after accept, 0 when nothing needs asking or a forced view
 * is closed, and 2 after reject, which also ends the activity and the process.
 */
package com.netease.ntunisdk.base.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.netease.g90na.RunningClient;
import com.netease.neox.NativeInterface;
import com.netease.neox.PluginNeoXUniSDK;
import com.netease.ntunisdk.base.protocol.view.ProtocolContentView;
import com.netease.standin.AgreementServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The user agreement from the running Client: the engine asks (ntShowCompactView) and hears back (NativeOnProtocolFinish). */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own running Client and
     * agreement server, and the constructor then points COMPACT_URL at that server.
     */
    private final RunningClient run = RunningClient.start();
    private final PluginNeoXUniSDK unisdk = run.unisdk();
    private final AgreementServer agreement = AgreementServer.on(run.server);

    public ProtocolTest() {
        unisdk.setPropStr("COMPACT_URL", agreement.url());
    }

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void firstShowFetchesTheAgreementAndAsksToAcceptOrReject() throws Exception {
        Dialog dialog = show(false);
        assertEquals("Terms of Service", text(dialog, "unisdk_protocol_title_tv"));
        assertTrue(page(dialog).startsWith("Terms of Service"));
        assertTrue(text(dialog, "unisdk_protocol_page_tv").startsWith("1/"));
        assertEquals(View.VISIBLE, view(dialog, "unisdk_protocol_accept_ll").getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "unisdk_protocol_reject_ll").getVisibility());
        assertEquals(View.GONE, view(dialog, "unisdk_protocol_confirm_ll").getVisibility());
        assertEquals("Agree", text(dialog, "unisdk_protocol_accept_btn"));
        assertEquals("Disagree", text(dialog, "unisdk_protocol_reject_btn"));
        // The value is 1 while the dialog waits for an answer and 0 after accept; each default is
        // the opposite of the expected value, so an unset prop fails.
        assertEquals(1, unisdk.getPropInt("USER_COMPACT_OPEN", 0));
        assertTrue(finishes().isEmpty());
    }

    @Test
    public void pagesTurnRightAndLeftAndStartAgainAfterAConfigurationChange() throws Exception {
        Dialog dialog = show(false);
        String first = page(dialog);
        // The label reads "1/N", so substring(2) leaves N, e.g. "1/5" gives "5"; this holds only
        // while the current page is a single digit.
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
        // A configuration change replaces the dialog: once the posted work runs, the old one is
        // dismissed and the new one starts again at page 1, even though page 2 was open.
        run.client.onConfigurationChanged(run.client.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertFalse(dialog.isShowing());
        assertEquals("1/" + count, text(again, "unisdk_protocol_page_tv"));
        assertEquals(View.VISIBLE, view(again, "unisdk_protocol_accept_ll").getVisibility());
    }

    @Test
    public void aTapOnALinkOpensIt() throws Exception {
        View content = view(show(false), "unisdk_protocol_tv");
        long now = SystemClock.uptimeMillis();
        // A down then up at (1, 1) counts as a tap on the link there, which starts a view intent
        // for /protocol/terms on the server.
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent opened = shadowOf(run.client).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(run.server.url() + "/protocol/terms", opened.getDataString());
    }

    @Test
    public void acceptStoresTheVersionForTheUserSoTheSameVersionIsSkippedButANewerOneAsked() throws Exception {
        // The google channel is disabled on the server before logging in; once NativeOnLoginDone
        // with 0 arrives, UIN gives the key the accepted version is saved under.
        run.server.channelEnabled.put("google", false);
        unisdk.ntLogin();
        run.runUntil(() -> RunningClient.received("NativeOnLoginDone", 0));
        String uid = unisdk.getPropStr("UIN");

        Dialog dialog = show(false);
        view(dialog, "unisdk_protocol_accept_btn").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(1), finishes());
        assertEquals(0, unisdk.getPropInt("USER_COMPACT_OPEN", 1));
        assertEquals("1-1", run.client.getSharedPreferences("UniSDK_protocol_new", Context.MODE_PRIVATE).getString(uid, null));

        // The version is already accepted by this user: no new dialog, so show returns null and
        // the only code is 0.
        assertNull(show(false));
        assertEquals(Arrays.asList(0), finishes());

        // New text on the server counts as a newer version, so the dialog is shown again and no
        // code is sent yet.
        agreement.publish("<p>Terms of Service, second version.</p>");
        assertEquals("Terms of Service, second version.", page(show(false)).trim());
        assertTrue(finishes().isEmpty());
    }

    @Test
    public void rejectReportsTwoAndEndsTheGame() throws Exception {
        Dialog dialog = show(false);
        view(dialog, "unisdk_protocol_reject_btn").performClick();
        // 2 is reported, then the Client finishes and the process is killed; ShadowProcess only
        // records the kill, so the JVM goes on.
        assertEquals(Arrays.asList(2), finishes());
        assertFalse(dialog.isShowing());
        assertTrue(run.client.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aForcedShowOnlyAsksToConfirm() throws Exception {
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
    public void withTheServerUnreachableTheDefaultTextIsShown() throws Exception {
        // With the fetch failing, the dialog falls back to built-in text: title User Agreement,
        // button Accept, and reject is still offered.
        run.server.stop();
        Dialog dialog = show(false);
        assertEquals("User Agreement", text(dialog, "unisdk_protocol_title_tv"));
        assertTrue(page(dialog).startsWith("User Agreement"));
        assertEquals("Accept", text(dialog, "unisdk_protocol_accept_btn"));
        assertEquals(View.VISIBLE, view(dialog, "unisdk_protocol_reject_ll").getVisibility());
    }

    /** Asks as the engine does; returns the dialog shown, or null if the game was told to go on. */
    private Dialog show(boolean force) throws Exception {
        // Remembered so a dialog left from an earlier show is not mistaken for a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        // Emptied so finishes() sees only the codes sent for this call.
        NativeInterface.CALLS.clear();
        unisdk.ntShowCompactView(force);
        run.runUntil(() -> ShadowDialog.getLatestDialog() != before || !finishes().isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A new dialog that is already dismissed by then also yields null.
        return dialog != before && dialog.isShowing() ? dialog : null;
    }

    /** The codes of the NativeOnProtocolFinish calls the engine received. */
    private static List<Object> finishes() {
        // Each recorded call holds the method name at index 0 and the code at 1; the order of the
        // calls is kept.
        return new ArrayList<>(NativeInterface.CALLS).stream().filter(c -> "NativeOnProtocolFinish".equals(c.get(0))).map(c -> c.get(1)).collect(Collectors.toList());
    }

    private static String page(Dialog dialog) {
        return ((ProtocolContentView) view(dialog, "unisdk_protocol_tv")).getLayout().getText().toString();
    }

    private static View view(Dialog dialog, String id) {
        // The id is resolved by name in the dialog's package; getIdentifier gives 0 for a name it
        // does not know.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", dialog.getContext().getPackageName()));
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }
}
