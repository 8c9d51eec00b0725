/*
 * Checks that the manifest wires MyApplication as the application and FolderFileProvider under the
 * tested authority. It then writes a file into the app's files directory and reads it back through
 * the content resolver: name and size by query, the MIME type, an input stream and a file
 * descriptor.
 */
package com.galrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.dradatro.iResource.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The manifest's components of com.galrino and com.dradatro: the app is MyApplication, and
 * FolderFileProvider hands out the app's files under its authority.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderFileProviderTest {

    @Test
    public void theProviderServesAFileOfTheAppUnderItsAuthority() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        // The authority must resolve to FolderFileProvider's class name.
        assertEquals(FolderFileProvider.class.getName(), app.getPackageManager()
                .resolveContentProvider("cordova.plugin.qd.print.fileprovider", 0).name);
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "label.txt"));
        out.write("label 01".getBytes("UTF-8"));
        out.close();
        // The files segment of the path points into getFilesDir(), as the reads below show.
        Uri uri = Uri.parse("content://cordova.plugin.qd.print.fileprovider/files/label.txt");
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("label.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        // "label 01" is 8 bytes in UTF-8, which SIZE must report.
        assertEquals(8, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        c.close();
        assertEquals("text/plain", app.getContentResolver().getType(uri));
        // The file reads back whole, and what was opened closes.
        InputStream in = app.getContentResolver().openInputStream(uri);
        byte[] got = new byte[16];
        // A 16-byte buffer receives 8 bytes in one read, so the whole file comes back at once.
        assertEquals(8, in.read(got));
        assertEquals("label 01", new String(got, 0, 8, "UTF-8"));
        in.close();
        app.getContentResolver().openFileDescriptor(uri, "r").close();
    }
}
