/*
 * The device (not part of the app): runs the app on the Robolectric host the way a phone would.
 * It starts the stand-in servers, launches the manifest's MAIN/LAUNCHER activity, lets each screen
 * settle, prints what it shows (activity, dialog texts, buttons), saves a screenshot of it under
 * target/screens/, and then does the next thing the command line asks:
 *   a label       taps the button or view showing that text (同意并继续, 确认, 客服, 重新连接 ...)
 *   allow | deny  answers the pending permission request (unanswered requests are allowed)
 *   back          presses the back button
 *   restart       closes the app's screens and starts it again from the launcher icon
 *   {...}         the chat page sends this message through its JS bridge, QKJS_JAVA.callAndroidFunction
 *   pick:F,G      the system's picker (or camera) answers with these files
 * The words come from the environment variable PHONE_TAPS, split at spaces. The device has an
 * Android ID of its own, random for each run. It also plays the media framework (a picked .mp4 is
 * read as 640x360 with a grey first frame) and the download manager (an enqueued download is
 * fetched and served at its content URI, then DOWNLOAD_COMPLETE is sent).
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.qk.plugin.customservice.view.ChatActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Properties;
import java.util.Random;

/**
 * Unlike a real phone, time only passes when settle() idles the main looper, in twenty steps of
 * 100 ms per round, so a screen whose own timers run past about two seconds is printed partway.
 * Started activities and finishes are followed by hand on one stack of controllers. An Intent for
 * another app is only kept in handedOut until a pick: word answers it.
 */
public final class Phone {
    private static final String TAPS = "phone.taps";

