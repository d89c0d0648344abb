/*
 * Builds a settings screen entirely in code when the activity is created. Every entry reads its
 * current value from SettingsManager and writes changes back through freshly created
 * SettingsManager instances. Location changes and deactivation are also reported through the
 * static sender. The "demo" intent extra decides two things: whether the system configurations
 * come from the database or from DemoConfigurations, and whether the editable entries are
 * disabled. Choosing a default system uses an inner dialog that behaves as a single choice over a
 * LinkedHashMap. That map is held by reference, so its state carries over between dialog openings.
 */
package com.Mivolin.gui.preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.database.DBManager;
import com.Mivolin.gps.GPSManager;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.DemoConfigurations;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.osmesseging.senders.settings.RequestSender;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.settings.listeners.DataSettingsListener;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class Preferences extends PreferenceActivity {
	/**
	 * Base context, used throughout to look up resource strings.
	 */
	Context context;
	/**
	 * Activity reference kept so anonymous listeners can pass an activity to AlertDialog.Builder.
	 */
	Preferences thisPref;
    private static final String TAG = "1m_PreferenceActivity";
    private static final String TAG_LOG = "Preferences ";
	/**
	 * Static and replaced on every onCreate. All listeners below reach the latest RequestSender
	 * through it.
	 */
	private static DataSettingsListener sender;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
				
        super.onCreate(savedInstanceState);
        thisPref = this;
        context = getBaseContext();
        sender = new RequestSender(getBaseContext());
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		this.setPreferenceScreen(screen);
		SettingsManager sm = new SettingsManager(Preferences.this);
		// Demo mode is requested by a boolean "demo" extra and defaults to false when the extra is
		// absent.
		final boolean isDemo = this.getIntent().getBooleanExtra("demo", false);
		List<Configuration> configs = null;
		// creating BD connection
		DBManager dbMan = new DBManager(this);
		PreferenceCategory cat = new PreferenceCategory(this);
		cat.setTitle(context.getResources().getString(R.string.prefSettings));
		
		screen.addPreference(cat);
		// Demo mode takes its configurations from DemoConfigurations instead of the database.
		if(!isDemo)
			configs = dbMan.getConfigurations();
		else
			configs = (DemoConfigurations.getInstance(App.getContext())).getDemoConfigs();
		// TODO need an additional work for case of there is no configuration 
		boolean isEmptyConfigs = (configs == null);
		// The list counts as empty when it is null or when any element is null. In either case the
		// default-system entry is left off the screen.
		if(!isEmptyConfigs)
			for(Configuration c : configs)
				if(c == null)
					isEmptyConfigs = true;
		// Entries appear on the screen in the order they are added here.
		cat.addPreference(createLogPref());
		cat.addPreference(createChbAuthorization(isDemo,sm));
		if(!isEmptyConfigs)
			cat.addPreference(createDefaultSystemPref(configs, isEmptyConfigs));
		// A device with GPS gets a multi-select of GPS and network. A device without GPS gets a
		// single network-location checkbox, passed isDemo as its flag.
		cat.addPreference(GPSManager.isGPSOnDevice()?createLocationPref(isDemo):createChbUseNetworkLocation(isDemo, sm));
		cat.addPreference(createChbUseMobileInternet(isDemo, sm));
		cat.addPreference(createDeactivationPref(isDemo));
	}
	/**
	 * Informational entry only, always disabled. When external storage is not mounted, only the
	 * summary is set and the title stays empty. Otherwise the summary shows the storage root plus
	 * "/" plus the prefAppFolder string.
	 */
	private Preference createLogPref(){
		Preference p = new Preference(Preferences.this);
		p.setEnabled(false);
		String state = Environment.getExternalStorageState();
		if(!state.equals(Environment.MEDIA_MOUNTED)){
			p.setSummary(context.getResources().getString(R.string.prefLogDisable));
		} else {
			File dir = Environment.getExternalStorageDirectory();
			p.setTitle(context.getResources().getString(R.string.prefLog));
			p.setSummary(dir.getAbsolutePath()+"/"+context.getResources().getString(R.string.prefAppFolder));
		}
		return p;
	}
	/**
	 * Disabled in demo mode. The initial state comes from the stored LoginState, which must hold a
	 * Boolean for the cast to work.
	 */
	private CheckBoxPreference createChbAuthorization(final boolean isDemo, SettingsManager sm){
		
		CheckBoxPreference chbAuth = new CheckBoxPreference(this);
		chbAuth.setTitle(context.getResources().getString(R.string.prefRememberAuthorization));
		chbAuth.setSummary(context.getResources().getString(R.string.prefRememberAuthorizationSummary));
		chbAuth.setChecked((Boolean)sm.getSettings(SettingsTabs.LoginState));
		chbAuth.setEnabled(!isDemo);
		chbAuth.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SettingsManager sm = new SettingsManager(Preferences.this.getBaseContext());
				sm.writeSettings(SettingsTabs.LoginState, newValue);
				((CheckBoxPreference) preference).setChecked(((Boolean)newValue));
				// Returning false tells the framework not to apply or persist the value itself.
				// The value was already stored through SettingsManager and the box updated by hand
				// above.
				return false;
			}
		});
		return chbAuth;
	}
	/**
	 * Disabled in demo mode. The two options, network and GPS, are stored as independent flags, so
	 * any combination is allowed, including none.
	 */
	private MyMultiSelectListPreference createLocationPref(boolean isDemo){
		final MyMultiSelectListPreference mslp = new MyMultiSelectListPreference(this);
		mslp.setTitle(R.string.prefLocation);
		mslp.setDialogTitle(R.string.prefLocate);
		mslp.setEnabled(!isDemo);
		
		CharSequence[] entries = new CharSequence[]{context.getResources().getString(R.string.prefLocateByGPS),
													context.getResources().getString(R.string.prefLocateByNet)
													};
		String[] entryValues = new String[]{context.getResources().getString(R.string.prefLocateByGPS),
											context.getResources().getString(R.string.prefLocateByNet)
											};
		Set<String> set = new HashSet<String>();
		Collections.addAll(set, entryValues);
		mslp.setValues(set);
		mslp.setEntries(entries);
		// Entry values reuse the localized labels, so the selected set holds label text.
		// getStoredProviders and setLocationProviders match on those same strings.
		mslp.setEntryValues(entries);
		// The default is rebuilt from the stored UseNetworkForLocation and UseGPSForLocation
		// flags, not from the framework's own stored set.
		mslp.setDefaultValue(getStoredProviders());
		mslp.setSummary(getSummaryForLocationPref());
		mslp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				@SuppressWarnings("unchecked")
				HashSet<String> set = (HashSet<String>) newValue;
				setLocationProviders(preference, set);
				// Returning true lets the preference accept the new set after the flags have been
				// written.
				return true;
			}
		});
		return mslp;
	}
	/**
	 * On a device without GPS, the network is the only provider. A change therefore writes the
	 * same value to both UseGeolocation and UseNetworkForLocation before informing the sender.
	 */
	private CheckBoxPreference createChbUseNetworkLocation(boolean loggedIn, SettingsManager sm){
		final CheckBoxPreference chb = new CheckBoxPreference(this);
		chb.setChecked((Boolean)sm.getSettings(SettingsTabs.UseGeolocation));
		chb.setTitle(context.getResources().getString(R.string.prefLocation));
		chb.setSummary(context.getResources().getString(R.string.prefLocateByNet));
		chb.setEnabled(!loggedIn);
		chb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SettingsManager sm = new SettingsManager(Preferences.this.getBaseContext());
				sm.writeSettings(SettingsTabs.UseGeolocation, newValue);
				sm = new SettingsManager(Preferences.this.getBaseContext());
				sm.writeSettings(SettingsTabs.UseNetworkForLocation, newValue);
				// The sender first learns the on/off state, then that the provider choice changed,
				// after both settings are written.
				sender.useGeolocationChanged((Boolean)newValue);
				sender.locationProviderChanged();
				((CheckBoxPreference) preference).setChecked((Boolean)newValue);
				// As with the authorization box, false stops automatic persistence, and setChecked
				// applies the state manually.
				return false;
			}
		});
		return chb;
	}
	private CheckBoxPreference createChbUseMobileInternet(boolean loggedIn, SettingsManager sm){
		final CheckBoxPreference chb_gprs = new CheckBoxPreference(this);
		chb_gprs.setChecked((Boolean)sm.getSettings(SettingsTabs.UseGprsNetwork));
		chb_gprs.setTitle(context.getResources().getString(R.string.prefMobileInet));
		chb_gprs.setSummary(context.getResources().getString(R.string.prefAllowUseMobileInet));
		chb_gprs.setEnabled(!loggedIn);
		// Handled on click rather than on change. The decision reads the stored UseGprsNetwork
		// value, not the checkbox's own state.
		chb_gprs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {		              
				SettingsManager sm = new SettingsManager(Preferences.this.getBaseContext());
				if(!(Boolean)sm.getSettings(SettingsTabs.UseGprsNetwork))
				{
					// Enabling mobile internet needs confirmation, so the stored value is written
					// only by the dialog buttons.
					showDialogSettingGPRS(preference);
				}
				else
				{
					// Disabling needs no confirmation: the stored value and the box are set to
					// false immediately.
					sm.writeSettings(SettingsTabs.UseGprsNetwork, false);
					((CheckBoxPreference) preference).setChecked(false);
				}
				return false;
			}
		});
		return chb_gprs;
	}
	/**
	 * Disabled in demo mode. Clicking asks for confirmation, and only the positive button acts.
	 */
	private Preference createDeactivationPref(boolean loggedIn){
		Preference deactivate = new Preference(this);
		deactivate.setTitle(context.getResources().getString(R.string.prefDeactivation));
		deactivate.setSummary(context.getResources().getString(R.string.prefDeactivationSummary));
		deactivate.setEnabled(!loggedIn);
		deactivate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(thisPref);
				builder.setMessage(context.getResources().getString(R.string.prefDeactivationDialogText));
				builder.setNegativeButton(context.getResources().getString(R.string.prefDeactivationDialogButNegative), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
				builder.setPositiveButton(context.getResources().getString(R.string.prefDeactivationDialogButPositive), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// Deactivation is handed to the sender, then the settings screen
								// closes.
								sender.deActivate();
								Preferences.this.finish();
							}
						});
				builder.show();
				return false;
			}
		});
		return deactivate;
	}
	/**
	 * The map keeps the configuration order for the dialog and records which system is the stored
	 * default. Only the one entry whose name equals SettingsTabs.DefaultSystem is true.
	 */
	private Preference createDefaultSystemPref(final List<Configuration> configs, boolean isEmptyConfigs){
		final LinkedHashMap<String, Boolean> items = new LinkedHashMap<>();
		final Preference defSystems = new Preference(this);
		defSystems.setTitle(R.string.prefDefaultSystem);
		String defaultSystemName = getResources().getString(R.string.prefNoDefSystem);
		
		if(isEmptyConfigs){
			defSystems.setEnabled(false);
			defSystems.setSummary(getResources().getString(R.string.prefNoDefSystem));
		} else {
			// Example: with a single configuration named A, the summary becomes A, A is stored as
			// the default with UseDefaultSystem true, and the entry is disabled because size is
			// not greater than 1.
			if(configs.size()==1){
				// if only one system - forcible set it as used
				defSystems.setSummary(configs.get(0).getSystem().getName());
				new SettingsManager(getBaseContext()).writeSettings(SettingsTabs.DefaultSystem, configs.get(0).getSystem().getName());
				new SettingsManager(getBaseContext()).writeSettings(SettingsTabs.UseDefaultSystem, true);
			} else {
				// Example: with configurations A and B and stored default B, items becomes
				// {A=false, B=true} and the summary is B. With no match, the summary stays
				// prefNoDefSystem.
				for(int i = 0; i<configs.size(); i++){
					boolean isSelectedAsDefault = 
						(new SettingsManager(getBaseContext())).getSettings(SettingsTabs.DefaultSystem).equals(configs.get(i).getSystem().getName());
					items.put(configs.get(i).getSystem().getName(), isSelectedAsDefault);
					if(isSelectedAsDefault)
						defaultSystemName = configs.get(i).getSystem().getName();
				}
				defSystems.setSummary(defaultSystemName);
			}
			// The entry is clickable only when there are at least two systems to choose from.
			defSystems.setEnabled((configs.size()>1));
		}
		// The same items map is given to every dialog opened from this entry, so earlier
		// selections show when it is reopened.
		defSystems.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialogDefaultSystems(defSystems, items);
				return false;
			}
		});
		return defSystems;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Only RESULT_OK is acted on. The cancel and default cases fall through to nothing.
	switch (resultCode){
	    case RESULT_OK:
		Bundle extras = data.getExtras();
	    if(extras != null){
	      // When a new file name is returned, it is joined to the returned folder. For example,
	      // folder /x/logs and name a.txt give the FilePath /x/logs/a.txt.
	      if (extras.containsKey("output_new_file_name")){
	        File fileObj=(File)extras.get("output_file_object");          
	        String newFileName=extras.getString("output_new_file_name");
	        String path = fileObj.getAbsolutePath()+"/"+newFileName;            
	        (new SettingsManager(this)).writeSettings(SettingsTabs.FilePath, path);
	      }  else {
	        File fileObj=(File)extras.get("output_file_object");        
	        fileObj.getAbsolutePath();
	      }
	    }
	    break;
	    case RESULT_CANCELED:
	    break;
	    default:
	    break;
	        }   
	}
	
	/**
	 * This dialog is shown only when the stored UseGprsNetwork is false. Each button writes its
	 * answer and sets the box to match.
	 */
	private void showDialogSettingGPRS(final Preference pref){
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(getResources().getString(R.string.dialogSettingGPRS_Title));
		ad.setMessage(getResources().getString(R.string.dialogSettingGPRS_Message));
		ad.setNegativeButton(getResources().getString(R.string.dialogSettingGPRS_NegativeBut), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			(new SettingsManager(getApplicationContext())).writeSettings(SettingsTabs.UseGprsNetwork, false); 
  			((CheckBoxPreference) pref).setChecked(false);
          }
       });
       ad.setPositiveButton(getResources().getString(R.string.dialogSettingGPRS_PositiveBut), new DialogInterface.OnClickListener() {
       @Override
       public void onClick(DialogInterface dialog, int arg1) {
    	   (new SettingsManager(getApplicationContext())).writeSettings(SettingsTabs.UseGprsNetwork, true);
   		   ((CheckBoxPreference) pref).setChecked(true);
          }
       });
       // Cancelling, for example with back or a tap outside, only unchecks the box. The stored
       // value is left false, as it was when the dialog opened.
       ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
       @Override
       public void onCancel(DialogInterface dialog) {
   		   ((CheckBoxPreference) pref).setChecked(false);
          }
       });
      ad.show();
	}
	
	/**
	 * Opens the single-choice dialog over the given items. parentPref lets the dialog update this
	 * entry's summary after a choice.
	 */
	private void showDialogDefaultSystems(Preference parentPref, LinkedHashMap<String, Boolean> items){
		MultyCheckBoxDialog mcbd = new MultyCheckBoxDialog(this);
		mcbd.setParentPref(parentPref);
		mcbd.setItems(items);
		mcbd.show();
	}
	
	/**
	 * Return stored providers list.
	 * 
	 * @return stored providers list
	 */
	private HashSet<String> getStoredProviders(){
		HashSet<String> result = new HashSet<String>();
		SettingsManager sm = new SettingsManager(getBaseContext());
		if((Boolean)sm.getSettings(SettingsTabs.UseNetworkForLocation))
			result.add(context.getResources().getString(R.string.prefLocateByNet));
		if((Boolean)sm.getSettings(SettingsTabs.UseGPSForLocation))
			result.add(context.getResources().getString(R.string.prefLocateByGPS));
		return result;
	}
	
    /**
     * Builds the label from the stored flags, with network listed before GPS. Both flags give
     * "Net, GPS" in localized form; neither gives prefDonotLocate.
     */
    private String getSummaryForLocationPref(){
    	String result = "";
		HashSet<String> set = getStoredProviders();
		if(set.contains(context.getResources().getString(R.string.prefLocateByNet)))
			result = context.getResources().getString(R.string.prefLocateByNet);
		if(set.contains(context.getResources().getString(R.string.prefLocateByGPS))){
			if(!result.equals(""))
				result+=", ";
			result+=context.getResources().getString(R.string.prefLocateByGPS);
		}
		if(result.equals(""))
			result = context.getResources().getString(R.string.prefDonotLocate);
    	return result;
    }
	
    /**
     * Sets location selected preferences
     * 
     * @param set is a perference set selected
     */
    private void setLocationProviders(Preference preference, HashSet<String> set){
		// The combined UseGeolocation flag is true when at least one provider is chosen. The
		// sender is told the new on/off state before the per-provider flags are written.
		SettingsManager sm = new SettingsManager(getBaseContext());
		boolean use_net = set.contains(context.getResources().getString(R.string.prefLocateByNet));
		boolean use_gps = set.contains(context.getResources().getString(R.string.prefLocateByGPS));
		sm.writeSettings(SettingsTabs.UseGeolocation, (use_net || use_gps));
		sender.useGeolocationChanged((use_net || use_gps));
		sm.writeSettings(SettingsTabs.UseNetworkForLocation, use_net);
		sm.writeSettings(SettingsTabs.UseGPSForLocation, use_gps);
		String result = "";
		if(use_net)
			result = context.getResources().getString(R.string.prefLocateByNet);
		if(use_gps){
			if(!result.equals(""))
				result+=", ";
			result+=context.getResources().getString(R.string.prefLocateByGPS);
		}
		if(result.equals(""))
			result = context.getResources().getString(R.string.prefDonotLocate);
		
		// The summary is assembled with the same rules as getSummaryForLocationPref, but from the
		// new selection instead of stored values.
		preference.setSummary(result);
		
		// The sender learns of the provider change only after both per-provider flags are written.
		sender.locationProviderChanged();
		// Warnings are shown only when geolocation is on. A missing allowed internet connection
		// takes priority over the GPS check. Example: GPS chosen alone, internet available, GPS
		// provider off gives the no-GPS dialog.
		if((Boolean)(new SettingsManager(getBaseContext())).getSettings(SettingsTabs.UseGeolocation)){
			if(!NetworkManager.isAllowedInternetConnectionAvailable(context))
				buildAlertMessageNeedInternetForLocation();
			else if((Boolean)(new SettingsManager(getBaseContext()).getSettings(SettingsTabs.UseGPSForLocation)))
				if(!GPSManager.isGPSProviderEnabled())
					buildAlertMessageNoGps();
		}
    }
	/**
	 * Shows message about turning-on GPS provider
	 */
	public void buildAlertMessageNoGps() {
	    // Not cancelable, so the user must pick a button. The positive button opens the system
	    // location-source settings.
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    final String message = getResources().getString(R.string.sNoGPSProvider_text);
	    String title = getResources().getString(R.string.sNoGPSProvider_title);
	    builder.setMessage(message)
	    	   .setTitle(title)
	           .setCancelable(false)
	           .setPositiveButton(getResources().getString(R.string.sGPSon),
	        	new DialogInterface.OnClickListener() {
	            public void onClick(final DialogInterface dialog, final int id) {
	                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	            }
	        })
	        .setNegativeButton(getResources().getString(R.string.sGPScancel),
	        	new DialogInterface.OnClickListener(){
	            public void onClick(final DialogInterface dialog, final int id) {
	                dialog.cancel();
	            }
	        });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Shows message about turning-on at least one: WIFi or mobile internet provider 
	 */
	public void buildAlertMessageNeedInternetForLocation() {
	    String message = getResources().getString(R.string.sNeedInternetForLocation_text);
	    // When GPS is chosen but its provider is off, the GPS text is appended after a blank line,
	    // so one dialog covers both problems.
	    if((Boolean)(new SettingsManager(getBaseContext())).getSettings(SettingsTabs.UseGPSForLocation))
	    	if(!GPSManager.isGPSProviderEnabled()){
	    		message+="\r\n\r\n";
	    		message+=getResources().getString(R.string.sNoGPSProvider_text);
	    	}
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    String title = getResources().getString(R.string.sNeedInternetForLocation_title);
	    builder.setMessage(message)
	    	   .setTitle(title)
	           .setCancelable(false)
	           .setPositiveButton(getResources().getString(R.string.sNeedInternetForLocation_but_ok),
	        	new DialogInterface.OnClickListener() {
	            public void onClick(final DialogInterface dialog, final int id) {
	            	dialog.dismiss();
	            }
	        });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * A dialog listing one row per system, with at most one row checked at a time. Every click
	 * writes DefaultSystem and UseDefaultSystem immediately rather than on close.
	 */
	private class MultyCheckBoxDialog extends Dialog{
		/**
		 * Replaced by reference in setItems. uncheckAll and setDefSystem then write into the
		 * caller's map, which keeps its state for later dialogs.
		 */
		LinkedHashMap<String, Boolean> items = new LinkedHashMap<>();
		LinearLayout container;
		Preference parentPref;
		
		public MultyCheckBoxDialog(Context context) {
			super(context);
			this.setTitle(Preferences.this.getResources().getString(R.string.prefSelDefaultSystemDialogTitle));
			this.setContentView(R.layout.dialog_pref_multycheckbox);
			container = (LinearLayout) findViewById(R.id.pref_multycheckbox_dialog_container);
		}
		public void setParentPref(Preference parentPref){
			this.parentPref = parentPref;
		}
		/**
		 * Must be called after the constructor has found the container. Rows are added in the
		 * map's insertion order, with each row's checkbox set from that row's map value.
		 */
		public void setItems(LinkedHashMap<String, Boolean> items){
			this.items = items;
			final LayoutInflater layoutInflater = this.getLayoutInflater();
			for(Object key : items.keySet()){
				// inflate an item layout
				final View curItemView = layoutInflater.inflate(R.layout.dialog_pref_multycheckbox_item, null, false);
				// set its text (title)
				((TextView)curItemView.findViewById(R.id.pref_multycheckbox_item_title)).setText((String)key);
				// set checking
				((CheckBox)curItemView.findViewById(R.id.pref_multycheckbox_item_checkbox)).setChecked(items.get(key));
				// set listener
				curItemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox chb = ((CheckBox)curItemView.findViewById(R.id.pref_multycheckbox_item_checkbox));
						// Every row is unchecked first, then the clicked row is toggled, so at
						// most one row is ever checked.
						Boolean oldValue = chb.isChecked();
						uncheckAll();
						chb.setChecked(!oldValue);
						// Clicking the already-checked row clears the default. The setting stores
						// the prefNoDefSystem text, UseDefaultSystem becomes false, and the
						// summary is reset.
						if(oldValue){
							new SettingsManager(Preferences.this.getBaseContext()).writeSettings(
									SettingsTabs.DefaultSystem,
									Preferences.this.getResources().getString(R.string.prefNoDefSystem));
							new SettingsManager(Preferences.this.getBaseContext()).writeSettings(
									SettingsTabs.UseDefaultSystem, false);
							MultyCheckBoxDialog.this.parentPref.setSummary(R.string.prefNoDefSystem);
						} else {
							// Clicking an unchecked row makes its title the stored default, turns
							// UseDefaultSystem on, and shows the title as the summary.
							new SettingsManager(Preferences.this.getBaseContext()).writeSettings(
									SettingsTabs.DefaultSystem,
									((TextView)curItemView.findViewById(R.id.pref_multycheckbox_item_title)).getText());
							new SettingsManager(Preferences.this.getBaseContext()).writeSettings(
									SettingsTabs.UseDefaultSystem, true);
							MultyCheckBoxDialog.this.parentPref.setSummary(
									((TextView)curItemView.findViewById(R.id.pref_multycheckbox_item_title)).getText());
							// Marks the chosen row true in the map after uncheckAll set every row
							// false.
							MultyCheckBoxDialog.this.setDefSystem(((TextView)curItemView.findViewById(R.id.pref_multycheckbox_item_title)).
									getText().toString());
						}
					}
				});
				// add view to container
				container.addView(curItemView);
			}
		}
		/**
		 * Finds rows by title text and sets their map entry to true. Titles are map keys, so at
		 * most one row matches.
		 */
		private void setDefSystem(String systemName){
			for(int i = 0; i<container.getChildCount();i++){
				if(systemName.equals(((TextView)container.getChildAt(i).findViewById(R.id.pref_multycheckbox_item_title)).getText().toString()))
					items.put(((TextView)container.getChildAt(i).findViewById(R.id.pref_multycheckbox_item_title)).getText().toString(), true);
			}
		}
		/**
		 * Clears each checkbox and sets each row's map entry to false, keyed by the row's title.
		 */
		private void uncheckAll(){
			for(int i = 0; i<container.getChildCount();i++){
				((CheckBox)container.getChildAt(i).findViewById(R.id.pref_multycheckbox_item_checkbox)).setChecked(false);
				items.put(((TextView)container.getChildAt(i).findViewById(R.id.pref_multycheckbox_item_title)).getText().toString(), false);
			}
		}
	}
	
	/**
	 * Multi-select preference whose setValues makes a copy of the given string set.
	 */
	private class MyMultiSelectListPreference extends MultiSelectListPreference{
		public MyMultiSelectListPreference(Context context) {
			super(context);
		}
		@Override
		public void setValues(Set<String> values) {
			Set<String> newSet = new HashSet<String>();
			newSet.addAll(values);
			super.setValues(newSet);
		}
	}

}
