/*
 * Drives the app's activities under Robolectric the way a device would. launch builds each
 * activity with an ActivityController and pushes it on a stack. settle then idles the main looper
 * in rounds: it follows every start recorded on the top activity's shadow, and it finishes every
 * screen marked finishing or destroyed, handing results down and resuming the screen beneath.
 * Starts without a component are kept in outside rather than launched. The query methods read
 * dialogs first, then sub-window panels, then the top activity's decor view. The input methods act
 * on the view found that way and end with settle, so each action's follow-on starts and finishes
 * are applied before they return.
 */
package com.evrarel.pixelworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import com.evrarel.pixelworld.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The host's part, as a phone would do it: keeps the activity stack that Robolectric leaves to the
 * caller (starts what the app starts, hands results back, finishes and resumes), lists what the
 * screen shows, and plays the finger. Used by the start command and the tests.
 */
public class Phone {

    /** The phone the start command and the tests run on (Robolectric qualifiers). */
    public static final String SCREEN = "w360dp-h640dp-port-mdpi";

    /**
     * One stack entry: the controller that drives the activity's lifecycle, the request code it
     * was started with (-1 when no result is expected), and the intent that started it. finish
     * passes that intent back as the request when it delivers a result.
     */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Intent intent;

        Screen(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    /**
     * One 1920×1080 frame at 12 bits per pixel: 1920 × 1080 × 3 / 2 = 3,110,400 bytes. It sizes
     * both the input and the output buffers of the encoder registered in open.
     */
    private static final int FRAME_BYTES = 1920 * 1080 * 3 / 2;

    /**
     * The head of the deque is the resumed screen. push adds on top and iteration runs from top to
     * bottom, which clearTop relies on to pick the topmost match.
     */
    private final Deque<Screen> stack = new ArrayDeque<>();
    /** The last activity started: what the app starts as its last screen closes is read through it. */
    private Activity last;
    /** Intents that leave the app (browser, mail, share sheet): shown, not followed. */
    public final List<Intent> outside = new ArrayList<>();
    /** The request code of the last outside intent, while it is on top; -1 when none waits for a result. */
    private int outsideRequestCode = -1;

    /** Starts the app from the launcher. */
    public Phone start() {
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.evrarel.pixelworld", LaunchActivity.class.getName()));
    }

    /** Starts the activity the intent names, as the app would. */
    public Phone open(Intent intent) {
        // The phone's services: the game's servers on this machine, and no framework credential
        // service, so the sign-in library asks the sign-in stand-in.
        System.setProperty(StandInServer.PROPERTY, StandInServer.INSTANCE.start(0));
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        // The phone's H.264 encoder: Robolectric's stand-in codec, with buffers for frames up to
        // 1080p (its default buffers hold 512 bytes); it passes the frames through.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        // A request code of -1 means no result is expected, so finish never delivers one from this
        // first screen.
        launch(intent, -1);
        // Follows whatever the new screen starts or finishes during its setup before the caller
        // gets control back.
        settle();
        return this;
    }

    public Activity top() {
        // Null when the stack is empty, for example after the last screen has finished.
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            // settle sends intents without a component to outside, so here the component is
            // expected to be set. A class missing from the classpath becomes an
            // IllegalStateException.
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int clearTopFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Both flags must be present. When no live instance of the class is in the stack, clearTop
        // returns false and a new instance is launched below as usual.
        if ((intent.getFlags() & clearTopFlags) == clearTopFlags && clearTop(type, intent)) {
            return;
        }
        // CLEAR_TASK destroys every screen, popping from the top down, before the new one is
        // built. Its previous screens then get no result and are not resumed.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().controller.pause().stop().destroy();
            }
        } else if (!stack.isEmpty() && !top().isFinishing()) {
            // Otherwise the current top is paused and stopped. A top that is already finishing is
            // left alone, because settle's finish pass tears it down.
            stack.peek().controller.pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // Kept even after the stack empties, so settle can still read a start the final activity
        // recorded as it closed.
        last = controller.get();
        stack.push(new Screen(controller, requestCode, intent));
        // The screen is on the stack before setup runs its create-through-resume lifecycle.
        controller.setup();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP to an activity in the stack: the ones above it close, and it gets
     * the intent and comes back. False when the stack holds none.
     */
    private boolean clearTop(Class<? extends Activity> type, Intent intent) {
        Screen target = null;
        // Iteration goes from top to bottom, so the topmost instance of the class is chosen.
        // Finishing instances are skipped, and an intent with no live match falls back to a normal
        // launch.
        for (Screen screen : stack) {
            if (screen.controller.get().getClass() == type && !screen.controller.get().isFinishing()) {
                target = screen;
                break;
            }
        }
        if (target == null) {
            return false;
        }
        // Only the screen on top was resumed, so only it is paused and stopped. The screens
        // beneath it are already stopped and are only destroyed.
        boolean top = true;
        while (stack.peek() != target) {
            Screen above = stack.pop();
            // Screens already destroyed by the app, but not yet handled by settle, are just
            // dropped from the stack.
            if (!above.controller.get().isDestroyed()) {
                if (top) {
                    above.controller.pause().stop();
                }
                above.controller.destroy();
            }
            top = false;
        }
        // Like SINGLE_TOP on a phone, the existing instance gets the intent through onNewIntent,
        // then restarts and resumes. No new instance is created.
        target.controller.newIntent(intent);
        target.controller.restart().resume();
        return true;
    }

    /** Runs the main looper and follows starts and finishes until nothing changes. */
    public void settle() {
        // Capped at 100 rounds, so a start/finish loop cannot hang the caller. Each round takes at
        // most one recorded start.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            if (last != null) {
                // Reads from the top activity, or from last when the stack is empty, so a start
                // made by the closing final screen is still followed. Each call consumes one
                // recorded start.
                ShadowActivity.IntentForResult next = shadowOf(stack.isEmpty() ? last : top()).getNextStartedActivityForResult();
                if (next != null) {
                    // No component means an implicit intent meant for another app. It is recorded
                    // and never launched.
                    if (next.intent.getComponent() == null) {
                        outside.add(next.intent);
                        outsideRequestCode = next.requestCode;
                    } else {
                        launch(next.intent, next.requestCode);
                    }
                    changed = true;
                }
            }
            // Iterates over a copy because finish removes entries from the stack.
            for (Screen screen : new ArrayList<>(stack)) {
                if (screen.controller.get().isFinishing() || screen.controller.get().isDestroyed()) {
                    finish(screen);
                    changed = true;
                }
            }
            // Returns at the first round in which no start was taken and no screen was finishing.
            if (!changed) {
                return;
            }
        }
    }

    private void finish(Screen screen) {
        // Only a screen that was on top is paused and stopped, hands a result to the screen
        // beneath it and resumes that screen.
        boolean wasTop = stack.peek() == screen;
        Activity activity = screen.controller.get();
        stack.remove(screen);
        // An activity the app already destroyed is only removed from the stack.
        if (!activity.isDestroyed()) {
            if (wasTop) {
                screen.controller.pause();
                // As on a phone, what the closing screen posts as it pauses runs before the one under it resumes.
                shadowOf(Looper.getMainLooper()).idle();
                screen.controller.stop();
            }
            screen.controller.destroy();
        }
        if (wasTop && !stack.isEmpty()) {
            Screen under = stack.peek();
            // A non-negative request code means it was started for a result. The screen beneath
            // then receives the closing activity's result code and data, with the closing screen's
            // own start intent as the request.
            if (screen.requestCode >= 0) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(under.controller.get()).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            // A screen beneath that is itself finishing is not resumed. The copy being iterated in
            // settle still holds it, so the same pass finishes it too.
            if (!under.controller.get().isFinishing()) {
                under.controller.restart().resume();
            }
        }
    }

    /** Lets the main looper and background work run for about ms milliseconds. */
    public void waitFor(long ms) {
        // The loop runs at least once, even when ms is 0. It stops on wall-clock time, while each
        // pass advances the looper's clock by 20 ms, so looper time and real time drift apart when
        // settle is slow. At 300 ms there are at most about 60 passes, because of the 5 ms sleep.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping until the deadline.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Dialogs Robolectric recorded as shown and still showing. Each is inserted at index 0, which
     * reverses the recorded order so the newest comes first; back and shot depend on that order.
     */
    public List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown.add(0, dialog);
            }
        }
        return shown;
    }

    /** The panels the top activity shows over itself (views added to its WindowManager), the newest first. */
    public List<View> panels() {
        List<View> shown = new ArrayList<>();
        if (top() == null) {
            return shown;
        }
        // A panel belongs to the top activity when its params carry that window's token and its
        // type lies between FIRST_SUB_WINDOW and LAST_SUB_WINDOW.
        Object token = top().getWindow().getDecorView().getWindowToken();
        // mViews is WindowManagerGlobal's private list of added root views. It is read by
        // reflection and copied before iteration.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : new ArrayList<>(roots)) {
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                if (params.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                        && params.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW && params.token == token) {
                    shown.add(0, root);
                }
            }
        }
        return shown;
    }

    /** The DialogFragment that shows the dialog, else the dialog's own class. */
    public String dialogName(Dialog dialog) {
        // Only the fragments of the top activity's support FragmentManager are searched. Any other
        // dialog falls back to its own class name.
        if (top() instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() == dialog) {
                    return fragment.getClass().getName();
                }
            }
        }
        return dialog.getClass().getName();
    }

    /** The visible views with that id name, the dialogs' first, then the panels'. */
    public List<View> find(String idName) {
        // Matches come in this order: dialogs newest first, then panels newest first, then the
        // activity. view's index n counts in this order.
        List<View> found = new ArrayList<>();
        for (Dialog dialog : dialogs()) {
            collect(dialog.getWindow().getDecorView(), idName, found);
        }
        for (View panel : panels()) {
            collect(panel, idName, found);
        }
        if (top() != null) {
            collect(top().getWindow().getDecorView(), idName, found);
        }
        return found;
    }

    /**
     * n counts from 0. When there are too few matches, the message names the id and adds the index
     * only when n > 0, e.g. "no visible view btnOK #1".
     */
    public View view(String idName, int n) {
        List<View> found = find(idName);
        if (found.size() <= n) {
            throw new IllegalArgumentException("no visible view " + idName + (n > 0 ? " #" + n : ""));
        }
        return found.get(n);
    }

    /**
     * Depth-first, parent before children. A view that is not VISIBLE hides its whole subtree. A
     * null idName collects every visible view, which list uses.
     */
    private static void collect(View view, String idName, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (idName == null || idName.equals(idName(view))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), idName, found);
            }
        }
    }

    public static String idName(View view) {
        // Views without an id, or with an id below 0x7f000000, get no name. Otherwise the entry
        // name is looked up, and an id the resources cannot resolve also yields null.
        if (view.getId() == View.NO_ID || view.getId() < 0x7f000000) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void tap(String idName, int n) {
        // Calls performClick directly, without touch events.
        view(idName, n).performClick();
        settle();
    }

    public void type(String idName, String text) {
        ((TextView) view(idName, 0)).setText(text);
        settle();
    }

    /**
     * Passing the same point twice gives a down and an up with no moves.
     */
    public void touch(String idName, float x, float y) {
        drag(idName, x, y, x, y);
    }

    /**
     * Coordinates are in the view's own frame. The gesture is a down at (x1, y1), five moves
     * timestamped 16 ms apart along the line, then an up stamped 100 ms after the down. For
     * example, 0,0 to 100,50 moves through 20,10, 40,20, 60,30, 80,40 and 100,50.
     */
    public void drag(String idName, float x1, float y1, float x2, float y2) {
        View view = view(idName, 0);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int step = 1; step <= 5 && (x1 != x2 || y1 != y2); step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * step / 5, y1 + (y2 - y1) * step / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        settle();
    }

    public void back() {
        // The back press goes to the newest dialog, else the newest panel, else an outside
        // activity waiting for a result, else the top activity.
        List<Dialog> shown = dialogs();
        List<View> panels = panels();
        if (!shown.isEmpty()) {
            shown.get(0).onBackPressed();
        } else if (!panels.isEmpty()) {
            // The back key goes to the focused window, here the newest panel.
            panels.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            panels.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (!outside.isEmpty() && outsideRequestCode >= 0) {
            // Leaving an outside activity started for a result (the share sheet): its starter gets RESULT_CANCELED.
            shadowOf(top()).receiveResult(outside.remove(outside.size() - 1), Activity.RESULT_CANCELED, null);
            // Cleared so a second back press cancels nothing more and reaches the activity
            // instead.
            outsideRequestCode = -1;
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle();
    }

    /** The resumed activity, the dialogs showing, and each visible view's id name with its text. */
    public String describe() {
        // Sections follow find's order: dialogs, panels, outside intents, then the activity's own
        // views. Only views with an id name are listed.
        StringBuilder out = new StringBuilder();
        out.append("activity: ").append(top() == null ? "none" : top().getClass().getName()).append('\n');
        for (Dialog dialog : dialogs()) {
            out.append("dialog: ").append(dialogName(dialog)).append('\n');
            list(dialog.getWindow().getDecorView(), out);
        }
        for (View panel : panels()) {
            out.append("panel: ").append(panel.getClass().getName()).append('\n');
            list(panel, out);
        }
        for (Intent intent : outside) {
            out.append("outside: ").append(intent).append('\n');
        }
        if (top() != null) {
            list(top().getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /**
     * Walks every visible view through collect without a filter. A TextView prints its text, any
     * other view its simple class name.
     */
    private static void list(View root, StringBuilder out) {
        List<View> views = new ArrayList<>();
        collect(root, null, views);
        for (View view : views) {
            String name = idName(view);
            if (name != null) {
                out.append("  ").append(name).append(": ");
                out.append(view instanceof TextView ? ((TextView) view).getText() : view.getClass().getSimpleName());
                out.append('\n');
            }
        }
    }

    /** Draws the activity and the dialogs over it into a PNG. */
    public void shot(String file) throws IOException {
        // Requires a top activity. The bitmap takes the decor view's size, at least 1×1, so a
        // window that has not been laid out still gives an image.
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // Painted from oldest to newest, so the newest panel ends up on top. Panels are drawn at
        // the canvas origin, without an offset.
        for (int i = panels().size() - 1; i >= 0; i--) {
            panels().get(i).draw(canvas);
        }
        // Dialogs are centred over the activity by half the size difference. For example, a 360 px
        // wide activity and a 300 px wide dialog give an offset of (360 − 300) / 2 = 30 px.
        for (int i = dialogs().size() - 1; i >= 0; i--) {
            View view = dialogs().get(i).getWindow().getDecorView();
            canvas.save();
            canvas.translate((decor.getWidth() - view.getWidth()) / 2f, (decor.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /**
     * The phone's media scanner: Robolectric's records the paths but never answers; this one also
     * reports each file scanned, as the phone does once it has added it. Registered in the
     * Robolectric configuration of the tests and the start command.
     */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner extends ShadowMediaScannerConnection {

        /**
         * Records the scan through the base shadow first, then calls the callback synchronously
         * once per path with a file Uri. A null callback or null paths skip the answers.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
            if (callback != null && paths != null) {
                for (String path : paths) {
                    callback.onScanCompleted(path, Uri.fromFile(new File(path)));
                }
            }
        }
    }
}
