/*
 * Copies a bundled asset to a plain file path, replacing any file already there; the asset stream
 * is closed even when the copy throws.
 */
package org.cocos2dx.lib.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Common {

    public static void copyAssetResource2File(Context context, String assetName, String targetPath)
            throws IOException {
        try (InputStream in = context.getAssets().open(assetName)) {
            Files.copy(in, new File(targetPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
