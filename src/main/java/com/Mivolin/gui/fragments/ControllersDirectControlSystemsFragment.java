/*
 * Entry screen for direct control systems, with two forms in one inflated view. A create-system
 * form is shown when ControllersSystemsManager holds no systems; otherwise a list form shows a
 * spinner of system names and a password field. Entering a system checks the name and password
 * with ControllersSystemsHelper.verifySystem. It then replaces this fragment in the parent
 * BaseContainerFragment with the controller-checking screen when the system has no controller
 * MACs, or with the controllers list otherwise. Creation is handed to ControllersSystemsManager,
 * and the fragment is registered as the manager's UI from onResume to onStop; its onSystemCreated
 * callback opens the checking screen in Adding mode.
 */
package com.Mivolin.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.controllers.ControllersHelper;
import com.Mivolin.controllers.ControllersManager;
import com.Mivolin.controllers.ControllersUI;
import com.Mivolin.controllers.mode.DirectControlModeType;
import com.Mivolin.controllers.systems.ControllersSystem;
import com.Mivolin.controllers.systems.ControllersSystemsHelper;
import com.Mivolin.controllers.systems.ControllersSystemsManager;
import com.Mivolin.controllers.systems.ControllersSystemsUI;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.utils.PasswordHelper;

import java.util.Collection;
import java.util.LinkedHashSet;

