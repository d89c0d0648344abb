/*
 * Shows the stored parameters of a networked controller with two output and two input channels,
 * lets the user edit them, and turns the edited widgets back into numbered parameter values. The
 * constructor first builds the spinner adapters from resources and from the controller's channel
 * names. It then inflates the layout and loads every spinner and text field from the controller's
 * parameter list. A relay-mode spinner switches between a usual layout, with per-channel types,
 * delays and links, and a blind layout, with one impulse time, one block timeout and one link
 * choice. getAllControllerParameters reads the widgets back into a map keyed by parameter number
 * and fills in blind mode's fixed values itself, while getAllUiParameters returns the four channel
 * names under negative keys.
 */
package com.Mivolin.gui.viewitems.controller_parameters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses the controller, inflater and parentViewGroup fields of the superclass; these must already
 * be set when the constructor body runs, because the link list and every widget are filled from
 * the controller.
 */
public class TwoOutTwoInParametersView extends ControllerParametersView{

    /**
     * TAG is used only for debug console output, while TAG_LOG prefixes the entries passed to
     * App.addLog when a name or number cannot be read.
     */
    private final static String TAG = "1m_TwoOutTwoInParametersView";
    private final static String TAG_LOG = "TwoOutTwoInParametersView ";

    /**
     * The inflated layout; every widget lookup in the init methods goes through it, so initViews
     * assigns it before calling any of them.
     */
    private View mainView;

    private static final int USUAL_MODE = 0;
    private ArrayAdapter<String> spinnerArrayAdapterRelayMode;

    private Spinner relayMode;
    private Spinner chOut1Type;
    private EditText chOut1DelayOn;
    private EditText chOut1DelayOff;
    private Spinner chOut1InitValue;
    private Spinner chOut2Type;
    private EditText chOut2DelayOn;
    private EditText chOut2DelayOff;
    private Spinner chOut2InitValue;
    private Spinner chIn1Type;
    private Spinner chIn2Type;

    /**
     * Cached resources; initObjects sets this first because every adapter and every default
     * channel name is read through it.
     */
    private Resources r;

    private EditText chOut1Name;
    private EditText chOut2Name;
    private EditText chIn1Name;
    private EditText chIn2Name;

    private Spinner chIn1Link;
    private Spinner chIn2Link;

    /**
     * spinnerArrayAdapterTypes is set on all four type spinners, outputs and inputs alike, so both
     * kinds show the same entries, and spinnerArrayAdapterInLink is shared by the two usual-mode
     * link spinners.
     */
    private ArrayAdapter<String> spinnerArrayAdapterTypes;
    private ArrayAdapter<String> spinnerArrayAdapterInitValues;
    private ArrayAdapter<String> spinnerArrayAdapterInLink;

    /**
     * Blind mode's single link choice; in getAllControllerParameters its position 0 sets both
     * input links to 0, and any other position sets links 1 and 2.
     */
    private ArrayAdapter<String> spinnerArrayAdapterInLinkBlindMode;
    private Spinner chInLinkBlindMode;



    // 0
    public static final byte PARAM_NUMB_RELAY_MODE_TYPE = 0;
    // 1
    public static final byte PARAM_NUMB_OUT1_TYPE = 1;
    // 2
    public static final byte PARAM_NUMB_OUT1_DELAY_ON = 2;
    // 3
    public static final byte PARAM_NUMB_OUT1_DELAY_OFF = 3;
    // 4
    public static final byte PARAM_NUMB_OUT1_INIT_VALUE = 4;
    // 5
    public static final byte PARAM_NUMB_OUT2_TYPE = 5;
    // 6
    public static final byte PARAM_NUMB_OUT2_DELAY_ON = 6;
    // 7
    public static final byte PARAM_NUMB_OUT2_DELAY_OFF = 7;
    // 8
    public static final byte PARAM_NUMB_OUT2_INIT_VALUE = 8;
    // 9
    public static final byte PARAM_NUMB_IN1_TYPE = 9;
    // 10
    public static final byte PARAM_NUMB_IN1_LINK = 10;
    // 11
    public static final byte PARAM_NUMB_IN2_TYPE = 11;
    // 12
    public static final byte PARAM_NUMB_IN2_LINK = 12;

