/*
 * Tests the chat screen. A single WebView is shared across screens: it is moved into each screen's
 * rl_wb_chat container and loaded only once. A 30-second timer shows the error page unless the
 * page reports pageLoaded. The tests also cover closing, the back button, network broadcasts
 * passed on to the page, the keyboard height sent in dp, and the shared LoadDialog. ChatBase's
 * helpers open screens, reach views by name, send page actions and advance the clock. ChatPage
 * records the scripts run in the page.
 */
package com.qk.plugin.customservice.view;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.qk.plugin.customservice.ChatBase;
import com.qk.plugin.customservice.ChatPage;
import com.qk.plugin.customservice.QKCustomService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ChatScreenTest extends ChatBase {

    /** The URL loaded since the last call. */
    private static String takeLoadedUrl() {
        // Setting the shadow's lastUrl field back to null means the next call returns null unless
        // a new load happened in between.
        var page = shadowOf(web());
        String url = page.getLastLoadedUrl();
        ReflectionHelpers.setField(page, "lastUrl", null);
        return url;
    }

    @Test
    public void firstOpenLoadsThePageAndLaterOpensReuseIt() {
        // On first open the WebView is placed in the screen, the service URL is loaded, and the
        // loading cover and close button are shown.
        ChatActivity first = open();
        var web = web();
        assertSame(view(first, "rl_wb_chat"), web.getParent());
        assertEquals(QKCustomService.URL, takeLoadedUrl());
        assertEquals(VISIBLE, view(first, "load_page").getVisibility());
        assertEquals(VISIBLE, view(first, "close_container").getVisibility());
        // The page finishes loading before the first screen is destroyed; the second screen then
        // loads no URL and shows neither the cover nor the button.
        shadowOf(web).getWebViewClient().onPageFinished(web, QKCustomService.URL);
        controller.destroy();

        ChatActivity second = open();
        // The same WebView instance is reused and moved into the new screen's container.
        assertSame(web, web());
        assertSame(view(second, "rl_wb_chat"), web.getParent());
        assertNull(takeLoadedUrl());
        assertEquals(GONE, view(second, "load_page").getVisibility());
        assertEquals(GONE, view(second, "close_container").getVisibility());
    }

    @Test
    public void errorPageAfter30sWithoutPageLoadedAndReconnectReloads() {
        ChatActivity activity = open();
        // Discards the first load so that only the reconnect's load is checked below.
        takeLoadedUrl();
        View error = view(activity, "error_page");
        // Idling 29 s and then 1 s more shows the error page appears at 30 s and not before.
        idle(29000);
        assertEquals(GONE, error.getVisibility());
        idle(1000);
        assertEquals(VISIBLE, error.getVisibility());

        view(activity, "tv_reconnect").performClick();
        assertEquals(GONE, error.getVisibility());
        assertEquals(QKCustomService.URL, takeLoadedUrl());
        // pageLoaded stops the timer, so another 30 s passes without the error page.
        send("{'action':'pageLoaded'}");
        idle(30000);
        assertEquals(GONE, error.getVisibility());
    }

    @Test
    public void closeButtonAndCloseServiceFinish() {
        ChatActivity activity = open();
        view(activity, "close_container").performClick();
        assertTrue(activity.isFinishing());
        // Destroys the first screen so the next open starts a fresh one.
        controller.destroy();

        activity = open();
        send("{'action':'closeService'}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backButtonAsksThePage() {
        ChatActivity activity = open();
        // Back is handed to the page through onBackButtonClick, and the screen stays open.
        activity.onBackPressed();
        assertTrue(ChatPage.SCRIPTS.contains("onBackButtonClick()"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void networkChangesAreTold() {
        ChatActivity activity = open();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // -1 means no active network and gives networkdisable; a mobile network then gives
        // networdenable.
        network(-1);
        activity.sendBroadcast(change);
        // Runs the posted receiver work before counting.
        idle(0);
        assertEquals(1, ChatPage.count("networkdisable"));
        network(ConnectivityManager.TYPE_MOBILE);
        activity.sendBroadcast(change);
        idle(0);
        assertEquals(1, ChatPage.count("networdenable"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void keyboardHeightIsSentInDp() {
        ChatActivity activity = open();
        activity.onSoftKeyBoardChangeListener.keyBoardShow(900);
        assertTrue(ChatPage.SCRIPTS.contains("callJsFunction({\"action\":\"setInputArea\",\"params\":{\"height\":300}})"));
        activity.onSoftKeyBoardChangeListener.keyBoardHide(900);
        assertEquals(1, ChatPage.count("keyboardHide"));
    }

    @Test
    public void loadDialogIsSharedAndCleared() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Showing twice makes one dialog: the first dialog shown is also the latest one.
        LoadDialog.showDialog(activity);
        LoadDialog.showDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(dialog, ShadowDialog.getShownDialogs().get(0));
        LoadDialog.cancelDialog();
        assertFalse(dialog.isShowing());
        // Once cancelled, the next show builds a new dialog.
        LoadDialog.showDialog(activity);
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        // a screen closed without cancelling its dialog: the next screen gets a dialog of its own
        dialog = ShadowDialog.getLatestDialog();
        activity.finish();
        LoadDialog.showDialog(Robolectric.setupActivity(Activity.class));
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        LoadDialog.cancelDialog();
    }
}
