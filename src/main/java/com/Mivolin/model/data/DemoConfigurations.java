/*
 * Builds two hard-coded demo configurations in memory, each pairing a SystemChannel and its flat
 * channel list with named groups that refer to channels by integer ID. The constructor runs
 * createDemoSystems once: makeChannels names, numbers and types every channel field,
 * addChannelList fills each system's list, makeGroupsList builds the groups, and finally each
 * channel's name is copied into its idHash. Groups copy IDs when they are built, so makeChannels
 * must come first. The all-channels group copies the system list, so addChannelList must precede
 * makeGroupsList. The singleton keeps the channel objects as fields and returns the same
 * configurations on every getDemoConfigs call.
 */
package com.Mivolin.model.data;

import android.content.Context;

import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.AnalogIn;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelCommand;
import com.Mivolin.model.data.channels.DiscretIn;
import com.Mivolin.model.data.channels.DiscretTimerOut;
import com.Mivolin.model.data.channels.DoubleDiscretOut;
import com.Mivolin.model.data.channels.PseudoAnalog;
import com.Mivolin.model.data.channels.SeveralButtons;
import com.Mivolin.model.data.channels.TriggerOut;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.groups.Group;
import com.Mivolin.model.data.groups.SystemChannel;

import java.util.ArrayList;

public class DemoConfigurations {
    /**
     * Selects the command set that makeCommands builds; it is compared only inside makeCommands
     * and is separate from the CH_TYPE codes passed to setChannelType. Passing any other byte
     * yields an empty command list.
     */
    private static final byte CHANNEL_TYPE_LOUVERS = 1;

    /**
     * Set once by getInstance and never cleared, so every caller after the first receives the same
     * configurations, channel objects and Context.
     */
    private static DemoConfigurations instance;
    /**
     * Type codes handed to setChannelType in makeChannels; each channel block picks one of them.
     * They are boxed Integer constants, so each setChannelType call receives the same object for a
     * given code.
     */
    private static final Integer CH_TYPE_INPUT_ON_OFF = 3;
    private static final Integer CH_TYPE_VAL_AND_UNITS = 7;
    private static final Integer CH_TYPE_ONE_BUTTON = 11;
    private static final Integer CH_TYPE_TRIGGER = 15;
    private static final Integer CH_TYPE_TWO_BUTTONS = 19;
    private static final Integer CH_TYPE_MANY_BUTTONS = 23;
    private static final Integer CH_TYPE_SPINNER = 27;
    private static final Integer CH_TYPE_RGB_PSEUDO = 31;
    private static final Integer CH_TYPE_RGB_FULL = 35;
    private static final Integer CH_TYPE_ANALOG_OUT_SLIDER = 39;
    private static final Integer CH_TYPE_ANALOG_OUT_INPUT = 43;
    /**
     * First ID handed out by makeChannels; with the 61 channel fields below, IDs run from 1000 to
     * 1060 inclusive. Raising it shifts every channel and every group entry by the same amount,
     * because groups read IDs only after numbering.
     */
    private  int channelsStartID = 1000;
    /**
     * System 1 living-room channels; makeChannels numbers them 1000 (Light) through 1008
     * (ConsoleD) in the order they are configured there, with Louvers at 1004.
     */
    private TriggerOut ch_system1_grLivingRoom_Light = new TriggerOut();
    private DiscretTimerOut ch_system1_grLivingRoom_AirConditioning = new DiscretTimerOut();
    private DiscretTimerOut ch_system1_grLivingRoom_TV = new DiscretTimerOut();
    private DiscretIn ch_system1_grLivingRoom_BrokenGlass = new DiscretIn();
    private SeveralButtons ch_system1_grLivingRoom_Louvers = new SeveralButtons();
    private DiscretTimerOut ch_system1_grLivingRoom_ConsoleA = new DiscretTimerOut();
    private DiscretTimerOut ch_system1_grLivingRoom_ConsoleB = new DiscretTimerOut();
    private DiscretTimerOut ch_system1_grLivingRoom_ConsoleC = new DiscretTimerOut();
    private DiscretTimerOut ch_system1_grLivingRoom_ConsoleD = new DiscretTimerOut();

    /**
     * System 1 bedroom channels, numbered 1009 (Light) through 1015 (ConsoleD); Louvers gets 1011
     * and therefore its commands carry 1011.
     */
    private TriggerOut ch_system1_grBedroom_Light = new TriggerOut();
    private DiscretIn ch_system1_grBedroom_BrokenGlass = new DiscretIn();
    private SeveralButtons ch_system1_grBedroom_Louvers = new SeveralButtons();
    private DiscretTimerOut ch_system1_grBedroom_ConsoleA = new DiscretTimerOut();
    private DiscretTimerOut ch_system1_grBedroom_ConsoleB = new DiscretTimerOut();
    private DiscretTimerOut ch_system1_grBedroom_ConsoleC = new DiscretTimerOut();
    private DiscretTimerOut ch_system1_grBedroom_ConsoleD = new DiscretTimerOut();

    /**
     * System 1 kitchen channels, numbered 1016 (Light) to 1022 (BrokenGlass). Motion is 1018,
     * Smoke 1019, Fire 1020 and WaterLeakage 1021, following the order of the makeChannels blocks
     * rather than the order of these declarations.
     */
    private TriggerOut ch_system1_grKitchen_Light = new TriggerOut();
    private DoubleDiscretOut ch_system1_grKitchen_Teakettle = new DoubleDiscretOut();
    private DiscretIn ch_system1_grKitchen_Motion = new DiscretIn();
    private DiscretIn ch_system1_grKitchen_Smoke = new DiscretIn();
    private DiscretIn ch_system1_grKitchen_BrokenGlass = new DiscretIn();
    private DiscretIn ch_system1_grKitchen_Fire = new DiscretIn();
    private DiscretIn ch_system1_grKitchen_WaterLeakage = new DiscretIn();

    /**
     * System 1 bathroom channels, numbered 1023 (Light) through 1027 (Motion). The two tap
     * channels are separate one-button outputs, 1025 and 1026.
     */
    private TriggerOut ch_system1_grBathroom_Light = new TriggerOut();
    private DiscretIn ch_system1_grBathroom_WaterLeakage = new DiscretIn();
    private DiscretTimerOut ch_system1_grBathroom_CommonTapWaterOn = new DiscretTimerOut();
    private DiscretTimerOut ch_system1_grBathroom_CommonTapWaterOff = new DiscretTimerOut();
    private DiscretIn ch_system1_grBathroom_Motion = new DiscretIn();

    /**
     * System 1 hall channels; makeChannels gives Light 1028, Motion 1029, OpenDoor 1030, Buzzer
     * 1031 and ConsoleA to ConsoleD 1032 to 1035. addChannelList lists Buzzer before Motion, so
     * list order and ID order differ here.
     */
    private TriggerOut ch_system1_grHall_Light = new TriggerOut();
    private DiscretIn ch_system1_grHall_Motion = new DiscretIn();
    private DiscretIn ch_system1_grHall_OpenDoor = new DiscretIn();
    private TriggerOut ch_system1_grHall_Buzzer = new TriggerOut();
    private DiscretTimerOut ch_system1_grHall_ConsoleA = new DiscretTimerOut();
    private DiscretTimerOut ch_system1_grHall_ConsoleB = new DiscretTimerOut();
    private DiscretTimerOut ch_system1_grHall_ConsoleC = new DiscretTimerOut();
    private DiscretTimerOut ch_system1_grHall_ConsoleD = new DiscretTimerOut();

    /**
     * Remaining system 1 channels; makeChannels numbers Temperature 1036, TrinketA to TrinketD
     * 1037 to 1040, Sockets 1041 and NightLight 1042, the last ID of system 1.
     */
    private DoubleDiscretOut ch_system1_grOthers_NightLight = new DoubleDiscretOut();
    private DiscretTimerOut ch_system1_grOthers_TrinketA = new DiscretTimerOut();
    private DiscretTimerOut ch_system1_grOthers_TrinketB = new DiscretTimerOut();
    private DiscretTimerOut ch_system1_grOthers_TrinketC = new DiscretTimerOut();
    private DiscretTimerOut ch_system1_grOthers_TrinketD = new DiscretTimerOut();
    private AnalogIn ch_system1_grOthers_Temperature = new AnalogIn();
    private DoubleDiscretOut ch_system1_grOthers_Sockets = new DoubleDiscretOut();

