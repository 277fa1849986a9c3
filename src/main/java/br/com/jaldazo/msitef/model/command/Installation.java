/*
 * Gives one text id per app install and caches it in a static field after the first successful
 * read. Later calls in the same process return it without touching the file.
 */
package br.com.jaldazo.msitef.model.command;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Id of this installation: a random UUID made on first use and kept in the private file
 * INSTALLATION, so it stays the same until the app data is cleared.
 */
public class Installation {

    private static final String INSTALLATION = "INSTALLATION";

    private static String sID = null;

    /**
     * Synchronized so that two first calls in this process cannot both create the file or read it
     * while it is being written.
     */
    public static synchronized String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                // The file is written only when it is absent, so every later call reads back the
                // same UUID.
                if (!installation.exists()) {
                    FileOutputStream out = new FileOutputStream(installation);
                    out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                }
                FileInputStream in = new FileInputStream(installation);
                // The buffer is sized from the file length. The loop repeats read until the buffer
                // is full or the stream ends, because one read may return fewer bytes.
                byte[] bytes = new byte[(int) installation.length()];
                int lidos = 0;
                while (lidos < bytes.length) {
                    int n = in.read(bytes, lidos, bytes.length - lidos);
                    if (n < 0) break;
                    lidos += n;
                }
                in.close();
                sID = new String(bytes, 0, lidos, StandardCharsets.UTF_8);
            } catch (IOException e) {
                // On an I/O failure sID stays null, so the next call tries again.
                throw new RuntimeException(e);
            }
        }
        return sID;
    }
}
