package app.ui;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class InstallationId {
    /**
     * Cached after the first successful read. It stays null after a failure, so the next call
     * tries again.
     */
    private static String sID = null;

    /**
     * Allows the caller to obtain a unique installation ID. If not present already,
     * it saves a new one to a file in our application files folder, with a random UUID
     * in that file, which is then always returned.
     *
     * @param context - we need a Context in order to locate our private files folder.
     */
    public synchronized static String getInstallationId(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                // The file is written only when absent and never replaced, so the ID lasts until
                // app data is cleared.
                if (!installation.exists()) {
                    writeNewIdFile(installation);
                }
                sID = readIdFile(installation);
            } catch(Exception e) {
                // the ID stays null if the file cannot be written or read
            }
        }

        return sID;
    }

    private static String readIdFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Decoded with the default charset, which matches getBytes() in writeNewIdFile.
        return new String(bytes);
    }

    private static void writeNewIdFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