    /**
     * System 2 channels, all 18 of them, numbered 1043 (Room Light) through 1060 (Others Buzzer).
     * They follow straight after system 1 because one counter runs across both systems, so no ID
     * is shared between the two configurations.
     */
    private TriggerOut ch_system2_grRoom_Light = new TriggerOut();
    private DiscretTimerOut ch_system2_grRoom_TV = new DiscretTimerOut();
    private DiscretTimerOut ch_system2_grRoom_ConsoleA = new DiscretTimerOut();
    private DiscretTimerOut ch_system2_grRoom_ConsoleB = new DiscretTimerOut();
    private DiscretTimerOut ch_system2_grRoom_ConsoleC = new DiscretTimerOut();
    private DiscretTimerOut ch_system2_grRoom_ConsoleD = new DiscretTimerOut();
    private AnalogIn        ch_system2_grRoom_Temperature = new AnalogIn();
    private DiscretIn       ch_system2_grRoom_BrokenGlass = new DiscretIn();
    private DiscretIn       ch_system2_grRoom_Fire = new DiscretIn();
    private DiscretTimerOut ch_system2_grYard_Gate = new DiscretTimerOut();
    private TriggerOut      ch_system2_grYard_Light = new TriggerOut();
    private DiscretIn       ch_system2_grYard_Motion = new DiscretIn();
    private TriggerOut      ch_system2_grGarden_Watering = new TriggerOut();
    private TriggerOut      ch_system2_grBasement_Light = new TriggerOut();
    private DiscretIn       ch_system2_grBasement_Motion = new DiscretIn();
    private AnalogIn        ch_system2_grBasement_Temperature = new AnalogIn();
    private TriggerOut      ch_system2_grBasement_Boiler = new TriggerOut();
    private TriggerOut      ch_system2_grOthers_Buzzer = new TriggerOut();

    /**
     * Filled once by createDemoSystems with system 1 at index 0 and system 2 at index 1;
     * getDemoConfigs returns this same list object, so changes a caller makes to it are seen by
     * every later caller.
     */
    private ArrayList<Configuration> demoConfigs;
    /**
     * Used to read string resources, and every method that reads it runs from the constructor.
     * Names therefore reflect the resources at first creation and are not re-read later.
     */
    private Context context;

    /**
     * Configuration subclass built in code rather than from received bytes. It exposes setters for
     * the system and group list that createDemoSystems fills directly, and as a non-static inner
     * class each instance also keeps a reference to this DemoConfigurations.
     */
    private class DemoConfiguration extends Configuration {

        // Demo configurations are built in code, so there is nothing to parse
        @Override
        public void parce(byte []data)
        {

        }

        /**
         * Stores the system straight into the inherited field; createDemoSystems calls it before
         * setIdHashForAllChannelsInAllDemoConfigs, which reads it back through getSystem.
         */
        public void setSystem(SystemChannel system) {
            this.system = system;
        }

        /**
         * Takes an untyped ArrayList and stores it as the group list; the only caller passes the
         * ArrayList<Group> returned by makeGroupsList.
         */
        public void setGrList(ArrayList grList) {
            this.groupList = grList;
        }

    }
    /**
     * Builds everything eagerly, so by the time getInstance returns, both configurations, all
     * groups and all idHash values exist.
     */
    private DemoConfigurations(Context context) {
        // Must be assigned before createDemoSystems, because every name and group label is read
        // through this context.
        this.context = context;
        demoConfigs = new ArrayList<>();
        createDemoSystems();

    }

    /**
     * Synchronized so that two threads calling it at first use cannot build two instances with
     * separately numbered channels. Only the Context from the first call is kept; later arguments
     * are ignored once the instance exists.
     */
    public  static synchronized DemoConfigurations getInstance(Context c) {
        if (instance == null)
            instance = new DemoConfigurations(c);
        return instance;
    }

    /**
     * Returns the live internal list rather than a copy, holding the same channel objects on every
     * call.
     */
    public ArrayList<Configuration> getDemoConfigs() {
        return demoConfigs;
    }

    private void createDemoSystems() {
        // Runs first so that every channel has its name and ID before the systems and groups below
        // read them.
        makeChannels();

        //system 1
        SystemChannel system1 = new SystemChannel();
        // Both demo systems report version 1.
        system1.setSystemVersion(1);
        system1.setName(context.getResources().getString(R.string.s1_Name));
        // addChannelList appends through getChanellsList, so a fresh list is set here before
        // filling it.
        system1.setChanellsList(new ArrayList<Channel>());
        // Case 1 of addChannelList adds the 43 system 1 channels.
        addChannelList(system1, 1);

        DemoConfiguration config1 = new DemoConfiguration();
        config1.setSystem(system1);
        // Called after addChannelList because its last group copies the IDs of every channel now
        // in system1's list; called before that, the all-channels group would be empty.
        config1.setGrList(makeGroupsList(system1, 1));

        //system 2
        SystemChannel system2 = new SystemChannel();
        system2.setSystemVersion(1);
        system2.setName(context.getResources().getString(R.string.s2_Name));
        system2.setChanellsList(new ArrayList<Channel>());
        // Case 2 adds the 18 system 2 channels.
        addChannelList(system2, 2);

        DemoConfiguration config2 = new DemoConfiguration();
        config2.setSystem(system2);
        // Same ordering requirement as for system 1: the system's channel list must already be
        // filled.
        config2.setGrList(makeGroupsList(system2, 2));


        // Added in this order, so index 0 is always system 1 and index 1 system 2.
        demoConfigs.add(config1);
        demoConfigs.add(config2);

        // Runs last because it walks demoConfigs through getSystem, which is only set once both
        // configurations are built and added.
        setIdHashForAllChannelsInAllDemoConfigs();
    }

    /**
     * Visits every channel of every configuration, first the system's main channel list and then,
     * when present, its security channels, giving each an idHash equal to its name.
     */
    private void setIdHashForAllChannelsInAllDemoConfigs() {
        for(Configuration cfg : demoConfigs){
            for(Channel chanell : cfg.getSystem().getChanellsList()){
                setChannelNameAsIdHash(chanell);
            }
            // Guards systems that report no security object; only then are security channels
            // visited.
            if(cfg.getSystem().getSecurity()!=null) {
                for(Channel chanell : cfg.getSystem().getSecurity().getChannelsAsArrayList()){
                    setChannelNameAsIdHash(chanell);
                }
            }

        }
    }

    private void setChannelNameAsIdHash(Channel chanell) {
        // The idHash becomes the localized name read in makeChannels, so it depends on the
        // resources at build time. If two resource strings happen to be equal, their channels get
        // the same idHash.
        chanell.setIdHash(chanell.getName());
    }