    // uiparam
    public static final byte PARAM_NUMB_OUT1_NAME = -1;
    /**
     * The name keys, including the OUT1 key above, are negative, so they never coincide with the 0
     * to 12 controller parameter numbers when both maps are handled together.
     */
    public static final byte PARAM_NUMB_OUT2_NAME = -2;
    public static final byte PARAM_NUMB_IN1_NAME = -3;
    public static final byte PARAM_NUMB_IN2_NAME = -4;

    // blind mode

    private static final int BLIND_MODE = 1;
    /**
     * impulseTime shows and edits the PARAM_NUMB_OUT1_DELAY_ON slot and blockTimeout the
     * PARAM_NUMB_OUT1_DELAY_OFF slot; in blind mode each value is then written to the matching
     * delay of both outputs.
     */
    private EditText impulseTime;
    private EditText blockTimeout;

    /**
     * initObjects must run before initViews, because the views attach the adapters that
     * initObjects creates.
     */
    public TwoOutTwoInParametersView(Context context, LayoutInflater inflater, ViewGroup parentViewGroup, NetworkDevice controller) {
        super(context, inflater, parentViewGroup, controller);
        initObjects();
        initViews();
    }

    private void initObjects() {
        r = getContext().getResources();
        initSpinnerrAdapterRelayMode();
        initSpinnerAdapterType();
        initSpinnerAdapterInitValue();
        initSpinnerAdapterInLink();
        initSpinnerAdapterInLinkBlindMode();
    }

    /**
     * A spinner position in this list is the relay-mode value written under key 0; position 0 is
     * handled as usual mode and position 1 as blind mode.
     */
    private void initSpinnerrAdapterRelayMode() {
        String[] controllersRelayMode = r.getStringArray(R.array.controllers_relay_mode);
        List<String> listControllersRelayMode = new ArrayList<String>(Arrays.asList(controllersRelayMode));
        spinnerArrayAdapterRelayMode = new ArrayAdapter<String>(App.getContext(),
                android.R.layout.simple_spinner_item, listControllersRelayMode);
        spinnerArrayAdapterRelayMode.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
    }

    private void initSpinnerAdapterType() {
        // For both output and input type spinners, position 0 stands for type values with bit 2
        // set and position 1 for values without it; the conversion happens on load and in
        // getTypeValueBySpinnerValue.
        String[] controllersChanelType = r.getStringArray(R.array.controllers_channel_type_impulse);
        List<String> listControllersChanelType = new ArrayList<String>(Arrays.asList(controllersChanelType));
        spinnerArrayAdapterTypes = new ArrayAdapter<String>(App.getContext(),
                android.R.layout.simple_spinner_item, listControllersChanelType);
        spinnerArrayAdapterTypes.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
    }

    private void initSpinnerAdapterInitValue() {
        // The stored initial value is used directly as the selected position, and the selected
        // position is written back directly as the value.
        String[] controllersInitValuesType = r.getStringArray(R.array.controllers_channel_init_values_on_off);
        List<String> listControllersInitValuesType = new ArrayList<String>(Arrays.asList(controllersInitValuesType));
        spinnerArrayAdapterInitValues = new ArrayAdapter<String>(App.getContext(),
                android.R.layout.simple_spinner_item, listControllersInitValuesType);
        spinnerArrayAdapterInitValues.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
    }

    private void initSpinnerAdapterInLink() {
        // The list is built once from the channel names at construction time, so renaming an
        // output in its name field does not change these entries while this view lives.
        List<String> listLinks = createLinksForInChannels();
        spinnerArrayAdapterInLink = new ArrayAdapter<String>(App.getContext(),
                android.R.layout.simple_spinner_item, listLinks);
        spinnerArrayAdapterInLink.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
    }

