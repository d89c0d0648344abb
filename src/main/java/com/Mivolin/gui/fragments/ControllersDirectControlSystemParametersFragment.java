/*
 * Shows and edits the settings of one existing controllers system, picked by the id in the
 * fragment arguments. onCreateView resolves the system through ControllersSystemsManager. It then
 * wires buttons that open the change-password or add/remove-controllers screens in the parent
 * BaseContainerFragment, or that run database export and import. The name field is validated by
 * canBeClosed and written back by doWhatNecessaryBeforeClose, the two close hooks of
 * CheckBeforeCloseFragment. When the id matches no system, an error toast is shown and every
 * system-dependent action quietly does nothing, while the scroll offset is kept in a field across
 * pause and resume.
 */
package com.Mivolin.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.Mivolin.App;
import com.Mivolin.controllers.ControllersHelper;
import com.Mivolin.controllers.ControllersManager;
import com.Mivolin.controllers.systems.ControllersSystem;
import com.Mivolin.controllers.systems.ControllersSystemsHelper;
import com.Mivolin.controllers.systems.ControllersSystemsManager;
import com.Mivolin.gui.R;
import com.Mivolin.notifications.MivoLinNotificationManager;

import java.util.LinkedHashSet;

public class ControllersDirectControlSystemParametersFragment extends CheckBeforeCloseFragment {
    /**
     * TAG goes to the debug console; TAG_LOG prefixes entries written with App.addLog.
     */
    static final private String TAG = "1m_cSystemParametersFragment";
    static final private String TAG_LOG = "cSystemParametersFragment ";

    // container and it's contained objects
    private ScrollView svContainer;

    // inner objects
    private ControllersDirectControlSystemParametersFragment thisFragment;
    /**
     * Null when the argument id matches no system; the lifecycle, click and close paths check for
     * that first, and isSystemNameUnique relies on canBeClosed having done so.
     */
    private ControllersSystem system;
    /**
     * Vertical scroll offset saved in onPause and restored in onResume; it starts at 0, so the
     * first resume shows the top.
     */
    private int prevScrollPosition;

    // system name
    private EditText etSystemName;

    // view objects
    private RelativeLayout butAddControllers;
    private RelativeLayout butRemoveControllers;
    private RelativeLayout butChangePassword;
    private RelativeLayout butExport;
    private RelativeLayout butImport;

    /**
     * The id argument is only set here; an instance built any other way has null arguments, and
     * getSystemIdFromArguments would throw NullPointerException.
     */
    public static ControllersDirectControlSystemParametersFragment newInstance(int systemId) {
        Bundle args = createArguments(systemId);
        ControllersDirectControlSystemParametersFragment fragment = new ControllersDirectControlSystemParametersFragment();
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
        // The system must be resolved before createViewObjects, since initEditTextSystemName reads
        // it to fill the name field.
        initInnerObjects();

        View view = inflater.inflate(R.layout.controllers_direct_control_system_parameter_fragment, container, false);
        createViewObjects(view);
        // Listeners are attached after createViewObjects because they use the button fields it
        // fills.
        setViewObjectsListeners();

        return view;
    }

    private void initInnerObjects() {
        thisFragment = this;
        system = getSystem();
    }

    private ControllersSystem getSystem() {
        int systemId = getSystemIdFromArguments();
        ControllersSystem system = ControllersSystemsManager.getInstance(App.getContext()).getSystemById(systemId);

        // A missing system is logged and shown to the user but not thrown; null is returned and
        // the later guards skip the system-dependent work.
        if (null == system) {
            String errorMessage = App.getContext().getResources().getString(R.string.controllers_system_param_system_absent);
            App.addLog(TAG_LOG + "getSystem() " + errorMessage + ", systemId = " + systemId);
            MivoLinNotificationManager.showErrToast(App.getContext(), errorMessage);
        }

        return  system;
    }

    private int getSystemIdFromArguments() {
        // Bundle.getInt returns 0 when the key is absent, so a missing id just looks up system 0.
        return getArguments().getInt("controllers_direct_control_system_id");
    }

    private void createViewObjects(View view) {
        butAddControllers = (RelativeLayout) view.findViewById(R.id.direct_control_system_parameters_add_controllers);
        butRemoveControllers = (RelativeLayout) view.findViewById(R.id.direct_control_system_parameters_remove_controllers);
        butChangePassword = (RelativeLayout) view.findViewById(R.id.direct_control_system_parameters_change_password);
        butExport = (RelativeLayout) view.findViewById(R.id.direct_control_system_parameters_export);
        butImport = (RelativeLayout) view.findViewById(R.id.direct_control_system_parameters_import);
        initScrollView(view);
        initEditTextSystemName(view);
    }

    private void initScrollView(View view) {
        svContainer = (ScrollView) view.findViewById(R.id.controllers_direct_control_parameters_scroll_view);
    }

