/*
 * Reads a UTF-8 text asset into a list of distinct lines, which DetectExample indexes by detection
 * label.
 */
package org.cocos2dx.lib.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class TxtFileReader {

    // The asset's trimmed, non-blank lines, each once in first-seen order, at most maxCount.
    public static List<String> getUniqueLines(Context context, String assetName, int maxCount)
            throws IOException {
        // The set drops repeats but keeps first-seen order, so a repeated line takes no index of
        // its own.
        LinkedHashSet<String> lines = new LinkedHashSet<String>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(assetName), StandardCharsets.UTF_8))) {
            String line;
            // The size check comes first, so reading stops once maxCount distinct lines are held;
            // a maxCount of zero or less returns an empty list.
            while (lines.size() < maxCount && (line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        }
        return new ArrayList<String>(lines);
    }
}