    /**
     * Appends the prebuilt channel objects of demo system num to sys's list by reference, not as
     * copies. The order of the adds becomes the order of the all-channels group.
     */
    private void addChannelList(SystemChannel sys, int num) {
        // Only 1 and 2 are handled; any other num leaves the list untouched.
        switch (num) {
            case 1:
                // List order here is not ID order: for example Hall Buzzer (1031) is added before
                // Hall Motion (1029), and Others Sockets (1041) before the trinkets (1037 to
                // 1040).
                sys.getChanellsList().add(ch_system1_grLivingRoom_Light);
                sys.getChanellsList().add(ch_system1_grLivingRoom_AirConditioning);
                sys.getChanellsList().add(ch_system1_grLivingRoom_TV);
                sys.getChanellsList().add(ch_system1_grLivingRoom_BrokenGlass);
                sys.getChanellsList().add(ch_system1_grLivingRoom_Louvers);
                sys.getChanellsList().add(ch_system1_grLivingRoom_ConsoleA);
                sys.getChanellsList().add(ch_system1_grLivingRoom_ConsoleB);
                sys.getChanellsList().add(ch_system1_grLivingRoom_ConsoleC);
                sys.getChanellsList().add(ch_system1_grLivingRoom_ConsoleD);


                sys.getChanellsList().add(ch_system1_grBedroom_Light);
                sys.getChanellsList().add(ch_system1_grBedroom_BrokenGlass);
                sys.getChanellsList().add(ch_system1_grBedroom_Louvers);
                sys.getChanellsList().add(ch_system1_grBedroom_ConsoleA);
                sys.getChanellsList().add(ch_system1_grBedroom_ConsoleB);
                sys.getChanellsList().add(ch_system1_grBedroom_ConsoleC);
                sys.getChanellsList().add(ch_system1_grBedroom_ConsoleD);

                sys.getChanellsList().add(ch_system1_grKitchen_Light);
                sys.getChanellsList().add(ch_system1_grKitchen_Teakettle);
                sys.getChanellsList().add(ch_system1_grKitchen_Motion);
                sys.getChanellsList().add(ch_system1_grKitchen_Smoke);
                sys.getChanellsList().add(ch_system1_grKitchen_Fire);
                sys.getChanellsList().add(ch_system1_grKitchen_WaterLeakage);
                sys.getChanellsList().add(ch_system1_grKitchen_BrokenGlass);

                sys.getChanellsList().add(ch_system1_grBathroom_Light);
                sys.getChanellsList().add(ch_system1_grBathroom_WaterLeakage);
                sys.getChanellsList().add(ch_system1_grBathroom_CommonTapWaterOn);
                sys.getChanellsList().add(ch_system1_grBathroom_CommonTapWaterOff);
                sys.getChanellsList().add(ch_system1_grBathroom_Motion);

                sys.getChanellsList().add(ch_system1_grHall_Light);
                // Added second in the hall block, although makeChannels numbers it after Motion
                // and OpenDoor.
                sys.getChanellsList().add(ch_system1_grHall_Buzzer );
                sys.getChanellsList().add(ch_system1_grHall_Motion );
                sys.getChanellsList().add(ch_system1_grHall_OpenDoor );
                sys.getChanellsList().add(ch_system1_grHall_ConsoleA );
                sys.getChanellsList().add(ch_system1_grHall_ConsoleB );
                sys.getChanellsList().add(ch_system1_grHall_ConsoleC );
                sys.getChanellsList().add(ch_system1_grHall_ConsoleD );

                // Temperature 1036 and Sockets 1041 come first here, ahead of TrinketA to
                // TrinketD, and NightLight 1042 closes system 1's 43 entries.
                sys.getChanellsList().add(ch_system1_grOthers_Temperature );
                sys.getChanellsList().add(ch_system1_grOthers_Sockets );
                sys.getChanellsList().add(ch_system1_grOthers_TrinketA );
                sys.getChanellsList().add(ch_system1_grOthers_TrinketB );
                sys.getChanellsList().add(ch_system1_grOthers_TrinketC );
                sys.getChanellsList().add(ch_system1_grOthers_TrinketD );
                sys.getChanellsList().add(ch_system1_grOthers_NightLight );

                break;
            case 2:
                // System 2's 18 channels are added in the same order in which makeChannels
                // numbered them, 1043 to 1060.
                sys.getChanellsList().add(ch_system2_grRoom_Light );
                sys.getChanellsList().add(ch_system2_grRoom_TV );
                sys.getChanellsList().add(ch_system2_grRoom_ConsoleA);
                sys.getChanellsList().add(ch_system2_grRoom_ConsoleB );
                sys.getChanellsList().add(ch_system2_grRoom_ConsoleC );
                sys.getChanellsList().add(ch_system2_grRoom_ConsoleD );
                sys.getChanellsList().add(ch_system2_grRoom_Temperature );
                sys.getChanellsList().add(ch_system2_grRoom_BrokenGlass );
                sys.getChanellsList().add(ch_system2_grRoom_Fire );
                sys.getChanellsList().add(ch_system2_grYard_Gate );
                sys.getChanellsList().add(ch_system2_grYard_Light );
                sys.getChanellsList().add(ch_system2_grYard_Motion );
                sys.getChanellsList().add(ch_system2_grGarden_Watering );
                sys.getChanellsList().add(ch_system2_grBasement_Light);
                sys.getChanellsList().add(ch_system2_grBasement_Motion );
                sys.getChanellsList().add(ch_system2_grBasement_Temperature );
                sys.getChanellsList().add(ch_system2_grBasement_Boiler );
                sys.getChanellsList().add(ch_system2_grOthers_Buzzer );
                break;
            // Unknown system numbers add nothing; createDemoSystems only ever passes 1 or 2.
            default:
                break;
        }
    }

