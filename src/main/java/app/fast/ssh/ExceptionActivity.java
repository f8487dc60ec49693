package app.fast.ssh;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the crash report that ExceptionHandler passes in the "error" extra.
 */
public class ExceptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView report = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        report.setPadding(padding, padding, padding, padding);
        report.setTextIsSelectable(true);
        report.setText(getIntent().getStringExtra("error"));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(report);
        setContentView(scroll);
    }
}
