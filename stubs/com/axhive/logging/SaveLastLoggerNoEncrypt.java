/* Stand-in for the axhive logging library's SaveLastLoggerNoEncrypt (not served by the registry): only the
 * members TuneKast3 calls. The loggers of this stand-in write plain text (none encrypts), so decryptFile
 * has nothing to decrypt: it copies the file as it is. */
package com.axhive.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SaveLastLoggerNoEncrypt extends SaveLastLogger {

    /** Writes the plain text of {@code in} to {@code out}; false when it can't. */
    public static boolean decryptFile(File in, File out, String key) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(in);
            os = new FileOutputStream(out);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            LogFactory.get().e(SaveLastLoggerNoEncrypt.class, "Fail to decrypt " + in, e);
            return false;
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException ignored) {
            }
        }
    }
}
