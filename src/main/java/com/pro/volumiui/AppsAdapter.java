/*
 * Shows a list of package names as rows with each app's icon and label, and lets a long press
 * remove that package from a string set saved under the blacklist key in the "VolumePPreference"
 * store. Each time getView binds a row, it reloads the package manager, preferences and set into
 * fields shared by all rows. The long-press handler copies whatever set the field holds when
 * pressed, removes its row's package, saves the result and opens MainActivity.
 */
package com.pro.volumiui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pro.volumiui10pro.R;
import com.pro.volumiui10pro.ui.MainActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Items are package names; getItem(position) goes straight into PackageManager lookups.
 */
public class AppsAdapter extends ArrayAdapter <String> {

    public AppsAdapter(@NonNull Context context, @LayoutRes int resource) {
        super(context, resource);
    }

    public AppsAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public AppsAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull String[] objects) {
        super(context, resource, objects);
    }

    public AppsAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId, @NonNull String[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public AppsAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<String> objects) {
        super(context, resource, objects);
    }

    public AppsAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId, @NonNull List<String> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    PackageManager pm;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    final String VOLUME_PREFERENCES = "VolumePPreference";

    Set<String> stringSetBlacklist;

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_item, parent, false);
        }
        pm = getContext().getPackageManager();
        preferences = getContext().getSharedPreferences(VOLUME_PREFERENCES, Context.MODE_PRIVATE);
        editor = getContext().getSharedPreferences(VOLUME_PREFERENCES, Context.MODE_PRIVATE).edit();

        // Reloaded on every bind, so the field holds the set as stored when the latest row was
        // drawn. It is null if no set has been stored yet.
        stringSetBlacklist = preferences.getStringSet(getContext().getResources().getString(R.string.blacklist_key), null);
        // Final so the long-press listener captures this row's package, not the package the
        // recycled view showed before.
        final String packageName = getItem(position);

        ImageView appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
        TextView appText = (TextView) convertView.findViewById(R.id.app_text);

        // For a package that is not installed, the exception is caught and the row shows the
        // package name with no icon, so a recycled row keeps nothing of its last package.
        try {
            appIcon.setImageDrawable(pm.getApplicationIcon(packageName));
            appText.setText(pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)));
        } catch (PackageManager.NameNotFoundException e) {
            appIcon.setImageDrawable(null);
            appText.setText(packageName);
            e.printStackTrace();
        }

        // A new listener is set on each bind and replaces the one from the view's previous
        // position.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // copy the set; the one returned by getStringSet must not be modified in place
                stringSetBlacklist = new HashSet<>(stringSetBlacklist);
                // Removing a package that is not in the set changes nothing, yet the set is still
                // saved and MainActivity still opened.
                stringSetBlacklist.remove(packageName);
                editor.putStringSet(getContext().getResources().getString(R.string.blacklist_key), stringSetBlacklist);
                // apply updates the in-memory preferences at once and writes to disk later, so
                // MainActivity reading the store sees the new set.
                editor.apply();
                getContext().startActivity(new Intent(getContext(), MainActivity.class));
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        return convertView;
    }
}
