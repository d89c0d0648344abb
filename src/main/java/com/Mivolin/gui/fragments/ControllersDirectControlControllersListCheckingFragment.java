/*
 * Shows the controllers of one controllers system as a selectable list and, in Adding or Removing
 * mode, hands the selected MAC addresses to ControllersSystemsManager. The system id and mode
 * arrive as fragment arguments; onCreateView reads them, inflates the layout and, in Adding mode,
 * starts a scan at once, while the refresh button starts a scan on demand. Scan results come back
 * through onControllersScanned, which records the MACs of direct-control controllers as active and
 * then either restyles the existing rows (Removing) or rebuilds the rows from the scanned
 * controllers (Adding). Each row's look comes from getViewState, which combines the active MAC set
 * with the checked MAC set. The action button reads the checked set and dispatches on the mode.
 */
package com.Mivolin.gui.fragments;

import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.controllers.ControllersHelper;
import com.Mivolin.controllers.ControllersManager;
import com.Mivolin.controllers.ControllersUI;
import com.Mivolin.controllers.systems.ControllersSystem;
import com.Mivolin.controllers.systems.ControllersSystemsManager;
import com.Mivolin.gui.ControllersActivity;
import com.Mivolin.gui.R;
import com.Mivolin.gui.viewitems.controller_items.ControllerItemView;
import com.Mivolin.gui.viewitems.controller_items.ControllerItemViewListener;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.notifications.MivoLinNotificationManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Implements ControllersUI to receive scan and state callbacks, and ControllerItemViewListener to
 * receive row clicks from each ControllerItemView it creates.
 */