    /**
     * Builds the named groups for demo system num, each holding channel IDs rather than channel
     * objects. The same ID may appear in several groups, and the last group always mirrors the
     * whole system list. An unknown num returns an empty list.
     */
    private ArrayList<Group> makeGroupsList(SystemChannel sys, int num) {
        ArrayList<Group> groups = new ArrayList<>();
        switch (num) {
            case 1: {
                // System 1 produces nine groups in this order: five rooms, Warnings, Lighting,
                // Others and All channels.
                Group grLivingRoom = new Group();
                grLivingRoom.setName(context.getResources().getString(R.string.s1_grLivingRoom));
                ArrayList<Integer> chanellsInGorup = new ArrayList<>();
                // getID is read here, so this only works after makeChannels; for the living room
                // this list holds 1003, 1000, 1001, 1002, 1004 and then 1005 to 1008.
                chanellsInGorup.add(ch_system1_grLivingRoom_BrokenGlass.getID());
                chanellsInGorup.add(ch_system1_grLivingRoom_Light.getID());
                chanellsInGorup.add(ch_system1_grLivingRoom_AirConditioning.getID());
                chanellsInGorup.add(ch_system1_grLivingRoom_TV.getID());
                chanellsInGorup.add(ch_system1_grLivingRoom_Louvers.getID());
                chanellsInGorup.add(ch_system1_grLivingRoom_ConsoleA.getID());
                chanellsInGorup.add(ch_system1_grLivingRoom_ConsoleB.getID());
                chanellsInGorup.add(ch_system1_grLivingRoom_ConsoleC.getID());
                chanellsInGorup.add(ch_system1_grLivingRoom_ConsoleD.getID());
                // The group keeps only this ID list, so replacing a channel object later does not
                // change the group as long as the ID stays the same.
                grLivingRoom.setChanellsList(chanellsInGorup);
                groups.add(grLivingRoom);

                Group grBedroom = new Group();
                grBedroom.setName(context.getResources().getString(R.string.s1_grBedroom));
                ArrayList<Integer> chanellsInGorup2 = new ArrayList<>();
                chanellsInGorup2.add(ch_system1_grBedroom_BrokenGlass.getID());
                chanellsInGorup2.add(ch_system1_grBedroom_Light.getID());
                chanellsInGorup2.add(ch_system1_grBedroom_Louvers.getID());
                chanellsInGorup2.add(ch_system1_grBedroom_ConsoleA.getID());
                chanellsInGorup2.add(ch_system1_grBedroom_ConsoleB.getID());
                chanellsInGorup2.add(ch_system1_grBedroom_ConsoleC.getID());
                chanellsInGorup2.add(ch_system1_grBedroom_ConsoleD.getID());
                grBedroom.setChanellsList(chanellsInGorup2);
                groups.add(grBedroom);

                Group grKitchen = new Group();
                grKitchen.setName(context.getResources().getString(R.string.s1_grKitchen));
                ArrayList<Integer> chanellsInGorup3 = new ArrayList<>();
                // Kitchen input IDs 1018 to 1022 come before the outputs Light 1016 and Teakettle
                // 1017, so group order differs from ID order.
                chanellsInGorup3.add(ch_system1_grKitchen_Motion.getID());
                chanellsInGorup3.add(ch_system1_grKitchen_Smoke.getID());
                chanellsInGorup3.add(ch_system1_grKitchen_Fire.getID());
                chanellsInGorup3.add(ch_system1_grKitchen_WaterLeakage.getID());
                chanellsInGorup3.add(ch_system1_grKitchen_BrokenGlass.getID());
                chanellsInGorup3.add(ch_system1_grKitchen_Light.getID());
                chanellsInGorup3.add(ch_system1_grKitchen_Teakettle.getID());
                grKitchen.setChanellsList(chanellsInGorup3);
                groups.add(grKitchen);


                Group grBathroom = new Group();
                grBathroom.setName(context.getResources().getString(R.string.s1_grBathroom));
                ArrayList<Integer> chanellsInGorup4 = new ArrayList<>();
                // Bathroom group order is WaterLeakage 1024, Motion 1027, Light 1023, then the
                // taps 1025 and 1026.
                chanellsInGorup4.add(ch_system1_grBathroom_WaterLeakage.getID());
                chanellsInGorup4.add(ch_system1_grBathroom_Motion.getID());
                chanellsInGorup4.add(ch_system1_grBathroom_Light.getID());
                chanellsInGorup4.add(ch_system1_grBathroom_CommonTapWaterOn.getID());
                chanellsInGorup4.add(ch_system1_grBathroom_CommonTapWaterOff.getID());
                grBathroom.setChanellsList(chanellsInGorup4);
                groups.add(grBathroom);


                Group grHall = new Group();
                grHall.setName(context.getResources().getString(R.string.s1_grHall));
                ArrayList<Integer> chanellsInGorup8 = new ArrayList<>();
                // Hall group lists Motion 1029, OpenDoor 1030, Light 1028, Buzzer 1031 and the
                // consoles 1032 to 1035.
                chanellsInGorup8.add(ch_system1_grHall_Motion.getID());
                chanellsInGorup8.add(ch_system1_grHall_OpenDoor.getID());
                chanellsInGorup8.add(ch_system1_grHall_Light.getID());
                chanellsInGorup8.add(ch_system1_grHall_Buzzer.getID());
                chanellsInGorup8.add(ch_system1_grHall_ConsoleA.getID());
                chanellsInGorup8.add(ch_system1_grHall_ConsoleB.getID());
                chanellsInGorup8.add(ch_system1_grHall_ConsoleC.getID());
                chanellsInGorup8.add(ch_system1_grHall_ConsoleD.getID());
                grHall.setChanellsList(chanellsInGorup8);
                groups.add(grHall);

                // A cross-room group: its nine IDs also belong to room groups, so a channel such
                // as LivingRoom BrokenGlass (1003) appears in both the living-room group and this
                // one.
                Group grWarnings = new Group();
                grWarnings.setName(context.getResources().getString(R.string.s1_grWarnings));
                ArrayList<Integer> chanellsInGorup5 = new ArrayList<>();
                // The three broken-glass sensors are 1003, 1010 and 1022; they are followed by
                // kitchen Smoke 1019, Fire 1020 and WaterLeakage 1021, bathroom WaterLeakage 1024,
                // hall OpenDoor 1030 and hall Buzzer 1031.
                chanellsInGorup5.add(ch_system1_grLivingRoom_BrokenGlass.getID());
                chanellsInGorup5.add(ch_system1_grBedroom_BrokenGlass.getID());
                chanellsInGorup5.add(ch_system1_grKitchen_BrokenGlass.getID());
                chanellsInGorup5.add(ch_system1_grKitchen_Smoke.getID());
                chanellsInGorup5.add(ch_system1_grKitchen_Fire.getID());
                chanellsInGorup5.add(ch_system1_grKitchen_WaterLeakage.getID());
                chanellsInGorup5.add(ch_system1_grBathroom_WaterLeakage.getID());
                chanellsInGorup5.add(ch_system1_grHall_OpenDoor.getID());
                chanellsInGorup5.add(ch_system1_grHall_Buzzer.getID());
                grWarnings.setChanellsList(chanellsInGorup5);
                groups.add(grWarnings);

                // Lighting collects the five room lights, 1000, 1009, 1016, 1023 and 1028, each of
                // which also sits in its own room group.
                Group grLighting = new Group();
                grLighting.setName(context.getResources().getString(R.string.s1_grLighting));
                ArrayList<Integer> chanellsInGorup6 = new ArrayList<>();
                chanellsInGorup6.add(ch_system1_grLivingRoom_Light.getID());
                chanellsInGorup6.add(ch_system1_grBedroom_Light.getID());
                chanellsInGorup6.add(ch_system1_grKitchen_Light.getID());
                chanellsInGorup6.add(ch_system1_grBathroom_Light.getID());
                chanellsInGorup6.add(ch_system1_grHall_Light.getID());
                grLighting.setChanellsList(chanellsInGorup6);
                groups.add(grLighting);

                Group grOthers = new Group();
                // The label comes from a resource shared with no system-specific prefix, unlike
                // the room groups.
                grOthers.setName(context.getResources().getString(R.string.Groups_OtherChannels));
                ArrayList<Integer> chanellsInGroup7 = new ArrayList<>();
                // The Others group holds Temperature 1036, Sockets 1041 and NightLight 1042 before
                // TrinketA to TrinketD, 1037 to 1040: seven IDs in total.
                chanellsInGroup7.add(ch_system1_grOthers_Temperature.getID() );
                chanellsInGroup7.add(ch_system1_grOthers_Sockets.getID() );
                chanellsInGroup7.add(ch_system1_grOthers_NightLight.getID() );

                chanellsInGroup7.add(ch_system1_grOthers_TrinketA.getID() );
                chanellsInGroup7.add(ch_system1_grOthers_TrinketB.getID() );
                chanellsInGroup7.add(ch_system1_grOthers_TrinketC.getID() );
                chanellsInGroup7.add(ch_system1_grOthers_TrinketD.getID() );

                grOthers.setChanellsList(chanellsInGroup7);
                groups.add(grOthers);

                // Built from the system's current list instead of named fields, so a channel added
                // in addChannelList automatically appears here. For system 1 that is 43 IDs in
                // list order.
                Group grAllChannels = new Group();
                grAllChannels.setName(context.getResources().getString(R.string.Groups_AllChannels));
                ArrayList<Integer> chanellsInGroup9 = new ArrayList<>();
                // Reads sys, so this depends on addChannelList having run for the same system
                // first.
                for(Channel ch : sys.getChanellsList()){
                    chanellsInGroup9.add(ch.getID());
                }
                grAllChannels.setChanellsList(chanellsInGroup9);
                groups.add(grAllChannels);
                break;
            }
            // System 2 produces seven groups: Room, Yard, Garden, Basement, Lighting, Warnings and
            // All channels.
            case 2: {
                Group grRoom = new Group();
                grRoom.setName(context.getResources().getString(R.string.s2_grRoom));
                ArrayList<Integer> chanellsInGroup1 = new ArrayList<>();
                // Room group: Temperature 1049, BrokenGlass 1050, Fire 1051, Light 1043, TV 1044
                // and consoles 1045 to 1048.
                chanellsInGroup1.add(ch_system2_grRoom_Temperature.getID());
                chanellsInGroup1.add(ch_system2_grRoom_BrokenGlass.getID());
                chanellsInGroup1.add(ch_system2_grRoom_Fire.getID());
                chanellsInGroup1.add(ch_system2_grRoom_Light.getID());
                chanellsInGroup1.add(ch_system2_grRoom_TV.getID());
                chanellsInGroup1.add(ch_system2_grRoom_ConsoleA.getID());
                chanellsInGroup1.add(ch_system2_grRoom_ConsoleB.getID());
                chanellsInGroup1.add(ch_system2_grRoom_ConsoleC.getID());
                chanellsInGroup1.add(ch_system2_grRoom_ConsoleD.getID());
                grRoom.setChanellsList(chanellsInGroup1);
                groups.add(grRoom);

                Group grYard = new Group();
                grYard.setName(context.getResources().getString(R.string.s2_grYard));
                ArrayList<Integer> chanellsInGroup2 = new ArrayList<>();
                // Yard group: Motion 1054, Gate 1052, Light 1053.
                chanellsInGroup2.add(ch_system2_grYard_Motion.getID());
                chanellsInGroup2.add(ch_system2_grYard_Gate.getID());
                chanellsInGroup2.add(ch_system2_grYard_Light.getID());
                grYard.setChanellsList(chanellsInGroup2);
                groups.add(grYard);

                Group grGarden = new Group();
                grGarden.setName(context.getResources().getString(R.string.s2_grGarden));
                ArrayList<Integer> chanellsInGroup3 = new ArrayList<>();
                // The garden group holds a single ID, 1055.
                chanellsInGroup3.add(ch_system2_grGarden_Watering.getID());
                grGarden.setChanellsList(chanellsInGroup3);
                groups.add(grGarden);

                Group grBasement = new Group();
                grBasement.setName(context.getResources().getString(R.string.s2_grBasement));
                ArrayList<Integer> chanellsInGroup4 = new ArrayList<>();
                // Basement group: Temperature 1058, Motion 1057, Light 1056, Boiler 1059.
                chanellsInGroup4.add(ch_system2_grBasement_Temperature.getID());
                chanellsInGroup4.add(ch_system2_grBasement_Motion.getID());
                chanellsInGroup4.add(ch_system2_grBasement_Light.getID());
                chanellsInGroup4.add(ch_system2_grBasement_Boiler.getID());
                grBasement.setChanellsList(chanellsInGroup4);
                groups.add(grBasement);

                // Lighting for system 2 repeats the room, yard and basement lights: 1043, 1053 and
                // 1056.
                Group grLighting2 = new Group();
                grLighting2.setName(context.getResources().getString(R.string.s2_grLighting));
                ArrayList<Integer> chanellsInGroup5 = new ArrayList<>();
                chanellsInGroup5.add(ch_system2_grRoom_Light.getID());
                chanellsInGroup5.add(ch_system2_grYard_Light.getID());
                chanellsInGroup5.add(ch_system2_grBasement_Light.getID());
                grLighting2.setChanellsList(chanellsInGroup5);
                groups.add(grLighting2);

                Group grWarnings = new Group();
                grWarnings.setName(context.getResources().getString(R.string.s2_grWarnings));
                ArrayList<Integer> chanellsInGroup6 = new ArrayList<>();
                // Warnings for system 2 is BrokenGlass 1050, Fire 1051 and the Others buzzer 1060;
                // the buzzer belongs to no room group, so apart from All channels this is its only
                // group.
                chanellsInGroup6.add(ch_system2_grRoom_BrokenGlass.getID());
                chanellsInGroup6.add(ch_system2_grRoom_Fire.getID());
                chanellsInGroup6.add(ch_system2_grOthers_Buzzer.getID());
                grWarnings.setChanellsList(chanellsInGroup6);
                groups.add(grWarnings);

                Group grAllChannels = new Group();
                grAllChannels.setName(context.getResources().getString(R.string.Groups_AllChannels));
                ArrayList<Integer> chanellsInGroup9 = new ArrayList<>();
                // Copies all 18 system 2 IDs, 1043 to 1060, in list order.
                for(Channel ch : sys.getChanellsList()){
                    chanellsInGroup9.add(ch.getID());
                }
                grAllChannels.setChanellsList(chanellsInGroup9);
                groups.add(grAllChannels);
                break;
            }
            // Unknown numbers fall through to return the empty list created above.
            default:
                break;
        }
        return groups;
    }

