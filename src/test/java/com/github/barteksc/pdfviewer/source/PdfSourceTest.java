/*
 * Checks that the two document sources hand the right input to the PDF core: the byte source
 * passes its own array and the password, and the URI source passes a read-only descriptor for the
 * file. A core subclass records its arguments in place of opening anything, so no document is
 * parsed.
 */
package com.github.barteksc.pdfviewer.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PdfSourceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only a header's worth of bytes, which is enough here because the core never parses them.
     */
    private final byte[] pdf = "%PDF-1.4".getBytes();

    /** Pdfium's native library is not there: this core keeps what a document is opened from. */
    private static class Core extends PdfiumCore {
        /**
         * Holds either the byte array or the file descriptor, whichever overload was called last.
         */
        Object source;
        String password;

        Core(Context context) {
            super(context);
        }

        @Override
        public PdfDocument newDocument(byte[] data, String password) {
            this.source = data;
            this.password = password;
            return null;
        }

        @Override
        public PdfDocument newDocument(ParcelFileDescriptor fd, String password) {
            this.source = fd;
            this.password = password;
            return null;
        }
    }

    @Test
    public void bytesSourceOpensTheDocumentFromItsBytes() throws IOException {
        Core core = new Core(context);
        new ByteArraySource(pdf).createDocument(context, core, "secret");
        // The same array, not an equal copy: the source hands over its own bytes.
        assertSame(pdf, core.source);
        assertEquals("secret", core.password);
    }

    @Test
    public void uriSourceOpensTheFileReadOnly() throws Exception {
        File file = new File(context.getCacheDir(), "doc.pdf");
        Files.write(file.toPath(), pdf);

        Core core = new Core(context);
        new UriSource(Uri.fromFile(file)).createDocument(context, core, null);
        // Reading the descriptor back shows it points at the written file, and the failed write
        // below shows it was opened read-only.
        ParcelFileDescriptor descriptor = (ParcelFileDescriptor) core.source;
        byte[] read = new byte[pdf.length];
        new FileInputStream(descriptor.getFileDescriptor()).read(read);
        assertArrayEquals(pdf, read);
        assertThrows(IOException.class, () -> new FileOutputStream(descriptor.getFileDescriptor()).write(1));

        // A missing file fails with FileNotFoundException even though the core is null, so the
        // file is opened before the core is used.
        assertThrows(FileNotFoundException.class,
                () -> new UriSource(Uri.fromFile(new File(context.getCacheDir(), "none.pdf"))).createDocument(context, null, null));
    }
}
