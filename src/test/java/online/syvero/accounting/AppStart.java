/*
 * The program's start under Robolectric, the app's Android host here: starts stubs/ on loopback and
 * points the app at it, launches MainActivity as Android does, with the app's own manifest,
 * resources and fonts, prints the text on screen and writes a PNG of the window. Run by the README's
 * start command (./start), never by `mvn test`.
 *   ./start                       the launcher intent
 *   ./start --sign-in             also signs in as the stub's user, as a person would in the browser
 *   ./start [--sign-in] TEXT      shares TEXT (a bank SMS) with the app, as text/plain ACTION_SEND
 *   ./start [--sign-in] LINK      opens a vazinaccounting://import-tx?... or vazinaccounting://auth?... link
 */
package online.syvero.accounting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
public class AppStart {

    public static void main(String[] args) throws Exception {
        boolean signIn = args.length > 0 && "--sign-in".equals(args[0]);
        System.setProperty("start.signIn", String.valueOf(signIn));
        System.setProperty("start.intent", args.length > (signIn ? 1 : 0) ? args[args.length - 1] : "");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StubServer stub = pointAt(new StubServer(0));
        Result r = JUnitCore.runClasses(AppStart.class);
        stub.stop();
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Points the app's sign-in, sync, update and rates addresses at the stub. */
    static StubServer pointAt(StubServer stub) {
        System.setProperty("syvero.auth.base", stub.baseUrl());
        System.setProperty("syvero.sync.base", stub.baseUrl());
        System.setProperty("syvero.rates.url", stub.baseUrl() + "/v3/portal/rates");
        return stub;
    }

    /** A link becomes ACTION_VIEW, any other text a shared text/plain message. */
    static Intent intentFor(String arg) {
        if (arg.startsWith("vazinaccounting://") || arg.startsWith("https://")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
        }
        if (!arg.isEmpty()) {
            return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg);
        }
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Taps the login screen's sign-in button and opens its page as the browser would, then waits for the shell. */
    static void signIn(MainActivity a) throws Exception {
        click(a.getWindow().getDecorView(), "Sign in with Syvero ID");
        String page = shadowOf(a).getNextStartedActivity().getDataString();
        try (InputStream in = new URL(page).openStream()) {
            in.readAllBytes();
        }
        await(() -> find(a.getWindow().getDecorView(), "Personal (") != null);
    }

    @Test
    public void launch() throws Exception {
        Intent intent = intentFor(System.getProperty("start.intent", ""));
        boolean signIn = Boolean.getBoolean("start.signIn");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                signIn ? intentFor("") : intent).setup();
        if (signIn) {
            signIn(c.get());
            if (!Intent.ACTION_MAIN.equals(intent.getAction())) c.newIntent(intent);
        }
        ShadowLooper.idleMainLooper();
        Activity a = c.get();
        View screen = a.getWindow().getDecorView();
        Dialog top = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        collectText(screen, text);
        if (top != null && top.isShowing()) {
            screen = top.getWindow().getDecorView();
            text.append("---- dialog ----\n");
            collectText(screen, text);
        }
        System.out.println(text);
        File png = new File("target/start/screen.png");
        png.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    static void collectText(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            sb.append(((TextView) v).getText().toString().trim()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The first visible TextView whose text starts with prefix, or null. */
    static TextView find(View v, String prefix) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Every view of the given type in the tree under root, in drawing order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** Taps the view that shows text (or its nearest clickable parent), as a finger would. */
    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("not on screen: " + text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits until no other thread runs the app's code, so that no worker (sync, sign-in poll,
     * account refresh) still holds the database when its test's files are removed.
     */
    static void awaitWorkersDone() throws Exception {
        await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("online.syvero.accounting."))));
    }

    /** Runs the main looper until cond holds, for at most 15 seconds. */
    static void await(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 150 && !cond.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
        if (!cond.call()) throw new AssertionError("timed out");
    }
}
