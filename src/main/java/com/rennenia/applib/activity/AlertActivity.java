/*
 * Runs one of several full-screen dialogs, chosen by the byte TYPE extra read in onCreate: an
 * update prompt, a rate request and its thank-you, two share pickers, an offline notice, a
 * remove-ads offer, or a list of promoted apps. Each show method fills the shared title row and
 * inflates its own content into the applib_alert_content frame. It then wires buttons that mostly
 * broadcast an intent, open a store or settings screen, and finish. The shouldStopSound flag is
 * set true in onCreate and decides whether pause, stop, destroy and focus loss call
 * AppPrefs.stopBackground(); handlers that clear it keep those calls from happening. For the
 * promoted-app list, FreeAppsLoader picks app ids on a background thread and posts entries to
 * FreeAppsAdapter through AppUpdateRunnable, while tracking reads the userInteracted flag and the
 * shared fromCache state.
 */
package com.rennenia.applib.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.rennenia.applib.R;
import app.promotion.AppCatalog;
import app.promotion.AppEntry;
import app.promotion.AppInstallReceiver;
import app.promotion.AppRecord;
import app.billing.BillingHandler;
import com.rennenia.applib.utils.AppPrefs;
import com.rennenia.applib.utils.EventLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Expects a TYPE byte extra. Unknown values finish at once, and a missing TYPE reads as 0 and
 * shows the rate dialog.
 */
public class AlertActivity extends Activity {

	/**
	 * Extra keys read by showRateUs and showRateUsThanks. FINISH_AFTER_KEY is also forwarded when
	 * the rate flow relaunches this activity for the thank-you screen, and the icon extra is a
	 * drawable resource id where -1 means no icon.
	 */
	public static String RATE_US_ICON_KEY = "rate_us_app_icon";
	public static String FINISH_AFTER_KEY = "finish_after";
	public static String RATE_US_LINK_KEY = "rate_us_app_link";

	/**
	 * TYPE extra captured in onCreate. Key and lifecycle handlers compare it with 10 to track the
	 * promoted-app list, and onDestroy compares it with 8 and 5.
	 */
	private byte actionType;
	/**
	 * True from onCreate until a handler clears it or copies finishAfter into it. While it is
	 * true, onPause, onStop, onDestroy and focus loss each call AppPrefs.stopBackground().
	 */
	private boolean shouldStopSound;
	/**
	 * Bundled fallback entries filled by showFreeApps and indexed in parallel by FreeAppsLoader:
	 * entry i uses appTitles[i], appDescriptions[i], appLinks[i] and appIcons[i].
	 */
	private String[] appTitles;
	private String[] appDescriptions;
	private String[] appLinks;
	private int[] appIcons;
	private RelativeLayout contentLayout;
	/**
	 * Share text fields. showShareDialog overwrites all of them from extras and turns each missing
	 * link into the "nolink" marker, so that link's line is left out of the message.
	 */
	private String appName="App by Acme Apps";
	private String googlePlayLink="https://play.google.com/store/apps/developer?id=Acme+Apps";
	private String samsungAppsLink="";
	private String windowsPhoneLink="";
	private String appStoreLink ="";
	private SharedPreferences prefs;
	/**
	 * Filled by showCustomShare as {"", def_msg, mail_title, mail_msg}; index 0 is the empty
	 * fallback for a missing mail subject.
	 */
	private String[] shareMessages;
	private String shareTitle;
	
	/**
	 * Loads the preferences from AppPrefs on first use and keeps them for later calls.
	 */
	private SharedPreferences getPrefs(){
		if(prefs==null) prefs = AppPrefs.getPrefs(this);
		return prefs;
	}
	
	// shows the dialog matching the TYPE extra
	private void dispatchType(byte type){
		// Each case builds one screen into the content view already set by onCreate; the default
		// case closes the activity without showing anything.
		switch (type) {
			case 5:
				showUpdatePrompt(true);
				break;
				
			case 4:
				showUpdatePrompt(false);
				break;
			
			case 0:
				showRateUs();
				break;
			
			case 6:
				showShareDialog();
				break;
			
			case 10:
				showFreeApps();
				break;
				
			case 8:
				showOfflineDialog();
				break;
				
			case 1:
				showRemoveAds();
				break;
				
			case 7:
				showCustomShare();
				break;
			
			case 9:
				showRateUsThanks();
				break;
				
			default:
				finish();
				break;
		}
	}

	/**
	 * appType, fromCache and dbVersion are written by showFreeApps and the loader thread, and read
	 * by click handlers and reportEvent.
	 */
	private byte appType=0;
	private boolean fromCache;
	/**
	 * method uses -5 as a not-yet-read marker for getAppsForYouMethod. featureId is the bit that
	 * isFeatureEnabled tests in the "Feat" preference.
	 */
	private int method = -5, featureId = 1;
	private EventLogger tracker;
	private int dbVersion;
	/**
	 * Logs only when the feature bit is set and the stored method is zero or more. Both sinks
	 * receive the given method when the ids came from the cached preference, and 11 when they were
	 * fetched. The parameter shadows the field of the same name.
	 */
	private void reportEvent(int method,String action, String label) {
		if(isFeatureEnabled() && getAppsForYouMethod()>=0) {
		   if(tracker!=null) tracker.record(fromCache?method:11, action, label, 1L);
		   AppCatalog.logEvent(this, !fromCache?11 : method, action, label);
		}
	}
	
