/*
 * Writes each crash report that ACRA collects to its own text file in the log folder under the
 * app's data directory, one line per report field. Any IOException while writing is rethrown as
 * ReportSenderException, which tells ACRA that this send failed.
 */
package crash;

import android.content.Context;

import com.alritor.sppa.camera.util.AppConfig;
import com.alritor.sppa.camera.util.CommonUtils;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

/**
 * Writes each crash report to a new text file in the app's log folder, one "field : value" line
 * per collected field.
 */
public class CrashReportSender implements ReportSender {

    @Override
    public void send(Context context, CrashReportData report) throws ReportSenderException {
        File dir = new File(context.getDataDir(), AppConfig.logDirName);
        // The result of mkdirs is not checked. If the folder already exists this does nothing, and
        // if it cannot be made, the FileWriter below fails and lands in the catch.
        dir.mkdirs();
        File file = new File(dir, "crash_" + CommonUtils.formatCurrentDate("yyyyMMdd_HHmmss_SSS") + ".txt");
        try (FileWriter writer = new FileWriter(file)) {
            for (Map.Entry<ReportField, String> entry : report.entrySet()) {
                writer.write(entry.getKey() + " : " + entry.getValue() + "\n");
            }
        } catch (IOException e) {
            throw new ReportSenderException("Can't write the crash report to " + file, e);
        }
    }
}
