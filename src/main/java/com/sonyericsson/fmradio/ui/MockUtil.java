package com.sonyericsson.fmradio.ui;

import android.content.Context;

import com.sonyericsson.fmradio.R;
import com.sonyericsson.fmradio.mock.MockReceiver;
import com.sonyericsson.fmradio.service.FmService;
import com.sonyericsson.fmradio.service.Mp3AudioMediaWrapper;

/**
 * This class is used to setup the service when the real the FM radio
 * feature is not available.
 */
public class MockUtil {

    /**
     * Installs a mock receiver and mock audio in the service when no FM
     * receiver system service is available.
     *
     * @param context The activity or context that want to start
     *                the service.
     */
    public static void setupFmService(Context context) {
        // The mock receiver and audio are installed only when the "fm_receiver" system service is
        // absent, and real hardware is left alone.
        if (context.getSystemService("fm_receiver") == null) {
            MockReceiver mockReceiver = new MockReceiver(MockReceiver.DelayMode.REALISTIC);
            mockReceiver.addChannel(107000, 990, "Mix Mega");
            mockReceiver.addChannel(105200, 700, "NRJ");
            mockReceiver.addChannel(106700, 600, "Rix FM");
            mockReceiver.addChannel(106100, 650, "Rockklas");
            mockReceiver.addChannel(100600, 900, "Din Gata");
            mockReceiver.addChannel(99100, 650, "Radio AF");
            mockReceiver.addChannel(98000, 500, "Clear FM");
            mockReceiver.addChannel(97000, 910, "SR P3");
            mockReceiver.addChannel(92400, 880, "SR P2");
            mockReceiver.addChannel(89500, 880, "SR P4");
            mockReceiver.addChannel(88800, 900, "SR P1");
            // Ch1 to Ch9 sit on consecutive steps of 100 from 98100 to 98900, right after 98000,
            // giving a run of neighbouring channels.
            mockReceiver.addChannel(98100, 600, "Ch1");
            mockReceiver.addChannel(98200, 700, "Ch2");
            mockReceiver.addChannel(98300, 800, "Ch3");
            mockReceiver.addChannel(98400, 900, "Ch4");
            mockReceiver.addChannel(98500, 1000, "Ch5");
            mockReceiver.addChannel(98600, 901, "Ch6");
            mockReceiver.addChannel(98700, 801, "Ch7");
            mockReceiver.addChannel(98800, 701, "Ch8");
            mockReceiver.addChannel(98900, 601, "Ch9");
            // Must be set before the service is started, as MediaButtonReceiver does.
            FmService.setReceiver(mockReceiver);
            FmService.setAudioMediaWrapper(new Mp3AudioMediaWrapper(context, mockReceiver,
                    R.raw.lowgenie, R.raw.noise));
        }
    }
}
