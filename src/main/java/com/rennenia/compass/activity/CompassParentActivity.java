/*
 * Base activity for the compass screen: it sets the layout, loads the saved camera flag and builds
 * a side drawer. The drawer has a header, a footer with a Facebook button and a five-row menu.
 * Each row's position chooses both its text and icon, from parallel arrays in SideMenuAdapter, and
 * its action, in setClickListener, so the three lists must stay in the same order. Row 0 flips
 * cameraIsOn and calls cameraToggle. cameraToggle saves the flag and redraws the list, which swaps
 * row 0's label, and subclasses override it to start or stop the camera.
 */
package com.rennenia.compass.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.activity.ParentMainActivity;
import com.rennenia.compass.R;

public abstract class CompassParentActivity extends ParentMainActivity {
	
	private SideMenuAdapter mMenuAdapter;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	
	/**
	 * Loaded from preferences in onCreate (default false) and flipped only by the camera menu row.
	 */
	protected boolean cameraIsOn = false;
	private final String CAMERA_TOGGLE = "camera_toggle";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, 119);
		setContentView(R.layout.activity_main);
		
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	cameraIsOn = prefs.getBoolean(CAMERA_TOGGLE, false);
    	
    	initViews();
    	interstitial(1);
	}

	private void initViews() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.listview_drawer);
		mMenuAdapter = new SideMenuAdapter();
		
		// The header and footer are added before setAdapter. Clicks are bound on each row view,
		// not through list item positions, so the header does not shift the positions.
		View header = getLayoutInflater().inflate(R.layout.title_element, mDrawerList, false);
		mDrawerList.addHeaderView(header);
		
		View footer = getLayoutInflater().inflate(R.layout.portals_layout, mDrawerList, false);
		
		footer.findViewById(R.id.button_facebook).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fblike();
			}
		});

		
		// Passing false makes the footer row itself unselectable, while the Facebook button inside
		// it still takes clicks.
		mDrawerList.addFooterView(footer, null, false);
		mDrawerList.setAdapter(mMenuAdapter);
		
		ImageButton menuButton = (ImageButton) findViewById(R.id.menu_button);
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});
	}
	
	/**
	 * Pokazanie okna informacyjnego
	 */
	protected void showAboutUs() {
		// A full-screen dialog with a transparent background showing the about layout.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen); 
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_aboutus);

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Builds a label of the form "<version label> <versionName>.<applib_version>". If the
			// package lookup fails, the layout's own text is kept.
			String ver = new StringBuilder().append(getString(R.string.applib_version_nr)).append(" ").append(pInfo.versionName).append(".").append(getResources().getInteger(R.integer.applib_version)).toString();
			((TextView) dialog.findViewById(R.id.about_us_ver)).setText(ver);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		dialog.setCancelable(true);
		dialog.show();
	}
	
	
	/**
	 * Maps a row position to its action. Positions above 4 get no listener. The listener is set
	 * again on every getView call because a recycled convertView may come from a different row.
	 */
	private void setClickListener(View v, int id) {
		switch (id) {
		case 0:
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The field is flipped before cameraToggle because cameraToggle saves the
					// field, not its argument.
					cameraIsOn = !cameraIsOn;
					cameraToggle(cameraIsOn);
					mDrawerLayout.closeDrawers();
				}
			});
			break;

		case 1:
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showAboutUs();
					mDrawerLayout.closeDrawers();
				}
			});
			break;

		case 2:
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					share();
					mDrawerLayout.closeDrawers();
				}
			});
			break;

		case 3:
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					otherApps();
					mDrawerLayout.closeDrawers();
				}
			});
			break;

		case 4:
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buyAdblock();
					mDrawerLayout.closeDrawers();
				}
			});
			break;
		}
	}
	
	/**
	 * Saves cameraIsOn synchronously with commit, then redraws the menu so row 0 shows the
	 * opposite label.
	 */
	protected void cameraToggle(boolean camOn) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(CAMERA_TOGGLE, cameraIsOn);
		edit.commit();
		mMenuAdapter.notifyDataSetChanged();
	}
	
	private class SideMenuAdapter extends BaseAdapter {

		/**
		 * The row texts and icons, in the same order as the cases in setClickListener.
		 */
		String[] menu = {getString(R.string.camera_menu_on), getString(R.string.applib_sidemenu_about_us_button),
					   getString(R.string.applib_sidemenu_share_button), getString(R.string.applib_sidemenu_otherapps_button),
					   getString(R.string.applib_sidemenu_remove_ads_button)};
		
		int[] imgs = {R.drawable.applib_menu_green_camera, R.drawable.applib_menu_green_about_us, R.drawable.applib_menu_green_share, R.drawable.applib_menu_green_otherapps, R.drawable.applib_menu_green_shop};
		
		@Override
		public int getCount() { return menu.length; }

		@Override
		public String getItem(int position) { return menu[position]; }

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tw = convertView == null ? (TextView) getLayoutInflater().inflate(R.layout.menu_elem, parent, false) : (TextView) convertView;
			
			// While the camera is on, row 0 offers the "off" label instead of its stored text.
			if (position == 0 && cameraIsOn)
				tw.setText(getString(R.string.camera_menu_off)); 
			else
				tw.setText(getItem(position));
			
			tw.setCompoundDrawablesWithIntrinsicBounds(imgs[position], 0, 0, 0);
			setClickListener(tw, position);
			return tw;
		}
	}
}