    private void initEditTextSystemName(View view) {
        // Without a system the name field stays null, which makes canBeClosed return true and
        // doWhatNecessaryBeforeClose skip saving.
        if (null == system) {
            return;
        }

        etSystemName = (EditText) view.findViewById(R.id.et_direct_control_system_name);
        etSystemName.setText(system.getName());
        etSystemName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the name asks the input method to show the soft keyboard for this field.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void setViewObjectsListeners() {
        setButChangePasswordOnClickListener();
        setButAddControllersOnClickListener();
        setButRemoveControllersOnClickListener();
        setButExportImportOnClickListeners();
    }

    /**
     * Export and import go through ControllersManager and do not read the system field, so they
     * work even when the system is missing.
     */
    private void setButExportImportOnClickListeners() {
        butExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllersManager.getInstance().exportControllersDb();
            }
        });
        butImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllersManager.getInstance().importControllersDb();
            }
        });
    }

    private void setButChangePasswordOnClickListener() {
        butChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.printDebugLogToConsole(TAG, "setButChangePasswordOnClickListener() ");

                showChangePasswordFragment();
            }
        });
    }

    /**
     * Opens the password screen for this system by its name, replacing this fragment inside the
     * parent container; the parent must be a BaseContainerFragment for the cast to succeed.
     */
    private void showChangePasswordFragment() {
        if (null == system) {
            return;
        }

        ControllersDirectControlSystemChangePasswordFragment changePasswordFragment = ControllersDirectControlSystemChangePasswordFragment.newInstance(system.getName());
        ((BaseContainerFragment) getParentFragment()).replaceFragment(changePasswordFragment, true, "direct_control_system_change_password");
    }

    private void setButAddControllersOnClickListener() {
        butAddControllers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCheckingControllersFragment(ControllersHelper.CheckingMode.Adding);
            }
        });
    }

    private void setButRemoveControllersOnClickListener() {
        butRemoveControllers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCheckingControllersFragment(ControllersHelper.CheckingMode.Removing);
            }
        });
    }

    /**
     * Shared by the add and remove buttons: the checking screen gets the system id plus the mode,
     * so one screen class serves both lists.
     */
    private void showCheckingControllersFragment(ControllersHelper.CheckingMode checkingMode) {
        if (null == system) {
            return;
        }

        ControllersDirectControlControllersListCheckingFragment fragment = ControllersDirectControlControllersListCheckingFragment.newInstance(system.getId(), checkingMode);
        ((BaseContainerFragment) getParentFragment()).replaceFragment(fragment, false,
                "direct_control_controllers_list_checking");
    }

    @Override
    public void onResume() {
        super.onResume();

        setScrollViewToPrevPosition();
    }

    /**
     * If scrollTo throws for any reason, the view falls back to the top instead.
     */
    private void setScrollViewToPrevPosition() {
        if (null == svContainer) {
            return;
        }

        try {
            svContainer.scrollTo(0, prevScrollPosition);
        } catch (Exception e) {
            svContainer.scrollTo(0, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on the instance rather than in the view, so the offset survives a new view being
        // built for this same fragment when it comes back.
        prevScrollPosition = (null == svContainer) ? 0 : svContainer.getScrollY();
    }

    @Override
    public boolean canBeClosed() {
        // With no system or no name field there is nothing to validate, so closing is allowed.
        if (null == system || null == etSystemName) {
            return true;
        }

        String systemName = etSystemName.getText().toString();
        boolean systemNameFormatCorrect = isSystemNameFormatCorrect(systemName);
        // Both checks run up front so the branch below can pick which message to show.
        boolean systemNameUnique = isSystemNameUnique(systemName);

        // if everything is correct - finish
        if (systemNameFormatCorrect && systemNameUnique) {
            return true;
        }

        // if something is wrong - notify user
        String errorMessage;
        // Format errors take precedence: a name that is both malformed and already taken reports
        // only the format message.
        if(!systemNameFormatCorrect) {
            errorMessage = App.getContext().getResources().getString(R.string.controllers_system_param_system_name_format_incorrect);
        } else {
            errorMessage = App.getContext().getResources().getString(R.string.controllers_system_param_system_name_already_exists);
        }
        MivoLinNotificationManager.showErrToast(App.getContext(), errorMessage);
        // Focus goes back to the name field so the user can correct it before trying to close
        // again.
        etSystemName.requestFocus();

        return false;
    }

    @Override
    public void doWhatNecessaryBeforeClose() {
        // Writes the typed name without validating it again; validation lives only in canBeClosed.
        if (null == system || null == etSystemName) {
            return;
        }

        String systemName = etSystemName.getText().toString();
        // Saved by system id on every close, even when the name is unchanged.
        ControllersSystemsManager.getInstance(App.getContext()).changeSystemName(system.getId(), systemName);
    }

    private boolean isSystemNameFormatCorrect(String systemName) {
        return ControllersSystemsHelper.isSystemNameFormatCorrect(systemName);
    }

    /**
     * Checks the name against every other system the manager holds.
     */
    private boolean isSystemNameUnique(String systemName) {
        // Keeping the current name counts as unique. For a system named Home with Home still
        // typed, the first test is true and the lookup is skipped. If Office is typed and another
        // system is already named Office, both tests fail and false is returned.
        LinkedHashSet<ControllersSystem> systems = ControllersSystemsManager.getInstance(App.getContext()).getSystems();

        // if another system has this name already - return false
        return systemName.equals(system.getName()) || !ControllersSystemsHelper.isSystemNameExistAlready(systems, systemName);
    }
}
