/*
 * Shows the supported-apps screen: a toolbar with an up button, and a tab strip over a swipeable
 * pager of four AppsFragment pages (gaming, netflix, voip, torrent), each with its own drawable.
 * The fragment list and the title list are paired by index, so tab i shows titles.get(i) over
 * fragments.get(i). The options menu offers an info dialog and a request action. Both paths end in
 * requestApp, which opens a mail composer with a prefilled recipient, subject and body.
 */
package app.fast.ssh;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.fast.ssh.adapter.MyPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class AppsActivity extends AppCompatActivity {

    /**
     * Uses a SENDTO intent with a bare mailto: URI so that only mail apps match. The subject
     * carries the app name, for example "[Name] App Request". If no activity resolves the intent,
     * nothing is started, which avoids an ActivityNotFoundException.
     */
    private void requestApp() {

        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mailIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"requests@mail.example"});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("[%s] App Request", getString(R.string.app_name)));
        mailIntent.putExtra(Intent.EXTRA_TEXT, "Please include app name and PlayStore link: ");
        if (mailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mailIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apps);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar only because setSupportActionBar ran just above,
        // so these two steps must keep this order.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Order matters: index i here pairs with index i in titles below, so a new page needs its
        // title added at the same position.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new AppsFragment("gaming", R.drawable.country_flag_game));
        fragments.add(new AppsFragment("netflix", R.drawable.country_flag_netflix));
        fragments.add(new AppsFragment("voip", R.drawable.country_flag_voip));
        fragments.add(new AppsFragment("torrent", R.drawable.country_flag_torrent));

        List<String> titles = new ArrayList<>();
        titles.add("Games");
        titles.add("Netflix");
        titles.add("VoIP");
        titles.add("Torrent");

        ViewPager viewPager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page; off-screen pages
        // stop at the started state.
        MyPagerAdapter pagerAdapter = new MyPagerAdapter(fragments, titles, getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        // The tab labels are read from the adapter's page titles, so this call must follow
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_apps, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The dialog's neutral button calls requestApp too, so both menu items lead to the same
        // mail.
        if (id == R.id.apps_info) {


            AlertDialog.Builder builder = new AlertDialog.Builder(AppsActivity.this);
            builder.setTitle("Server Apps");
            builder.setMessage("This is a list of apps supported by the Gaming, Netflix, VOIP and Torrent servers.\nOther servers may or may not support these applications.\n\nIf you need an application to be included then kindly make a request and we will do so.\n\nThank you!");
            // A null listener only dismisses the dialog.
            builder.setPositiveButton("OKAY", null);
            builder.setNeutralButton("REQUEST APP", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestApp();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }else if(id == R.id.request_app){

            requestApp();
        }

        // The up button and any other item are not matched above and are passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
