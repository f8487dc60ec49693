/*
 * Shows a dialog with a method spinner, a host field and a split spinner, in that order, and turns
 * the choices into a payload template that is passed to the listener. The dialog is built once in
 * the constructor and must be opened through show(), since show() attaches the check on the
 * GENERATE button. An empty host shows a toast and keeps the dialog open; otherwise generate
 * builds the text and the dialog closes.
 */
package app.fast.ssh.dialog;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.fast.ssh.R;

/**
 * Builds an HTTP payload with the tokens the transports expand ([host_port], [crlf], [split],
 * [ua]) and hands it to the listener.
 */
public class PayloadGen {
    private final Context context;
    private final GeneratorListener listener;
    private final Spinner method, split;
    private final EditText host;
    private final AlertDialog dialog;

    public interface GeneratorListener {
        void onGenerated(String payload);
    }

    public PayloadGen(Context context, GeneratorListener listener) {
        this.context = context;
        this.listener = listener;
        method = spinner(R.array.request_methods);
        split = spinner(R.array.split_modes);
        host = new EditText(context);
        host.setHint("Host, e.g. www.freesite.com");
        host.setSingleLine(true);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, e.g. 32 px at density 2; the bottom is left unpadded.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(method);
        layout.addView(host);
        layout.addView(split);
        // Both buttons get null listeners here; the GENERATE handler is attached in show() so that
        // it can refuse an empty host without the dialog closing.
        dialog = new AlertDialog.Builder(context)
                .setTitle("Payload Generator")
                .setView(layout)
                .setPositiveButton("GENERATE", null)
                .setNegativeButton("CANCEL", null)
                .create();
    }

    private Spinner spinner(int entries) {
        Spinner spinner = new Spinner(context);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    public void show() {
        dialog.show();
        // The button exists only after the dialog is shown, and replacing its click listener stops
        // the automatic dismiss, so dismiss is called only on success.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String h = host.getText().toString().trim();
            if (h.isEmpty()) {
                Toast.makeText(context, "Host cannot be empty!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Split is on only when the second entry of split_modes is selected.
            listener.onGenerated(generate((String) method.getSelectedItem(), h, split.getSelectedItemPosition() == 1));
            dialog.dismiss();
        });
    }

    /** Without split the request itself asks for [host_port]; with split it goes to the host first. */
    static String generate(String method, String host, boolean split) {
        String headers = " HTTP/1.1[crlf]Host: " + host + "[crlf]User-Agent: [ua][crlf][crlf]";
        if (!split) return method + " [host_port]" + headers;
        return method + " http://" + host + "/" + headers + "[split]CONNECT [host_port] HTTP/1.1[crlf][crlf]";
    }
}
