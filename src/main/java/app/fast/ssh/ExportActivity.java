package app.fast.ssh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.fast.ssh.core.VpnProfile;
import app.fast.ssh.util.AESEncryption;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Writes the profile given in the "profile" extra to an encrypted config file, with the
 * protections HomeFragment and ConnectionProvider check on import and on connect.
 */
public class ExportActivity extends AppCompatActivity {

    /** The folder configs are saved in; the manifest's FileProvider exposes it. */
    public static File exportDir(Context context) {
        File dir = new File(context.getExternalFilesDir(null), "configs");
        dir.mkdirs();
        return dir;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Export Config");
        ((EditText) findViewById(R.id.export_user_id)).setText(HomeFragment.getAuid());
        findViewById(R.id.export_save).setOnClickListener(v -> export(false));
        findViewById(R.id.export_share).setOnClickListener(v -> export(true));
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) findViewById(id)).isChecked();
    }

    private void export(boolean share) {
        String name = text(R.id.export_name).trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "File name cannot be empty!", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String password = text(R.id.export_password);
            JSONObject extras = new JSONObject();
            extras.put("password", !password.isEmpty());
            extras.put("password_value", AESEncryption.md5(password));
            extras.put("id_lock", checked(R.id.export_device_lock));
            extras.put("id_lock_value", AESEncryption.md5(text(R.id.export_user_id)));
            extras.put("mobile_data", checked(R.id.export_mobile_data));
            extras.put("block_root", checked(R.id.export_block_root));
            extras.put("expiry", checked(R.id.export_expiry));
            if (checked(R.id.export_expiry)) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                format.setLenient(false);
                // valid through the whole last day
                extras.put("expiry_value", format.parse(text(R.id.export_expiry_date).trim()).getTime() + 24 * 60 * 60 * 1000L - 1);
            }
            JSONObject config = new JSONObject();
            config.put("profilev5", VpnProfile.hideParams(new JSONObject(getIntent().getStringExtra("profile"))));
            config.put("protextras", extras);
            config.put("descriptionv5", text(R.id.export_description));
            File file = new File(exportDir(this), name + ".hat");
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(AESEncryption.encrypt(config.toString(), "AES_KEY_16_CHARS"));
            }
            setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()).putExtra("share", share));
            finish();
        } catch (java.text.ParseException e) {
            Toast.makeText(this, "Invalid expiry date!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Export failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A dialog around one text field, such as the import's password prompt. */
    public static class TextQuery {
        public final AlertDialog.Builder builder;
        private final EditText input;

        public TextQuery(Context context) {
            input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder = new AlertDialog.Builder(context).setView(input);
        }

        public void setTitle(String title) {
            builder.setTitle(title);
        }

        public void show() {
            builder.show();
        }

        public String getResult() {
            return input.getText().toString();
        }
    }
}
