package com.mirabex.tunekast3.utils.ads;

import android.text.TextUtils;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;

/**
 * Class designed to Request {@link PrerollAudio} from server
 * Class supports Request duplicating preventing
 * and Content loading from testing sources
 *
 */
public class PrerollAudioHelper {

    @Inject private MirabexHttpUtils mirabexHttpUtils;
    @Inject private AudioServiceController audioServiceController;
    @Inject private TestingHelper testingHelper;

    private AdLoggerHelper logger = new AdLoggerHelper(PrerollAudioHelper.class);
    
    /**
     * The counter is static, so it is shared by all instances; only callbacks holding the latest
     * id act.
     */
    private static int requestId = 0;

    private synchronized int getNextRequestId() {
        requestId++;
        return requestId;
    }
    
    private synchronized int getCurrentRequestId() {
        return requestId;
    }
    
    /**
     * Bumping the counter makes any in-flight request stale: its callbacks then run neither
     * onFailToReceive nor onReceived.
     */
    public synchronized void incrementRequestCounter() {
        requestId++;
    }

    /**
     * Requests and handles preroll audio
     * Url is tuning url
     * Handles situation when two tuning processes was started one by one and we receive 2 responses
     * Uses request id's and don't react if response has not actual id
     * Handles fail by calling onFailToReceive param
     * Handles request timeout, connection fail and empty response
     * Handles testing control, when prerollAudioUrl is empty
     *
     * @param url - tuning url
     * @param handlerWrapper
     * @param onFailToReceive - will be called in case of Error
     * @param onReceived - will be called on success, with passed {@link PrerollAudio} object
     */
    public void requestPrerollAudio(final String url,
                                    final HandlerWrapper handlerWrapper,
                                    final Runnable onFailToReceive,
                                    final RunnableWithParams<PrerollAudio> onReceived) {
        // Emulating of empty url
        final String prerollAudioUrl = testingHelper.prepareTestData(6140, url, this);

        // An empty url from the testing helper (used to emulate one) fails via a post, never a
        // direct call, so onFailToReceive always runs on the handler.
        if (TextUtils.isEmpty(prerollAudioUrl)) {
            logger.e("Fail to request preroll audio: url is empty");
            handlerWrapper.post(onFailToReceive);
            return;
        }
        
        // The id is taken only after the empty-url check, so an empty url never makes an in-flight
        // request stale.
        final int localRequestId = getNextRequestId();

        mirabexHttpUtils.getPrerollAudio(prerollAudioUrl,
                handlerWrapper, new DataCallback<PrerollAudio>() {
            @Override
            public void onTimeout(SocketTimeoutException exc) {
                // Stale responses are dropped silently, so a superseded tuning gets no callback.
                if (localRequestId == getCurrentRequestId()){
                    logger.e("Fail to request preroll audio: Timeout", exc);
                    handlerWrapper.post(onFailToReceive);
                }
            }

            @Override
            public void onReady(PrerollAudio data) {
                if (localRequestId == getCurrentRequestId()){
                    if (data == null) {
                        logger.e("Fail to request preroll audio: Reeived data is null");
                        handlerWrapper.post(onFailToReceive);
                        return;
                    }

                    // The param is set before posting so the runnable already holds the data when
                    // the handler runs it.
                    onReceived.setParam(data);
                    handlerWrapper.post(onReceived);
                }
            }

            @Override
            public void onError(Exception exc) {
                if (localRequestId == getCurrentRequestId()){
                    logger.e("Fail to request preroll audio: Error", exc);
                    handlerWrapper.post(onFailToReceive);
                }
            }
        });
    }
}
