/*
 * Shows one row per package name in the given array, with the app's icon and label from
 * PackageManager and an on/off label for a per-package boolean kept in the "VoluMIUIPreference"
 * shared preferences. The key is the blacklist_key string followed by the package name, and a
 * missing key reads as false, shown as off. onBindViewHolder fills a row from those preferences
 * and attaches a click listener. The listener flips the stored flag, updates the label and then
 * sends a broadcast with action "preferences".
 */
package com.pro.volumiui10pro.custom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pro.volumiui10pro.R;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.MyViewHolder> {

    private final Context context;
    private final CharSequence[] appsListPackage;
    /**
     * Only a scratch holder for the last flag read; both binding and clicking reread the
     * preference, so the stored value, not this field, decides what a row shows.
     */
    private boolean onOff;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private PackageManager packageManager;
    private Intent broadcast;

    static class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout appLayout;
        TextView appName;
        ImageView appIcon;
        TextView onOff;

        MyViewHolder(View view) {
            super(view);
            appLayout = view.findViewById(R.id.app_layout);
            appName = view.findViewById(R.id.app_text);
            appIcon = view.findViewById(R.id.app_icon);
            onOff = view.findViewById(R.id.app_on_off);
        }
    }

    public AppsAdapter(Context context, CharSequence[] appsListPackage) {
        this.context = context;
        this.appsListPackage = appsListPackage;
        packageManager = context.getPackageManager();
        // The editor is created once and reused for every toggle.
        preferences = context.getSharedPreferences("VoluMIUIPreference", Context.MODE_PRIVATE);
        editor = preferences.edit();

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to the parent, because the RecyclerView adds
        // the returned holder's view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.app_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // If a package is not installed, the exception is logged and the row shows the
            // package name with no icon, so a recycled holder keeps nothing of its last row.
            try {
                holder.appIcon.setImageDrawable(packageManager.getApplicationIcon(String.valueOf(appsListPackage[position])));
                holder.appName.setText(packageManager.getApplicationLabel(packageManager.getApplicationInfo(String.valueOf(appsListPackage[position]), PackageManager.GET_META_DATA)));
            } catch (PackageManager.NameNotFoundException e) {
                holder.appIcon.setImageDrawable(null);
                holder.appName.setText(appsListPackage[position]);
                e.printStackTrace();
            }
            // The label follows storage rather than the holder's earlier text, so a recycled
            // holder shows this row's state; for a package whose key was never written, false
            // gives the off label.
            if ((onOff = preferences.getBoolean(context.getResources().getString(R.string.blacklist_key) + appsListPackage[position], false))) {
                holder.onOff.setText(context.getResources().getString(R.string.on));
            } else {
                holder.onOff.setText(context.getResources().getString(R.string.off));
            }

            holder.appLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is read from preferences at click time rather than from the label,
                    // so the toggle inverts whatever was last stored, even if something else wrote
                    // that key since binding.
                    onOff = preferences.getBoolean(context.getResources().getString(R.string.blacklist_key) + String.valueOf(appsListPackage[position]), false);
                    if (onOff) {
                        holder.onOff.setText(context.getResources().getString(R.string.off));
                        editor.putBoolean(context.getResources().getString(R.string.blacklist_key) + String.valueOf(appsListPackage[position]), false).apply();
                    } else {
                        holder.onOff.setText(context.getResources().getString(R.string.on));
                        editor.putBoolean(context.getResources().getString(R.string.blacklist_key) + String.valueOf(appsListPackage[position]), true).apply();
                    }
                    // The broadcast goes out after apply, which updates the in-memory preferences
                    // at once and writes to disk later, so a receiver reading the same preferences
                    // sees the new value.
                    broadcast = new Intent("preferences");
                    context.sendBroadcast(broadcast);
                }
            });
    }

    @Override
    public int getItemCount() {
        // One row per array entry; an empty array gives an empty list.
        return appsListPackage.length;
    }
}
