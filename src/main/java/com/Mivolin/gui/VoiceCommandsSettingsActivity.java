/*
 * Shows a two-tab voice settings screen and offers options-menu export and import of the voice
 * database. Each tab holds a container fragment, one for common commands and one for individual
 * tags. The tab tags double as the tags under which FragmentTabHost adds those fragments, so
 * import redraw and back navigation find them with the same constants. After a successful import,
 * the VoiceData tables are reloaded and both tab fragments are detached and re-attached. Back
 * first asks the current tab's container to pop a nested fragment and closes the screen only when
 * nothing was popped.
 */
package com.Mivolin.gui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;

import com.Mivolin.App;
import com.Mivolin.gui.fragments.BaseContainerFragment;
import com.Mivolin.gui.fragments.VoiceCommonTagsContainerFragment;
import com.Mivolin.gui.fragments.VoiceIndividualTagsContainerFragment;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.utils.ExportImportManager;
import com.Mivolin.voice.VoiceData;

import java.io.IOException;

public class VoiceCommandsSettingsActivity extends AppCompatActivity {

    /**
     * TAG goes to App.printDebugLogToConsole, while TAG_LOG prefixes the messages passed to
     * App.addLog.
     */
    private static final String TAG = "1m_VoiceCommandsSettingsActivity";
    private static final String TAG_LOG = "VoiceCommandsSettingsActivity ";

    /**
     * These strings are both the TabSpec tags and the fragment-manager tags of the tab contents,
     * so getCurrentTabTag and findFragmentByTag agree on them.
     */
    private static final String TAB_TAG_COMMON_COMMANDS = "common_commands";
    private static final String TAB_TAG_INDIVIDUAL = "individual";

    /**
     * Assigned in createTabs during onCreate; onBackPressed reads its current tag, so it must not
     * run before onCreate.
     */
    private FragmentTabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.printDebugLogToConsole(TAG, "onCreate() call initActionBar()");

        // The up arrow arrives in onOptionsItemSelected as android.R.id.home, which simply
        // finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.voice_commands_settings_activity);

