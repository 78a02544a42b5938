/*
 * Reads a raw text resource of "id:value" lines into a SparseIntArray keyed by effect id.
 * readGravities feeds each line to parseLine, which logs and skips any line it cannot parse, so
 * one bad line does not stop the rest.
 */
package com.ixlevia.pipcamera.background;

import android.content.Context;
import android.util.SparseIntArray;

import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.pipcamera.logging.AnalyticsLogger;
import com.ixlevia.pipcamera_ce.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GravityParser {

    private final Context context;

    public GravityParser(Context context) {
        this.context = context;
    }

    private void parseLine(SparseIntArray gravities, String line) {
        if (line == null || line.isEmpty()) {
            return;
        }

        try {
            // Only the first two fields are used: a line with fewer throws and is logged, and
            // extra fields are ignored. For "12: 5" the entry 12→5 is stored.
            String[] params = line.split(":");

            int effectId = Integer.parseInt(params[0].trim());
            int gravity = Integer.parseInt(params[1].trim());
            // The value 0x000F is stored as 0x000B and others as read, so "3:15" stores 3→11; a
            // repeated id keeps the later line's value.
            gravities.put(effectId, gravity == 0x000F ? 0x000B : gravity);
        } catch (Exception e) {
            AnalyticsLogger.logErrorEvent(getClass().getSimpleName(), "PARSE ERROR", e);
        }
    }

    public SparseIntArray readGravities() {
        SparseIntArray gravities = new SparseIntArray();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            inputStream = context.getResources().openRawResource(R.raw.gravities);
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = reader.readLine()) != null) {
                parseLine(gravities, line);
            }

        } catch (IOException e) {
            // On a read failure the entries parsed so far are still returned.
            AnalyticsLogger.logException(getClass().getSimpleName(), e);
        } finally {
            FileIOTools.close(reader);
            FileIOTools.close(inputStreamReader);
            FileIOTools.close(inputStream);
        }

        return gravities;
    }
}
