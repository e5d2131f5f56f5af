/*
 * Lets the user reorder six volume rows by dragging and hide or show each row with a long press,
 * and starts or stops VoluMIUIService from a floating button. Positions are stored in the
 * "VoluMIUIPreference" file under keys "0" to "5", each holding a row tag, and visibility under
 * "<tag>_visibility". Every change is applied to preferences and then announced with a broadcast
 * whose action is "preferences". onCreate attaches listeners to the rows present after inflation,
 * reads the visibility flags, then empties the list and re-adds rows in stored order through
 * setDocks and setSelectedAndAdd.
 */
package com.pro.volumiui10pro.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pro.volumiui10pro.R;
import com.pro.volumiui10pro.custom.CardLayout;
import com.pro.volumiui10pro.custom.VolumeChooser;
import com.pro.volumiui10pro.service.VoluMIUIService;

public class VolumesOrderActivity extends AppCompatActivity implements View.OnClickListener {

    CardLayout volumesOrder;
    FloatingActionButton playService;
    Intent broadcast;
    /**
     * volume0 to volume5 hold the row tags read for positions 0 to 5 in onCreate.
     */
    String volume0, volume1, volume2, volume3, volume4, volume5, positionString, animationString;
    /**
     * Every read and write in this activity goes through this one preferences file, opened in
     * private mode.
     */
    final String VOLUMIUI_PREFERENCES = "VoluMIUIPreference";
    SharedPreferences preferences;
    /**
     * Created once in onCreate and reused; each put is followed by apply(), which commits in
     * memory at once and writes to disk asynchronously.
     */
    SharedPreferences.Editor editor;

    /**
     * Filled in onCreate; its widthPixels is passed to the service as the "width_key" extra.
     */
    DisplayMetrics displayMetrics;
    NotificationManager notificationManager;

