/*
 * Handles uncaught exceptions by turning a crash into a readable report and passing it to
 * ExceptionActivity. The report joins the stack trace, device fields from Build, firmware fields
 * from Build.VERSION and a closing request to report the bug. After starting that activity it
 * kills the current process and exits with status 10, so nothing continues from the crashed state.
 */
package app.fast.ssh;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * This activity is the context for the Intent and also the one that launches the report
     * screen.
     */
    private final Activity myContext;
    private final String LINE_SEPARATOR = "\n";

    public ExceptionHandler(Activity context) {
        this.myContext = context;
    }

    /**
     * Runs on the thread that crashed. The finished report travels to ExceptionActivity as the
     * "error" string extra.
     */
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        StringBuilder errorReport = new StringBuilder();
        errorReport.append("************ APPLICATION ERROR ************\n\n");
        errorReport.append(stackTrace.toString());
        errorReport.append("\n");
        errorReport.append("************ DEVICE INFORMATION ***********\n");
        errorReport.append("Brand: ");
        errorReport.append(Build.BRAND);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("Device: ");
        errorReport.append(Build.DEVICE);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("Model: ");
        errorReport.append(Build.MODEL);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("Id: ");
        errorReport.append(Build.ID);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("Product: ");
        errorReport.append(Build.PRODUCT);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("\n************ FIRMWARE ************\n");
        errorReport.append("SDK: ");
        errorReport.append(Build.VERSION.SDK);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("Release: ");
        errorReport.append(Build.VERSION.RELEASE);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("Incremental: ");
        errorReport.append(Build.VERSION.INCREMENTAL);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("Report the bug to the Developer:");
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("Telegram: https://chat.example/join/support");
        errorReport.append(LINE_SEPARATOR);
        errorReport.append(LINE_SEPARATOR);
        errorReport.append("Thank you");
        errorReport.append(LINE_SEPARATOR);

        try {
            Intent intent = new Intent(myContext, ExceptionActivity.class);
            intent.putExtra("error", errorReport.toString());
            // If ExceptionActivity is already in the task, the activities above it are cleared and
            // it is brought forward.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myContext.startActivity(intent);
            // killProcess ends this process; System.exit(10) follows in case the process is still
            // running when killProcess returns.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        } catch (Throwable e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
