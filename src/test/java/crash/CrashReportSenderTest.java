/*
 * Checks that starting the app installs the crash reporter as the default uncaught-exception
 * handler with one sender. It also checks that this sender writes a report into a log folder under
 * the app's data directory, and fails with a sender exception when that folder cannot be used.
 */
package crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alritor.sppa.camera.R;
import com.alritor.sppa.camera.application.Application_SPPA;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReportSenderTest {

    @Test
    public void appStartSetsUpCrashReporting() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application_SPPA);
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(R.string.acra_toast_text, ACRA.getConfig().resToastText());
        // The reporter's sender list is not public, so it is read by reflection under this field
        // name.
        List<?> senders = ReflectionHelpers.getField(ACRA.getErrorReporter(), "mReportSenders");
        assertEquals(1, senders.size());
        assertTrue(senders.get(0) instanceof CrashReportSender);
    }

    @Test
    public void sendWritesTheReportToTheLogFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CrashReportData report = new CrashReportData();
        report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom\n\tat a.b(C.java:1)");
        new CrashReportSender().send(app, report);

        File[] logs = new File(app.getDataDir(), "log").listFiles();
        // Exactly one file is expected, so the log folder must hold no earlier report when the
        // test starts.
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()))
                .contains("STACK_TRACE : java.lang.IllegalStateException: boom\n\tat a.b(C.java:1)"));

        logs[0].delete();
        // Replacing the log folder with a plain file of the same name makes the next write fail,
        // which send must report as a ReportSenderException.
        new File(app.getDataDir(), "log").delete();
        new File(app.getDataDir(), "log").createNewFile();
        assertThrows(ReportSenderException.class, () -> new CrashReportSender().send(app, report));
    }
}