    /**
     * Read once in onCreate for the rebuild; long presses later write preferences directly and do
     * not update these fields.
     */
    boolean musicVisibility, alarmVisibility, ringVisibility, voiceCallVisibility, notificationsVisibility, systemVisibility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volume_order);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        preferences = getSharedPreferences(VOLUMIUI_PREFERENCES, Context.MODE_PRIVATE);
        editor = preferences.edit();

        displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        playService = findViewById(R.id.play_service_order);
        playService.setOnClickListener(this);
        // The button icon shows the next action, so it starts as stop when the service is already
        // running.
        if (isMyServiceRunning())
            playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
        else
            playService.setImageDrawable(getDrawable(R.drawable.ic_play));

        volumesOrder = findViewById(R.id.volume_sliders_order);

        // Walks the rows as inflated, before the rebuild below removes and re-adds views.
        for (int i = 0; i < volumesOrder.getDragLinearLayout().getChildCount(); i++) {
            final View child = volumesOrder.getDragLinearLayout().getChildAt(i);
            // Each row is its own drag handle, so the whole row can be dragged.
            volumesOrder.getDragLinearLayout().setViewDraggable(child, child);
            // Store the new order of the two swapped volumes and announce the change
            volumesOrder.getDragLinearLayout().setOnViewSwapListener((draggedView, fromPosition, swappedView, toPosition) -> {
                // Both swapped positions are rewritten. For example, dragging the "alarmKey" row
                // from 1 to 0 over "musicKey" stores "0" as "alarmKey" and "1" as "musicKey". A
                // tag must match one of the setDocks cases, or that position adds no row on the
                // next start.
                editor.putString(String.valueOf(toPosition), String.valueOf(draggedView.getTag())).apply();
                editor.putString(String.valueOf(fromPosition), String.valueOf(swappedView.getTag())).apply();
                // The broadcast is implicit, so it reaches any receiver registered for the
                // "preferences" action.
                broadcast = new Intent("preferences");
                sendBroadcast(broadcast);
            });

            child.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The visibility key is the tag plus "_visibility"; a missing key counts as
                    // visible. A long press flips it, and select() marks the row hidden or shown
                    // as the opening code does.
                    if (preferences.getBoolean(child.getTag() + "_visibility", true)) {
                        ((VolumeChooser) child).select(false);
                        editor.putBoolean(child.getTag() + "_visibility", false).apply();
                        broadcast = new Intent("preferences");
                        sendBroadcast(broadcast);
                    } else {
                        ((VolumeChooser) child).select(true);
                        editor.putBoolean(child.getTag() + "_visibility", true).apply();
                        broadcast = new Intent("preferences");
                        sendBroadcast(broadcast);
                    }
                    return true;
                }
            });
        }

        // These must be read before the setDocks calls below, which pass them to select().
        musicVisibility = preferences.getBoolean("musicKey" + "_visibility", true);
        alarmVisibility = preferences.getBoolean("alarmKey" + "_visibility", true);
        ringVisibility = preferences.getBoolean("ringKey" + "_visibility", true);
        voiceCallVisibility = preferences.getBoolean("voiceCallKey" + "_visibility", true);
        notificationsVisibility = preferences.getBoolean("notificationsKey" + "_visibility", true);
        systemVisibility = preferences.getBoolean("systemKey" + "_visibility", true);

        // Empties the list so the rows can be added back in saved order.
        volumesOrder.getDragLinearLayout().removeAllViews();

        // With nothing saved, the defaults give the order music, alarm, ring, voice call,
        // notifications, system; if "0" holds "ringKey", the ring row goes first.
        volume0 = preferences.getString("0", "musicKey");
        setDocks(volume0);

        volume1 = preferences.getString("1", "alarmKey");
        setDocks(volume1);

        volume2 = preferences.getString("2", "ringKey");
        setDocks(volume2);

        volume3 = preferences.getString("3", "voiceCallKey");
        setDocks(volume3);

        volume4 = preferences.getString("4", "notificationsKey");
        setDocks(volume4);

        volume5 = preferences.getString("5", "systemKey");
        setDocks(volume5);
    }

    public void setDocks(String volume) {
        // A string that matches no case adds nothing, so that position is left out of the list.
        switch (volume) {
            case "musicKey":
                setSelectedAndAdd(volumesOrder.getMusic(), musicVisibility);
                break;
            case "alarmKey":
                setSelectedAndAdd(volumesOrder.getAlarm(), alarmVisibility);
                break;
            case "ringKey":
                setSelectedAndAdd(volumesOrder.getRing(), ringVisibility);
                break;
            case "voiceCallKey":
                setSelectedAndAdd(volumesOrder.getVoiceCall(), voiceCallVisibility);
                break;
            case "notificationsKey":
                setSelectedAndAdd(volumesOrder.getNotifications(), notificationsVisibility);
                break;
            case "systemKey":
                setSelectedAndAdd(volumesOrder.getSystem(), systemVisibility);
                break;
        }
    }

    public void setSelectedAndAdd(VolumeChooser volumeChooser, boolean visibility) {
        // addView appends, so the order of setDocks calls is the order shown on screen.
        volumesOrder.getDragLinearLayout().addView(volumeChooser);
        volumeChooser.select(visibility);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button closes the screen, running a shared-element return transition when one
            // is set.
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the service: stops it if running, otherwise starts it with the screen width, and
     * swaps the icon to show the next action.
     */
    public void startService() {
        if (isMyServiceRunning()) {
            stopService(new Intent(VolumesOrderActivity.this, VoluMIUIService.class));
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
        } else {
            startService(new Intent(getApplicationContext(), VoluMIUIService.class).putExtra("width_key", displayMetrics.widthPixels));
            playService.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        }
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services, and the service is matched by its fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VoluMIUIService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.play_service_order) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and above, the service starts only if overlay permission, notification
                // policy access and READ_PHONE_STATE are all granted; otherwise a toast is shown
                // and nothing starts.
                if (Settings.canDrawOverlays(this) && (notificationManager.isNotificationPolicyAccessGranted()) && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    startService();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.before_to_start), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Below API 23 these runtime checks do not exist, so the toggle runs directly.
                playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                startService();
            }
        }
    }
}
