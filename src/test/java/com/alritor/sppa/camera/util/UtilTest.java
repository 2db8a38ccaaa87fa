/*
 * Tests three utilities on their own: zipping a folder tree, drawing the circular progress bar,
 * and building a progress dialog. Each test builds its own temporary folder or activity and checks
 * the produced result directly.
 */
package com.alritor.sppa.camera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alritor.sppa.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void zipFolderStoresTheFilesButNotTheMetadataFolder() throws Exception {
        File images = Files.createTempDirectory("images").toFile();
        new File(images, "sub").mkdir();
        new File(images, ".metadata").mkdir();
        Files.write(new File(images, "a.png").toPath(), new byte[]{1});
        Files.write(new File(images, "sub/b.png").toPath(), new byte[]{2});
        // Two files named a.png sit at different depths, so entry names must keep their relative
        // paths to stay distinct.
        Files.write(new File(images, "sub/a.png").toPath(), new byte[]{4});
        Files.write(new File(images, ".metadata/c.png").toPath(), new byte[]{3});
        // The output argument is a folder; the archive inside it takes the third argument as its
        // name, plus .zip.
        File out = new File(images.getParentFile(), images.getName() + "-zip");

        assertTrue(new ZipUtils().zipFolder(images.getPath(), out.getPath(), "images"));
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(out, "images.zip"))) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                names.add(entry.getName());
            }
        }
        // Entry order is not asserted, so the names are sorted before comparing.
        names.sort(null);
        assertEquals(List.of("a.png", "sub/a.png", "sub/b.png"), names);
        // A source folder that does not exist must throw rather than return false.
        assertThrows(Exception.class, () -> new ZipUtils().zipFolder(images.getPath() + "/none", out.getPath(), "x"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void customCircleBarDrawsTheRingAndFillsItsRightHalf() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap bitmap = Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888);
        new CustomCircleBar(activity, null).draw(new Canvas(bitmap));

        // All four samples lie on the middle row: x 200 hits the left of the ring in its base
        // colour and x 600 the filled right half. x 300 and x 800 lie inside and outside the ring
        // and stay transparent.
        assertEquals(activity.getColor(R.color.menu_bg), bitmap.getPixel(200, 450));
        assertEquals(activity.getColor(R.color.history_navi_blue2), bitmap.getPixel(600, 450));
        assertEquals(0, bitmap.getPixel(300, 450));
        assertEquals(0, bitmap.getPixel(800, 450));
    }

    @Test
    public void progressDialogShowsItsTextAndCannotBeCancelled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = CommonUtils.createProgressDialog(activity, "결과 생성");
        dialog.show();
        // A back press would close a cancellable dialog; this one must stay up.
        dialog.onBackPressed();

        assertTrue(dialog.isShowing());
        // The text is the second child of the dialog's root layout.
        LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
        assertEquals("결과 생성", ((TextView) layout.getChildAt(1)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
