/*
 * Provides one shared text-to-speech engine that turns views into spoken descriptions for
 * accessibility. read speaks a view's description at once when the engine is idle; otherwise it
 * hands the text to a background thread that waits for the current speech to finish. addToQueue
 * and readQueue batch several descriptions into one utterance. The static fields readBuffer (last
 * text sent), textOnHold (text waiting to be spoken) and queue are shared by all calls and
 * threads. Nothing is spoken until setInitialized has been called.
 */
package br.com.jaldazo.msitef;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import br.com.jaldazo.msitef.view.MyButton;
import br.com.jaldazo.msitef.view.ViewAccessibilityHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class MyTextToSpeech extends TextToSpeech {


    private static String readBuffer;
    private static String textOnHold;
    private static MyTextToSpeech instance;
    /**
     * Keyed by exact view class, so a subclass of EditText or MyButton gets no label appended.
     */
    private static Map<Class, String> dictionary;
    private static Context mContext;
    public static boolean initialized;
    private static StringBuilder queue;


    /**
     * Private, so instances come only from getInstance.
     */
    private MyTextToSpeech(Context context, OnInitListener listener) {
        super(context, listener);
        this.mContext = context;
        queue = new StringBuilder();


        dictionary = new HashMap<Class, String>() {{
            put(EditText.class, mContext.getString(R.string.edt));
            put(CheckedTextView.class, mContext.getString(R.string.checkbox));
            put(MyButton.class, mContext.getString(R.string.btn));
        }};
    }

    /**
     * Only the first call's context and listener are used; later calls return the same engine and
     * ignore their arguments.
     */
    public static synchronized MyTextToSpeech getInstance(Context context, OnInitListener listener) {
        if (instance == null) {
            instance = new MyTextToSpeech(context, listener);
        }
        return instance;
    }

    public void setInitialized() {
        initialized = true;
    }

    public void read(final View v) {
        if (!initialized) return;
        final String s = getViewDescription(v, false);

        if (s.isEmpty()) { return; }

        // Speaks immediately, flushing any current utterance, when the engine is idle or readQueue
        // has cleared the previous text; pending batched text is discarded.
        if (!instance.isSpeaking() || readBuffer == null) {
            Log.d("Acessibilidade", "Falando texto: " + s + " da view " + v.getClass().getCanonicalName());
            readBuffer = s;
            speak(s);
            queue = new StringBuilder();
        }

        // Skips waiting when the description matches what was last spoken, which always happens
        // right after the immediate branch above because readBuffer then equals s.
        if (isSimilarToSpokenText(s)) {
            textOnHold = null;
            return;
        }

        // A newer read overwrites this, and the waiting thread uses it to tell whether its text is
        // still wanted.
        textOnHold = s;

        new Thread() {
            public void run() {
                boolean textQueued = true; // a thread assume que o texto terá que ser dito
                int attempts = 0;

                if(instance.isSpeaking() && readBuffer != null) {
                    // Polls every 500 ms on this thread, not the caller's (the UI thread), until
                    // speech ends.
                    while (instance.isSpeaking()){
                        try {
                            TimeUnit.MILLISECONDS.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    // If speech has restarted, waits up to about 100 further 1 ms steps and gives
                    // up on its text as soon as a newer read has replaced textOnHold.
                    while (textQueued && instance.isSpeaking() && attempts <= 100) {
                        TimeUnit.MILLISECONDS.sleep(1);

                        attempts++;
                        textQueued = s.equals(textOnHold);
                    }

                    if (textQueued) {
                        Log.d("Acessibilidade", "Falando texto: " + s + " da view " + v.getClass().getCanonicalName());
                        readBuffer = s;
                        speak(s);
                        queue = new StringBuilder();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    textOnHold = null;
                }
            }
        }.start();
    }

    /**
     * Collects descriptions without the double-tap hint, one per line, until readQueue or a spoken
     * read resets the queue.
     */
    public void addToQueue(View v) {
        String viewDescription = getViewDescription(v, true);
        Log.d("Acessibilidade", "addToQueue " + viewDescription + " da view " + v.getClass().getCanonicalName());
        queue.append(viewDescription).append("\n");
    }

    public void readQueue() {
        if (!initialized) return;
        Log.d("Acessibilidade", "readingQueue " + queue.toString());
        // Clearing readBuffer makes the next read speak immediately instead of waiting.
        readBuffer = null;
        textOnHold = null;
        speak(queue.toString());
        queue = new StringBuilder();
    }

    private void speak(CharSequence text) {
        // QUEUE_FLUSH interrupts anything being spoken; the utterance id is a random number turned
        // into a string.
        speak(text, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(new Random().nextInt() % 9999999));
    }


    /**
     * Compares only the first one or two words as substrings: "Confirmar botão" matches a
     * readBuffer of "Confirmar botão toque duas vezes" because both words occur in it, whatever
     * follows.
     */
    private boolean isSimilarToSpokenText(String s) {
        String[] split = s.split(" ");
        int size = split.length < 2 ? 1 : 2;
        for (String word : Arrays.asList(split).subList(0, size)) {
            if (!readBuffer.contains(word)) return false;
        }
        return true;
    }

    /**
     * Starts from the TextView text, which a content description replaces wholly when set. It then
     * adds the editing or checked/unchecked prefix, the class label and, for clickable views
     * unless excluded, the double-tap hint, and trims the outer spaces.
     */
    private String getViewDescription(View v, boolean excludeDoubleTap) {
        String s = "";

        if (v instanceof TextView && ((TextView) v).getText() != null)
            s += ((TextView) v).getText().toString();

        if (v.getContentDescription() != null) {
            s = v.getContentDescription().toString();
        }

        if (v instanceof EditText && !s.isEmpty()) {
            s = mContext.getString(R.string.editing) + " " + s;
        }

        if (v instanceof CheckedTextView) {
            s = (((CheckedTextView)v).isChecked() ? mContext.getString(R.string.checked) : mContext.getString(R.string.unchecked)) + " " + s;
        }

        s += " ";
        s += dictionary.containsKey(v.getClass()) ? dictionary.get(v.getClass()) : "";
        s += " ";
        s += excludeDoubleTap || !ViewAccessibilityHandler.hasOnClickListeners(v) ? "" : mContext.getString(R.string.doubleTap);

        s = s.trim();
        return s;
    }
}
