package com.github.barteksc.pdfviewer.m;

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
    private final byte[] pdf = "%PDF-1.4".getBytes();

    @Test
    public void bytesSourceOpensTheDocumentFromItsBytes() {
        PdfDocument document = new a(pdf).a(context, new PdfiumCore(), "secret");
        assertSame(pdf, document.source);
        assertEquals("secret", document.password);
    }

    @Test
    public void uriSourceOpensTheFileReadOnly() throws Exception {
        File file = new File(context.getCacheDir(), "doc.pdf");
        Files.write(file.toPath(), pdf);

        ParcelFileDescriptor descriptor = (ParcelFileDescriptor) new c_2(Uri.fromFile(file)).a(context, new PdfiumCore(), null).source;
        byte[] read = new byte[pdf.length];
        new FileInputStream(descriptor.getFileDescriptor()).read(read);
        assertArrayEquals(pdf, read);
        assertThrows(IOException.class, () -> new FileOutputStream(descriptor.getFileDescriptor()).write(1));

        assertThrows(FileNotFoundException.class,
                () -> new c_2(Uri.fromFile(new File(context.getCacheDir(), "none.pdf"))).a(context, null, null));
    }
}