    private void initSpinnerAdapterInLinkBlindMode() {
        // Entries come only from resources; getAllControllerParameters gives meaning only to
        // whether position 0 is selected.
        String[] inLinksBlindMode = r.getStringArray(R.array.controllers_relay_in_channels_link_blind_mode);
        List<String> listLinksBlindMode = new ArrayList<String>(Arrays.asList(inLinksBlindMode));
        spinnerArrayAdapterInLinkBlindMode = new ArrayAdapter<String>(App.getContext(),
                android.R.layout.simple_spinner_item, listLinksBlindMode);
        spinnerArrayAdapterInLinkBlindMode.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
    }

    // "no link" followed by the names of both out channels
    private ArrayList<String> createLinksForInChannels() {
        // Index 0 is the no-link entry and indices 1 and 2 are channels 0 and 1, so a stored link
        // of 1 selects the first output and 2 the second; the controller must have at least those
        // two channels.
        ArrayList<String> listLinks = new ArrayList<String>();
        listLinks.add(r.getString(R.string.controllers_channel_no_link));
        listLinks.add(controller.getChannels().get(0).getName());
        listLinks.add(controller.getChannels().get(1).getName());
        return listLinks;
    }

    private void initViews() {
        // Inflated without attaching and then added with addView, so the layout ends up as a child
        // of this panel.
        mainView = inflater.inflate(R.layout.controller_parameters_view_relay_two_in_two_out,parentViewGroup,false);
        addView(mainView);
        setControllerTitle();

        // The widgets of both mode layouts are loaded here whatever the stored mode is, so
        // getAllControllerParameters can read either set without a null widget.
        initSpinnerRelayMode();
        initEditTextDelayOnChOut1();
        initEditTextDelayOffChOut1();
        initEditTextDelayOnChOut2();
        initEditTextDelayOffChOut2();

        initEditTextImpulseTime();
        initEditTextBlockTimeout();

        initSpinnerTypeChOut1();
        initSpinnerTypeChOut2();
        initSpinnerTypeChIn1();
        initSpinnerTypeChIn2();

        initSpinnerInitValueChOut1();
        initSpinnerInitValueChOut2();

        initSpinnerLinkChIn1();
        initSpinnerLinkChIn2();
        initSpinnerLinkInChannelsBlindMode();

        initEditTextOut1Name();
        initEditTextOut2Name();
        initEditTextIn1Name();
        initEditTextIn2Name();

        setViewListeners();
    }