public class ControllersDirectControlControllersListCheckingFragment
        extends Fragment
        implements
            ControllersUI,
            ControllerItemViewListener {

    /**
     * Prefix for App.printDebugLogToConsole calls.
     */
    private static final String TAG = "1m_ControllerListCheckingFragment";
    /**
     * Prefix for messages written with App.addLog when clearing the container or toggling a row
     * throws.
     */
    private static final String TAG_LOG = "ControllersListCheckingFragment ";

    /**
     * Empty when no system with systemId is found; it is shown in the header and in the
     * single-controller action button.
     */
    private String systemName;
    private int systemId;
    /**
     * Read from the arguments; it selects the action button title, the scan type, the disabled row
     * state and which system call the action button makes.
     */
    private ControllersHelper.CheckingMode checkingMode;

    /**
     * Controllers that ControllersManager holds for systemId at creation; they are the rows built
     * in Removing mode.
     */
    private LinkedHashSet<NetworkDevice> allSystemControllers;
    /**
     * MACs seen in the latest scan. In Removing mode it starts from the manager's last scan
     * results and is replaced on each onControllersScanned; in Adding mode it is first set there.
     */
    private LinkedHashSet<String> activeControllersMac;
    /**
     * MACs the user has selected; the action button sends exactly this set.
     */
    private LinkedHashSet<String> checkedControllersMac;
    /**
     * Rows currently placed in the container, searched by MAC when a state change or click arrives
     * for a controller.
     */
    private Set<ControllerItemView> controllersItemViews = new HashSet<>();
    private View fragmentView;
    private LinearLayout container;
    private RelativeLayout butRefresh;
    private CheckBox chbSelAll;
    private LinearLayout butAction;
    private ScrollView svContainer;
    /**
     * Reference to this fragment for use inside the anonymous listeners.
     */
    private ControllersDirectControlControllersListCheckingFragment thisFragment;
    private TextView tvSystemName;
    /**
     * 2 in Adding mode and 1 otherwise; passed unchanged to ControllersManager.scanControllers.
     */
    private int scanType;
    /**
     * Vertical scroll offset saved in onPause and restored in onResume.
     */
    private int prevScrollPosition;

    /**
     * Builds the fragment with its arguments so that systemId and checkingMode can be read again
     * in onCreateView.
     */
    public static ControllersDirectControlControllersListCheckingFragment newInstance(int systemId, ControllersHelper.CheckingMode checkingMode){
        Bundle bundle = createArguments(systemId, checkingMode);
        ControllersDirectControlControllersListCheckingFragment fragment = new ControllersDirectControlControllersListCheckingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * The keys written here must match those read in getSystemIdFromArguments and
     * getCheckingModeFromArguments.
     */
    private static Bundle createArguments(int systemId, ControllersHelper.CheckingMode checkingMode){
        Bundle bundle = new Bundle();
        bundle.putInt("controllers_direct_control_system_id", systemId);
        bundle.putSerializable("controllers_direct_control_checking_mode", checkingMode);
        return bundle;
    }

    /**
     * Fields must be set before the views are built, because initButAction reads checkingMode and
     * initSystemNameTextView reads systemName.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        App.printDebugLogToConsole(TAG, "onCreateView() ");

        initInnerObjects();

        fragmentView = inflater.inflate(R.layout.controllers_list_checking_fragment, container, false);
        createViewObjects(fragmentView);
        setViewObjectsListeners();

        // Only Adding mode scans as soon as the view exists; Removing mode builds its rows from
        // the stored controllers in onStart instead.
        if(scanType == 2)
            scanControllers();

        return fragmentView;
    }
    /**
     * Loads everything the views need from the arguments and the two managers, and resets the
     * checked set to empty on each view creation.
     */
    private void initInnerObjects() {
        thisFragment = this;

        systemId = getSystemIdFromArguments();

        ControllersSystem system = ControllersSystemsManager.getInstance(App.getContext()).getSystemById(systemId);
        // A missing system gives an empty name rather than a failure.
        systemName = system == null ? "" : system.getName();

        checkingMode = getCheckingModeFromArguments();
        // The log below calls size() on this result, so the manager has to return a set here.
        allSystemControllers = ControllersManager.getInstance().getControllersOfSystem(systemId);

        App.printDebugLogToConsole(TAG, "initInnerObjects()" +
                        " systemId = " + systemId +
                        ", controllers.size = " + allSystemControllers.size() +
                        ", checkingMode = " + checkingMode
        );

        checkedControllersMac = new LinkedHashSet<>();
        // Only Removing mode seeds the active set here; the last scan results give its rows an
        // enabled or disabled state before any new scan finishes.
        if(checkingMode == ControllersHelper.CheckingMode.Removing) {
            activeControllersMac = getActiveControllersMacsByLastScanResults();
        }

        // scan type 2 is used when adding controllers, 1 otherwise
        scanType = checkingMode == ControllersHelper.CheckingMode.Adding
                        ? 2
                        : 1;
    }
    private int getSystemIdFromArguments() {
        return getArguments().getInt("controllers_direct_control_system_id");
    }
    private ControllersHelper.CheckingMode getCheckingModeFromArguments() {
        return (ControllersHelper.CheckingMode) getArguments().getSerializable("controllers_direct_control_checking_mode");
    }
    /**
     * Keeps, in scan order, the BSSID of each last scan result that matches a controller of this
     * system; a scan result with no matching controller is dropped, and a repeated BSSID is stored
     * once.
     */
    private LinkedHashSet<String> getActiveControllersMacsByLastScanResults() {
        LinkedHashSet<String> activeMacs = new LinkedHashSet<>();
        ControllersManager controllersManager = ControllersManager.getInstance();
        for(ScanResult scanResult : controllersManager.getLastScanResults()){
            String mac = scanResult.BSSID;
            if(ControllersHelper.getControllerByMac(allSystemControllers, mac) != null){
                activeMacs.add(mac);
            }
        }

        return activeMacs;
    }
    private void createViewObjects(View fragmentView) {
        container = initContainer(fragmentView);
        butRefresh = (RelativeLayout) fragmentView.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_refresh);
        chbSelAll = (CheckBox) fragmentView.findViewById(R.id.controllers_direct_control_controllers_list_checking_chb_sel_or_unsel_all);
        initButAction();
        initSystemNameTextView(fragmentView);
        initScrollView(fragmentView);
    }
    private LinearLayout initContainer(View fragmentView) {
        return (LinearLayout) fragmentView.findViewById(R.id.controllers_direct_control_list_checking_container);
    }
    /**
     * Sets the action button title from the mode; addControllersView may later replace it with the
     * single-controller text.
     */
    private void initButAction() {
        butAction = (LinearLayout) fragmentView.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_action);

        String buttonTitle = getActionTitleByCheckingMode();

        TextView tvTitle = (TextView) butAction.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_action_title);
        tvTitle.setText(buttonTitle);
    }
    /**
     * Any mode other than Adding or Removing gives an empty title.
     */
    private String getActionTitleByCheckingMode() {
        switch (checkingMode) {
            case Adding:
                return App.getContext().getResources().getString(R.string.controllers_direct_control_controllers_list_checking_but_add);

            case Removing:
                return App.getContext().getResources().getString(R.string.controllers_direct_control_controllers_list_checking_but_remove);

            default:
                return "";
        }
    }
    private void initSystemNameTextView(View fragmentView) {
        tvSystemName = (TextView) fragmentView.findViewById(R.id.controllers_direct_control_controllers_list_checking_system_name);
        tvSystemName.setText(systemName);
    }
    private void initScrollView(View fragmentView) {
        svContainer = (ScrollView) fragmentView.findViewById(R.id.controllers_direct_control_list_checking_scroll_view);
    }

    private void setViewObjectsListeners() {
        setButRefreshOnClickListener();
        setCheckBoxSelAllOnCheckedChangeListener();
        setButActionOnClickListener();
    }
    private void setButRefreshOnClickListener() {
        butRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanControllers();
            }
        });
    }
    /**
     * Shows a progress dialog on ControllersActivity and starts the scan with scanType, passing
     * the hosting activity, cast to ControllersUI, as the callback target.
     */
    private void scanControllers() {
        ControllersActivity controllersActivity = (ControllersActivity) thisFragment.getActivity();
        controllersActivity.showCircleDialog(App.getContext().getResources().getString(R.string.controllers_scanning_controllers));

        ControllersManager.getInstance().scanControllers((ControllersUI) thisFragment.getActivity(), scanType);
    }
    private void setCheckBoxSelAllOnCheckedChangeListener() {
        chbSelAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking marks every currently active controller as selected; unchecking clears
                // the whole selection, including controllers that are no longer active.
                if(isChecked) {
                    checkAllControllers();
                }
                else {
                    uncheckAllControllers();
                }
            }
        });
    }
    /**
     * Only active MACs are added, so a disabled row in Removing mode never becomes selected this
     * way; existing selections are kept, as the set ignores duplicates.
     */
    private void checkAllControllers() {
        checkedControllersMac.addAll(activeControllersMac);
        updateControllersViewsState();
    }
    private void uncheckAllControllers() {
        // A fresh set replaces the old one, so references to the previous set elsewhere are not
        // cleared.
        checkedControllersMac = new LinkedHashSet<>();
        updateControllersViewsState();
    }
    private void setButActionOnClickListener() {
        butAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected an error toast is shown and neither manager call is made.
                if(checkedControllersMac.size() == 0){
                    Resources appResources = App.getContext().getResources();
                    String notifText = appResources.getString(R.string.controllers_direct_control_controllers_list_checking_nothing_selected);
                    MivoLinNotificationManager.showErrToast(App.getContext(), notifText);
                }
                else{
                    switch (checkingMode) {
                        case Adding:
                            addSelectedControllerToSystem();
                            break;

                        case Removing:
                            removeSelectedControllersFromSystem();
                            break;

                        default:
                            break;
                    }
                }
            }
        });
    }
    /**
     * Sends the whole checked set to ControllersSystemsManager for the system given by systemId.
     */
    private void addSelectedControllerToSystem() {
        App.printDebugLogToConsole(TAG, "addSelectedControllerToSystem() ");
        tryAddControllersMacsToSystem(checkedControllersMac);
    }
    private void tryAddControllersMacsToSystem(LinkedHashSet<String> controllersMAC) {
        App.printDebugLogToConsole(TAG, "tryAddControllersMacsToSystem() " +
                        "controllersMAC.size = " + controllersMAC.size()
        );

        ControllersSystemsManager.getInstance(App.getContext()).tryAddControllersToSystem(systemId, controllersMAC);
    }
    private void removeSelectedControllersFromSystem() {
        App.printDebugLogToConsole(TAG, "removeSelectedControllersFromSystem() ");
        tryRemoveControllersMacsFromSystem(checkedControllersMac);
    }
    private void tryRemoveControllersMacsFromSystem(LinkedHashSet<String> controllersMAC) {
        App.printDebugLogToConsole(TAG, "tryRemoveControllersMacsFromSystem() " +
                        "controllersMacs.size = " + controllersMAC.size()
        );

        // The controllers are removed from the system the manager reports as active, not from the
        // system looked up by systemId.
        ControllersSystem system = ControllersSystemsManager.getInstance(App.getContext()).getActiveSystem();
        ControllersSystemsManager.getInstance(App.getContext()).
                removeControllersFromSystem(system, controllersMAC);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStop removes every row in Removing mode, so Removing mode rebuilds its rows on each start.
        if(checkingMode == ControllersHelper.CheckingMode.Removing) {
            addAllSystemControllersViews();
        }
    }
    private void addAllSystemControllersViews() {
        addControllersView(allSystemControllers);
    }
    @Override
    public void onResume() {
        super.onResume();

        setScrollViewToPrevPosition();
    }
    /**
     * Exits when the view was never created; any exception while scrolling falls back to the top
     * of the list.
     */
    private void setScrollViewToPrevPosition() {
        if(svContainer == null)
            return;

        try {
            svContainer.scrollTo(0, prevScrollPosition);
        }
        catch (Exception e) {
            svContainer.scrollTo(0, 0);
        }
    }
    @Override
    public void onPause() {
        super.onPause();

        // A missing scroll view stores 0, so the next onResume scrolls to the top.
        prevScrollPosition = svContainer == null ? 0 : svContainer.getScrollY();
    }
    @Override
    public void onStop() {
        super.onStop();

        if(checkingMode == ControllersHelper.CheckingMode.Removing)
            removeAllControllersViews();
    }
    /**
     * Clears the rows on screen and the lookup set together, so later callbacks cannot find rows
     * that are gone.
     */
    private void removeAllControllersViews() {
        clearContainer();

        controllersItemViews = new HashSet<>();
    }

    /**
     * Handles a completed scan: only direct-control controllers count as active, and what happens
     * next depends on the mode.
     */
    @Override
    public void onControllersScanned(LinkedHashSet<NetworkDevice> controllers) {
        App.printDebugLogToConsole(TAG, "onControllersScanned() " +
                        "controllers.size = " + controllers.size());
        for(NetworkDevice controller : controllers) {
            App.printDebugLogToConsole(TAG, "onControllersScanned() " +
                            "cur controllers = " + controller.getMAC() + ", status = " + controller.getStatus());
        }

        // Filters the scanned set down to direct-control controllers; the loop below logs the full
        // scanned set.
        LinkedHashSet<NetworkDevice> directControlControllers =
                ControllersHelper.getDirectControlControllers(controllers);

        for(NetworkDevice controller : controllers) {
            App.printDebugLogToConsole(TAG, "onControllersScanned() " +
                            "cur directControlControllers = " + controller.getMAC() + ", status = " + controller.getStatus());
        }

        // Replaces the active set, so a controller absent from this scan turns disabled in
        // Removing mode on the next restyle.
        activeControllersMac = ControllersHelper.getControllersMacs(directControlControllers);

        // Removing keeps the existing rows and only recomputes each row's state; Adding throws
        // away the rows and builds new ones from this scan.
        if(checkingMode == ControllersHelper.CheckingMode.Removing){
            updateControllersViewsState();
        }
        else{
            // Adding lists the scanned controllers whose MACs are among the manager's last
            // scanned, not hidden controller networks.
            LinkedHashSet<String> notConnectionControllersMacs = new LinkedHashSet<>(
                    ControllersManager.getInstance().getLastScannedNotHiddenControllerNetworkMacs());

            Set<NetworkDevice> notConnectedControllers =
                    ControllersHelper.getControllersWithMacs(controllers, notConnectionControllersMacs);

            App.printDebugLogToConsole(TAG, "onControllersScanned() " +
                            "notConnectedControllers.size = " + notConnectedControllers.size()
            );
            addControllersView(notConnectedControllers);
        }
    }
    /**
     * Pushes the state from getViewState to every row; rows are not added or removed here.
     */
    private void updateControllersViewsState() {
        App.printDebugLogToConsole(TAG, "updateControllersViewsState() ");

        for (ControllerItemView itemView : controllersItemViews){
            itemView.onItemStateChanged(getViewState(itemView.getControllerMac()));
        }
    }
    /**
     * Rebuilds the list for the given controllers and shows or hides the select-all box, the
     * action button and the empty-list message to match the count.
     */
    private void addControllersView(Collection<NetworkDevice> controllers) {
        clearContainer();

        // Rows are built only for two or more controllers; for one controller the action button
        // names it and no row is shown.
        if(controllers.size() > 1) {
            for (NetworkDevice controller : controllers) {
                addControllerViewToContainer(controller);
            }
        }

        // Example: 0 controllers hides both the box and the button and shows the empty-list
        // container; 1 hides the box but shows the button; 3 shows both.
        chbSelAll.setVisibility(controllers.size() < 2 ? View.GONE : View.VISIBLE);
        butAction.setVisibility(controllers.size() == 0 ? View.GONE : View.VISIBLE);

        if(controllers.size() == 0) {
            fragmentView.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_add_container).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.controllers_direct_control_controllers_list_checking_items_absent_container).setVisibility(View.VISIBLE);
        }
        else {
            fragmentView.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_add_container).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.controllers_direct_control_controllers_list_checking_items_absent_container).setVisibility(View.GONE);
        }

        // Preselects every active controller and restyles the new rows, so a scan result appears
        // fully selected.
        checkAllControllers();

        // For exactly one controller the button names its type, MAC and the system; otherwise the
        // mode title is restored and those extra fields are hidden.
        if(controllers.size() == 1) {
            setTextToButActionForSingleController(controllers.iterator().next());
        }
        else{
            setTextToButActionForManyControllers();
        }
    }
    /**
     * A null controller leaves the button text unchanged.
     */
    private void setTextToButActionForSingleController(NetworkDevice controller) {
        if(controller == null)
            return;

        Resources appResources = App.getContext().getResources();

        TextView tvTitle = (TextView) butAction.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_action_title);
        tvTitle.setText(appResources.getString(R.string.add_single_controller_1));

        butAction.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_action_controller_type).setVisibility(View.VISIBLE);
        butAction.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_action_controller_mac).setVisibility(View.VISIBLE);
        butAction.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_action_to_system).setVisibility(View.VISIBLE);
        butAction.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_action_system_name).setVisibility(View.VISIBLE);

        tvTitle = (TextView) butAction.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_action_controller_type);
        tvTitle.setText(controller.getType().getTitle());

        tvTitle = (TextView) butAction.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_action_controller_mac);
        tvTitle.setText(controller.getMAC());

        tvTitle = (TextView) butAction.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_action_system_name);
        tvTitle.setText(systemName);
    }
    /**
     * Reverses setTextToButActionForSingleController, so the button looks right when the count
     * changes from one to many.
     */
    private void setTextToButActionForManyControllers() {
        Resources appResources = App.getContext().getResources();

        TextView tvTitle = (TextView) butAction.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_action_title);
        tvTitle.setText(getActionTitleByCheckingMode());

        butAction.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_action_controller_type).setVisibility(View.GONE);
        butAction.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_action_controller_mac).setVisibility(View.GONE);
        butAction.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_action_to_system).setVisibility(View.GONE);
        butAction.findViewById(R.id.controllers_direct_control_controllers_list_checking_but_action_system_name).setVisibility(View.GONE);
    }

    /**
     * A state change for a MAC with no row on screen is only logged.
     */
    @Override
    public void onControllerStateChanged(NetworkDevice controller, NetworkDevice.State state) {
        App.printDebugLogToConsole(TAG, "onControllerStateChanged()" +
                        " mac = " + controller.getMAC() +
                        ", state = " + state
        );

        ControllerItemView itemView = getControllerItemView(controller.getMAC());
        App.printDebugLogToConsole(TAG, "onControllerStateChanged() itemView = " + itemView);

        if(itemView != null)
            itemView.onItemStateChanged(state);
    }
    /**
     * Linear search by MAC; returns null when no row matches.
     */
    private ControllerItemView getControllerItemView(String mac) {
        for (ControllerItemView itemView : controllersItemViews){
            if(itemView.getControllerMac().equals(mac))
                return itemView;
        }

        return null;
    }

    /**
     * An exception from removing the views is logged and printed, so the rebuild that follows
     * still runs.
     */
    private void clearContainer() {
        try {
            container.removeAllViews();
        }
        catch (Exception e) {
            App.addLog(TAG_LOG + "clearLayout() Exception = " + e);
            e.printStackTrace();
        }
    }
    /**
     * Sets the controller's state before the row is built, so the new row opens in the state that
     * getViewState gives for its MAC.
     */
    private void addControllerViewToContainer(NetworkDevice controller) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        // This reads activeControllersMac, so the active set must already be assigned before any
        // row is created.
        NetworkDevice.State startState = getViewState(controller.getMAC());
        controller.setState(startState);

        ControllerItemView controllerItemView =
                new ControllerItemView(App.getContext(), layoutInflater,  null, controller, this, false);

        controllersItemViews.add(controllerItemView);
        container.addView(controllerItemView);
    }
    /**
     * Example in Removing mode with active {A, B} and checked {A}: A gives EnableChecked, B gives
     * EnableUnchecked and C gives Disable; in Adding mode C gives EnableUnchecked instead.
     */
    private NetworkDevice.State getViewState(String controllerMAC) {
        NetworkDevice.State disableState = checkingMode == ControllersHelper.CheckingMode.Removing
                                                ? NetworkDevice.State.Disable
                                                : NetworkDevice.State.EnableUnchecked;

        return activeControllersMac.contains(controllerMAC)
                                                ? checkedControllersMac.contains(controllerMAC)
                                                        ? NetworkDevice.State.EnableChecked
                                                        : NetworkDevice.State.EnableUnchecked
                                                : disableState;
    }

    /**
     * Opens the parameter screen for the controller by replacing this fragment inside its parent,
     * which must be a BaseContainerFragment.
     */
    private void showControllerParametersFragment(NetworkDevice controller) {
        ControllersDirectControlControllerParametersFragment fragment =
                ControllersDirectControlControllerParametersFragment.newInstance(controller);

        BaseContainerFragment parent = (BaseContainerFragment) getParentFragment();
        parent.replaceFragment(fragment, true, "direct_control_controller_parameter");
    }

    /**
     * Toggles the controller's MAC in the checked set and swaps the row's icon and checkmark
     * directly, without onItemStateChanged and without changing the select-all box.
     */
    @Override
    public void onMainLayoutClick(NetworkDevice controller) {
        ControllerItemView itemView = getControllerItemView(controller.getMAC());
        if(itemView == null)
            return;

        try {
            String mac = controller.getMAC();
            // The set membership decides which icon shows, so the icons follow the selection even
            // when the row's stored state differs.
            if(checkedControllersMac.contains(mac)) {
                checkedControllersMac.remove(mac);
                View icon = itemView.findViewById(R.id.iv_controllers_direct_control_controllers_list_item);
                icon.setVisibility(View.VISIBLE);
                icon = itemView.findViewById(R.id.iv_controllers_direct_control_controllers_list_item_checkmark);
                icon.setVisibility(View.GONE);
            }
            else {
                checkedControllersMac.add(mac);
                View icon = itemView.findViewById(R.id.iv_controllers_direct_control_controllers_list_item);
                icon.setVisibility(View.GONE);
                icon = itemView.findViewById(R.id.iv_controllers_direct_control_controllers_list_item_checkmark);
                icon.setVisibility(View.VISIBLE);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "onMainLayoutClick() Exception = " + e);
        }
    }
    /**
     * The settings screen opens only for a controller whose MAC the system found by systemId
     * already lists; otherwise the click does nothing.
     */
    @Override
    public void onSettingsClick(NetworkDevice controller) {
        ControllersSystem system = ControllersSystemsManager.getInstance(App.getContext()).getSystemById(systemId);
        if(system != null && system.getControllersMac().contains(controller.getMAC()))
            showControllerParametersFragment(controller);
    }

    /**
     * This fragment takes no action for this or the remaining ControllersUI events below.
     */
    @Override
    public void onControllersAddingToSystemStarted() {

    }
    @Override
    public void onControllersAddingToSystemFinished() {

    }

    @Override
    public void onScanControllersStarted() {
    }

    @Override
    public void onControllerChangedPassword(String controllerMac) {
    }

    @Override
    public void onControllersChannelsChanged(Collection<Channel> channels) {
    }

    @Override
    public void onTurnOnWiFiForWorkWithControllers() {
    }
}
