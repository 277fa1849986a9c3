package br.com.jaldazo.msitef;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.TreeSet;

/**
 * Plays Android's and the user's part around the app under Robolectric: starts each activity the
 * app starts, hands results back to the one that asked, and answers each screen from a list, as a
 * person would (types into the field or picks the menu item, then presses the confirm button;
 * CANCELA presses the screen's cancel button, VOLTA the Back key, AGUARDA leaves the screen alone
 * while the clock runs on, a second each time nothing happens).
 * Screens with no field, list or choice are confirmed without taking an answer; screens with
 * nothing to press are waited on. As Android does, an activity's result is the one it had when it
 * finished, and an AsyncTask's background work is done before the next message is handled.
 */
public class HostDriver {
    public static final String CANCEL = "CANCELA";
    public static final String BACK = "VOLTA";
    public static final String WAIT = "AGUARDA";

    /**
     * One started activity. The root has starter null and request code -1.
     */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent startIntent;
        final int requestCode;
        final Screen starter;
        /**
         * Null until keepResults notes the result of the finished activity.
         */
        Integer resultCode;
        Intent resultData;

        Screen(ActivityController<? extends Activity> controller, Intent startIntent, int requestCode, Screen starter) {
            this.controller = controller;
            this.startIntent = startIntent;
            this.requestCode = requestCode;
            this.starter = starter;
        }
    }

    private final Deque<String> answers;
    private final PrintStream out;
    private final List<Screen> stack = new ArrayList<>();
    /** Each screen shown: its class's simple name and its texts. */
    public final List<String> shown = new ArrayList<>();
    /** Each activity opened, in order. */
    public final List<Activity> activities = new ArrayList<>();
    /** Intents the app opened that no activity of the app handles (return URL, chooser). */
    public final List<Intent> opened = new ArrayList<>();
    /**
     * Stays MIN_VALUE until the first screen finishes.
     */
    public int resultCode = Integer.MIN_VALUE;
    public Intent resultData;
    public Activity root;
    /** When nothing happens, the main looper's clock moves on by this much (0: it stands still). */
    public long clockStepMillis;

    public HostDriver(PrintStream out, String... answers) {
        this.out = out;
        this.answers = new ArrayDeque<>(Arrays.asList(answers));
    }

    /** Starts the activity and drives it until the first one finishes or the timeout passes. */
    public HostDriver run(Class<? extends Activity> activity, Intent intent, long timeoutMillis) {
        // AsyncTasks run inline on the calling thread, so their background work is done before the
        // next message.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Screen first = open(activity, intent, -1, null);
        root = first.controller.get();
        // Wall-clock deadline, since idleFor moves the looper's clock, not real time.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!stack.isEmpty()) {
            // When nothing happened, either move the looper's clock so delayed messages fire, or
            // sleep briefly so other threads can post.
            if (!step()) {
                if (System.currentTimeMillis() > deadline)
                    throw new AssertionError("timed out; screens: " + shown);
                if (clockStepMillis > 0)
                    idleFor(clockStepMillis);
                else
                    sleep(5);
            }
        }
        return this;
    }

    /**
     * Robolectric keeps static fields from one test to the next in the same JVM, where Android
     * would start a new process: clears the ones that hold the last run's objects.
     */
    public static void newProcess() {
        try {
            // Singletons that would otherwise carry the last run's library, flow and activity into
            // the next run.
            for (String[] field : new String[][]{
                    {"br.com.jaldazo.sitef.android.CliSiTefI", "instance"},
                    {"br.com.jaldazo.msitef.model.FluxoClisitef", "instance"},
                    {"br.com.jaldazo.msitef.ActivityClisitef", "activityClisitef"},
                    {"br.com.jaldazo.msitef.ActivityClisitef", "fluxoClisitef"},
                    {"br.com.jaldazo.msitef.ActivityClisitef", "trnP"},
                    {"br.com.jaldazo.msitef.ActivityAutenticador", "clisitef"},
                    {"br.com.jaldazo.msitef.MyActivityQRCode", "instance"}}) {
                java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
            // the last transaction's data, kept in statics besides its file
            for (java.lang.reflect.Field f : br.com.jaldazo.msitef.model.DadosTransacao.class.getDeclaredFields()) {
                // Every static String is cleared except arq_config.
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == String.class
                        && !f.getName().equals("arq_config")) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
            ActivityClisitef.setPinpadAutorizado(false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Advances the main looper's clock, e.g. past a splash screen. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean step() {
        // Notes results first, because idling may change the result of an activity that has
        // already finished.
        keepResults();
        shadowOf(Looper.getMainLooper()).idle();
        // From the top of the stack down, one action per step, so the next step sees the new
        // state.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            // A plain startActivity is recorded with request code -1, so no result goes back for
            // it (428).
            IntentForResult started = shadowOf(screen.controller.get()).getNextStartedActivityForResult();
            if (started != null) {
                Class<? extends Activity> target = appActivity(started.intent);
                // No class in this app: recorded in opened and not driven.
                if (target == null) {
                    opened.add(started.intent);
                    print("opens " + started.intent + (started.intent.getData() != null ? " " + started.intent.getData() : ""));
                } else {
                    answer(open(target, started.intent, started.requestCode, screen));
                }
                return true;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                keepResults();
                stack.remove(i);
                // Cannot be null: keepResults just ran and this activity is finishing or
                // destroyed.
                int code = screen.resultCode;
                Intent data = screen.resultData;
                // Destroyed only if it has not been already, since destroying it twice would fail.
                if (!activity.isDestroyed())
                    screen.controller.pause().stop().destroy();
                if (screen.starter == null) {
                    resultCode = code;
                    resultData = data;
                } else if (screen.requestCode >= 0 && stack.contains(screen.starter)) {
                    shadowOf(screen.starter.controller.get()).receiveResult(screen.startIntent, code, data);
                }
                return true;
            }
        }
        return false;
    }

    /** Notes the result of each screen that has just finished, before anything else can change it. */
    private void keepResults() {
        for (Screen screen : stack) {
            Activity activity = screen.controller.get();
            // Only the first result noted counts, so changes made after finishing are ignored.
            if (screen.resultCode == null && (activity.isFinishing() || activity.isDestroyed())) {
                screen.resultCode = shadowOf(activity).getResultCode();
                screen.resultData = shadowOf(activity).getResultIntent();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> appActivity(Intent intent) {
        if (intent.getComponent() == null)
            return null;
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component outside the classpath counts as another app's.
            return null;
        }
    }

    private Screen open(Class<? extends Activity> activity, Intent intent, int requestCode, Screen starter) {
        // setup() runs create, start and resume before the screen is seen.
        Screen screen = new Screen(Robolectric.buildActivity(activity, intent).setup(), intent, requestCode, starter);
        stack.add(screen);
        activities.add(screen.controller.get());
        // Lets posted work fill in views before the screen is described.
        shadowOf(Looper.getMainLooper()).idle();
        describe(screen.controller.get());
        return screen;
    }

    /** Prints the screen: activity, title, and each visible text in layout order. */
    public String describe(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        String line = activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"" + texts;
        shown.add(line);
        print("screen " + line);
        return line;
    }

    private static void collect(View view, StringBuilder texts) {
        // Hidden subtrees are skipped here and in find, so only what a user sees is listed or
        // answered.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // EditText and Button are TextViews, so they are tested before TextView. An AdapterView's
        // items are listed instead of its child views.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                texts.append("\n    - ").append(adapter.getItem(i));
        } else if (view instanceof EditText) {
            EditText edit = (EditText) view;
            // An empty field shows its hint, and "<>" when it has none.
            texts.append("\n    <").append(edit.getText().length() > 0 ? edit.getText() : edit.getHint() == null ? "" : edit.getHint()).append(">");
        } else if (view instanceof Button) {
            texts.append("\n    [").append(((Button) view).getText()).append("]");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0)
                texts.append("\n    ").append(text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), texts);
        }
    }

    private void answer(Screen screen) {
        Activity activity = screen.controller.get();
        if (activity.isFinishing())
            return;
        View root = activity.getWindow().getDecorView();
        List<Button> buttons = new ArrayList<>();
        List<EditText> fields = new ArrayList<>();
        List<AdapterView<?>> lists = new ArrayList<>();
        find(root, buttons, fields, lists);
        Button cancel = null, confirm = null;
        for (Button b : buttons) {
            // The first button whose text starts with "cancel" (any case) is cancel. The first of
            // the others is confirm.
            if (b.getText().toString().toLowerCase().startsWith("cancel"))
                cancel = cancel == null ? b : cancel;
            else
                confirm = confirm == null ? b : confirm;
        }
        // More than one button besides cancel means the buttons themselves are the choice.
        boolean choice = buttons.size() - (cancel == null ? 0 : 1) > 1;
        // Nothing to answer: confirm without using up an answer.
        if (fields.isEmpty() && lists.isEmpty() && !choice) {
            if (confirm != null) {
                print("press [" + confirm.getText() + "]");
                confirm.performClick();
            }
            return;
        }
        // When the answers run out, each screen gets an empty answer.
        String answer = answers.isEmpty() ? "" : answers.poll();
        if (answer.equalsIgnoreCase(CANCEL)) {
            print("cancel");
            if (cancel != null)
                cancel.performClick();
            else
                activity.onBackPressed();
            return;
        }
        if (answer.equalsIgnoreCase(WAIT)) {
            print("leave alone");
            // Waiting turns on a one-second clock step that stays on for the rest of the run.
            if (clockStepMillis == 0)
                clockStepMillis = 1000;
            return;
        }
        if (answer.equalsIgnoreCase(BACK)) {
            print("back");
            activity.onBackPressed();
            return;
        }
        // An answer that matches a button's text presses that button.
        for (Button b : buttons) {
            if (b.getText().toString().equalsIgnoreCase(answer)) {
                print("press [" + b.getText() + "]");
                b.performClick();
                return;
            }
        }
        if (!lists.isEmpty()) {
            AdapterView<?> list = lists.get(0);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                String item = String.valueOf(list.getAdapter().getItem(i));
                // Matches an item equal to the answer, one starting with answer plus ':' (e.g. "2"
                // takes "2:Debit"), or one containing it. && binds first, so the non-empty guard
                // covers only the containment test.
                if (item.equalsIgnoreCase(answer) || item.startsWith(answer + ":")
                        || item.toLowerCase().contains(answer.toLowerCase()) && !answer.isEmpty()) {
                    print("choose " + item);
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                    // The click may already have closed the screen. Otherwise confirm is pressed
                    // after it.
                    if (activity.isFinishing() || confirm == null)
                        return;
                    break;
                }
            }
        } else {
            print("type " + answer);
            fields.get(0).setText(answer);
        }
        // Confirm is pressed even when no list item matched.
        if (confirm != null) {
            print("press [" + confirm.getText() + "]");
            confirm.performClick();
        }
    }

    private static void find(View view, List<Button> buttons, List<EditText> fields, List<AdapterView<?>> lists) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Disabled buttons and fields are not answered. An AdapterView is taken whatever its
        // enabled state.
        if (view instanceof Button && view.isEnabled())
            buttons.add((Button) view);
        else if (view instanceof EditText && view.isEnabled())
            fields.add((EditText) view);
        else if (view instanceof AdapterView)
            lists.add((AdapterView<?>) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), buttons, fields, lists);
    }

    /** The extras of an intent, one per line, sorted by key. */
    public static String extras(Intent data) {
        StringBuilder s = new StringBuilder();
        Bundle bundle = data == null ? null : data.getExtras();
        if (bundle != null)
            for (String key : new TreeSet<>(bundle.keySet()))
                s.append("\n    ").append(key).append(" = ").append(bundle.get(key));
        return s.toString();
    }

    private void print(String line) {
        // With a null stream nothing is printed.
        if (out != null)
            out.println(line);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the caller.
            Thread.currentThread().interrupt();
        }
    }
}
