package ru.prirelix.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils {

    /**
     * Copies the asset to destPath, creating its folder; an existing file is overwritten and a failed copy is removed.
     */
    public static void copyAssetToStorage(Context context, String asset, String destPath) throws IOException {
        File dest = new File(destPath);
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        InputStream in = context.getAssets().open(asset);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // A partial copy would pass for the file later.
                out.close();
                dest.delete();
                throw e;
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