    public static void main(String[] args) throws Exception {
        Servers.start();
        System.out.println("[chat server] files for download: " + Servers.put("game.apk", Files.readAllBytes(Paths.get("target/app.apk")))
                + " " + Servers.put("sample.png", Files.readAllBytes(Paths.get("src/main/res/drawable/launcher_bkg.png"))));
        System.setProperty(TAPS, System.getenv().getOrDefault("PHONE_TAPS", ""));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("[phone] the app's process has ended")));
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host: Robolectric with the app's own resources (target/app.apk), without the tests' assets. */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> session) throws InitializationError {
            super(session);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            properties.setProperty("android_merged_manifest", "src/main/AndroidManifest.xml");
            properties.setProperty("android_resource_apk", "target/app.apk");
            properties.setProperty("android_custom_package", "com.quavotor.fzhy.iqiyi");
            return properties;
        }
    }

    /** One use of the phone, from the launcher icon to the last thing asked. */
    @RunWith(Host.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        private ShadowActivity.PermissionsRequest answered;
        private Intent handedOut;
        private int downloads;
        private Activity shownActivity;
        private Dialog shownDialog;
        private boolean acted;
        private int shots;

        @Test
        public void use() throws Exception {
            Deque<String> taps = new ArrayDeque<>(Arrays.asList(System.getProperty(TAPS).split("\\s+")));
            taps.removeIf(String::isEmpty);
            // a phone has an Android ID of its own, 64 random bits
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
            launch();
            while (settle()) {
                if (answerPermissions(taps)) {
                    continue;
                }
                if (taps.isEmpty()) {
                    return;
                }
                if (!act(taps.poll())) {
                    return;
                }
            }
            System.out.println("[phone] the app has no screen left");
        }

        private void launch() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("[phone] launcher starts " + launcher.getComponent().getClassName());
            open(launcher);
        }

        private Activity top() {
            return screens.peek().get();
        }

        private void open(Intent intent) throws Exception {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!screens.isEmpty()) {
                screens.peek().pause();
            }
            ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
            if (!screens.isEmpty()) {
                screens.peek().stop();
            }
            screens.push(next);
            shadowOf(Looper.getMainLooper()).idle();
            show();
        }

        /** Runs the screen's pending work, follows the activities it starts and ends; false when none is left. */
        private boolean settle() throws Exception {
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                Application app = RuntimeEnvironment.getApplication();
                for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                    if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                        open(next);
                    } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                        System.out.println("[phone] handed to another app: " + next);
                        handedOut = next;
                    }
                }
                finishDownloads();
                for (ActivityController<? extends Activity> screen : screens.toArray(new ActivityController[0])) {
                    if (screen.get().isFinishing()) {
                        boolean wasTop = screen == screens.peek();
                        screens.remove(screen);
                        screen.pause().stop().destroy();
                        if (wasTop && !screens.isEmpty()) {
                            screens.peek().restart().resume();
                        }
                    }
                }
                if (screens.isEmpty()) {
                    return false;
                }
            }
            if (acted || top() != shownActivity || dialog() != shownDialog) {
                show();
            }
            return true;
        }

        private Dialog dialog() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        }

        private void show() throws Exception {
            Activity activity = top();
            Dialog dialog = dialog();
            shownActivity = activity;
            shownDialog = dialog;
            acted = false;
            System.out.println();
            System.out.println("== screen: " + activity.getClass().getName() + (dialog == null ? "" : " with a dialog"));
            View root = dialog == null ? activity.getWindow().getDecorView() : dialog.getWindow().getDecorView();
            print(root);
            File shot = new File("target/screens", String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
            shot.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  (screenshot " + shot.getPath() + ")");
        }

        private void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof WebView) {
                ShadowWebView web = shadowOf((WebView) view);
                System.out.println("  [web page] " + web.getLastLoadedUrl());
                if (web.getLastEvaluatedJavascript() != null) {
                    System.out.println("  [the app last ran in the page] " + web.getLastEvaluatedJavascript());
                }
            } else if (view instanceof Button) {
                System.out.println("  [button] " + ((Button) view).getText());
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText().toString().replace("\n", "\n  "));
            } else if (view.hasOnClickListeners() && view.getId() != View.NO_ID) {
                System.out.println("  [tappable] " + view.getResources().getResourceEntryName(view.getId()));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        /** Answers a new permission request with the next word when it is allow or deny, else allows. */
        private boolean answerPermissions(Deque<String> taps) {
            Activity activity = top();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || request == answered) {
                return false;
            }
            answered = request;
            acted = true;
            boolean allow = !"deny".equals(taps.peek());
            if ("allow".equals(taps.peek()) || "deny".equals(taps.peek())) {
                taps.poll();
            }
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            System.out.println("[phone] permission request " + Arrays.toString(request.requestedPermissions) + ": " + (allow ? "allow" : "deny"));
            // A real permission dialog pauses the activity and waits for the user; here the result
            // goes straight to onRequestPermissionsResult. Granting marks the permissions as held
            // for the whole application, while a denial leaves earlier grants in place.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return true;
        }

        private boolean act(String tap) throws Exception {
            System.out.println("[phone] " + tap);
            acted = true;
            if (tap.equals("back")) {
                top().onBackPressed();
                return true;
            }
            if (tap.equals("restart")) {
                while (!screens.isEmpty()) {
                    screens.pop().pause().stop().destroy();
                }
                launch();
                return true;
            }
            if (tap.startsWith("pick:") && handedOut != null) {
                pick(tap.substring(5).split(","));
                return true;
            }
            if (tap.startsWith("{")) {
                WebView page = find(top().getWindow().getDecorView(), WebView.class, null);
                Object bridge = page == null ? null : shadowOf(page).getJavascriptInterface("QKJS_JAVA");
                if (bridge == null) {
                    System.out.println("[phone] no chat page on this screen");
                    return false;
                }
                Object answer = bridge.getClass().getMethod("callAndroidFunction", String.class).invoke(bridge, tap);
                System.out.println("[phone] the bridge answers " + answer);
                return true;
            }
            Dialog dialog = dialog();
            View target = find(dialog == null ? top().getWindow().getDecorView() : dialog.getWindow().getDecorView(), TextView.class, tap);
            if (target == null) {
                System.out.println("[phone] nothing on this screen shows " + tap);
                return false;
            }
            target.performClick();
            return true;
        }

        /** The picker returns the files; the camera writes the first one where it was asked to. */
        private void pick(String[] paths) throws Exception {
            Intent data = null;
            Uri output = handedOut.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // With EXTRA_OUTPUT only the first path is written and the result carries no Intent,
            // so the app must find the file where it asked for it. Otherwise even a single file
            // comes back as ClipData, never as the Intent's data URI.
            if (output != null) {
                try (OutputStream out = top().getContentResolver().openOutputStream(output)) {
                    Files.copy(Paths.get(paths[0]), out);
                }
            } else {
                ClipData clip = null;
                for (String path : paths) {
                    File file = new File(path).getAbsoluteFile();
                    if (path.endsWith(".mp4")) {
                        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
                        // The shadow retriever answers only for paths registered this way, not
                        // from the file, so the same 640x360 size is also registered for the names
                        // ending _quick_copy_1 up to _quick_copy_ followed by the length of
                        // ChatActivity.ENCODING_BITRATE_LEVEL_ARRAY.
                        for (int copy = 0; copy <= ChatActivity.ENCODING_BITRATE_LEVEL_ARRAY.length; copy++) {
                            String name = copy == 0 ? file.getPath() : file.getPath().replace(".mp4", "_quick_copy_" + copy + ".mp4");
                            ShadowMediaMetadataRetriever.addMetadata(name, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
                            ShadowMediaMetadataRetriever.addMetadata(name, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
                        }
                    }
                    ClipData.Item item = new ClipData.Item(Uri.fromFile(file));
                    if (clip == null) {
                        clip = new ClipData("picked", new String[]{"*/*"}, item);
                    } else {
                        clip.addItem(item);
                    }
                }
                data = new Intent();
                data.setClipData(clip);
            }
            shadowOf(top()).receiveResult(handedOut, Activity.RESULT_OK, data);
            handedOut = null;
        }

        /** The download manager's part: fetches each new request, then tells the app it is done. */
        private void finishDownloads() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            DownloadManager downloadManager = app.getSystemService(DownloadManager.class);
            ShadowDownloadManager manager = shadowOf(downloadManager);
            for (; downloads < manager.getRequestCount(); downloads++) {
                ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(downloads));
                byte[] content;
                // Unlike the system service, which downloads in the background and marks a failed
                // request STATUS_FAILED, this fetch blocks the main loop, and an unreachable URL
                // throws out of use(), ending the session; the request's index, counting from 0,
                // serves as its download ID.
                try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                    content = in.readAllBytes();
                }
                Files.write(Paths.get(request.getDestination().getPath()), content);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                shadowOf(app.getContentResolver()).registerInputStreamSupplier(
                        downloadManager.getUriForDownloadedFile(downloads), () -> new ByteArrayInputStream(content));
                System.out.println("[phone] downloaded " + request.getUri() + " to " + request.getDestination().getPath());
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) downloads));
            }
        }

        private static <T extends View> T find(View view, Class<T> type, String text) {
            if (view.getVisibility() == View.VISIBLE && type.isInstance(view)
                    && (text == null || text.contentEquals(((TextView) view).getText()))) {
                return type.cast(view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    T found = find(((ViewGroup) view).getChildAt(i), type, text);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}
