/*
 * Logs the transitions between audio service events as a readable trail. Each handled point turns
 * its arguments into a short message, and update logs the previous message, an arrow, the new
 * message and the time elapsed since the previous event, then stores the new message and time. The
 * two fields are the only shared state, and they are read and written together under a lock on
 * this object. Points that are not handled are ignored.
 */
package com.mirabex.tunekast3.test.tests;

import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.axhive.logging.LogFactory;

import java.util.Calendar;

public class AudioServiceControllerLoggerTest extends SimpleTester{

    /**
     * Time of the last logged event, in epoch milliseconds; it starts at construction, so the
     * first entry measures from there.
     */
    private long lastActionTime;
    /**
     * Starts empty, so the first log line reads " -> message".
     */
    private String lastMessage;

    public AudioServiceControllerLoggerTest(TestingHelper testingHelper)
    {
        super(testingHelper);
        lastMessage = "";
        lastActionTime = Calendar.getInstance().getTimeInMillis();
    }

    private void update(String nextMessage)
    {
        // The read, log and write of both fields happen under one lock so that events from several
        // threads pair each message with its own predecessor.
        synchronized (this)
        {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long milisecondsDifference = currentTime - lastActionTime;
            // Minutes, then whole seconds padded to three digits: 125000 ms gives 2 and 5, which
            // prints as "2:005".
            String time =    String.format("%d:%03d",
                    milisecondsDifference/1000/60,
                    milisecondsDifference/1000 % 60);
            LogFactory.get().i(AudioServiceControllerLoggerTest.class, "(" + time + ") : " + lastMessage + " -> " + nextMessage);
            lastActionTime = currentTime;
            lastMessage = nextMessage;
        }
    }

    /**
     * Converts a position in milliseconds to minutes and two-digit seconds, dropping the
     * milliseconds: 125000 gives "2:05".
     */
    public static String positionToTime(long position)
    {
        return String.format("%d:%02d", position/1000/60, position/1000%60);
    }

    @Override
    public void executeTest(int point, Object... args)
    {
        // Holds the context code taken from the arguments, not an Android Context.
        int context;
        switch (point)
        {
            case 6110:
            {
                update("Start Native");
                break;
            }
            case 6112:
            {
                // args[1] must be a boxed Integer context and args[2] a boxed Long position; any
                // other type makes the cast throw ClassCastException.
                context = (int) args[1];
                long position = (long) args[2];
                update("Pause Native by " + MediaServiceFilter.stoppingContextToText(context) + " at " + positionToTime(position));
                break;
            }
            case 6111:
            {
                context = (int) args[1];
                // Here the position arrives as an Integer and is widened to long for
                // positionToTime.
                int position = (int) args[2];
                update("Stop Native by " + MediaServiceFilter.stoppingContextToText(context) + " at " + positionToTime(position));
                break;
            }
            case 6113:
            {
                update("Resume Native");
                break;
            }
            case 6114:
            {
                update("Start Radio");
                break;
            }
            case 6115:
            {
                context = (int) args[1];
                update("Stop Radio by " + MediaServiceFilter.stoppingContextToText(context));
                break;
            }
            case 6119:
            {
                update("Start Video");
                break;
            }
            case 6120:
            {
                update("Stop Video");
                break;
            }
            case 6117:
            {
                context = (int) args[1];
                update("Error - " + AudioServiceController.contextToStr(context));
                break;
            }
            case 6118:
            {
                // For this point the wait value is args[1] and the context is args[2], the reverse
                // of the error case above.
                int ws = (int)args[1];
                context = (int) args[2];
                update("Need Restart - " + AudioServiceController.contextToStr(context) + " after " + ws);
                break;
            }
            case 6116:
            {
                context = (int) args[1];
                update("Stream Reconnected " + AudioServiceController.contextToStr(context));
                break;
            }
        }
    }

    @Override
    public String getName()
    {
        return "AudioServiceController events logger";
    }
}