    private void initSpinnerRelayMode() {
        relayMode = (Spinner) mainView.findViewById(R.id.params_relay122_relay_mode);
        // The stored mode is used directly as the position: 0 for usual mode, 1 for blind mode.
        int relayModeCurrentValue = controller.getParameters().get(PARAM_NUMB_RELAY_MODE_TYPE).getValue();
        initSpinner(relayMode, spinnerArrayAdapterRelayMode, relayModeCurrentValue);
        relayMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only position 0 shows the usual layout and every other position shows the blind
                // one, while getAllControllerParameters treats only position 1 as blind.
                if (position == 0){
                    showUsualMode();
                } else {
                    showBlindMode();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void showUsualMode() {
        findViewById(R.id.params_relay122_blind_mode).setVisibility(View.GONE);
        findViewById(R.id.params_relay122_usual_mode).setVisibility(View.VISIBLE);
        // Reloading from the stored parameters replaces anything typed into these fields or chosen
        // in the link spinners before the switch, so the values the user sees after switching are
        // the saved ones.
        initEditTextDelayOnChOut1();
        initEditTextDelayOffChOut1();
        initEditTextDelayOnChOut2();
        initEditTextDelayOffChOut2();
        initSpinnerLinkChIn1();
        initSpinnerLinkChIn2();
    }

    private void showBlindMode() {
        findViewById(R.id.params_relay122_blind_mode).setVisibility(View.VISIBLE);
        findViewById(R.id.params_relay122_usual_mode).setVisibility(View.GONE);

        // The blind fields reload from the out 1 delay slots and input 1's link, so after
        // switching they again show the saved numbers, not the usual-mode fields just edited.
        initEditTextImpulseTime();
        initEditTextBlockTimeout();
        initSpinnerLinkInChannelsBlindMode();
    }

    private void initSpinnerTypeChOut1() {
        chOut1Type = (Spinner) mainView.findViewById(R.id.params_relay122_ch1_relay_type);
        int currentTypeValue = controller.getParameters().get(PARAM_NUMB_OUT1_TYPE).getValue();
        // A stored type with bit 2 set selects position 0, as getTypeValueBySpinnerValue writes it.
        // For example, a stored 5 selects position 0 and a stored 1 position 1.
        int isExistDelays = (currentTypeValue & 0x0004) == 0x0004 ? 0 : 1;
        initSpinnerType(chOut1Type, isExistDelays);
        chOut1Type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1, a type without bit 2, hides the delay fields and position 0 shows
                // them; hidden fields are still read and written by getAllControllerParameters.
                if (position == 1) {
                    findViewById(R.id.params_relay122_ch1_delay_on_container).setVisibility(View.GONE);
                    findViewById(R.id.params_relay122_ch1_delay_off_container).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.params_relay122_ch1_delay_on_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.params_relay122_ch1_delay_off_container).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void initSpinnerTypeChOut2() {
        chOut2Type = (Spinner) mainView.findViewById(R.id.params_relay122_ch2_relay_type);
        int currentTypeValue = controller.getParameters().get(PARAM_NUMB_OUT2_TYPE).getValue();
        int isExistDelays = (currentTypeValue & 0x0004) == 0x0004 ? 0 : 1;
        initSpinnerType(chOut2Type, isExistDelays);
        chOut2Type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    findViewById(R.id.params_relay122_ch2_delay_on_container).setVisibility(View.GONE);
                    findViewById(R.id.params_relay122_ch2_delay_off_container).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.params_relay122_ch2_delay_on_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.params_relay122_ch2_delay_off_container).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initSpinnerTypeChIn1() {
        chIn1Type = (Spinner) mainView.findViewById(R.id.params_relay122_ch3_relay_type);
        int currentTypeValue = controller.getParameters().get(PARAM_NUMB_IN1_TYPE).getValue();
        // Inputs map differently from outputs: a stored 0 selects position 1 and any non-zero
        // value selects position 0; written back, position 0 becomes 4 and position 1 becomes 0,
        // so a stored 4 is kept unchanged while a stored 6 comes back as 4.
        int isDigital = currentTypeValue == 0 ? 1 : 0;
        initSpinnerType(chIn1Type, isDigital);
    }

    private void initSpinnerTypeChIn2() {
        chIn2Type = (Spinner) mainView.findViewById(R.id.params_relay122_ch4_relay_type);
        int currentTypeValue = controller.getParameters().get(PARAM_NUMB_IN2_TYPE).getValue();
        int isDigital = currentTypeValue == 0 ? 1 : 0;
        initSpinnerType(chIn2Type, isDigital);
    }

    private void initSpinnerInitValueChOut1() {
        chOut1InitValue = (Spinner) mainView.findViewById(R.id.params_relay122_ch1_relay_initial_state);
        int initValue = controller.getParameters().get(PARAM_NUMB_OUT1_INIT_VALUE).getValue();
        // The stored value becomes the selected position with no range check.
        initSpinnerInitValues(chOut1InitValue, initValue);
    }

    private void initSpinnerInitValueChOut2() {
        chOut2InitValue = (Spinner) mainView.findViewById(R.id.params_relay122_ch2_relay_initial_state);
        int initValue = controller.getParameters().get(PARAM_NUMB_OUT2_INIT_VALUE).getValue();
        initSpinnerInitValues(chOut2InitValue, initValue);
    }

    private void initSpinnerType(Spinner spinner, int isExistDelays){
        initSpinner(spinner,spinnerArrayAdapterTypes,isExistDelays);
    }

    private void initSpinnerLinkChIn1() {
        chIn1Link = (Spinner) mainView.findViewById(R.id.params_relay122_ch3_link);
        // The stored link is a position in the list from createLinksForInChannels: 0 for no link,
        // 1 for the first output, 2 for the second.
        int linkValue = controller.getParameters().get(PARAM_NUMB_IN1_LINK).getValue();
        initSpinnerLink(chIn1Link, linkValue);
    }

    private void initSpinnerLinkChIn2() {
        chIn2Link = (Spinner) mainView.findViewById(R.id.params_relay122_ch4_link);
        int linkValue = controller.getParameters().get(PARAM_NUMB_IN2_LINK).getValue();
        initSpinnerLink(chIn2Link, linkValue);
    }

    private void initSpinnerLinkInChannelsBlindMode() {
        chInLinkBlindMode = (Spinner) mainView.findViewById(R.id.params_relay122_in_channels_link_blind_mode);
        // Seeded from input 1's stored link only, so a stored 0 selects position 0, which writes
        // link 0 for both inputs again.
        int linkValue = controller.getParameters().get(PARAM_NUMB_IN1_LINK).getValue();
        initSpinner(chInLinkBlindMode, spinnerArrayAdapterInLinkBlindMode, linkValue);
    }

    private void initSpinnerLink(Spinner spinner, int linkValue){
        initSpinner(spinner,spinnerArrayAdapterInLink,linkValue);
    }

    private void initSpinnerInitValues(Spinner spinner, int initValue){
        initSpinner(spinner,spinnerArrayAdapterInitValues,initValue);
    }

    /**
     * Every spinner loader ends here; the stored number is used as a list position.
     */
    private void initSpinner(Spinner spinner, ArrayAdapter<String> spinnerArrayAdapter, int selectedIndex){
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setSelection(selectedIndex);
    }

    private void initEditTextDelayOnChOut1() {
        chOut1DelayOn = (EditText) mainView.findViewById(R.id.params_relay122_ch1_delay_on);
        initEditTextOfParam(chOut1DelayOn, PARAM_NUMB_OUT1_DELAY_ON);
    }

    private void initEditTextDelayOffChOut1() {
        chOut1DelayOff = (EditText) mainView.findViewById(R.id.params_relay122_ch1_delay_off);
        initEditTextOfParam(chOut1DelayOff,PARAM_NUMB_OUT1_DELAY_OFF);
    }

    private void initEditTextDelayOnChOut2() {
        chOut2DelayOn = (EditText) mainView.findViewById(R.id.params_relay122_ch2_delay_on);
        initEditTextOfParam(chOut2DelayOn,PARAM_NUMB_OUT2_DELAY_ON);
    }

    private void initEditTextDelayOffChOut2() {
        chOut2DelayOff = (EditText) mainView.findViewById(R.id.params_relay122_ch2_delay_off);
        initEditTextOfParam(chOut2DelayOff,PARAM_NUMB_OUT2_DELAY_OFF);
    }

    private void initEditTextImpulseTime() {
        impulseTime = (EditText) mainView.findViewById(R.id.params_relay122_impulse_time);
        // The impulse time and out 1 delay-on share one parameter slot, so both fields show the
        // same stored number.
        initEditTextOfParam(impulseTime,PARAM_NUMB_OUT1_DELAY_ON);
    }

    private void initEditTextBlockTimeout() {
        blockTimeout = (EditText) mainView.findViewById(R.id.params_relay122_block_timeout);
        initEditTextOfParam(blockTimeout,PARAM_NUMB_OUT1_DELAY_OFF);
    }

    /**
     * The stored integer is shown as decimal text, so 30 appears as "30"; the shared focus
     * listener is attached so the keyboard opens when the field gains focus.
     */
    private void initEditTextOfParam(EditText editText, int paramNumb){
        editText.setText(String.valueOf(controller.getParameters().get(paramNumb).getValue()));
        editText.setOnFocusChangeListener(etFocusChangeListener);
    }

    private void initEditTextOut1Name() {
        chOut1Name = (EditText) mainView.findViewById(R.id.params_relay122_ch1_name);

        App.printDebugLogToConsole(TAG,"initEditTextOut1Name() ch1 name = " + controller.getChannels().get(0).getName());
        try {
            // An empty stored name is replaced by the localized default for the first output; any
            // exception while reading it, such as calling equals on a null name, is logged and
            // leaves the field empty.
            String name = controller.getChannels().get(0).getName().equals("") ? r.getString(R.string.controllers_channel_out1) : controller.getChannels().get(0).getName();
            chOut1Name.setText(name);
        } catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "initEditTextOut1Name() Exception = " + e);
            chOut1Name.setText("");
        }
        chOut1Name.setOnFocusChangeListener(etFocusChangeListener);
    }

    private void initEditTextOut2Name() {
        chOut2Name = (EditText) mainView.findViewById(R.id.params_relay122_ch2_name);
        try {
            String name = controller.getChannels().get(1).getName().equals("") ? r.getString(R.string.controllers_channel_out2) : controller.getChannels().get(1).getName();
            chOut2Name.setText(name);
        } catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "initEditTextOut2Name() Exception = " + e);
            chOut2Name.setText("");
        }
        chOut2Name.setOnFocusChangeListener(etFocusChangeListener);
    }

    private void initEditTextIn1Name() {
        chIn1Name = (EditText) mainView.findViewById(R.id.params_relay122_ch3_name);
        try {
            String name = controller.getChannels().get(2).getName().equals("") ? r.getString(R.string.controllers_channel_in1) : controller.getChannels().get(2).getName();
            chIn1Name.setText(name);
        } catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "initEditTextIn1Name() Exception = " + e);
            chIn1Name.setText("");
        }
        chIn1Name.setOnFocusChangeListener(etFocusChangeListener);
    }

    private void initEditTextIn2Name() {
        chIn2Name = (EditText) mainView.findViewById(R.id.params_relay122_ch4_name);
        try {
            String name = controller.getChannels().get(3).getName().equals("") ? r.getString(R.string.controllers_channel_in2) : controller.getChannels().get(3).getName();
            chIn2Name.setText(name);
        } catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "initEditTextIn2Name() Exception = " + e);
            chIn2Name.setText("");
        }
        chIn2Name.setOnFocusChangeListener(etFocusChangeListener);
    }

    /**
     * One listener is shared by every edit field; it only acts on gaining focus and ignores focus
     * loss.
     */
    private View.OnFocusChangeListener etFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus)
                showSoftKeyboard(v);
        }
    };

    private void showSoftKeyboard(View v) {
        // SHOW_IMPLICIT marks the request as not explicitly made by the user, so the system may
        // choose not to show the keyboard.
        InputMethodManager imm = (InputMethodManager) App.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    private void setControllerTitle() {
        TextView controllerTitle = (TextView) mainView.findViewById(R.id.params_relay122_title);
        // The controller's alias is used as the panel title.
        controllerTitle.setText(controller.getAlias());
    }

    @Override
    public Map<Byte, Integer> getAllControllerParameters() {

        // A new map is built on each call; the byte constants are boxed to Byte keys.
        Map<Byte,Integer> parameters = new HashMap<Byte,Integer>();

        int relayModeValue = getRelayMode();
        parameters.put(PARAM_NUMB_RELAY_MODE_TYPE,relayModeValue);

        // The mode value is the spinner position. Position 0 copies every widget, 1 derives the
        // blind values, and any other position returns a map holding only the mode entry.
        if(relayModeValue == USUAL_MODE) {
            parameters.put(PARAM_NUMB_OUT1_TYPE, getOut1TypeValue());
            parameters.put(PARAM_NUMB_OUT2_TYPE, getOut2TypeValue());
            parameters.put(PARAM_NUMB_IN1_TYPE, getIn1TypeValue());
            parameters.put(PARAM_NUMB_IN2_TYPE, getIn2TypeValue());
            parameters.put(PARAM_NUMB_OUT1_DELAY_ON, getOut1DelayOnValue());
            parameters.put(PARAM_NUMB_OUT1_DELAY_OFF, getOut1DelayOffValue());
            parameters.put(PARAM_NUMB_OUT1_INIT_VALUE, getOut1InitValue());
            parameters.put(PARAM_NUMB_OUT2_DELAY_ON, getOut2DelayOnValue());
            parameters.put(PARAM_NUMB_OUT2_DELAY_OFF, getOut2DelayOffValue());
            parameters.put(PARAM_NUMB_OUT2_INIT_VALUE, getOut2InitValue());
            parameters.put(PARAM_NUMB_IN1_LINK, getIn1Link());
            parameters.put(PARAM_NUMB_IN2_LINK, getIn2Link());
        } else if(relayModeValue == BLIND_MODE) {

            int impulseTime = getImpulseTime();
            int blockTimeout = getBlockTimeout();
            // Fixed blind types: 5 for outputs is bit 0 plus bit 2, the value an output type
            // spinner at position 0 writes, and 4 for inputs is what an input type spinner at
            // position 0 writes. Both initial values are forced to 0.
            int out1TypeValue = 5;
            int out2TypeValue = 5;
            int in1TypeValue = 4;
            int in2TypeValue = 4;
            // Both outputs share the two times; for example an impulse of 3 and a timeout of 10
            // give parameters 2 and 6 the value 3 and parameters 3 and 7 the value 10.
            int out1DelayOn = impulseTime;
            int out1DelayOff = blockTimeout;
            int out1InitValue = 0;
            int out2DelayOn = impulseTime;
            int out2DelayOff = blockTimeout;
            int out2InitValue = 0;
            int in1Link;
            int in2Link;
            // Position 0 of the blind link spinner writes 0, the no-link index of the usual list,
            // for both inputs; otherwise input 1 gets 1 and input 2 gets 2, the indices that list
            // gives the first and second output.
            if (isInChannelsLinkedInBlindMode()) {
                in1Link = 0;
                in2Link = 0;
            } else {
                in1Link = 1;
                in2Link = 2;
            }

            parameters.put(PARAM_NUMB_OUT1_TYPE, out1TypeValue);
            parameters.put(PARAM_NUMB_OUT2_TYPE, out2TypeValue);
            parameters.put(PARAM_NUMB_IN1_TYPE, in1TypeValue);
            parameters.put(PARAM_NUMB_IN2_TYPE, in2TypeValue);
            parameters.put(PARAM_NUMB_OUT1_DELAY_ON, out1DelayOn);
            parameters.put(PARAM_NUMB_OUT1_DELAY_OFF, out1DelayOff);
            parameters.put(PARAM_NUMB_OUT1_INIT_VALUE, out1InitValue);
            parameters.put(PARAM_NUMB_OUT2_DELAY_ON, out2DelayOn);
            parameters.put(PARAM_NUMB_OUT2_DELAY_OFF, out2DelayOff);
            parameters.put(PARAM_NUMB_OUT2_INIT_VALUE, out2InitValue);
            parameters.put(PARAM_NUMB_IN1_LINK, in1Link);
            parameters.put(PARAM_NUMB_IN2_LINK, in2Link);
        }

        return parameters;
    }

    private int getRelayMode() {
        return getValueOfSpinnerItem(relayMode);
    }

    private int getOut1TypeValue() {
        boolean isInChannel = false;
        // The spinner gives a position, not a raw type value, so getTypeValueBySpinnerValue turns
        // it into the bit pattern the controller stores.
        int delaysIndex = getValueOfSpinnerItem(chOut1Type);
        return  getTypeValueBySpinnerValue(isInChannel,delaysIndex);
    }

    private int getOut2TypeValue() {
        boolean isInChannel = false;
        int delaysIndex = getValueOfSpinnerItem(chOut2Type);
        return  getTypeValueBySpinnerValue(isInChannel,delaysIndex);
    }

    private int getIn1TypeValue() {
        boolean isInChannel = true;
        int digitIndex = getValueOfSpinnerItem(chIn1Type);
        return  getTypeValueBySpinnerValue(isInChannel,digitIndex);
    }

    private int getIn2TypeValue() {
        boolean isInChannel = true;
        int digitIndex = getValueOfSpinnerItem(chIn2Type);
        return  getTypeValueBySpinnerValue(isInChannel,digitIndex);
    }

    private int getOut1DelayOnValue(){
        return getValueOfEditTextItem(chOut1DelayOn);
    }

    private int getOut1DelayOffValue(){
        return getValueOfEditTextItem(chOut1DelayOff);
    }

    private int getOut1InitValue(){
        return getValueOfSpinnerItem(chOut1InitValue);
    }

    private int getOut2DelayOnValue(){
        return getValueOfEditTextItem(chOut2DelayOn);
    }

    private int getOut2DelayOffValue(){
        return getValueOfEditTextItem(chOut2DelayOff);
    }

    private int getOut2InitValue(){
        return getValueOfSpinnerItem(chOut2InitValue);
    }

    private int getValueOfSpinnerItem(Spinner spinner) {
        // Returns the selected index, or -1 (AdapterView.INVALID_POSITION) if nothing is selected.
        return spinner.getSelectedItemPosition();
    }

    private int getValueOfEditTextItem(EditText editText) {
        int delaySeconds;
        String valueStr = editText.getText().toString();
        try {
            // Integer.valueOf accepts optional signs, so "12" gives 12 and "-5" gives -5, while
            // empty text, "1.5", or a number beyond int range throws and is logged and replaced by
            // 0.
            delaySeconds = Integer.valueOf(valueStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "getOut1DelayOnValue() NumberFormatException valueStr = " + valueStr + ", exception = " + e);
            delaySeconds = 0;
        }
        return delaySeconds;
    }

    private int getIn1Link(){
        return getValueOfSpinnerItem(chIn1Link);
    }

    private int getIn2Link(){
        return getValueOfSpinnerItem(chIn2Link);
    }

    // blind mode

    private int getImpulseTime() {
        return getValueOfEditTextItem(impulseTime);
    }

    private int getBlockTimeout() {
        return getValueOfEditTextItem(blockTimeout);
    }

    private boolean isInChannelsLinkedInBlindMode() {
        // True only when the first entry of the blind link list is selected.
        return (chInLinkBlindMode.getSelectedItemPosition() == 0);
    }

    @Override
    public Map<Byte, String> getAllUiParameters() {

        // The names are returned exactly as typed, without trimming, so a cleared field is sent as
        // an empty string.
        Map<Byte,String> parameters = new HashMap<Byte,String>();
        parameters.put(PARAM_NUMB_OUT1_NAME,getOut1Name());
        parameters.put(PARAM_NUMB_OUT2_NAME,getOut2Name());
        parameters.put(PARAM_NUMB_IN1_NAME,getIn1Name());
        parameters.put(PARAM_NUMB_IN2_NAME,getIn2Name());
        return parameters;
    }

    private String getOut1Name() {
        return chOut1Name.getText().toString();
    }

    private String getOut2Name() {
        return chOut2Name.getText().toString();
    }

    private String getIn1Name() {
        return chIn1Name.getText().toString();
    }

    private String getIn2Name() {
        return chIn2Name.getText().toString();
    }

    private int getTypeValueBySpinnerValue(boolean isInChannel, int spinnerTypeValue) {
        // Bit 0 marks an output and bit 2 is set for position 0, so outputs give 5 for position 0
        // and 1 for position 1, and inputs give 4 and 0; this reverses the loading rules for the
        // values these produce.
        int typeValue = 0;
        if (!isInChannel) {
            typeValue |= 1;
        }
        if(spinnerTypeValue == 0) {
            typeValue |= 0x0004;
        }
        return typeValue;
    }

    private void setViewListeners(){

    }
}