public class ControllersDirectControlSystemsFragment extends Fragment implements
        ControllersUI,
        ControllersSystemsUI {
    static final private String TAG = "1m_ControllersDirectControlSystemsListFragment";
    static final private String TAG_LOG = "ControllersDirectControlSystemsListFragment ";
    private View fragmentView;
    /**
     * The same object as this, handed to the manager's setUi in onResume.
     */
    private ControllersDirectControlSystemsFragment thisFragment;

    // total inner collections
    private LinkedHashSet<ControllersSystem> systems = new LinkedHashSet<>();

    // current screen inner collections
    private ControllersSystem system;

    // view settings
    private Spinner spSystems;

    // view objects
    private EditText etPassword;
    private CheckBox chbRememberPassword;
    private RelativeLayout butEnter;
    private RelativeLayout butNewSystem;

    // view objects for 'Create system' view
    private EditText etCreateSystemName;
    private EditText etCreateSystemPassword;
    private CheckBox chbCreateSystemShowPassword;
    private RelativeLayout butCreateSystem;

    /**
     * Application context taken in initInnerObjects and used for manager lookups, resource strings
     * and toasts; the keyboard calls use the activity instead.
     */
    private Context context;

    /**
     * The key must match getSystemIdFromArguments; an absent key reads back as id 0.
     */
    public static ControllersDirectControlSystemsFragment newInstance(int systemId) {
        Bundle args = createArguments(systemId);
        ControllersDirectControlSystemsFragment fragment = new ControllersDirectControlSystemsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    static private Bundle createArguments(int systemId) {
        Bundle args = new Bundle();
        args.putInt("controllers_direct_control_system_id", systemId);

        return args;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        App.printDebugLogToConsole(TAG, "onCreateView() ");
        // Must run before the branch below, since the systems set whose size picks the form is
        // loaded here.
        initInnerObjects();

        // init fragment view
        fragmentView = inflater.inflate(R.layout.controllers_direct_control_systems_fragment, container, false);
        // With no systems, only the create form is offered; otherwise the list form is shown, and
        // its New system button can still switch to the create form.
        if (0 == systems.size()) {
            initViewsCreateNewSystem();
        } else {
            initViewsSystemsList();
        }

        return fragmentView;
    }

    private void initInnerObjects() {
        context = getActivity().getApplicationContext();
        thisFragment = this;
        system = getSystemByArgs();
        systems = ControllersSystemsManager.getInstance(context).getSystems();
    }

    private ControllersSystem getSystemByArgs() {
        int systemId = getSystemIdFromArguments();
        App.printDebugLogToConsole(TAG, "getSystemByArgs() systemId = " + systemId);

        return ControllersSystemsManager.getInstance(App.getContext()).getSystemById(systemId);
    }

    private int getSystemIdFromArguments() {
        return getArguments().getInt("controllers_direct_control_system_id");
    }

    private void initViewsCreateNewSystem() {
        // fill views
        fragmentView.findViewById(R.id.controllers_systems_systems_list_container).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.controllers_systems_create_system_container).setVisibility(View.VISIBLE);

        createViewObjectsForCreateSystem(fragmentView);
        setViewObjectsListenersForCreateSystem();
    }

    private void createViewObjectsForCreateSystem(View view) {
        etCreateSystemName = (EditText) view.findViewById(R.id.et_controllers_direct_control_create_system_name);
        // Prefills a name that ControllersSystemsHelper derives from the existing systems, so the
        // user can accept it as is.
        etCreateSystemName.setText(ControllersSystemsHelper.getNextFreeSystemName(context, systems));

        etCreateSystemPassword = (EditText) view.findViewById(R.id.et_controllers_direct_control_create_system_password);
        chbCreateSystemShowPassword = (CheckBox) view.findViewById(R.id.chb_controllers_direct_control_create_system_show_password);
        butCreateSystem = (RelativeLayout) view.findViewById(R.id.controllers_direct_control_create_system_but_create);
    }

    private void setViewObjectsListenersForCreateSystem() {
        setCheckBoxCreateSystemShowPasswordOnCheckedChangeListener();
        setButCreateSystemOnClickListener();
    }

    private void setCheckBoxCreateSystemShowPasswordOnCheckedChangeListener() {
        chbCreateSystemShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows plain text and unchecked adds the password variation to the text
                // class. Changing the input type can move the cursor, so the selection is reset to
                // the end of the typed text afterwards.
                if(isChecked) {
                    // Show Password
                    etCreateSystemPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    // Hide Password
                    etCreateSystemPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                // put cursor to the end of string
                etCreateSystemPassword.setSelection(etCreateSystemPassword.getText().length());
            }
        });
    }

    private void setButCreateSystemOnClickListener() {
        butCreateSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etCreateSystemName.getText().toString();
                String password = etCreateSystemPassword.getText().toString();

                // check system name & password
                boolean nameCorrect = ControllersSystemsHelper.isSystemNameCorrect(systems, name);
                // The branches below treat a rejected name whose format is correct as a duplicate,
                // so nameCorrect covers both the format and clashes with existing names.
                boolean passwordCorrect = PasswordHelper.isPasswordFormatCorrect(password);

                // if everything is ok - create system
                if(nameCorrect && passwordCorrect) {
                    createSystem(name, password);
                    return;
                }

                // if something is wrong - notify user
                String errorMessage;
                // One message per attempt, with name problems first. If the name passes, the fault
                // must be the password; a well-formed but rejected name is reported as already
                // existing; anything else gets the format message. A bad name with a bad password
                // shows only the name message.
                if(nameCorrect) {
                    errorMessage = context.getResources().getString(R.string.controllers_create_system_fragment_password_format_incorrect);
                } else if(ControllersSystemsHelper.isSystemNameFormatCorrect(name)) {
                    errorMessage = context.getResources().getString(R.string.controllers_create_system_fragment_name_already_exist);
                } else {
                    errorMessage = context.getResources().getString(R.string.controllers_create_system_fragment_name_format_incorrect);
                }
                MivoLinNotificationManager.showErrToast(context, errorMessage);
            }
        });
    }

    private void createSystem(String name, String password) {
        ControllersSystemsManager manager = ControllersSystemsManager.getInstance(context);
        // Only hands creation to the manager; this screen moves on from its onSystemCreated
        // callback, not from here.
        manager.onSystemCreated(name, password);
    }

    @Override
    public void onSystemCreated(ControllersSystem system) {
        App.printDebugLogToConsole(TAG, "onSystemCreated() system = " + system.getName());
        systems = ControllersSystemsManager.getInstance(context).getSystems();

        // set controller manager to 'Decrypt' mode
        ControllersManager controllersManager = ControllersManager.getInstance();
        controllersManager.setModeType(DirectControlModeType.Decrypt);

        showCheckingControllersFragment(system.getId());
    }

    private void showControllersOfSystem(int systemId) {
        App.printDebugLogToConsole(TAG, "showControllersOfSystem() systemId = " + systemId);
        // Replaces this fragment in the parent container with the controllers list for the given
        // id; the parent must be a BaseContainerFragment.
        ControllersDirectControlControllersListFragment fragment = ControllersDirectControlControllersListFragment.newInstance(systemId, false);
        ((BaseContainerFragment)getParentFragment()).replaceFragment(fragment, false,
                "direct_control_controllers_list");
    }

    private void initViewsSystemsList() {
        // fill views
        fragmentView.findViewById(R.id.controllers_systems_systems_list_container).setVisibility(View.VISIBLE);
        fragmentView.findViewById(R.id.controllers_systems_create_system_container).setVisibility(View.GONE);

        createViewObjects(fragmentView);
        setViewObjectsListeners();
    }

    private void createViewObjects(View view) {
        spSystems = (Spinner) view.findViewById(R.id.sp_controllers_direct_control_system);
        // The spinner lists names from getAllSystemsName, not the local set, so the chosen label
        // is matched back to a system through verifySystem.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                ControllersSystemsManager.getInstance(context).getAllSystemsName());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSystems.setAdapter(adapter);
        initPasswordEditText();
        chbRememberPassword = (CheckBox) view.findViewById(R.id.sp_controllers_direct_control_remember_password);
        butEnter = (RelativeLayout) view.findViewById(R.id.controllers_direct_control_but_enter);
        butNewSystem = (RelativeLayout) view.findViewById(R.id.controllers_direct_control_new_system);
    }

    private void initPasswordEditText() {
        etPassword = (EditText) fragmentView.findViewById(R.id.et_controllers_direct_control_password);

        // process pressing 'Done' button on keyboard
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action runs the same check as the Enter button; returning
                // false leaves the action unconsumed, so the editor's default Done handling still
                // runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) createSystem();
                return false;
            }
        });
    }

    private void setViewObjectsListeners() {
        setButEnterOnClickListener();
        setButNewSystemOnClickListener();
    }

    private void setButEnterOnClickListener() {
        butEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createSystem();
            }
        });
    }

    /**
     * Looks up a system by the name chosen in the spinner and the typed password. A null result means no
     * match and shows an error instead of moving on.
     */
    private void createSystem() {
        App.addLog(TAG_LOG + "The button ENTER has been clicked");

        String systemName = spSystems.getSelectedItem().toString();
        String password = etPassword.getText().toString();
        ControllersSystem system = ControllersSystemsHelper.verifySystem(systems, systemName, password);

        if(null == system) {
            MivoLinNotificationManager.showErrToast(context,
                        context.getResources().getString(R.string.controllers_create_system_fragment_system_failed));
        } else if (0 == system.getControllersMac().size()) {
            showCheckingControllersFragment(system.getId());
        } else {
            showControllersOfSystem(system.getId());
        }
    }

    private void setButNewSystemOnClickListener() {
        butNewSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.addLog(TAG_LOG + "The button NEW_SYSTEM has been clicked");
                // Switches this same view to the create form; since systems is non-empty here,
                // onResume will not raise the keyboard for it.
                initViewsCreateNewSystem();
            }
        });
    }



    @Override
    public void onResume() {
        super.onResume();

        App.printDebugLogToConsole(TAG, "onResume() system = " + system +
                ", systemMacs.size = " + (system == null ? "null" : system.getControllersMac().size()));

        // An argument system skips the chooser and applies the same MAC-count rule as Enter on
        // every resume.
        if(null != system) {
            if (0 == system.getControllersMac().size()) {
                showCheckingControllersFragment(system.getId());
            } else {
                showControllersOfSystem(system.getId());
            }
        }

        // The manager holds this fragment as its UI from here until onStop sets it back to null.
        ControllersSystemsManager.getInstance(context).setUi(thisFragment);

        // The create-name field is only set up when systems was empty at creation, which is the
        // only case where the keyboard is offered for it.
        if (0 == systems.size()) {
            // show keyboard in 'Create system' mode (when there are no systems)
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etCreateSystemName, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Always opens the checking screen in Adding mode, both after creation and for systems without
     * controllers.
     */
    private void showCheckingControllersFragment(int systemId) {
        ControllersDirectControlControllersListCheckingFragment fragment = ControllersDirectControlControllersListCheckingFragment.newInstance(systemId,
                ControllersHelper.CheckingMode.Adding);
        ((BaseContainerFragment)getParentFragment()).replaceFragment(fragment, false,
                "direct_control_controllers_list_checking");
    }

    @Override
    public void onStop() {
        super.onStop();

        // remove me as a manager listener
        ControllersSystemsManager.getInstance(context).setUi(null);
    }

    /**
     * The ControllersUI callbacks from here on leave this screen unchanged.
     */
    @Override
    public void onTurnOnWiFiForWorkWithControllers() { }

    @Override
    public void onControllersChannelsChanged(Collection<Channel> channels) {

    }

    @Override
    public void onControllersScanned(LinkedHashSet<NetworkDevice> devices) {

    }

    @Override
    public void onControllersAddingToSystemStarted() {

    }

    @Override
    public void onControllersAddingToSystemFinished() {

    }

    @Override
    public void onControllerStateChanged(NetworkDevice device, NetworkDevice.State state) { }

    @Override
    public void onControllerChangedPassword(String password) {

    }

    @Override
    public void onScanControllersStarted() {

    }
}
