/*
 * Starts the whole program once and prints the Client and application classes, the UniSDK channel,
 * the server address, every engine call recorded so far and the view tree of Client's window. It
 * then asserts that the engine got NativeOnFinishInit with 0, that the UniSDK plugin is
 * initialised and that the application is a GameApplication. The finally block stops the server
 * even when an assert fails.
 */
package com.netease.g90na;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.neox.NativeInterface;
import com.netease.ntunisdk.base.SdkMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start (README "Start"): the stand-in server, Launcher into Client, the plugins up; prints
 * what the engine received and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    @Test
    public void start() {
        RunningClient run = RunningClient.start();
        try {
            System.out.println("Client up: " + run.client.getClass().getName() + " in " + run.client.getApplication().getClass().getName()
                    + ", UniSDK channel " + SdkMgr.getInst().getChannel() + ", server " + run.server.url());
            System.out.println("The engine received:");
            for (List<Object> call : NativeInterface.CALLS) {
                System.out.println("  " + call);
            }
            System.out.println("The screen shows:");
            print(run.client.getWindow().getDecorView(), "  ");
            assertTrue(RunningClient.received("NativeOnFinishInit", 0));
            assertTrue(run.unisdk().isInit());
            assertTrue(run.client.getApplication() instanceof GameApplication);
        } finally {
            run.stop();
        }
    }

    private static void print(View view, String indent) {
        // Views with no id print none; the others show their resource entry name, text views also
        // show their text, and every line ends with the size and whether the view is shown.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " " + view.getWidth() + "x" + view.getHeight() + (view.isShown() ? "" : " (hidden)"));
        // Recurses into each child with two more spaces of indent, so nesting depth shows as
        // indentation.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