    // Channel IDs are assigned sequentially, starting at channelsStartID
    private void makeChannels() {
        // Postfix ++ hands out the current value and then advances, so the first block below
        // receives 1000 and each later block one more. IDs depend only on block order, so
        // inserting or moving a block renumbers every channel after it.
        int currID = channelsStartID;

        // First channel of system 1, ID 1000, typed as a trigger output.
        ch_system1_grLivingRoom_Light.setName(context.getResources().getString(R.string.s1_grLivingRoom_chLight));
        ch_system1_grLivingRoom_Light.setID(currID++);
        ch_system1_grLivingRoom_Light.setActive(true);
        ch_system1_grLivingRoom_Light.setChannelType(CH_TYPE_TRIGGER);


        ch_system1_grLivingRoom_AirConditioning.setName(context.getResources().getString(R.string.s1_grLivingRoom_chAirConditioning));
        // Gets 1001.
        ch_system1_grLivingRoom_AirConditioning.setID(currID++);
        ch_system1_grLivingRoom_AirConditioning.setActive(true);
        // Every one-button and many-button channel in this method also sets impulse; trigger,
        // two-button and input channels leave it unset.
        ch_system1_grLivingRoom_AirConditioning.setIsImpulse(true);
        ch_system1_grLivingRoom_AirConditioning.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system1_grLivingRoom_TV.setName(context.getResources().getString(R.string.s1_grLivingRoom_chTV));
        ch_system1_grLivingRoom_TV.setID(currID++);
        ch_system1_grLivingRoom_TV.setActive(true);
        ch_system1_grLivingRoom_TV.setIsImpulse(true);
        ch_system1_grLivingRoom_TV.setChannelType(CH_TYPE_ONE_BUTTON);

        // Input channels such as this one (1003) only get name, ID, active flag and the on-off
        // input type.
        ch_system1_grLivingRoom_BrokenGlass.setName(context.getResources().getString(R.string.s1_grLivingRoom_chBrokenGlass));
        ch_system1_grLivingRoom_BrokenGlass.setID(currID++);
        ch_system1_grLivingRoom_BrokenGlass.setActive(true);
        ch_system1_grLivingRoom_BrokenGlass.setChannelType(CH_TYPE_INPUT_ON_OFF);

        // Living-room louvers get ID 1004.
        ch_system1_grLivingRoom_Louvers.setName(context.getResources().getString(R.string.s1_grLivingRoom_chLouvers));
        ch_system1_grLivingRoom_Louvers.setID(currID++);
        ch_system1_grLivingRoom_Louvers.setActive(true);
        ch_system1_grLivingRoom_Louvers.setIsImpulse(true);
        // Starts at 1, the same number passed to the first louvers command in makeCommands.
        ch_system1_grLivingRoom_Louvers.setValue(1);
        // Must follow setID, because makeCommands stamps each command with the channel's current
        // ID; called earlier, all three commands would carry the ID the channel had before
        // numbering.
        ch_system1_grLivingRoom_Louvers.setCommands(makeCommands(CHANNEL_TYPE_LOUVERS, ch_system1_grLivingRoom_Louvers));
        ch_system1_grLivingRoom_Louvers.setChannelType(CH_TYPE_MANY_BUTTONS);


        ch_system1_grLivingRoom_ConsoleA.setName(context.getResources().getString(R.string.s1_grLivingRoom_chConsoleA));
        ch_system1_grLivingRoom_ConsoleA.setID(currID++);
        ch_system1_grLivingRoom_ConsoleA.setActive(true);
        ch_system1_grLivingRoom_ConsoleA.setIsImpulse(true);
        ch_system1_grLivingRoom_ConsoleA.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system1_grLivingRoom_ConsoleB.setName(context.getResources().getString(R.string.s1_grLivingRoom_chConsoleB));
        ch_system1_grLivingRoom_ConsoleB.setID(currID++);
        ch_system1_grLivingRoom_ConsoleB.setActive(true);
        ch_system1_grLivingRoom_ConsoleB.setIsImpulse(true);
        ch_system1_grLivingRoom_ConsoleB.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system1_grLivingRoom_ConsoleC.setName(context.getResources().getString(R.string.s1_grLivingRoom_chConsoleC));
        ch_system1_grLivingRoom_ConsoleC.setID(currID++);
        ch_system1_grLivingRoom_ConsoleC.setActive(true);
        ch_system1_grLivingRoom_ConsoleC.setIsImpulse(true);
        ch_system1_grLivingRoom_ConsoleC.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system1_grLivingRoom_ConsoleD.setName(context.getResources().getString(R.string.s1_grLivingRoom_chConsoleD));
        ch_system1_grLivingRoom_ConsoleD.setID(currID++);
        ch_system1_grLivingRoom_ConsoleD.setActive(true);
        ch_system1_grLivingRoom_ConsoleD.setIsImpulse(true);
        ch_system1_grLivingRoom_ConsoleD.setChannelType(CH_TYPE_ONE_BUTTON);

        // Bedroom block starts at 1009, straight after living-room ConsoleD at 1008.
        ch_system1_grBedroom_Light.setName(context.getResources().getString(R.string.s1_grBedroom_chLight));
        ch_system1_grBedroom_Light.setID(currID++);
        ch_system1_grBedroom_Light.setActive(true);
        ch_system1_grBedroom_Light.setChannelType(CH_TYPE_TRIGGER);


        ch_system1_grBedroom_BrokenGlass.setName(context.getResources().getString(R.string.s1_grBedroom_chBrokenGlass));
        ch_system1_grBedroom_BrokenGlass.setID(currID++);
        ch_system1_grBedroom_BrokenGlass.setActive(true);
        ch_system1_grBedroom_BrokenGlass.setChannelType(CH_TYPE_INPUT_ON_OFF);

        ch_system1_grBedroom_Louvers.setName(context.getResources().getString(R.string.s1_grBedroom_chLouvers));
        ch_system1_grBedroom_Louvers.setID(currID++);
        ch_system1_grBedroom_Louvers.setActive(true);
        ch_system1_grBedroom_Louvers.setIsImpulse(true);
        ch_system1_grBedroom_Louvers.setValue(1);
        // Same ordering rule as for the living-room louvers: ID 1011 is set two lines above, so
        // these commands carry 1011.
        ch_system1_grBedroom_Louvers.setCommands(makeCommands(CHANNEL_TYPE_LOUVERS, ch_system1_grBedroom_Louvers));
        ch_system1_grBedroom_Louvers.setChannelType(CH_TYPE_MANY_BUTTONS);


        ch_system1_grBedroom_ConsoleA.setName(context.getResources().getString(R.string.s1_grBedroom_chConsoleA));
        ch_system1_grBedroom_ConsoleA.setID(currID++);
        ch_system1_grBedroom_ConsoleA.setActive(true);
        ch_system1_grBedroom_ConsoleA.setIsImpulse(true);
        ch_system1_grBedroom_ConsoleA.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system1_grBedroom_ConsoleB.setName(context.getResources().getString(R.string.s1_grBedroom_chConsoleB));
        ch_system1_grBedroom_ConsoleB.setID(currID++);
        ch_system1_grBedroom_ConsoleB.setActive(true);
        ch_system1_grBedroom_ConsoleB.setIsImpulse(true);
        ch_system1_grBedroom_ConsoleB.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system1_grBedroom_ConsoleC.setName(context.getResources().getString(R.string.s1_grBedroom_chConsoleC));
        ch_system1_grBedroom_ConsoleC.setID(currID++);
        ch_system1_grBedroom_ConsoleC.setActive(true);
        ch_system1_grBedroom_ConsoleC.setIsImpulse(true);
        ch_system1_grBedroom_ConsoleC.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system1_grBedroom_ConsoleD.setName(context.getResources().getString(R.string.s1_grBedroom_chConsoleD));
        ch_system1_grBedroom_ConsoleD.setID(currID++);
        ch_system1_grBedroom_ConsoleD.setActive(true);
        ch_system1_grBedroom_ConsoleD.setIsImpulse(true);
        ch_system1_grBedroom_ConsoleD.setChannelType(CH_TYPE_ONE_BUTTON);

        // Kitchen block starts at 1016.
        ch_system1_grKitchen_Light.setName(context.getResources().getString(R.string.s1_grKitchen_chLight));
        ch_system1_grKitchen_Light.setID(currID++);
        ch_system1_grKitchen_Light.setActive(true);
        ch_system1_grKitchen_Light.setChannelType(CH_TYPE_TRIGGER);

        // Teakettle, 1017, is a two-button channel and, unlike the one-button outputs, does not
        // set impulse.
        ch_system1_grKitchen_Teakettle.setName(context.getResources().getString(R.string.s1_grKitchen_chTeakettle));
        ch_system1_grKitchen_Teakettle.setID(currID++);
        ch_system1_grKitchen_Teakettle.setActive(true);
        ch_system1_grKitchen_Teakettle.setChannelType(CH_TYPE_TWO_BUTTONS);

        ch_system1_grKitchen_Motion.setName(context.getResources().getString(R.string.s1_grKitchen_chMotion));
        ch_system1_grKitchen_Motion.setID(currID++);
        ch_system1_grKitchen_Motion.setActive(true);
        ch_system1_grKitchen_Motion.setChannelType(CH_TYPE_INPUT_ON_OFF);

        ch_system1_grKitchen_Smoke.setName(context.getResources().getString(R.string.s1_grKitchen_chSmoke));
        ch_system1_grKitchen_Smoke.setID(currID++);
        ch_system1_grKitchen_Smoke.setActive(true);
        ch_system1_grKitchen_Smoke.setChannelType(CH_TYPE_INPUT_ON_OFF);

        ch_system1_grKitchen_Fire.setName(context.getResources().getString(R.string.s1_grKitchen_chFire));
        ch_system1_grKitchen_Fire.setID(currID++);
        ch_system1_grKitchen_Fire.setActive(true);
        ch_system1_grKitchen_Fire.setChannelType(CH_TYPE_INPUT_ON_OFF);

        ch_system1_grKitchen_WaterLeakage.setName(context.getResources().getString(R.string.s1_grKitchen_chWaterLeakage));
        ch_system1_grKitchen_WaterLeakage.setID(currID++);
        ch_system1_grKitchen_WaterLeakage.setActive(true);
        ch_system1_grKitchen_WaterLeakage.setChannelType(CH_TYPE_INPUT_ON_OFF);

        ch_system1_grKitchen_BrokenGlass.setName(context.getResources().getString(R.string.s1_grKitchen_chBrokenGlass));
        ch_system1_grKitchen_BrokenGlass.setID(currID++);
        ch_system1_grKitchen_BrokenGlass.setActive(true);
        ch_system1_grKitchen_BrokenGlass.setChannelType(CH_TYPE_INPUT_ON_OFF);

        // Bathroom block starts at 1023.
        ch_system1_grBathroom_Light.setName(context.getResources().getString(R.string.s1_grBathroom_chLight));
        ch_system1_grBathroom_Light.setID(currID++);
        ch_system1_grBathroom_Light.setActive(true);
        ch_system1_grBathroom_Light.setChannelType(CH_TYPE_TRIGGER);

        ch_system1_grBathroom_WaterLeakage.setName(context.getResources().getString(R.string.s1_grBathroom_chWaterLeakage));
        ch_system1_grBathroom_WaterLeakage.setID(currID++);
        ch_system1_grBathroom_WaterLeakage.setActive(true);
        ch_system1_grBathroom_WaterLeakage.setChannelType(CH_TYPE_INPUT_ON_OFF);

        // The tap is driven through two separate one-button channels, 1025 and 1026.
        ch_system1_grBathroom_CommonTapWaterOn.setName(context.getResources().getString(R.string.s1_grBathroom_chCommonTapWaterOn));
        ch_system1_grBathroom_CommonTapWaterOn.setID(currID++);
        ch_system1_grBathroom_CommonTapWaterOn.setActive(true);
        ch_system1_grBathroom_CommonTapWaterOn.setIsImpulse(true);
        ch_system1_grBathroom_CommonTapWaterOn.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system1_grBathroom_CommonTapWaterOff.setName(context.getResources().getString(R.string.s1_grBathroom_chCommonTapWaterOff));
        ch_system1_grBathroom_CommonTapWaterOff.setID(currID++);
        ch_system1_grBathroom_CommonTapWaterOff.setActive(true);
        ch_system1_grBathroom_CommonTapWaterOff.setIsImpulse(true);
        ch_system1_grBathroom_CommonTapWaterOff.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system1_grBathroom_Motion.setName(context.getResources().getString(R.string.s1_grBathroom_chMotion));
        ch_system1_grBathroom_Motion.setID(currID++);
        ch_system1_grBathroom_Motion.setActive(true);
        ch_system1_grBathroom_Motion.setChannelType(CH_TYPE_INPUT_ON_OFF);

        // Hall block starts at 1028.
        ch_system1_grHall_Light.setName(context.getResources().getString(R.string.s1_grHall_chLight));
        ch_system1_grHall_Light.setID(currID++);
        ch_system1_grHall_Light.setActive(true);
        ch_system1_grHall_Light.setChannelType(CH_TYPE_TRIGGER);

        ch_system1_grHall_Motion.setName(context.getResources().getString(R.string.s1_grHall_chMotion));
        ch_system1_grHall_Motion.setID(currID++);
        ch_system1_grHall_Motion.setActive(true);
        ch_system1_grHall_Motion.setChannelType(CH_TYPE_INPUT_ON_OFF);

        ch_system1_grHall_OpenDoor.setName(context.getResources().getString(R.string.s1_grHall_chOpenDoor));
        ch_system1_grHall_OpenDoor.setID(currID++);
        ch_system1_grHall_OpenDoor.setActive(true);
        ch_system1_grHall_OpenDoor.setChannelType(CH_TYPE_INPUT_ON_OFF);

        // Buzzer gets 1031.
        ch_system1_grHall_Buzzer .setName(context.getResources().getString(R.string.s1_grHall_chBuzzer));
        ch_system1_grHall_Buzzer.setID(currID++);
        ch_system1_grHall_Buzzer.setActive(true);
        ch_system1_grHall_Buzzer.setChannelType(CH_TYPE_TRIGGER);

        ch_system1_grHall_ConsoleA.setName(context.getResources().getString(R.string.s1_grHall_chConsoleA));
        ch_system1_grHall_ConsoleA.setID(currID++);
        ch_system1_grHall_ConsoleA.setActive(true);
        ch_system1_grHall_ConsoleA.setIsImpulse(true);
        ch_system1_grHall_ConsoleA.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system1_grHall_ConsoleB.setName(context.getResources().getString(R.string.s1_grHall_chConsoleB));
        ch_system1_grHall_ConsoleB.setID(currID++);
        ch_system1_grHall_ConsoleB.setActive(true);
        ch_system1_grHall_ConsoleB.setIsImpulse(true);
        ch_system1_grHall_ConsoleB.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system1_grHall_ConsoleC.setName(context.getResources().getString(R.string.s1_grHall_chConsoleC));
        ch_system1_grHall_ConsoleC.setID(currID++);
        ch_system1_grHall_ConsoleC.setActive(true);
        ch_system1_grHall_ConsoleC.setIsImpulse(true);
        ch_system1_grHall_ConsoleC.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system1_grHall_ConsoleD.setName(context.getResources().getString(R.string.s1_grHall_chConsoleD));
        ch_system1_grHall_ConsoleD.setID(currID++);
        ch_system1_grHall_ConsoleD.setActive(true);
        ch_system1_grHall_ConsoleD.setIsImpulse(true);
        ch_system1_grHall_ConsoleD.setChannelType(CH_TYPE_ONE_BUTTON);

        // Temperature gets 1036 and is the only kind of channel here that sets measure, value,
        // range, steps, initial value and ratio.
        ch_system1_grOthers_Temperature.setName(context.getResources().getString(R.string.s1_grOthers_chTemperature));
        ch_system1_grOthers_Temperature.setID(currID++);
        ch_system1_grOthers_Temperature.setActive(true);
        // Display unit shown with the value.
        ch_system1_grOthers_Temperature.setMeasure("°C");
        // Demo reading of 22, inside the -50 to 50 range set below.
        ch_system1_grOthers_Temperature.setValue(22);
        ch_system1_grOthers_Temperature.setMaxValue(50);
        ch_system1_grOthers_Temperature.setMinValue(-50);
        ch_system1_grOthers_Temperature.setSteps(1000);
        ch_system1_grOthers_Temperature.setInitialValue(0);
        ch_system1_grOthers_Temperature.setRatio(1);
        ch_system1_grOthers_Temperature.setChannelType(CH_TYPE_VAL_AND_UNITS);

        // Trinkets A to D get 1037 to 1040.
        ch_system1_grOthers_TrinketA.setName(context.getResources().getString(R.string.s1_grOthers_chTrinketA));
        ch_system1_grOthers_TrinketA.setID(currID++);
        ch_system1_grOthers_TrinketA.setActive(true);
        ch_system1_grOthers_TrinketA.setIsImpulse(true);
        ch_system1_grOthers_TrinketA.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system1_grOthers_TrinketB.setName(context.getResources().getString(R.string.s1_grOthers_chTrinketB));
        ch_system1_grOthers_TrinketB.setID(currID++);
        ch_system1_grOthers_TrinketB.setActive(true);
        ch_system1_grOthers_TrinketB.setIsImpulse(true);
        ch_system1_grOthers_TrinketB.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system1_grOthers_TrinketC.setName(context.getResources().getString(R.string.s1_grOthers_chTrinketC));
        ch_system1_grOthers_TrinketC.setID(currID++);
        ch_system1_grOthers_TrinketC.setActive(true);
        ch_system1_grOthers_TrinketC.setIsImpulse(true);
        ch_system1_grOthers_TrinketC.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system1_grOthers_TrinketD.setName(context.getResources().getString(R.string.s1_grOthers_chTrinketD));
        ch_system1_grOthers_TrinketD.setID(currID++);
        ch_system1_grOthers_TrinketD.setActive(true);
        ch_system1_grOthers_TrinketD.setIsImpulse(true);
        ch_system1_grOthers_TrinketD.setChannelType(CH_TYPE_ONE_BUTTON);

        // Sockets gets 1041 and, unlike NightLight, starts with its value set to true.
        ch_system1_grOthers_Sockets.setName(context.getResources().getString(R.string.s1_grOthers_chSockets));
        ch_system1_grOthers_Sockets.setID(currID++);
        ch_system1_grOthers_Sockets.setActive(true);
        ch_system1_grOthers_Sockets.setValue(true);
        ch_system1_grOthers_Sockets.setChannelType(CH_TYPE_TWO_BUTTONS);

        // NightLight gets 1042, the last ID of system 1; its value is left at whatever
        // DoubleDiscretOut starts with.
        ch_system1_grOthers_NightLight.setName(context.getResources().getString(R.string.s1_grOthers_chNightLight));
        ch_system1_grOthers_NightLight.setID(currID++);
        ch_system1_grOthers_NightLight.setActive(true);
        ch_system1_grOthers_NightLight.setChannelType(CH_TYPE_TWO_BUTTONS);


        // System 2 continues the same counter, so its first channel gets 1043 rather than
        // restarting at channelsStartID.
        ch_system2_grRoom_Light.setName(context.getResources().getString(R.string.s2_grRoom_chLight));
        ch_system2_grRoom_Light.setID(currID++);
        ch_system2_grRoom_Light.setActive(true);
        ch_system2_grRoom_Light.setChannelType(CH_TYPE_TRIGGER);

        ch_system2_grRoom_TV.setName(context.getResources().getString(R.string.s2_grRoom_chTV));
        ch_system2_grRoom_TV.setID(currID++);
        ch_system2_grRoom_TV.setActive(true);
        ch_system2_grRoom_TV.setIsImpulse(true);
        ch_system2_grRoom_TV.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system2_grRoom_ConsoleA.setName(context.getResources().getString(R.string.s2_grRoom_chConsoleA));
        ch_system2_grRoom_ConsoleA.setID(currID++);
        ch_system2_grRoom_ConsoleA.setActive(true);
        ch_system2_grRoom_ConsoleA.setIsImpulse(true);
        ch_system2_grRoom_ConsoleA.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system2_grRoom_ConsoleB.setName(context.getResources().getString(R.string.s2_grRoom_chConsoleB));
        ch_system2_grRoom_ConsoleB.setID(currID++);
        ch_system2_grRoom_ConsoleB.setActive(true);
        ch_system2_grRoom_ConsoleB.setIsImpulse(true);
        ch_system2_grRoom_ConsoleB.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system2_grRoom_ConsoleC.setName(context.getResources().getString(R.string.s2_grRoom_chConsoleC));
        ch_system2_grRoom_ConsoleC.setID(currID++);
        ch_system2_grRoom_ConsoleC.setActive(true);
        ch_system2_grRoom_ConsoleC.setIsImpulse(true);
        ch_system2_grRoom_ConsoleC.setChannelType(CH_TYPE_ONE_BUTTON);

        ch_system2_grRoom_ConsoleD.setName(context.getResources().getString(R.string.s2_grRoom_chConsoleD));
        ch_system2_grRoom_ConsoleD.setID(currID++);
        ch_system2_grRoom_ConsoleD.setActive(true);
        ch_system2_grRoom_ConsoleD.setIsImpulse(true);
        ch_system2_grRoom_ConsoleD.setChannelType(CH_TYPE_ONE_BUTTON);

        // System 2 room temperature, 1049, uses the same range settings as the system 1 sensor but
        // starts at 21.
        ch_system2_grRoom_Temperature.setName(context.getResources().getString(R.string.s2_grRoom_chTemperature));
        ch_system2_grRoom_Temperature.setID(currID++);
        ch_system2_grRoom_Temperature.setActive(true);
        ch_system2_grRoom_Temperature.setMeasure("°C");
        ch_system2_grRoom_Temperature.setValue(21);
        ch_system2_grRoom_Temperature.setMaxValue(50);
        ch_system2_grRoom_Temperature.setMinValue(-50);
        ch_system2_grRoom_Temperature.setSteps(1000);
        ch_system2_grRoom_Temperature.setInitialValue(0);
        ch_system2_grRoom_Temperature.setRatio(1);
        ch_system2_grRoom_Temperature.setChannelType(CH_TYPE_VAL_AND_UNITS);

        ch_system2_grRoom_BrokenGlass.setName(context.getResources().getString(R.string.s2_grRoom_chBrokenGlass));
        ch_system2_grRoom_BrokenGlass.setID(currID++);
        ch_system2_grRoom_BrokenGlass.setActive(true);
        ch_system2_grRoom_BrokenGlass.setChannelType(CH_TYPE_INPUT_ON_OFF);

        ch_system2_grRoom_Fire.setName(context.getResources().getString(R.string.s2_grRoom_chFire));
        ch_system2_grRoom_Fire.setID(currID++);
        ch_system2_grRoom_Fire.setActive(true);
        ch_system2_grRoom_Fire.setChannelType(CH_TYPE_INPUT_ON_OFF);

        ch_system2_grYard_Gate.setName(context.getResources().getString(R.string.s2_grYard_chGate));
        ch_system2_grYard_Gate.setID(currID++);
        ch_system2_grYard_Gate.setActive(true);
        ch_system2_grYard_Gate.setIsImpulse(true);
        ch_system2_grYard_Gate.setChannelType(CH_TYPE_ONE_BUTTON);

        // Yard light gets 1053 and is typed as two buttons although it is a TriggerOut field.
        ch_system2_grYard_Light.setName(context.getResources().getString(R.string.s2_grYard_chLight));
        ch_system2_grYard_Light.setID(currID++);
        ch_system2_grYard_Light.setActive(true);
        ch_system2_grYard_Light.setChannelType(CH_TYPE_TWO_BUTTONS);

        ch_system2_grYard_Motion.setName(context.getResources().getString(R.string.s2_grYard_chMotion));
        ch_system2_grYard_Motion.setID(currID++);
        ch_system2_grYard_Motion.setActive(true);
        ch_system2_grYard_Motion.setChannelType(CH_TYPE_INPUT_ON_OFF);

        ch_system2_grGarden_Watering.setName(context.getResources().getString(R.string.s2_grGarden_chWatering));
        ch_system2_grGarden_Watering.setID(currID++);
        ch_system2_grGarden_Watering.setActive(true);
        ch_system2_grGarden_Watering.setChannelType(CH_TYPE_TRIGGER);

        ch_system2_grBasement_Light.setName(context.getResources().getString(R.string.s2_grBasement_chLight));
        ch_system2_grBasement_Light.setID(currID++);
        ch_system2_grBasement_Light.setActive(true);
        ch_system2_grBasement_Light.setChannelType(CH_TYPE_TRIGGER);

        ch_system2_grBasement_Motion.setName(context.getResources().getString(R.string.s2_grBasement_chMotion));
        ch_system2_grBasement_Motion.setID(currID++);
        ch_system2_grBasement_Motion.setActive(true);
        ch_system2_grBasement_Motion.setChannelType(CH_TYPE_INPUT_ON_OFF);

        // Basement temperature, 1058, starts at 6 with the same range settings.
        ch_system2_grBasement_Temperature.setName(context.getResources().getString(R.string.s2_grBasement_chTemperature));
        ch_system2_grBasement_Temperature.setID(currID++);
        ch_system2_grBasement_Temperature.setActive(true);
        ch_system2_grBasement_Temperature.setMeasure("°C");
        ch_system2_grBasement_Temperature.setValue(6);
        ch_system2_grBasement_Temperature.setMaxValue(50);
        ch_system2_grBasement_Temperature.setMinValue(-50);
        ch_system2_grBasement_Temperature.setSteps(1000);
        ch_system2_grBasement_Temperature.setInitialValue(0);
        ch_system2_grBasement_Temperature.setRatio(1);
        ch_system2_grBasement_Temperature.setChannelType(CH_TYPE_VAL_AND_UNITS);

        ch_system2_grBasement_Boiler.setName(context.getResources().getString(R.string.s2_grBasement_chBoiler));
        ch_system2_grBasement_Boiler.setID(currID++);
        ch_system2_grBasement_Boiler.setActive(true);
        ch_system2_grBasement_Boiler.setChannelType(CH_TYPE_TRIGGER);

        // Last channel configured: ID 1060, making 61 IDs in all.
        ch_system2_grOthers_Buzzer.setName(context.getResources().getString(R.string.s2_grOthers_chBuzzer));
        ch_system2_grOthers_Buzzer.setID(currID++);
        ch_system2_grOthers_Buzzer.setActive(true);
        ch_system2_grOthers_Buzzer.setChannelType(CH_TYPE_TRIGGER);
    }


