/*
 * Lists the launcher-visible apps and hosts a button that starts or stops VoluMIUIService.
 * onCreate asks the package manager for activities matching MAIN with the LAUNCHER category and
 * sorts them by display label. It then copies their package names into entryValues and passes that
 * array to an AppsAdapter in the blacklist card's vertical RecyclerView. The play button's icon
 * shows whether the service is running, which is found by scanning the running services. On
 * Android 6.0 and later, a click toggles the service only once the required permissions are
 * granted.
 */
package com.pro.volumiui10pro.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pro.volumiui10pro.R;
import com.pro.volumiui10pro.custom.AppsAdapter;
import com.pro.volumiui10pro.custom.CardLayout;
import com.pro.volumiui10pro.service.VoluMIUIService;

import java.util.Collections;
import java.util.List;

public class BlacklistActivity extends AppCompatActivity implements View.OnClickListener {

    NotificationManager notificationManager;
    CardLayout blacklist;
    CharSequence[] entryValues;
    DisplayMetrics displayMetrics;
    List<ResolveInfo> pkgAppsList;
    FloatingActionButton playService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The screen width in pixels is captured here because startService passes it to the
        // service as the "width_key" extra.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        blacklist = findViewById(R.id.blacklist);
        blacklist.setOnClickListener(this);

        blacklist.getListView().setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        // The query returns one entry per launcher activity, so an app with several launcher
        // activities adds its package name more than once.
        pkgAppsList = getPackageManager().queryIntentActivities( i, 0);

        // The array is sized before sorting, but sorting only reorders the list, so the length
        // still matches the list size.
        entryValues = new CharSequence[pkgAppsList.size()];

        // Sorted by the label the package manager resolves for each activity, not by package name,
        // so adapter positions follow that order.
        Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(getPackageManager()));

        int index = 0;
        for(ResolveInfo ri:pkgAppsList){
            entryValues[index] = ri.activityInfo.packageName;
            index++;
        }

        blacklist.getListView().setAdapter(new AppsAdapter(getApplicationContext(),entryValues));

        playService = findViewById(R.id.play_service_blacklist);
        playService.setOnClickListener(this);

        // Sets the initial icon: stop while the service runs, play otherwise.
        if (isMyServiceRunning()) {
            playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
        } else {
            playService.setImageDrawable(getDrawable(R.drawable.ic_play));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the service and swaps the icon to match the new state. The width extra is sent only
     * when starting.
     */
    public void startService() {
        if (isMyServiceRunning()) {
            stopService(new Intent(this, VoluMIUIService.class));
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
        } else {
            startService(new Intent(getApplicationContext(), VoluMIUIService.class)
                    .putExtra("width_key", displayMetrics.widthPixels));
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        }
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Finds the service by comparing its fully qualified class name with each running
        // service's class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VoluMIUIService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.play_service_blacklist) {
            // From Android 6.0, starting requires overlay permission, notification policy access
            // and READ_PHONE_STATE. If any is missing, the before_to_start toast shows and nothing
            // starts. Older versions skip these checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this) &&
                        notificationManager.isNotificationPolicyAccessGranted() &&
                        ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    startService();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.before_to_start), Toast.LENGTH_SHORT).show();
                }
            } else {
                playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                startService();
            }
        }
    }
}
