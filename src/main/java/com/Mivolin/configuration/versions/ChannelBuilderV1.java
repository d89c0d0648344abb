/*
 * Creates the channel object for one channel record from its flag byte and type byte, setting no
 * field except the impulse flag. The two booleans come from the parser, so the same type byte can
 * produce different classes depending on whether an earlier record already produced a security or
 * weather channel.
 */
package com.Mivolin.configuration.versions;

import com.Mivolin.model.data.channels.AnalogIn;
import com.Mivolin.model.data.channels.AnalogOut;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.DiscretIn;
import com.Mivolin.model.data.channels.DiscretTimerOut;
import com.Mivolin.model.data.channels.DoubleDiscretOut;
import com.Mivolin.model.data.channels.InputVal;
import com.Mivolin.model.data.channels.SecurityDiscretOut;
import com.Mivolin.model.data.channels.SecurityTriggerChannel;
import com.Mivolin.model.data.channels.SeveralButtons;
import com.Mivolin.model.data.channels.TriggerOut;
import com.Mivolin.model.data.channels.UnknownChannel;
import com.Mivolin.model.data.channels.ValuesList;
import com.Mivolin.model.data.channels.WheatherConditionsAnalogIn;

public class ChannelBuilderV1 {
    private static final String TAG = "1m_ChannelBuilderV1";

    /**
     * Example: flag byte 0x0E with type byte 0x00 gives (0x0C >>> 2) = 3, which is a TriggerOut,
     * and because bit 0x02 is set it is marked impulse.
     */
    public static Channel build(byte channelByte,
                                byte measurePrefixTypeByte,
                                boolean securityTriggerChannelFind,
                                boolean weatherChannelFind)
    {
        Channel channel = null;

        // The first security record (flag false) becomes the SecurityDiscretOut actuator and later
        // ones become SecurityTriggerChannel; security channels skip the impulse bit below.
        if (measurePrefixTypeByte == 0x06) // It's security discret channel
        {
            if (securityTriggerChannelFind)
            {
                channel = new SecurityTriggerChannel();
            } else
            {
                channel = new SecurityDiscretOut();
            }
        } else
        {
            // Bits 2 to 7 of the flag byte give the type; masking after int promotion keeps the
            // result in 0..63 before the cast back to byte.
            byte channelType = (byte) ((channelByte & 0xFC) >>> 2);
            switch (channelType) {
                case 0:
                    channel = new DiscretIn();
                    break;
                case 1:
                    // Only the first analog input whose type byte is 0x05 becomes a weather
                    // channel; later ones are plain AnalogIn.
                    if ((measurePrefixTypeByte == 0x05) && (!weatherChannelFind)) // It's wheatherConditionsIn channel
                    {
                        channel = new WheatherConditionsAnalogIn();
                    } else
                    {
                        channel = new AnalogIn();
                    }
                    break;
                case 2:
                    channel = new DiscretTimerOut();
                    break;
                case 3:
                    channel = new TriggerOut();
                    break;
                case 4:
                    channel = new DoubleDiscretOut();
                    break;
                case 5:
                    channel = new SeveralButtons();
                    break;
                case 6:
                    channel = new ValuesList();
                    break;
                // Codes 7, 8 and any value above 10 all yield UnknownChannel.
                case 7:
                    channel = new UnknownChannel();
                    break;
                case 8:
                    channel = new UnknownChannel();
                    break;
                case 9:
                    channel = new InputVal();
                    break;
                case 10:
                    channel = new AnalogOut();
                    break;
                default:
                    channel = new UnknownChannel();
            }

            // Bit 1 of the flag byte marks an impulse channel.
            byte impulseByteFromChannel = (byte) (channelByte & 0x02);
            channel.setIsImpulse(impulseByteFromChannel == 0x02);

        }
        return channel;
    }
}