    /**
     * Builds the command list for channel; for the louvers type it returns three commands numbered
     * 1, 2 and 3 with labels from string resources, and for any other type an empty list. The
     * channel's ID is read when this method runs, so it must be called after setID.
     */
    private ArrayList<ChannelCommand> makeCommands(byte type, PseudoAnalog channel) {
        ArrayList<ChannelCommand> demoCommands = new ArrayList<>();

        if(type == CHANNEL_TYPE_LOUVERS) {
            // Read once and shared by all three commands; for the living-room louvers that is
            // 1004, for the bedroom louvers 1011.
            int chaID = channel.getID();
            String btnName;
            btnName = context.getResources().getString(R.string.louvers_cmd1);
            // The same number is passed in both integer slots: 1 here, 2 and 3 below.
            ChannelCommand cmd1 = new ChannelCommand(chaID, btnName, 1, 1);

            btnName = context.getResources().getString(R.string.louvers_cmd2);
            ChannelCommand cmd2 = new ChannelCommand(chaID, btnName, 2, 2);

            btnName = context.getResources().getString(R.string.louvers_cmd3);
            ChannelCommand cmd3 = new ChannelCommand(chaID, btnName, 3, 3);

            // Added in numeric order, so the list runs command 1, 2, 3 whatever order the labels
            // were read in.
            demoCommands.add(cmd1);
            demoCommands.add(cmd2);
            demoCommands.add(cmd3);
        }
        return demoCommands;
    }

}
