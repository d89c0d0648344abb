/*
 * Shows the controllers of one selected system as item views in a scrollable list, and lets the
 * user switch systems, start a rescan or open a controller's control or parameters screen. The
 * system ID comes from the fragment arguments. onCreateView loads that system's controller set and
 * builds the spinner and buttons. onStart fills the container from allSystemControllers, and
 * onSystemChanged refills it whenever the spinner picks another system. Each item is marked
 * enabled or disabled by whether its MAC is in the manager's active system MACs. ControllersUI
 * callbacks route state changes to the item view with the matching MAC. Screen changes go through
 * the parent BaseContainerFragment's replaceFragment. The scroll offset is saved in onPause and
 * restored in onResume.
 */
package com.Mivolin.gui.fragments;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.Mivolin.App;
import com.Mivolin.controllers.ControllersHelper;
import com.Mivolin.controllers.ControllersManager;
import com.Mivolin.controllers.ControllersUI;
import com.Mivolin.controllers.mode.DirectControlModeType;
import com.Mivolin.controllers.systems.ControllersSystem;
import com.Mivolin.controllers.systems.ControllersSystemsManager;
import com.Mivolin.gui.R;
import com.Mivolin.gui.viewitems.controller_items.ControllerItemView;
import com.Mivolin.gui.viewitems.controller_items.ControllerItemViewListener;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.utils.IDGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class ControllersDirectControlControllersListFragment extends Fragment implements ControllersUI, ControllerItemViewListener
{
    private static final String TAG = "1m_ControllerListFragment";                         // имя класса для логов
    private static final String TAG_LOG = "ControllersListFragment ";                       // tag для логов

    /**
     * Kept so the anonymous listeners can reach the fragment, for example to get its activity in
     * scanControllers.
     */
    private ControllersDirectControlControllersListFragment thisFragment; // содержит текущий фрагмент
    private View fragmentView; // содержит основной View фрагмента
    /**
     * Replaced with the filtered and database-merged scan result in onControllersScanned, and
     * reloaded when the system changes.
     */
    private LinkedHashSet<NetworkDevice> controllers; // списко контроллеров
    private int systemId; // id текущей системы
    private String systemName;
    private Spinner spSystems;
    /**
     * Rebuilt from scratch on each onControllersScanned, so it holds only the MACs of the latest
     * scan.
     */
    private LinkedHashSet<String> scannedControllersMac; // список mac адресов отсканированных контроллеров

    private String addSystemItem;
    /**
     * Holds exactly the item views now in the container. It is cleared together with the container
     * so that MAC lookups never hit a removed view.
     */
    private Set<ControllerItemView> controllersItemViews = new HashSet<>();
    private LinearLayout container;
    private RelativeLayout butRefresh;
    /**
     * The set the visible list is built from. It is reloaded from the manager whenever the system
     * changes.
     */
    private LinkedHashSet<NetworkDevice> allSystemControllers;
    private ImageButton ibSystemSettings;
    private ScrollView svContainer;
    /**
     * Vertical scroll offset captured in onPause and reapplied in onResume.
     */
    private int prevScrollPosition;

    // внешние методы

    public static ControllersDirectControlControllersListFragment newInstance(int systemID, boolean checkingMode)
    {
        // The system ID and checking-mode flag travel in the arguments Bundle, so the framework
        // can restore them if it recreates the fragment.
        Bundle arguments = createArguments(systemID, checkingMode);
        ControllersDirectControlControllersListFragment myFragment =
                new ControllersDirectControlControllersListFragment();
        myFragment.setArguments(arguments);
        return myFragment;
    }

    private static Bundle createArguments(int systemId, boolean checkingMode)
    {
        Bundle arguments = new Bundle();
        // This key must match the one read in getSystemIdFromArguments and rewritten in
        // onSystemChanged.
        arguments.putInt("controllers_direct_control_system_id", systemId);
        arguments.putBoolean("controllers_direct_control_checking_mode", checkingMode);
        return arguments;
    }

    // методы жизненного цикла фрагмента

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        App.printDebugLogToConsole(TAG, "onCreateView() ");
        initInnerObjects();

        fragmentView = inflater.inflate(R.layout.controllers_direct_control_fragment, container, false);
        createViewObjects(fragmentView); // создание и подготовка всех объектов находящихся на фрагменте
        setViewObjectsListeners(); // установка для созданных объектов всех слушателей

        // The systems manager is told which system is entered only after the views are built.
        ControllersSystemsManager.getInstance(App.getContext()).onEnteredInSystem(systemId);

        return fragmentView;
    }

    private void initInnerObjects()
    {
        thisFragment = this;
        systemId = getSystemIdFromArguments();
        ControllersSystem system = ControllersSystemsManager.getInstance(App.getContext()).getSystemById(systemId);
        // An unknown ID gives an empty name, which matches no spinner entry, so the spinner falls
        // back to index 0.
        systemName = (system == null) ? "" : system.getName();
        // Two separate calls to the manager fill controllers and allSystemControllers; whether
        // they share one set depends on what the manager returns.
        controllers = ControllersManager.getInstance().getControllersOfSystem(systemId);
        scannedControllersMac = new LinkedHashSet<>();
        allSystemControllers = ControllersManager.getInstance().getControllersOfSystem(systemId);
    }

    // получает systemID из аргументов фрагмента
    private int getSystemIdFromArguments()
    {
        // Requires arguments set through newInstance; a fragment created without them would fail
        // here when getArguments() is null.
        return getArguments().getInt("controllers_direct_control_system_id");
    }

    // возвращает set mac контроллеров системы, найденных при последнем сканировании
    private LinkedHashSet<String> getActiveControllersMacsByLastScanResults()
    {
        LinkedHashSet<String> activeControllersMacs = new LinkedHashSet<>();
        for (ScanResult scanResult: ControllersManager.getInstance().getLastScanResults())
        {
            String controllerMac = scanResult.BSSID;
            NetworkDevice controllerByMac = ControllersHelper.getControllerByMac(allSystemControllers, controllerMac);
            if (controllerByMac != null)
            {
                activeControllersMacs.add(controllerMac);
            }
        }
        return activeControllersMacs;
    }

    // методы создания всех объектов

    private void createViewObjects(View fragmentView)
    {
        container = initContainer(fragmentView);
        butRefresh = (RelativeLayout) fragmentView.findViewById(R.id.controllers_direct_control_controllers_list_but_refresh);
        ibSystemSettings = (ImageButton) fragmentView.findViewById(R.id.ib_settings_controllers_direct_control_controllers_list_system_setting);
        initSpinnerSystems(fragmentView);
        initScrollView(fragmentView);
    }

    private LinearLayout initContainer(View fragmentView)
    {
        return (LinearLayout) fragmentView.findViewById(R.id.controllers_direct_control_container);
    }

    private void initSpinnerSystems(View fragmentView)
    {
        spSystems = (Spinner) fragmentView.findViewById(R.id.sp_controllers_direct_control_controllers_list_system);
        ArrayList<String> systemsNames = ControllersSystemsManager.getInstance(App.getContext()).getAllSystemsName();
        addSystemItem = App.getContext().getResources().
                getString(R.string.controllers_direct_control_controllers_list_add_system);
        // The add-system label is appended after all system names, so it is always the last
        // spinner entry. Picking any entry whose text equals it starts the add-system flow instead
        // of a switch.
        systemsNames.add(addSystemItem);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(App.getContext(),
                android.R.layout.simple_spinner_item, systemsNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSystems.setAdapter(adapter);
        // Selects the entry matching the current system's name, or the first one if none matches.
        // For example, with names Home, Office and the add label, and systemName Office, the
        // selection is 1.
        int selection = 0;
        for (int i = 0; i < systemsNames.size(); ++i)
        {
            if (systemsNames.get(i).equals(systemName))
            {
                selection = i;
                break;
            }
        }
        spSystems.setSelection(selection);
    }

    private void initScrollView(View fragmentView)
    {
        svContainer = (ScrollView) fragmentView.findViewById(R.id.controllers_direct_control_scroll_view);
    }

    // методы установки слушателей

    private void setViewObjectsListeners()
    {
        setButSystemSettingsOnClickListener();
        setButRefreshOnClickListener();
        setSpinnerSystemsOnItemSelectedListener();
    }

    private void setButSystemSettingsOnClickListener()
    {
        ibSystemSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // переходим на фрагмент параметров системы
                Fragment newFragment = ControllersDirectControlSystemParametersFragment.newInstance(systemId);
                ((BaseContainerFragment)getParentFragment()).
                        replaceFragment(newFragment, true, "direct_control_system_parameters");
            }
        });
    }

    private void setButRefreshOnClickListener()
    {
        butRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // обновляем список контроллеров: тип 1, если в системе есть контроллеры, иначе тип 2
                ControllersSystem system = ControllersSystemsManager.getInstance(App.getContext()).
                        getSystemById(systemId);
                // A system that already lists controller MACs gets scan type 1. An unknown system
                // or one with no MACs gets type 2.
                int scanType = (system != null && system.getControllersMac().size() != 0) ? 1 : 2;
                App.printDebugLogToConsole(TAG, "setButRefreshOnClickListener() scanType = " + scanType);
                scanControllers(scanType);
            }
        });
    }

    private void scanControllers(int scanType)
    {
        // The activity, not this fragment, is handed over as the ControllersUI receiver, so the
        // activity must implement ControllersUI or this cast throws.
        ControllersManager.getInstance().scanControllers((ControllersUI) thisFragment.getActivity(), scanType);
    }

    private void setSpinnerSystemsOnItemSelectedListener()
    {
        spSystems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The spinner matches by display name, so two systems with the same name resolve
                // to whichever one getSystemByName returns.
                String systemName = adapterView.getSelectedItem().toString();
                if (systemName.equals(addSystemItem))
                {
                    // добавляем новую систему
                    addNewSystem();
                } else
                {
                    // получаем id выбранной системы и переключаемся на нее
                    ControllersSystem system =
                            ControllersSystemsManager.getInstance(App.getContext()).getSystemByName(systemName);
                    // A name with no system maps to ID -1, which is still passed on to
                    // onSystemChanged.
                    int systemId = (system == null) ? -1 : system.getId();
                    onSystemChanged(systemId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
    }

    // добавление новой системы
    private void addNewSystem()
    {
        // The new ID is produced from the list of all existing system IDs and handed to the
        // system-editing fragment, which is pushed onto the back stack.
        int newSystemId = IDGenerator.getNewID(ControllersSystemsManager.getInstance(App.getContext()).
                getAllSystemsIDs());
        Fragment newFragment = ControllersDirectControlSystemsFragment.newInstance(newSystemId);
        ((BaseContainerFragment)getParentFragment()).
                replaceFragment(newFragment, true, "direct_control_system");
    }

    /**
     * Informs the manager first, then updates this fragment's state. Writing the ID back into the
     * arguments makes getSystemIdFromArguments return the switched system after the fragment is
     * recreated. The list is rebuilt at the end, from the freshly loaded controllers.
     */
    private void onSystemChanged(int systemId)
    {
        // установка id текущей системы и чтение данных этой системы из бд
        ControllersSystemsManager.getInstance(App.getContext()).onEnteredInSystem(systemId);
        this.systemId = systemId;
        getArguments().putInt("controllers_direct_control_system_id", systemId);
        controllers = ControllersManager.getInstance().getControllersOfSystem(systemId);
        allSystemControllers = ControllersManager.getInstance().getControllersOfSystem(systemId);
        addAllSystemControllersViews();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Rebuilds the list each time the fragment starts, for example on returning from a pushed
        // screen, so item states reflect the current active MACs.
        addAllSystemControllersViews();
    }

    // добавляет на фрагмент все контроллеры системы
    private void addAllSystemControllersViews()
    {
        App.printDebugLogToConsole(TAG, "addAllSystemControllersViews() ");
        addControllersView(allSystemControllers);
    }

    // добавляет на фрагмент все контроллеры
    private void addControllersView(Collection<NetworkDevice> controllers)
    {
        App.printDebugLogToConsole(TAG, "addControllersView() ");
        // The view set and the container are emptied before the rebuild; otherwise duplicates
        // would pile up on every onStart or system switch.
        controllersItemViews.clear();
        clearContainer();
        for (NetworkDevice controller : controllers)
        {
            addControllerViewToContainer(controller);
        }
    }

    // удаляет все объекты из контейнера
    private void clearContainer()
    {
        try
        {
            // A failure here is only logged, and the caller then goes on adding views.
            container.removeAllViews();
        } catch (Exception e)
        {
            App.addLog(TAG_LOG + "clearLayout() Exception = " + e);
            e.printStackTrace();
        }
    }

    // добавляет view контроллера в контейнер
    private void addControllerViewToContainer(NetworkDevice controller)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        NetworkDevice.State controllerState;

        // Controllers whose MAC is among the manager's active system MACs start as
        // EnableUnchecked; all others start as Disable.
        if (ControllersManager.getInstance().getActiveSystemControllersMacs().contains(controller.getMAC()))
        {
            controllerState = NetworkDevice.State.EnableUnchecked;
        }
        else
        {
            controllerState = NetworkDevice.State.Disable;
        }
        App.printDebugLogToConsole(TAG, "addControllerViewToContainer() mac = " + controller.getMAC() +
                ", state = " + controllerState);
        // The state is written onto the NetworkDevice object itself, so any other holder of the
        // same object sees the change.
        controller.setState(controllerState);
        // This fragment is passed as the item's listener, so taps come back through
        // onMainLayoutClick and onSettingsClick.
        ControllerItemView controllerView = new ControllerItemView(App.getContext(), inflater, null, controller, this, true);
        controllersItemViews.add(controllerView);
        container.addView(controllerView);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setScrollViewToPrevPosition();
        // Every time the list becomes visible again, all controller channel listeners registered
        // with the manager are dropped.
        ControllersManager.getInstance().removeAllControllerChannelsListeners();
    }

    // меняет положение контейнера на предыдущее
    private void setScrollViewToPrevPosition()
    {
        if (svContainer == null) return;
        try
        {
            // If restoring the saved offset throws, the list scrolls back to the top.
            svContainer.scrollTo(0, prevScrollPosition);
        } catch (Exception ex)
        {
            svContainer.scrollTo(0, 0);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved here so onResume can restore the offset after returning from another screen; it is
        // 0 when there is no scroll view.
        prevScrollPosition = (svContainer == null) ? 0 : svContainer.getScrollY();
    }

    // методы ControllersUI

    @Override
    public void onScanControllersStarted()
    {
    }

    @Override
    public void onControllersScanned(LinkedHashSet<NetworkDevice> controllers)
    {
        App.printDebugLogToConsole(TAG, "onControllersScanned() controllers.size = " + controllers.size());

        // получение контроллеров из бд и обновление настроек отсканированных контроллеров данными из бд
        this.controllers = ControllersHelper.getDirectControlControllers(controllers);
        LinkedHashSet<NetworkDevice> systemControllers = ControllersHelper.getControllersFromDB();
        ControllersHelper.setStoredDataToScannedControllers(this.controllers, systemControllers);

        // сохраняет mac адреса отсканированных контроллеров
        saveScannedControllersMacs(this.controllers);

        // The size check uses the raw scan parameter, not the filtered set, so Encrypt mode is set
        // only when the scan returned no devices at all.
        if (controllers.size() == 0)
        {
            ControllersManager.getInstance().setModeType(DirectControlModeType.Encrypt);
        }
    }

    // сохраняет mac адреса отсканированных контроллеров
    private void saveScannedControllersMacs(LinkedHashSet<NetworkDevice> controllers)
    {
        scannedControllersMac = new LinkedHashSet<>();
        for (NetworkDevice controller: controllers)
        {
            scannedControllersMac.add(controller.getMAC());
        }
    }

    @Override
    public void onControllerStateChanged(NetworkDevice controller, NetworkDevice.State state)
    {
        // Controllers with no item view, for example ones outside the shown system, get null here
        // and their state change is ignored.
        ControllerItemView controllerItemView = getControllerItemView(controller.getMAC());
        App.printDebugLogToConsole(TAG, "onControllerStateChanged() mac = " + controller.getMAC() +
                ", state = " + state + ", itemView = " + controllerItemView);
        if (controllerItemView != null)
        {
            controllerItemView.onItemStateChanged(state);
        }
    }

    private ControllerItemView getControllerItemView(String mac)
    {
        for (ControllerItemView item: controllersItemViews)
        {
            // Linear search through the current item views; the first view with the matching MAC
            // wins.
            if (item.getControllerMac().equals(mac))
            {
                return item;
            }
        }
        return null;
    }

    @Override
    public void onControllersChannelsChanged(Collection<Channel> controllerChannels)
    {
    }

    @Override
    public void onTurnOnWiFiForWorkWithControllers()
    {
    }

    @Override
    public void onControllersAddingToSystemStarted()
    {
    }

    @Override
    public void onControllerChangedPassword(String mac)
    {

    }

    @Override
    public void onControllersAddingToSystemFinished()
    {
    }

    // методы ControllerItemViewListener

    @Override
    public void onMainLayoutClick(NetworkDevice controller)
    {
        openControllerControlFragment(controller.getMAC());
    }

    private void openControllerControlFragment(String mac)
    {
        App.printDebugLogToConsole(TAG, "openControllerControlFragment() controllerMac = " + mac);
        // The controller is looked up again in the manager by MAC, and nothing opens if the
        // manager does not know it.
        NetworkDevice controller = ControllersManager.getInstance().getControllerByMac(mac);
        if (controller == null) return;
        // переходим на фрагмент управления контроллером
        Fragment newFragment = ControllersDirectControlControllerControllingFragment.newInstance(controller);
        ((BaseContainerFragment)getParentFragment()).
                replaceFragment(newFragment, true, "direct_control_controlling");
    }

    @Override
    public void onSettingsClick(NetworkDevice controller)
    {
        ControllersSystem system = ControllersSystemsManager.getInstance(App.getContext()).
                getSystemById(systemId);
        NetworkDevice systemController = ControllersManager.getInstance().getControllerByMac(controller.getMAC());
        // Settings open only if the system exists, the manager knows the controller and the
        // system's MAC list contains that MAC; otherwise the tap does nothing.
        if (system != null && systemController != null &&
                system.getControllersMac().contains(controller.getMAC()))
        {
            showControllerParametersFragment(systemController);
        }
    }

    private void showControllerParametersFragment(NetworkDevice controller)
    {
        Fragment newFragment = ControllersDirectControlControllerParametersFragment.
                newInstance(controller);
        ((BaseContainerFragment)getParentFragment()).
                replaceFragment(newFragment, true, "direct_control_controller_parameter");
    }
}