	/**
	 * Reuses the rate-us layout as a three-button prompt; required only chooses the message text.
	 * The close button is hidden, so the user must pick a button or press back.
	 */
	private void showUpdatePrompt(boolean required){		
		((ImageView) findViewById(R.id.alert_applib_title_icon)).setImageResource(R.drawable.google_play_logo);
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		final String message = getString(required?R.string.applib_alert_update_google_play:R.string.applib_alert_update_google_play_soft);
		findViewById(R.id.alert_applib_title_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);         // hides the 'close' button

		RelativeLayout frame = (RelativeLayout) findViewById(R.id.applib_alert_content);
		
		// With attachToRoot true, inflate returns the frame itself, so the buttons are looked up
		// through it.
		View view = getLayoutInflater().inflate(R.layout.applib_content_rate_us, frame, true);
		
		((TextView) view.findViewById(R.id.applib_rateus_message)).setText(message);
		
		Button second = (Button) view.findViewById(R.id.applib_rateus_button);
		second.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When online, opens the store details page for the com.google.android.gms
				// package. Offline, it shows the no-connection notice and keeps the dialog open.
				if(AppPrefs.isOnline(AlertActivity.this)){ 
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
					startActivity(intent);
					finish();
				}else{
					AppPrefs.showNoConnection(AlertActivity.this);
				}		
			}
		});
		second.setText(R.string.applib_positive_button);
						
		
		Button negative = (Button) view.findViewById(R.id.applib_rateus_later);
		negative.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // Clearing the flag before finish keeps the later lifecycle callbacks from calling
			    // stopBackground().
			    shouldStopSound = false;
				finish();
			}
		});	
		
		negative.setText(R.string.applib_neutral_button);
		
		Button neutral = (Button) view.findViewById(R.id.applib_rateus_no);
		neutral.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Also writes false under BillingHandler.triggerKey through AppPrefs.setFlag
				// before closing.
				AppPrefs.setFlag(AlertActivity.this, BillingHandler.triggerKey, false);
				shouldStopSound = false;
				finish();
			}
		});
		neutral.setText(R.string.applib_negative_button);
	}
	
	/**
	 * Reads "APPSFORYOUMETHOD" on the first call and caches it. With no stored value it returns
	 * -1, which makes reportEvent skip logging.
	 */
	private int getAppsForYouMethod() {
		if(method==-5) {
			method = getPrefs().getInt("APPSFORYOUMETHOD", -1);
		}
		
		return method;
	}
	
	/**
	 * Reads the bundled fallback arrays and the app type from extras, and shows a list whose
	 * adapter starts with only a progress row. It then starts FreeAppsLoader to fill that list.
	 */
	private void showFreeApps() {
		Log.d("OnBackTest", "onBackPresed - a4u - activity - step start layout");
		Bundle bundle = getIntent().getExtras();
		appIcons = bundle.getIntArray("free_apps_icns");
		appTitles = bundle.getStringArray("free_apps_titls");
		appDescriptions = bundle.getStringArray("free_apps_descr");
		appLinks = bundle.getStringArray("free_apps_links");
		// The database version is read here on the UI thread and handed to the loader, which
		// passes it to both the cached-id parser and the catalog fetch.
		dbVersion = AppRecord.getDbVersion(this);
		appType = bundle.getByte("free_apps_app_type");
		findViewById(R.id.applib_alert_close_button).setVisibility(View.VISIBLE);		
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		((TextView) findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_alert_free_apps_title);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.applib_alert_content);

		getLayoutInflater().inflate(R.layout.applib_content_free_apps, layout, true);

		FreeAppsAdapter adapter = new FreeAppsAdapter();
		// The loader is created here but executed only at the end, after every listener is in
		// place.
		FreeAppsLoader loader = new FreeAppsLoader(adapter, dbVersion);
		((ListView) findViewById(R.id.applib_free_apps_list_view)).setAdapter(adapter);
		
		// Opens a store listing of the publisher's apps, using a separate URI when appType is 1. A
		// click counts as interaction, so onStop does not record a home press.
		findViewById(R.id.alert_applib_exa_label2).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(AppPrefs.isOnline(AlertActivity.this)){
					userInteracted = true;
					if(tracker != null) {
						tracker.track("Apps4You", "click_other", "OtherApps", 1L);
					}
					// 1: Samsung Apps store
					if(appType==1){
						Intent intent = new Intent();
						intent.setData(Uri.parse("samsungapps://SellerDetail/YOUR_SELLER_ID"));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}else{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://search?q=pub:Acme+Apps"));
						startActivity(intent);
					}
				}else{
					AppPrefs.showNoConnection(AlertActivity.this);
				}
			}
		});
		
		// Closing tracks the X button, marks interaction and broadcasts A4UCLOSING before
		// finishing. shouldStopSound is left unchanged here, so the lifecycle callbacks still call
		// stopBackground().
		findViewById(R.id.applib_alert_close_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(tracker != null) {
					tracker.track("Apps4You", "click_other", "button \"X\"", 1L);
				}
				userInteracted = true;
				sendBroadcast(new Intent("com.rennenia.applib.activity.AlertActivity.A4UCLOSING"));
				finish();		
			}
		});
		Log.d("OnBackTest", "onBackPresed - a4u - activity - layout done");
		Log.d("OnBackTest", "onBackPresed - a4u - activity - start async loading");
		// execute runs doInBackground off the UI thread; until entries are posted back, the list
		// shows only the progress row.
		loader.execute();
	}
	
	/**
	 * The positive button opens the wireless settings screen, and the negative and close buttons
	 * only finish.
	 */
	private void showOfflineDialog(){
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		findViewById(R.id.applib_alert_close_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shouldStopSound = false;
				finish();					
			}
		});
		((TextView) findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_alert_offline_title);
		RelativeLayout frame = (RelativeLayout) findViewById(R.id.applib_alert_content);
		View view = getLayoutInflater().inflate(R.layout.applib_content_you_are_offline, frame, true);
		View button = view.findViewById(R.id.applib_alert_offline_positive_button);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// A device without that settings screen throws ActivityNotFoundException,
					// which is ignored so the dialog still closes. shouldStopSound stays true on
					// this path.
					startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
				}catch(ActivityNotFoundException e){
					
				}				
				finish();
			}
		});
		
		view.findViewById(R.id.applib_alert_offline_negative_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shouldStopSound = false;
				finish();
			}
		});
	}
	
	/**
	 * Uses the icon, link and finishAfter values passed as extras. An icon extra of -1, which is
	 * also the default, hides the title icon instead of loading a resource.
	 */
	private void showRateUs(){
		Bundle bundle = getIntent().getExtras();
		
		int icon = bundle.getInt(RATE_US_ICON_KEY, -1);
		// Defaults to true when the extra is absent. It decides whether the later button
		// broadcasts FINISH_REQUEST and whether shouldStopSound stays set.
		finishAfter = getIntent().getBooleanExtra(FINISH_AFTER_KEY, true);
		final String link = getIntent().getExtras().getString(RATE_US_LINK_KEY);
		
		if(icon != -1){
			((ImageView) findViewById(R.id.alert_applib_title_icon)).setImageResource(icon);
		}else{
			findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		}
		
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_rate_us_title);
		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);
		
		RelativeLayout frame = (RelativeLayout) findViewById(R.id.applib_alert_content);
		
		View view = getLayoutInflater().inflate(R.layout.applib_content_rate_us, frame, true);
		// When online, records rate status 1, broadcasts RATE_US_CLICKED and opens the link from
		// the extras. Offline, it only shows the no-connection notice.
		view.findViewById(R.id.applib_rateus_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(AppPrefs.isOnline(AlertActivity.this)){ 
					AppPrefs.setRateStatus(AlertActivity.this, 1);
					sendBroadcast(new Intent("RATE_US_CLICKED"));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(link));
					startActivity(intent);
					finish();
				}else{
					AppPrefs.showNoConnection(AlertActivity.this);
				}		
			}
		});
		
		// Records rate status 0 and closes. With finishAfter true it also broadcasts
		// FINISH_REQUEST and leaves shouldStopSound true, so stopBackground() runs as the activity
		// goes away.
		view.findViewById(R.id.applib_rateus_later).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppPrefs.setRateStatus(AlertActivity.this, 0);

				if(finishAfter){
					sendBroadcast(new Intent("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST"));
				}
				
				AlertActivity.this.shouldStopSound = finishAfter;
				finish();
			}
		});	
		
		// This button also records rate status 1, then relaunches this activity with TYPE 9, which
		// dispatchType maps to showRateUsThanks, carrying finishAfter along. shouldStopSound is
		// cleared so closing this instance does not call stopBackground().
		view.findViewById(R.id.applib_rateus_no).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(AppPrefs.isOnline(AlertActivity.this)){ 
					AppPrefs.setRateStatus(AlertActivity.this, 1);
					sendBroadcast(new Intent("RATE_US_CLICKED"));
					AlertActivity.this.shouldStopSound = false;
					startActivity(new Intent(AlertActivity.this, AlertActivity.class).putExtra("TYPE", (byte) 9).putExtra(FINISH_AFTER_KEY, finishAfter));
					finish();
				}else{
					AppPrefs.showNoConnection(AlertActivity.this);
				}		
			}
		});
	}
	
	/**
	 * Only the buy button and the close button are wired; the close button clears shouldStopSound
	 * and finishes.
	 */
	private void showRemoveAds(){
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.applib_alert_close_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shouldStopSound = false;
				finish();
			}
		});
		((ImageView) findViewById(R.id.alert_applib_title_icon)).setImageResource(R.drawable.no_ads);
		((TextView) findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_remove_ads_title);
		RelativeLayout frame = (RelativeLayout) findViewById(R.id.applib_alert_content);
		View view = getLayoutInflater().inflate(R.layout.applib_content_remove_ads, frame, true);
		view.findViewById(R.id.alert_buy_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shouldStopSound = false;
				// shouldStopSound is cleared before the online check, so even the offline path no
				// longer calls stopBackground() when the dialog later closes. When online, it
				// calls AppPrefs.notifyType with 127 and broadcasts BUY_ADBLOCK before finishing.
				if(AppPrefs.isOnline(AlertActivity.this)){
					AppPrefs.notifyType((byte) 127);					
					sendBroadcast(new Intent("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK"));
					finish();
				}else{
					AppPrefs.showNoConnection(AlertActivity.this);
				}		
			}
		});
	}
	
	/**
	 * Lists every activity that accepts a plain-text ACTION_SEND. A tap sends that one activity a
	 * share message built from the store links in the extras.
	 */
	private void showShareDialog(){
		
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		Bundle bundle = getIntent().getExtras();
		appName = bundle.getString("share_app_name");
		googlePlayLink = bundle.getString("share_google_app_link");
		// Each missing link becomes "nolink", which the click handler compares against to drop
		// that line.
		if(googlePlayLink==null) googlePlayLink = "nolink";
		samsungAppsLink = bundle.getString("share_samsung_app_link");
		if(samsungAppsLink==null) samsungAppsLink = "nolink";
		appStoreLink = bundle.getString("share_appstore_app_link");
		if(appStoreLink==null) appStoreLink = "nolink";
		windowsPhoneLink = bundle.getString("share_windowsphone_link");
		if(windowsPhoneLink==null) windowsPhoneLink = "nolink";
		((TextView) findViewById(R.id.alert_applib_title_label)).setText(getString(R.string.applib_share_alert_title));
		// This intent only serves as the query for queryIntentActivities; a tap builds and sends a
		// fresh intent.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		contentLayout = (RelativeLayout) findViewById(R.id.applib_alert_content);
		// The list is created in code and added to the content frame rather than inflated from a
		// layout.
		final ListView list = new ListView(this);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		list.setDivider(null);
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setLayoutParams(layoutParams);
		contentLayout.addView(list);
		
		final List<ResolveInfo> apps = getPackageManager().queryIntentActivities(intent, 0);
		final ShareAppAdapter adapter = new ShareAppAdapter(this, R.layout.applib_share_list_element, apps.toArray());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long which) {
				Intent addIntent = new Intent(Intent.ACTION_SEND);
				addIntent.setType("text/plain");
				
				final ResolveInfo info = (ResolveInfo)adapter.getItem(position);
				String name = info.activityInfo.packageName;
				// Package names containing "android.gm" or "mail" get a subject plus an HTML body
				// with clickable links; every other target gets plain text. For example, with only
				// googlePlayLink set, the mail body holds one anchor line, and the other three
				// appends add empty strings.
				if(name.contains("android.gm") || name.contains("mail")) {
					StringBuilder text = new StringBuilder();
					text.append(AlertActivity.this.getString(R.string.applib_share_mail_part1));
					text.append(googlePlayLink.equals("nolink") ? "" : "<br />Google Play: <a href=\"" + googlePlayLink + "\">"+ googlePlayLink + "</a>");
					text.append(samsungAppsLink.equals("nolink") ? "" : "<br />Samsung Apps: <a href=\"" + samsungAppsLink + "\">"+ samsungAppsLink + "</a>");
					text.append(appStoreLink.equals("nolink") ? "" : "<br />AppStore: <a href=\"" + appStoreLink + "\">"+ appStoreLink + "</a>");
					text.append(windowsPhoneLink.equals("nolink") ? "" : "<br />Windows Phone: <a href=\"" + windowsPhoneLink + "\">"+ windowsPhoneLink + "</a>");
					text.append("<br />");
					text.append(getString(R.string.applib_share_check_it_now));
					addIntent.putExtra(Intent.EXTRA_SUBJECT, appName + AlertActivity.this.getString(R.string.applib_share_subject));
					addIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text.toString()));					
				}else{
					StringBuilder otherMessage = new StringBuilder();
					// The plain-text variant puts the app name between two string resources, then
					// adds each present link as a labelled line surrounded by newlines.
					otherMessage.append(AlertActivity.this.getString(R.string.applib_share_other_part1) + " " + appName + AlertActivity.this.getString(R.string.applib_share_other_part2));
					otherMessage.append(googlePlayLink.equals("nolink") ? "" : "\nGoogle Play: "+ googlePlayLink + "\n");
					otherMessage.append(samsungAppsLink.equals("nolink") ? "" : "\nSamsung Apps: "+ samsungAppsLink + "\n");
					otherMessage.append(appStoreLink.equals("nolink") ? "" : "\nAppStore: "+ appStoreLink + "\n");
					otherMessage.append(windowsPhoneLink.equals("nolink") ? "" : "\nWindows Phone: "+ windowsPhoneLink + "\n");
					otherMessage.append("\n" + getString(R.string.applib_share_check_it_now));
					addIntent.putExtra(Intent.EXTRA_TEXT, otherMessage.toString());					
				}
				
				// Broadcasts SHARE_SELECTED, then targets the chosen activity by package and class
				// name, so the intent goes straight to it instead of through a chooser.
				sendBroadcast(new Intent("SHARE_SELECTED"));
				
				addIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				startActivity(addIntent);
				finish();
			}
		});
	}
	
	/**
	 * Works like showShareDialog, but the texts come straight from the share_title, def_msg,
	 * mail_title and mail_msg extras, with no store links added. The title is replaced only when
	 * share_title is present.
	 */
	private void showCustomShare(){
		
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.applib_alert_close_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.GONE);
		Bundle bundle = getIntent().getExtras();
		shareTitle = bundle.getString("share_title");
		if(shareTitle!=null) ((TextView) findViewById(R.id.alert_applib_title_label)).setText(shareTitle);
		// For mail-like targets, a missing mail_title falls back to "" and a missing mail_msg
		// falls back to def_msg. Other targets always get def_msg as plain text.
		shareMessages = new String[]{"", bundle.getString("def_msg"), bundle.getString("mail_title"), bundle.getString("mail_msg")};
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		contentLayout = (RelativeLayout) findViewById(R.id.applib_alert_content);
		final ListView list = new ListView(this);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		list.setDivider(null);
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setLayoutParams(layoutParams);
		contentLayout.addView(list);
		
		final List<ResolveInfo> apps = getPackageManager().queryIntentActivities(intent, 0);
		final ShareAppAdapter adapter = new ShareAppAdapter(this, R.layout.applib_share_list_element, apps.toArray());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long which) {
				Intent addIntent = new Intent(Intent.ACTION_SEND);
				addIntent.setType("text/plain");
				
				final ResolveInfo info = (ResolveInfo)adapter.getItem(position);
				String name = info.activityInfo.packageName;
				if(name.contains("android.gm") || name.contains("mail")) {
					String mail_subject = shareMessages[2]==null ? shareMessages[0]:shareMessages[2];
					String mail_msg = shareMessages[3]==null ? shareMessages[1] : shareMessages[3];
					addIntent.putExtra(Intent.EXTRA_SUBJECT, mail_subject);
					addIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mail_msg));					
				}else{
					addIntent.putExtra(Intent.EXTRA_TEXT, shareMessages[1]);					
				}
				
				sendBroadcast(new Intent("SHARE_SELECTED"));
				
				addIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				startActivity(addIntent);
				finish();
			}
		});		
	}

	/**
	 * Reset to false in onResume and set by handlers on the promoted-app screen. For TYPE 10,
	 * onStop records a home press only when it is still false.
	 */
	private boolean userInteracted;

	/**
	 * Read from FINISH_AFTER_KEY by showRateUs and showRateUsThanks, defaulting to true.
	 */
	private boolean finishAfter;

	
	/**
	 * Tests the featureId bit of the "Feat" preference. With nothing stored, the default gives 14
	 * & 1 = 0, so the feature counts as off, reportEvent logs nothing and the loader skips the
	 * cached list.
	 */
	private boolean isFeatureEnabled() {
		int features = getPrefs().getInt("Feat", 14);
		return (features & featureId) == featureId;
	}
	
	/**
	 * Reuses the offline layout, replaces its message and colours it. Both buttons follow the same
	 * finishAfter rule as the rate dialog's later button.
	 */
	private void showRateUsThanks() {
		findViewById(R.id.alert_applib_exa_label2).setVisibility(View.INVISIBLE);
		findViewById(R.id.alert_applib_exa_label).setVisibility(View.VISIBLE);		
		findViewById(R.id.alert_applib_title_icon).setVisibility(View.GONE);
		findViewById(R.id.applib_alert_close_button).setVisibility(View.GONE);
		// Read again from this instance's intent, because the thank-you screen runs in a new
		// activity started by the rate dialog.
		finishAfter = getIntent().getBooleanExtra(FINISH_AFTER_KEY, true);
		((TextView) findViewById(R.id.alert_applib_title_label)).setText(R.string.applib_rate_us_thanks);
		RelativeLayout frame = (RelativeLayout) findViewById(R.id.applib_alert_content);
		View view = getLayoutInflater().inflate(R.layout.applib_content_you_are_offline, frame, true);
		((TextView) view.findViewById(R.id.applib_alert_offline_message)).setText(R.string.applib_rate_us_thanks_msg);
		((TextView) view.findViewById(R.id.applib_alert_offline_message)).setTextColor(Color.rgb(128, 12, 137));
		view.findViewById(R.id.applib_alert_offline_negative_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(finishAfter){
					sendBroadcast(new Intent("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST"));
				}
				
				AlertActivity.this.shouldStopSound = finishAfter;
				finish();
			}
		});
		
		// Opens a fixed web form URL, then finishes under the same finishAfter rule.
		view.findViewById(R.id.applib_alert_offline_positive_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/a/acme-apps.example/spreadsheet/viewform?usp=drive_web&formkey=YOUR_FORM_KEY#gid=0"));
				startActivity(intent);
				
				if(finishAfter){
					sendBroadcast(new Intent("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST"));
				}
				
				AlertActivity.this.shouldStopSound = finishAfter;
				finish();
			}
		});
	}
	
	/**
	 * Back always clears shouldStopSound before finishing. On the promoted-app screen it is also
	 * tracked and counted as interaction, so onStop does not record it as a home press.
	 */
	@Override
	public void onBackPressed() {
		if(actionType==10 && tracker!=null){
			userInteracted = true;
			tracker.track("Apps4You", "click_other", "button back", 1L);
		}
		shouldStopSound = false;
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applib_alert_activity);
		// Bundle.getByte returns 0 for a missing key, which dispatchType treats as the rate
		// dialog.
		actionType = getIntent().getExtras().getByte("TYPE");
		
		// Set before dispatch so that handlers can clear it; the default case of dispatchType
		// finishes with it still true.
		shouldStopSound = true;
		 
		dispatchType(actionType);
	}
	
	@Override
	protected void onDestroy() {
		Log.i("Parrent", "onDestroy");
		// Every type except 8 and 5 calls AppPrefs.notifyType with 127 when destroyed.
		if(actionType != 8 && actionType != 5){
			AppPrefs.notifyType((byte) 127);
		}
		
	    if(shouldStopSound){
	    	AppPrefs.stopBackground();
	    }		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A power key press on the promoted-app screen is tracked and marks interaction, so the
		// following onStop does not also log a home press.
		if(actionType==10 && keyCode == KeyEvent.KEYCODE_POWER) {
			if(tracker != null) {
				tracker.track("Apps4You", "click_other", "button power", 1L);
			}
			userInteracted = true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		Log.i("Parrent", "onPause");
	    if(shouldStopSound){
	    	AppPrefs.stopBackground();
	    }
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Cleared on every resume so onStop sees only interactions from the current foreground
		// period. Also registers with AppPrefs when AppPrefs.isRegistered reports false.
		userInteracted = false;

		if(!AppPrefs.isRegistered(this)){
			AppPrefs.register(this);
		}
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The tracker is created only when AppPrefs.canTrack allows it. While it is null, every
		// tracker.track and reportEvent call in this class is skipped.
		if(AppPrefs.canTrack(this, true)) tracker = EventLogger.getInstance(this);
	}
	
	@Override
	protected void onStop() {
		if(shouldStopSound){
	    	AppPrefs.stopBackground();
	    }
		// On the promoted-app screen, leaving with no recorded interaction is logged as a home
		// press.
		if(actionType==10 && !userInteracted && tracker != null) {
			tracker.track("Apps4You", "click_other", "button home", 1L);
		}
		super.onStop();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus while shouldStopSound is set calls stopBackground() and broadcasts
		// you_should_stop_sound.
		if(!hasFocus && shouldStopSound){			
	        AppPrefs.stopBackground();
			sendBroadcast(new Intent("you_should_stop_sound"));
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Carries one list entry from the loader thread to the UI thread. It holds either a ready
	 * AppEntry or the four bundled fields, and run chooses by whether entry is null.
	 */
	class AppUpdateRunnable implements Runnable {
		AppEntry entry;
		FreeAppsAdapter adapter;
		String title;
		String description;
		String link;
		int iconId;
		public AppUpdateRunnable(AppEntry entry, FreeAppsAdapter adapter) {
			this.entry = entry;
			this.adapter = adapter;
		}

		public AppUpdateRunnable(String title, String description,
				String link, int iconId, FreeAppsAdapter adapter) {
			this.title = title;
			this.description = description;
			this.link = link;
			this.iconId = iconId;
			this.adapter = adapter;
		}

		@Override
		public void run() {			
			if(entry!= null) {
				adapter.addResult(entry);
			} else {
				adapter.addAppItem(title, description, link, iconId);
			}
		}
	}
	
	/**
	 * While loading, progressItem is kept as the last element. Each add removes it, appends the
	 * new entry and appends it again, and removeLoadingItem drops it.
	 */
	class FreeAppsAdapter extends BaseAdapter {
		
		private LinkedList<AppEntry> items = new LinkedList<AppEntry>();
		private AppEntry progressItem = new AppEntry();
		private View progressView;

		/**
		 * Starts with just the placeholder, so the list shows a progress row until the loader
		 * posts entries.
		 */
		public FreeAppsAdapter() {
			items.add(progressItem);
			progressItem.isPlaceholder = true;
		}

		/**
		 * Removes the last element, which is the progress item; the loader calls this once from
		 * onPostExecute.
		 */
		public void removeLoadingItem() {
			items.removeLast();
			notifyDataSetChanged();
		}

		/**
		 * Must run on the UI thread, as AppUpdateRunnable ensures, because it changes the list and
		 * notifies the ListView. Example: [progress] becomes [A, progress], then [A, B, progress].
		 */
		public void addResult(final AppEntry entry) {
			items.removeLast();
			items.addLast(entry);
			items.addLast(progressItem);
			notifyDataSetChanged();
		}

		public void addAppItem(final String title, final String description,
				final String link, final int iconId) {
			items.removeLast();
			items.addLast(new AppEntry(title, description, link, iconId));
			items.addLast(progressItem);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public AppEntry getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return items != null ? position : -1;
		}

		final AlertActivity getOwner() {
			return AlertActivity.this;
		}
		
		/**
		 * Inflates a new row on every call without reusing convertView, and keeps the placeholder
		 * row in progressView. Both click branches do the same work and differ only in how the
		 * icon is set.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final AppEntry app = getItem(position);
			View view = null;
			if(app.isPlaceholder) {
				view = progressView = getLayoutInflater().inflate(R.layout.applib_alert_progress_element, parent, false);
			} else {
				view = getLayoutInflater().inflate(R.layout.applib_free_apps_list_element, parent, false);
				((TextView) view.findViewById(R.id.applib_free_apps_appname1)).setText(app.title);
				((TextView) view.findViewById(R.id.applib_free_apps_desc1)).setText(app.subtitle);
				OnClickListener listener = null;
				// Apps from the catalog carry a bitmap icon. Bundled apps carry a drawable
				// resource id in iconId.
				if(app.icon != null) {
					((ImageView) view.findViewById(R.id.applib_free_apps_img1)).setImageBitmap(app.icon);
					listener = new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(AppPrefs.isOnline(AlertActivity.this)) {
								if(tracker != null) {
									// Logging runs only when a tracker exists. An online click
									// then opens the entry's detailUrl and passes its app id and
									// METHOD_A4U to AppInstallReceiver.scheduleInstall.
									reportEvent(getAppsForYouMethod(),"CLICK_WHEN_ONLINE", "" + items.get(position).getAppId());
									tracker.track("Apps4You", "click_app_online", "" + items.get(position).getAppId(), 1L);
								}
							    userInteracted = true;
							    Intent intent = new Intent(Intent.ACTION_VIEW);
							    intent.setData(Uri.parse(items.get(position).detailUrl));
							    startActivity(intent);
							    AppInstallReceiver.scheduleInstall(getOwner(), items.get(position).getAppId(), "METHOD_A4U");
							} else {
								if(tracker != null) {
									reportEvent(getAppsForYouMethod(),"CLICK_WHEN_OFFLINE", "" + items.get(position).getAppId());
									tracker.track("Apps4You", "click_app_offline", "" + items.get(position).getAppId(), 1L);
								}
							    AppPrefs.showNoConnection(AlertActivity.this);
							}
						}
					};
				} else {
					((ImageView) view.findViewById(R.id.applib_free_apps_img1)).setImageResource(app.iconId);
					listener = new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(AppPrefs.isOnline(AlertActivity.this)) {
								if(tracker != null) {
									reportEvent(getAppsForYouMethod(),"CLICK_WHEN_ONLINE", "" + items.get(position).getAppId());
									tracker.track("Apps4You", "click_app_online", "" + items.get(position).getAppId(), 1L);
								}
							    userInteracted = true;
							    Intent intent = new Intent(Intent.ACTION_VIEW);
							    intent.setData(Uri.parse(items.get(position).detailUrl));
							    startActivity(intent);
							    AppInstallReceiver.scheduleInstall(getOwner(), items.get(position).getAppId(), "METHOD_A4U");
							} else {
								if(tracker != null) {
									reportEvent(getAppsForYouMethod(),"CLICK_WHEN_OFFLINE", "" + items.get(position).getAppId());
									tracker.track("Apps4You", "click_app_offline", "" + items.get(position).getAppId(), 1L);
								}
							    AppPrefs.showNoConnection(AlertActivity.this);
							}
						}
					};
				}
				view.setOnClickListener(listener);
			}
			return view;
		}

	}

	/**
	 * Shows the label and icon of each ResolveInfo from the share query, loading both through the
	 * package manager on each bind.
	 */
	class ShareAppAdapter extends ArrayAdapter<Object> {

		Activity context;
		Object[] apps;
		int layoutId;
		
		public ShareAppAdapter(Activity context, int layoutId, Object[] apps) {
			super(context, layoutId, apps);
			this.context = context;
			this.apps = apps;
			this.layoutId = layoutId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new one is inflated only when the list has none to reuse.
			if(convertView == null){
				convertView = getLayoutInflater().inflate(layoutId, parent, false);
			}
			((TextView) convertView.findViewById(R.id.alert_app_name)).setText( ((ResolveInfo)apps[position]).activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
			((ImageView) convertView.findViewById(R.id.alert_app_img)).setImageDrawable(((ResolveInfo)apps[position]).activityInfo.applicationInfo.loadIcon(context.getPackageManager()));
			return convertView;
		}
	}

	/**
	 * The constructor runs on the UI thread and captures the locale. doInBackground picks the ids
	 * and posts entries through runOnUiThread, and onPostExecute removes the progress row and logs
	 * a display for each shown app.
	 */
	class FreeAppsLoader extends AsyncTask<Void, Void, Void> {
		FreeAppsAdapter adapter;
		int dbVersion;
		String locale;

		public FreeAppsLoader(FreeAppsAdapter adapter, int dbVersion) {
			this.adapter = adapter;
			this.dbVersion = dbVersion;
			// Keeps the first two characters of the locale string in upper case; for example,
			// "en_US" becomes "EN".
			locale = AlertActivity.this.getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runnables posted with runOnUiThread during doInBackground sit ahead of this result
			// in the main thread's queue, so the entries are already listed when the progress row
			// is removed.
			adapter.removeLoadingItem();
			if(tracker!=null) {
				// Skips placeholders and logs a DISPLAY event plus a tracker display for each app
				// id in the list.
				for(AppEntry entry : adapter.items) {
					if(entry.isPlaceholder) continue;
					reportEvent(getAppsForYouMethod(), "DISPLAY", "" + entry.getAppId());
					tracker.track("Apps4You", "display", "" + entry.getAppId(), 1L);
				}
			}
			Log.d("OnBackTest", "onBackPresed - a4u - activity - finish async loading");
			super.onPostExecute(result);
		}
		
		// drops the apps that are already installed on the device
		private int[] filterInstalled(int[] input) {
			ArrayList<String> packageNames;
			
			// Maps the ids to package names; when there are no names, the method returns null.
			packageNames = AppCatalog.toPackageNames(AlertActivity.this, input);
			if(packageNames.isEmpty()) return null;

			try {
				List<ApplicationInfo> applications = AppPrefs.getInstalledApps(AlertActivity.this, PackageManager.GET_META_DATA);
				for(ApplicationInfo info : applications){
					for(int i=0; i<packageNames.size(); i++){
						// Removes each name that contains an installed package name. i steps back
						// after a removal, so the element that shifted into slot i is checked too.
						if(packageNames.get(i).contains(info.packageName)){
							packageNames.remove(i);
							i--;
						}
					}
				}
				// Also returns null when every candidate is installed; the caller treats null like
				// an empty list.
				if(packageNames.isEmpty()) return null;

	            // The remaining names are turned back into ids in their original order.
	            int[] validApps = new int[packageNames.size()];

	            for(int i = 0; i<validApps.length; i++) {
	                   validApps[i] = AppCatalog.getIdForPackage(AlertActivity.this, packageNames.get(i));
	            }
	            
	            return validApps;	            
			} catch(Exception e) {
				// If listing installed apps or mapping the names fails, the unfiltered input is
				// returned.
				return input;
			}
		}
		
		
		/**
		 * Tries three sources in order: the cached "APPSFORYOULIST" preference when the feature
		 * bit is set, then ids fetched from AppCatalog for this dbVersion and locale, and finally
		 * the bundled arrays from the intent.
		 */
		@Override
		protected Void doInBackground(Void... params) {	
			int[] appIds;
			boolean canFetch = false;
			
			if(isFeatureEnabled()) {
				fromCache = true;
				String appsForYou = getPrefs().getString("APPSFORYOULIST", "");
				// A stored string of two characters or fewer is treated as holding no ids.
				if(appsForYou.length() > 2) {
					appIds = AppRecord.parseIds(appsForYou, dbVersion);
				} else {
					appIds = null;
				}
			} else appIds = null;
			// An empty parse also falls through to fetching. fromCache records which source the
			// ids came from, for reportEvent.
			if(appIds == null || appIds.length ==0 ) {
				fromCache = false;
				appIds = AppCatalog.fetchAppIds(AlertActivity.this, dbVersion, locale);
			}
			// canFetch is decided on the ids before installed apps are filtered out.
			if(appIds != null) {
				canFetch = AppCatalog.isReady(AlertActivity.this, appIds);
				appIds = filterInstalled(appIds);
			}

			// With two or more ids left, only the first two are shown; for example, ids {7, 3, 9}
			// show 7 and 3. With exactly one, it is shown next to the first bundled app only when
			// all four bundled arrays exist and appTitles is non-empty; otherwise nothing is
			// added.
			if(canFetch && appIds != null && appIds.length>0) {				
				if(appIds.length>1) {
					AppEntry app1 = AppCatalog.buildEntry(AlertActivity.this, appIds[0], appType, locale);
					AppEntry app2 = AppCatalog.buildEntry(AlertActivity.this, appIds[1], appType, locale);
					runOnUiThread(new AppUpdateRunnable(app1, adapter));
					runOnUiThread(new AppUpdateRunnable(app2, adapter));
				} else if(appIds.length==1 && appTitles!=null && appDescriptions!=null && appLinks!=null && appIcons!=null && appTitles.length >0) {
					AppEntry app = AppCatalog.buildEntry(AlertActivity.this, appIds[0], appType, locale);
					runOnUiThread(new AppUpdateRunnable(app, adapter));
					runOnUiThread(new AppUpdateRunnable(appTitles[0], appDescriptions[0], appLinks[0], appIcons[0], adapter));
				}
			} else if(appTitles!=null && appDescriptions!=null && appLinks!=null && appIcons!=null) {
				for(int i = 0; i<appTitles.length; i++) {
					runOnUiThread(new AppUpdateRunnable(appTitles[i], appDescriptions[i], appLinks[i], appIcons[i], adapter));
				} 
			}

			return null;
		}

	}
}