        setVoiceActivityWasLaunched();
        createTabs();
    }

    private void setVoiceActivityWasLaunched() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        // Written as false on every launch of this screen, and commit() writes synchronously
        // before the tabs are built.
        editor.putBoolean("voice_need_show_tags_of_setting_voice_tags", false);
        editor.commit();
    }

    private void createTabs() {
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must precede any addTab; tab fragments go into android.R.id.tabcontent through the
        // support fragment manager, so the layout must contain both framework ids.
        tabHost.setup(this , getSupportFragmentManager() , android.R.id.tabcontent);

        // Tabs appear in the order added, so the common-commands tab is first and initially
        // current.
        addTabCommonCommands();
        addTabIndividualTags();
    }

    private void addTabCommonCommands() {
        String commonCommandsTabTitle = getResources().getString(R.string.voice_tags_tab_common_commands);

        addTab(commonCommandsTabTitle , TAB_TAG_COMMON_COMMANDS , VoiceCommonTagsContainerFragment.class);
    }

    private void addTabIndividualTags() {
        String tabTitle = getResources().getString(R.string.voice_tags_tab_individual);

        App.printDebugLogToConsole(TAG, "addTabIndividualTags() ");

        addTab(tabTitle , TAB_TAG_INDIVIDUAL , VoiceIndividualTagsContainerFragment.class);
    }

    private void addTab(String tabTitle , String tabTag , Class tabClass) {

        App.printDebugLogToConsole(TAG, "addTab() tabTitle = " + tabTitle + ", fragmentClass = " + tabClass );

        // A text-only indicator, since the icon is null; tabTag is what getCurrentTabTag later
        // returns.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTag).setIndicator(tabTitle , null);
        // FragmentTabHost instantiates tabClass with no arguments only when its tab first becomes
        // current, so a never-visited tab has no fragment yet.
        tabHost.addTab(tabSpec , tabClass, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.voice_tags , menu);
        // Returning true makes the inflated export and import items visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case (android.R.id.home) :
                finish();
                return true;

            case  (R.id.menu_voice_tag_export) :
                exportVoiceTags();
                return true;

            case  (R.id.menu_voice_tag_import) :
                importVoiceTags();
                return true;


            default :
                return super.onOptionsItemSelected(item);

        }
    }

    private void exportVoiceTags() {
        App.addLog(TAG_LOG + "exportVoiceTags() ");

        try {
            ExportImportManager.exportVoiceDb();
            // The toast reads the success text, a space, then the external path and file name
            // joined with no separator between them.
            String message = App.getContext().getResources().getString(R.string.voice_export_success_text) + " " + ExportImportManager.getVoiceDbExternalPath() + ExportImportManager.getVoiceDbExternalFileName();
            MivoLinNotificationManager.showSuccessToast(App.getContext(), message);
        } catch (IOException ioException) {

            String message = App.getContext().getResources().getString(R.string.voice_export_error_text);
            MivoLinNotificationManager.showErrToast(App.getContext(), message);

            App.addLog(TAG_LOG + "exportVoiceTags() " + message);
            ioException.printStackTrace();
        }
    }

    private void importVoiceTags() {
        App.addLog(TAG_LOG + "importVoiceTags() ");

        try {
            // If the import throws, the caches are not reloaded and the screen is not redrawn.
            ExportImportManager.importVoiceDb();
            // voice commands match against VoiceData's copies: reread them from the imported file
            VoiceData.updateSystems();
            VoiceData.updateChannels();
            VoiceData.updateCommands();
            VoiceData.updateTags();
            String message = App.getContext().getResources().getString(R.string.voice_import_success_text) + " " + ExportImportManager.getVoiceDbExternalPath() + ExportImportManager.getVoiceDbExternalFileName();
            MivoLinNotificationManager.showSuccessToast(App.getContext(), message);
            // The redraw runs after all four VoiceData updates, so the rebuilt views are created
            // after the reload.
            refreshScreen();
        } catch (IOException ioException) {

            String message = App.getContext().getResources().getString(R.string.voice_import_error_text);
            MivoLinNotificationManager.showErrToast(App.getContext(), message);

            App.addLog(TAG_LOG + "importVoiceTags() " + message);
            ioException.printStackTrace();
        }
    }

    private void refreshScreen() {
        redrawFragments();
    }

    private void redrawFragments() {
        redrawCommonCommandsTagsFragment();
        redrawIndividualTagsFragment();
    }

    private void redrawCommonCommandsTagsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAB_TAG_COMMON_COMMANDS);
        redrawFragment(fragment);
    }

    private void redrawIndividualTagsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAB_TAG_INDIVIDUAL);
        redrawFragment(fragment);
    }

    // Detaching and re-attaching forces the fragment to rebuild its view
    private void redrawFragment(Fragment fragment) {

        // A tab that was never opened has no fragment to redraw, so it is skipped.
        if(fragment == null)
            return;

        // commit() is asynchronous, so the detach and attach run together later on the main
        // thread, not before this method returns.
        getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
    }

    @Override
    public void onBackPressed() {

        boolean wasFragmentRemoved = false;

        // Any current tag other than the common-commands tag is treated as the individual tab.
        if(tabHost.getCurrentTabTag().equals(TAB_TAG_COMMON_COMMANDS)) {
            BaseContainerFragment fragment =
                    (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_TAG_COMMON_COMMANDS);
            // The cast requires both container fragment classes to extend BaseContainerFragment;
            // popFragment reports whether a nested fragment was removed.
            wasFragmentRemoved = ((BaseContainerFragment) getSupportFragmentManager()
                    .findFragmentByTag(TAB_TAG_COMMON_COMMANDS)).popFragment();
        }
        else {
            BaseContainerFragment fragment =
                    (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_TAG_INDIVIDUAL);
            wasFragmentRemoved = ((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_TAG_INDIVIDUAL)).popFragment();
        }

        // Back closes the screen only when the current tab had nothing left to pop.
        if(!wasFragmentRemoved)
            finish();

    }

}
