/*
 * Two index-aligned lists stand in for the system's back stack: the activity controllers and
 * whether each one is resumed. start pushes an activity and pauses and stops the one below it.
 * settle runs the looper, builds activities that were started and tears down those that finished,
 * until a round changes nothing. Each step runs act, then settle, then show. act and show both
 * work on the windows() list of the top activity. show prints texts gathered by collect and draws
 * every window onto one bitmap.
 */
package com.seltavio.pushups;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start here, the host's part and no more: it boots the app in Robolectric from its
 * launcher activity and follows the steps in -Dsteps as a user's finger would. After each step it
 * prints the activity on top with the visible texts of its windows and writes a PNG of the screen
 * under target/screens. It asserts nothing, and its name keeps it out of the test command.
 * Steps: a view id name clicks that view (android:id/name for a framework id), item:N clicks row N
 * of the list on screen, back and menu press those keys, tap presses the screen once, near gives
 * the proximity sensor a far-then-near reading, grant allows the permissions the app asked for,
 * wait:N lets N seconds pass.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp-mdpi")
public class AppRunner {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Same length and order as stack; every add and remove touches both lists, and only the top
     * entry is normally true.
     */
    private final List<Boolean> resumed = new ArrayList<>();
    private Application app;
    /**
     * Counts the screenshots so file names sort in step order, starting with 00.
     */
    private int shots;
    /**
     * The toast already printed, so a toast still latest after later steps is not printed again.
     */
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Gives the app a proximity sensor to find, and the near step a sensor to feed.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first launcher activity of the app's own package; get(0) throws if there is none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        start(main.setClassName(app, launcher.activityInfo.name));
        settle();
        show("start");
        // Steps are split on spaces or commas, so "a,b c" gives a, b and c; an unset property
        // gives one empty string, which is skipped.
        for (String step : System.getProperty("steps", "").trim().split("[\\s,]+")) {
            if (step.isEmpty()) {
                continue;
            }
            act(step);
            settle();
            show(step);
        }
    }

    private void act(String step) throws InterruptedException {
        Activity top = top();
        if (step.equals("back") || step.equals("menu")) {
            int code = step.equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_MENU;
            // A dialog on top takes the key; a popup here is not focusable, so the activity does.
            View target = top.getWindow().getDecorView();
            // The last non-popup window wins, so a dialog over the activity gets the key; with
            // none, the activity's decor does.
            for (View root : windows()) {
                if (!isPopup(root)) {
                    target = root;
                }
            }
            // A down then an up, since some handlers act on one and some on the other.
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if (step.equals("tap")) {
            pause();
            View decor = top.getWindow().getDecorView();
            // The middle of the activity's window, in its own coordinates.
            float x = decor.getWidth() / 2f, y = decor.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
            // The up comes 100 ms after the down, in the same gesture.
            MotionEvent up = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0);
            View dialog = null;
            for (View root : windows()) {
                // Leaves dialog as the topmost window that is neither the activity nor a popup.
                if (root != decor && !isPopup(root)) {
                    dialog = root;
                }
            }
            // A dialog on top takes the touch, at its own middle.
            if (dialog != null) {
                // The middle in the dialog's own coordinates, since it gets the event directly.
                down.setLocation(dialog.getWidth() / 2f, dialog.getHeight() / 2f);
                up.setLocation(dialog.getWidth() / 2f, dialog.getHeight() / 2f);
                dialog.dispatchTouchEvent(down);
                dialog.dispatchTouchEvent(up);
            } else {
                // Through the activity, so its own dispatchTouchEvent sees the touch before its
                // views do.
                top.dispatchTouchEvent(down);
                top.dispatchTouchEvent(up);
            }
        } else if (step.equals("near")) {
            pause();
            SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            ShadowSensorManager shadow = shadowOf(sensors);
            Sensor proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // Far at 5, then near at 0, so a listener waiting for an object to come near sees the
            // change.
            for (float distance : new float[] {5f, 0f}) {
                shadow.sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(proximity, new float[] {distance}).build());
            }
        } else if (step.equals("grant")) {
            // The user allows what the system's permission prompt asks for.
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request == null) {
                System.out.println("no permission request");
                return;
            }
            // Granting first keeps a later permission check in line with the result passed below.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        } else if (step.startsWith("wait:")) {
            // wait:3 moves the looper's clock on by three seconds and runs what falls due.
            idle(Integer.parseInt(step.substring(5)));
        } else if (step.startsWith("item:")) {
            int position = Integer.parseInt(step.substring(5));
            List<View> roots = windows();
            // Topmost window first, so a list in a dialog wins over one behind it.
            for (int i = roots.size() - 1; i >= 0; i--) {
                // Id 0 matches any ListView, giving the first visible one in depth-first order.
                ListView list = find(roots.get(i), ListView.class, 0);
                if (list != null) {
                    shadowOf(list).performItemClick(position);
                    return;
                }
            }
            System.out.println("no list on screen");
        } else {
            // android:id/name splits into the package "android" and "name"; a bare name is looked
            // up in the app's package.
            String[] name = step.contains(":id/") ? step.split(":id/") : new String[] {app.getPackageName(), step};
            int id = app.getResources().getIdentifier(name[1], "id", name[0]);
            List<View> roots = windows();
            for (int i = roots.size() - 1; i >= 0; i--) {
                View view = find(roots.get(i), View.class, id);
                if (view != null) {
                    view.performClick();
                    return;
                }
            }
            System.out.println("no view " + step + " on screen");
        }
    }

    /** Lets the looper run, then opens what was started and closes what was finished. */
    private void settle() {
        // At most 20 rounds, which stops chains of activities that keep starting each other; it
        // ends early once a round changes nothing.
        for (int round = 0; round < 20; round++) {
            // Runs the main looper's pending work, which is where startActivity and finish calls
            // from posted tasks happen.
            shadowOf(Looper.getMainLooper()).idle();
            // Each started intent is handed out once, so none is built twice.
            Intent next = shadowOf(app).getNextStartedActivity();
            boolean changed = false;
            while (next != null) {
                // Only activities of this package are built; those of other packages, and intents
                // with no component such as a share, are only printed.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    start(next);
                } else {
                    System.out.println("-> started outside the app: " + next);
                }
                changed = true;
                next = shadowOf(app).getNextStartedActivity();
            }
            // Walks from the top down, so removing index i leaves the lower indexes valid.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    ActivityController<? extends Activity> done = stack.remove(i);
                    // remove(int) removes by index and returns the Boolean, so an activity that is
                    // still resumed is paused before it stops.
                    if (resumed.remove(i)) {
                        done.pause();
                    }
                    done.stop().destroy();
                    changed = true;
                }
            }
            // The top is not resumed after the activity above it finished; restart and resume
            // bring it back, as returning to it would.
            if (!stack.isEmpty() && !resumed.get(resumed.size() - 1)) {
                stack.get(stack.size() - 1).restart().resume();
                resumed.set(resumed.size() - 1, true);
                changed = true;
            }
            if (!changed) {
                return;
            }
        }
    }

    private void start(Intent intent) {
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // Pause only one that is resumed, so a controller is never paused twice.
        if (below != null && resumed.get(resumed.size() - 1)) {
            below.pause();
        }
        try {
            // asSubclass throws if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("-> " + type.getSimpleName());
            // setup takes the new activity through create, start and resume, so it is resumed when
            // added.
            stack.add(Robolectric.buildActivity(type, intent).setup());
            resumed.add(true);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The old top is stopped only after the new one is up, in the order Android uses; after
        // the add, its index is size - 2.
        if (below != null) {
            below.stop();
            resumed.set(stack.size() - 2, false);
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** A push-up takes a moment: the app reads the wall clock, the rest the looper's clock. */
    private void pause() throws InterruptedException {
        // A real sleep moves the wall clock about 0.9 s, and idle(1) moves the looper's clock one
        // second.
        Thread.sleep(900);
        idle(1);
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The top activity's windows, bottom first: the activity, then its dialogs and popups. */
    private List<View> windows() {
        // The private list of every root view added to a window, read by reflection, in the order
        // the views were added.
        List<View> all = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        View decor = top().getWindow().getDecorView();
        // Dialog windows carry the activity window's token, and popups the decor's window token;
        // either ties a window to this activity.
        Object token = ((WindowManager.LayoutParams) decor.getLayoutParams()).token;
        List<View> shown = new ArrayList<>();
        shown.add(decor);
        for (View root : all) {
            Object owner = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
            // Hidden roots are left out, so closed dialogs don't count.
            if (root != decor && root.isShown() && (owner == token || owner == decor.getWindowToken())) {
                shown.add(root);
            }
        }
        return shown;
    }

    private static boolean isPopup(View root) {
        // Popup windows are told apart only by their root view's class name.
        return root.getClass().getName().contains("PopupDecorView");
    }

    /**
     * Depth-first, skipping hidden subtrees; id 0 matches any view of the type.
     */
    private static <T extends View> T find(View view, Class<T> type, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (type.isInstance(view) && (id == 0 || view.getId() == id)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show(String step) throws Exception {
        System.out.println();
        System.out.println("== after '" + step + "': " + top().getClass().getSimpleName());
        List<View> roots = windows();
        for (View root : roots) {
            List<String> texts = new ArrayList<>();
            collect(root, texts);
            // The first root is the activity's decor, because windows() adds it first.
            String kind = root == roots.get(0) ? "screen" : isPopup(root) ? "popup" : "dialog";
            System.out.println("  [" + kind + "] " + String.join(" | ", texts));
        }
        View decor = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Black where no window draws.
        canvas.drawColor(Color.BLACK);
        for (View root : roots) {
            int save = canvas.save();
            if (root != decor) {
                // Dialogs sit in the middle over a dimmed screen, bottom popups at the bottom.
                if (!isPopup(root)) {
                    // Half-transparent black over everything drawn so far, as the dim behind a
                    // dialog.
                    canvas.drawColor(0x80000000);
                }
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                int y = (params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                        ? decor.getHeight() - root.getHeight() : (decor.getHeight() - root.getHeight()) / 2;
                // Centered across; the save and restore around it keep each window's shift from
                // carrying over to the next.
                canvas.translate((decor.getWidth() - root.getWidth()) / 2f, y);
            }
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        File dir = new File(System.getProperty("screens", "target/screens"));
        dir.mkdirs();
        // The step "wait:3" as the fifth shot becomes 04-wait_3.png; characters other than
        // letters, digits and underscores turn into underscores.
        File png = new File(dir, String.format("%02d-%s.png", shots++, step.replaceAll("[^A-Za-z0-9_]", "_")));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen: " + png.getPath());
        Toast toast = ShadowToast.getLatestToast();
        // Only the latest toast is checked, and it is printed once.
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        // A CheckBox is a TextView, so a labeled one is printed with its mark before the label; an
        // unlabeled one gets only the mark below.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            texts.add(view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + text : text);
        } else if (view instanceof CheckBox) {
            texts.add(((CheckBox) view).isChecked() ? "[x]" : "[ ]");
        }
        // Children in drawing order, depth-first, so the texts read roughly top to bottom.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
