package app.fast.ssh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File chooser for Android 10 and older: lists the config files in the shared Download folder
 * and in the export folder, and returns the chosen one's path in the "PATH" extra.
 */
public class ImportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Choose Config");
        List<File> files = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (File dir : new File[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ExportActivity.exportDir(this)}) {
            File[] found = dir.listFiles((d, name) -> name.endsWith(".hat"));
            if (found == null) continue;
            for (File file : found) {
                files.add(file);
                names.add(file.getName());
            }
        }
        if (files.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No config files found.");
            setContentView(empty);
            return;
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("PATH", files.get(position).getAbsolutePath()));
            finish();
        });
        setContentView(list);
    }
}
