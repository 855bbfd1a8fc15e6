/*
 * Shows one row per app, with its name, package name, icon and a switch, and records which apps
 * are marked SECURED in SharedPreferences. The constructor reorders three parallel lists (names,
 * packages, icons), and getView reads the same index from all three for each row. A row's state is
 * the static checked array combined with the stored string; switch clicks and setAllChecked write
 * both and redraw. A first-run flag marks the WhatsApp row secured the first time it is drawn.
 */
package com.zenrolio.whatsdeleted.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.zenrolio.whatsdeleted.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists apps with a switch each. The secured set lives in "lockedApps" under "pkgName" as one
 * string of package names, each written as ",name,".
 */
public class AppListAdapter extends BaseAdapter {
	private Context context;
	private List<Drawable> icons;
	private ArrayList<String> appNames;
	private ArrayList<String> packageNames;
	/**
	 * Static, so all instances share it and each constructor replaces it. It is sized from icons,
	 * so the three lists must be the same length.
	 */
	private static boolean[] checked;
	private LayoutInflater inflater = null;

	public SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public AppListAdapter(Context context, ArrayList<String> appNames, ArrayList<String> packageNames, List<Drawable> icons)
	{
		this.packageNames = packageNames;
		checked = new boolean[icons.size()];
		for (int i = 0; i < icons.size(); i++) {
			checked[i] = false;
		}
		// moves the known messenger apps to the top of the list
		if (packageNames.contains("com.whatsapp")) {
			int i = packageNames.indexOf("com.whatsapp");
			packageNames.add(0, packageNames.remove(i));
			appNames.add(0, appNames.remove(i));
			icons.add(0, icons.remove(i));
		}
		if ( packageNames.contains("org.telegram.messenger")) {
			int i = packageNames.indexOf("org.telegram.messenger");
			packageNames.add(1, packageNames.remove(i));
			appNames.add(1, appNames.remove(i));
			icons.add(1, icons.remove(i));
		}
		if (packageNames.contains("com.facebook.katana")) {
			int i = packageNames.indexOf("com.facebook.katana");
			packageNames.add(2, packageNames.remove(i));
			appNames.add(2, appNames.remove(i));
			icons.add(2, icons.remove(i));
		}
		if (packageNames.contains("com.facebook.orca")) {
			int i = packageNames.indexOf("com.facebook.orca");
			packageNames.add(3, packageNames.remove(i));
			appNames.add(3, appNames.remove(i));
			icons.add(3, icons.remove(i));
		}
		if (packageNames.contains("com.instagram.android")) {
			int i = packageNames.indexOf("com.instagram.android");
			packageNames.add(4, packageNames.remove(i));
			appNames.add(4, appNames.remove(i));
			icons.add(4, icons.remove(i));
		}
		this.appNames = appNames;
		this.context = context;
		this.icons = icons;
		prefs = context.getSharedPreferences("lockedApps", Context.MODE_PRIVATE);
		this.editor = prefs.edit();
		// Writes back the current value, or true when the key is absent. This stores true on first
		// use and never resets a stored false.
		editor.putBoolean("firstTime", prefs.getBoolean("firstTime", true));
		editor.apply();
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Turning on appends ",pkg," for every row, even when it is already stored, which can leave
	 * duplicates. Turning off uses String.replace, which removes every copy at once. apply()
	 * updates the in-memory prefs at once, so each pass reads the string the previous pass wrote.
	 */
	public void setAllChecked(boolean b)
	{
		for (int i = 0; i < this.appNames.size() ; i++) {
			// append the package name to the stored list
			if (b) editor.putString("pkgName", prefs.getString("pkgName", "") + "," + packageNames.get(i) + ",");
				// remove the package name from the stored list if present
			else if (prefs.getString("pkgName", "").contains("," + packageNames.get(i) + ","))
				editor.putString("pkgName", prefs.getString("pkgName", "").replace("," + packageNames.get(i) + ",", ""));
			checked[i] = b;
			this.notifyDataSetChanged();
			this.editor.apply();
		}
	}
	
	public int getCount() {
		return appNames.size();
	}

	/**
	 * Returns the position itself, not app data.
	 */
	public Object getItem(int i) {
		return i;
	}

	public long getItemId(int i) {
		return i;
	}

	@SuppressLint("ViewHolder")
	public View getView(final int position, View view, final ViewGroup viewGroup) {
		final AppListAdapter.ViewHolder holder = new AppListAdapter.ViewHolder();
		final View rowView = inflater.inflate(R.layout.custom_row_for_apps_list, null);
		holder.appName = rowView.findViewById(R.id.textView1);
		holder.packageName = rowView.findViewById(R.id.textView2);
		holder.icon = rowView.findViewById(R.id.imageView1);
		holder.toggle = rowView.findViewById(R.id.switch1);
		holder.status = rowView.findViewById(R.id.finaltext);

		holder.toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles on checked[position], not on the switch's own state, so the array
				// decides which way the click goes.
				if (!checked[position]) {
					holder.toggle.setChecked(true);
					// Each name is wrapped in commas, e.g. "com.whatsapp" then
					// "org.telegram.messenger" gives ",com.whatsapp,,org.telegram.messenger,";
					// membership is a test for the wrapped name, so no name matches inside another.
					editor.putString("pkgName", prefs.getString("pkgName", "") + "," + packageNames.get(position) + ",");
					checked[position] = true;
				} else {
					holder.toggle.setChecked(false);
					// remove the package name from the stored list if present
					if (prefs.getString("pkgName", "").contains("," + packageNames.get(position) + ","))
						editor.putString("pkgName", prefs.getString("pkgName", "").replace("," + packageNames.get(position) + ",", ""));
					checked[position] = false;
				}
				notifyDataSetChanged(); // update the text
				editor.apply();
				Log.d("Locked Apps", prefs.getString("pkgName", ""));
			}
		});


		// check if checked or if it already contains package name..
		if (!checked[position] && !prefs.getString("pkgName", "").contains("," + packageNames.get(position) + ",")) {
			holder.toggle.setChecked(false);
			holder.status.setText("UN-SECURE");
			holder.status.setTextColor(Color.parseColor("#CD0C07"));
		} else {
			holder.toggle.setChecked(true);
			holder.status.setText("SECURED");
			holder.status.setTextColor(Color.parseColor("#009559"));
			checked[position] = true;
		}

		// on the first run, WhatsApp is marked as secured by default
		if ((prefs.getBoolean("firstTime",true)) && packageNames.get(position).contains("com.whatsapp")) {
			editor.putBoolean("firstTime", false);
			editor.putString("pkgName", prefs.getString("pkgName", "") + "," + packageNames.get(position) + ",");
			editor.apply();
			holder.toggle.setChecked(true);
			holder.status.setText("SECURED");
			holder.status.setTextColor(Color.parseColor("#009559"));
			checked[position] = true;
		}
		holder.appName.setText(appNames.get(position));
		holder.packageName.setText(packageNames.get(position));
		holder.icon.setImageDrawable(icons.get(position));

		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		return rowView;
	}

	public class ViewHolder {
		TextView appName, packageName, status;
		ImageView icon;
		Switch toggle;
	}
}
