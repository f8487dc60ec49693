/*
 * Building an instance shows a dialog at once for editing the parent HTTP proxy host and port.
 * Both are stored as strings in the default SharedPreferences under the two public keys. The
 * fields start with the saved values, or empty if none exist. OK writes both values back and shows
 * a toast, while Cancel leaves the preferences unchanged.
 */
package app.fast.ssh.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.fast.ssh.R;

public class ProxySettings {
    public static final String KEY_PARENT_PROXY_HOST = "KEY_PARENT_PROXY_HOST";
    public static final String KEY_PARENT_PROXY_PORT = "KEY_PARENT_PROXY_PORT";
    private final View view;
    private final Context context;
    private SharedPreferences mSharedPrefs;

    public ProxySettings(final Context context) {
        this.context = context;
        this.mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        view = LayoutInflater.from(context).inflate(R.layout.proxy_layout, null);

        final EditText proxy_host = view.findViewById(R.id.proxy_host);
        final EditText proxy_port = view.findViewById(R.id.proxy_port);

        proxy_host.setText(mSharedPrefs.getString(KEY_PARENT_PROXY_HOST, ""));
        proxy_port.setText(mSharedPrefs.getString(KEY_PARENT_PROXY_PORT, ""));

        builder.setTitle("HTTP Proxy Settings");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor mEditor = mSharedPrefs.edit();
                // The host is stored exactly as typed, untrimmed, and may be empty.
                mEditor.putString(KEY_PARENT_PROXY_HOST, proxy_host.getText().toString());
                String portTxt = proxy_port.getText().toString().trim();
                // An empty port becomes 0 and is saved as "0". Text that is not an integer makes
                // Integer.parseInt throw NumberFormatException, and that happens before apply, so
                // neither value is saved.
                int port = portTxt.equals("") ? 0 : Integer.parseInt(portTxt);
                // Values above 65535 are stored as "65535", so 70000 is saved as "65535". Smaller
                // values are stored as typed.
                mEditor.putString(KEY_PARENT_PROXY_PORT, port > 65535 ? "65535" : (port + ""));
                // apply writes to disk in the background, while the in-memory preferences update
                // right away.
                mEditor.apply();
                Toast.makeText(context, "Saved!", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setView(view);

        // The constructor keeps no reference to the dialog it shows, so the caller cannot dismiss
        // it through this object.
        builder.create().show();
    }

}
