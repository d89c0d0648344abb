/*
 * Requests tariff information for one gate from the server with command 83 and returns the
 * SystemTariff parsed from the answer. The constructor puts only the gate UID into the request and
 * marks the task as waiting for an answer. getResult returns null until an answer is held. It then
 * checks the server state, stops waiting, resets the time marker and leaves parsing to the answer
 * packet's getSystemTariff.
 */
package com.Mivolin.network.control.online.tasks;

import com.Mivolin.App;
import com.Mivolin.network.Converter;
import com.Mivolin.network.control.server.tasks.ConfigurationFailed;
import com.Mivolin.network.control.server.tasks.NetworkTask;
import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.permissions.SystemTariff;
import com.Mivolin.protocols.MSGPacket;
import com.Mivolin.protocols.MSGPacket_v1;

public class SystemTariffInfoTask extends NetworkTask<SystemTariff> {

    //region Fields
    //------------------------------------------------------------------------------------------------------------------------
    private static final String TAG = "1m_SystemTariffInfoTask";
    private static final String TAG_LOG = "SystemTariffInfoTask ";

    public static final int SYSTEM_TARIFF_INFO_LENGTH_BYTES_COUNT = 2;
    public static final int SYSTEM_TARIFF_PARAMETERS_DATA_LENGTH_BYTES_COUNT = 2;
    public static final int SYSTEM_TARIFF_TITLE_LENGTH_BYTES_COUNT = 2;
    public static final int SYSTEM_TARIFF_END_TIME_LENGTH_BYTES_COUNT = 8;

    private byte[] gateUID;
    //------------------------------------------------------------------------------------------------------------------------
    //endregion

    //region Constructors
    //------------------------------------------------------------------------------------------------------------------------
    public SystemTariffInfoTask(byte [] gateUID){
        this.gateUID = gateUID;

        MSGPacket in = new MSGPacket_v1();
        in.setCommandCode((byte) 83);
        in.setParameters(new Object[] { gateUID });
        setIn(in);
        // Stays true until getResult receives an answer and resets it.
        setNeedAnswer(true);
        setCommandCode((byte) 83);
        setNeedAnswerToOut(false);
        setReadyAnswerToOut(false);
    }
    //------------------------------------------------------------------------------------------------------------------------
    //endregion

    //region Methods
    //------------------------------------------------------------------------------------------------------------------------
    @Override
    public SystemTariff getResult() throws ConfigurationFailed, ActivationStateException {
        SystemTariff systemTariff = null;

        // Without an answer the method returns null and the task keeps waiting.
        if(getOut() != null){

            // Logs the raw answer bytes as hex before the server state check, so the data is
            // visible even if that check throws.
            App.printDebugLogToConsole(TAG, "getResult() data = " + Converter.bytesToHex(getOut().getData()));

            // Runs before the flags are reset, so if it throws, the task still counts as waiting
            // for an answer.
            checkServerState();
            setNeedAnswer(false);
            setTimeMarker(0);

            // The answer is not cleared afterwards, so repeated calls parse the same packet again
            // and return a new result each time.
            systemTariff = getOut().getSystemTariff();

        }

        return systemTariff;
    }

    //------------------------------------------------------------------------------------------------------------------------
    //endregion

}
