/*
 * Posts runnables to an Android Handler, but runs each one only if a weakly held ClosableEntity,
 * usually the owning activity, is not closed when the message is delivered. Each constructor
 * injects members through RoboGuice before calling getHandlerImplementation, which picks the
 * posting strategy by way of the injected TestingHelper. post and postDelayed hand off to that
 * strategy, and both strategies read this wrapper's handler and call getIsClosed at run time.
 * After dispoce clears the handler and the entity, new posts are logged and dropped, and runnables
 * already queued are skipped because getIsClosed then reports closed.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerWithDelayInterface;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.lang.ref.WeakReference;

import roboguice.RoboGuice;

public class HandlerWrapper implements HandlerWithDelayInterface
{
    static int last;
    private Handler handler;
    /**
     * Held weakly so that queued messages do not keep the entity alive; a cleared reference counts
     * as closed in getIsClosed.
     */
    private WeakReference<ClosableEntity> entity;
    /**
     * Strategy that does the actual posting; set once in the constructor from
     * getHandlerImplementation.
     */
    private HandlerWithDelayInterface implementation;
    @Inject
    private TestingHelper testingHelper;

    @Inject
    public HandlerWrapper(Context contextNotGuiced, Handler handler, Activity activity)
    {
        // Injection must come first, because getHandlerImplementation on the next line
        // dereferences testingHelper.
        RoboGuice.injectMembers(contextNotGuiced.getApplicationContext(), this);
        this.handler = handler;
        implementation = getHandlerImplementation();
        // Closed-state checks depend on ClosableEntity, so other activities are rejected; a null
        // activity also fails this test and throws.
        if (!(activity instanceof ClosableEntity))
        {
            throw new RuntimeException("Activity " + activity + " is not ClosableEntity!");
        }

        entity = new WeakReference<ClosableEntity>((ClosableEntity) activity);
    }

    /**
     * Builds the default strategy and returns whatever TestingHelper.prepareTestData gives back
     * for it and this wrapper. It is called from the constructors, so an override runs before a
     * subclass's own fields are initialised.
     */
    protected HandlerWithDelayInterface getHandlerImplementation()
    {
        HandlerWithDelayInterface implementation = new DefaultHandlerImplementation();
        return testingHelper.prepareTestData(503, implementation, this);
    }

    public HandlerWrapper(Context contextNotGuiced, Handler handler, ClosableEntity entity)
    {
        RoboGuice.injectMembers(contextNotGuiced.getApplicationContext(), this);
        this.handler = handler;
        implementation = getHandlerImplementation();
        if (!(entity instanceof ClosableEntity))
        {
            throw new RuntimeException("Activity " + entity + " is not ClosableEntity!");
        }

        this.entity = new WeakReference<ClosableEntity>(entity);
    }

    public Handler getHandler()
    {
        return handler;
    }

    /**
     * Treats an unknown state as closed: after dispoce nulls the reference, or once the entity has
     * been collected, this returns true and queued runnables are skipped.
     */
    public boolean getIsClosed()
    {
        boolean isClosed = true;
        ClosableEntity tempEntity = entity != null ? entity.get() : null;
        if (tempEntity != null)
        {
            isClosed = tempEntity.isClosed();
        }
        return isClosed;
    }

    /**
     * The param is stored on the runnable before posting, so it is already set when the runnable
     * runs.
     */
    public <T> void postWithParam(final RunnableWithParams<T> runnable, T param)
    {
        runnable.setParam(param);
        post(runnable);
    }

    @Override
    public void post(Runnable runnable)
    {
        implementation.post(runnable);
    }

    @Override
    public void postDelayed(Runnable runnable, long DelayMillis)
    {
        implementation.postDelayed(runnable, DelayMillis);
    }

    /**
     * Wraps each runnable so the closed check happens at delivery time rather than at posting
     * time.
     */
    private class DefaultHandlerImplementation implements HandlerWithDelayInterface
    {

        @Override
        public void post(final Runnable runnable)
        {
            // A null handler, as after dispoce, or a null runnable queues nothing and only logs a
            // warning.
            if (handler != null && runnable != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (runnable != null && !getIsClosed())
                        {
                            runnable.run();
                        }
                        else
                        {
                            LogFactory.get().w(HandlerWrapper.class, "post : no runnable or was closed");
                        }
                    }
                });
            }
            else
            {
                LogFactory.get().w(HandlerWrapper.class, "post : no handler or runnable");
            }
        }

        @Override
        public void postDelayed(final Runnable runnable, long DelayMillis)
        {
            if (handler != null && runnable != null)
            {
                // Even with a delay, the closed check runs at delivery, so an entity that closes
                // during the delay suppresses the runnable.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (runnable != null && !getIsClosed())
                        {
                            runnable.run();
                        }
                        else
                        {
                            LogFactory.get().w(HandlerWrapper.class, "post : no runnable or was closed");
                        }
                    }
                }, DelayMillis);
            }
            else
            {
                LogFactory.get().w(HandlerWrapper.class, "post : no handler or runnable");
            }
        }
    }

    /**
     * Detaches the wrapper without removing messages already in the Handler queue; those still
     * fire, but their wrappers see getIsClosed() as true and skip the runnable.
     */
    public void dispoce()
    {
        handler = null;
        entity = null;
    }

    /**
     * Alternative strategy that records the posting thread's stack in each wrapped runnable, so
     * the log for a skipped runnable shows where it was posted; a failure to post is logged as an
     * error with the current stack.
     */
    public static class DebugHandlerImplementation implements HandlerWithDelayInterface
    {

        private HandlerWrapper handlerWrapper;

        public DebugHandlerImplementation(HandlerWrapper handlerWrapper)
        {
            this.handlerWrapper = handlerWrapper;
        }

        @Override
        public void post(Runnable runnable)
        {
            // Reads the handler through the wrapper on every call, so a dispoce made after this
            // strategy was built is still seen.
            if (handlerWrapper.getHandler() != null && runnable != null)
            {
                handlerWrapper.getHandler().post(new TestRunnableWithSaveStack(handlerWrapper, runnable));
            }
            else
            {
                StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
                LogFactory.get().e(HandlerWrapper.class, "post: No handler or runnable. Trace:" + LogFactory.traceToString(traceElements, 3));
            }
        }

        @Override
        public void postDelayed(Runnable runnable, long DelayMillis)
        {
            if (handlerWrapper.getHandler() != null && runnable != null)
            {
                handlerWrapper.getHandler().postDelayed(new TestRunnableWithSaveStack(handlerWrapper, runnable), DelayMillis);
            }
            else
            {
                StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
                LogFactory.get().e(HandlerWrapper.class, "postDelayed: No handler or runnable. Trace:" + LogFactory.traceToString(traceElements, 3));
            }
        }

        public static class TestRunnableWithSaveStack implements Runnable
        {
            public Runnable calledRunnable;

            public StackTraceElement[] stackTrace;

            public HandlerWrapper handler;

            public TestRunnableWithSaveStack(HandlerWrapper handler, Runnable calledRunnable)
            {
                this.calledRunnable = calledRunnable;
                // Captured at construction, which happens on the posting thread, not on the
                // handler thread that later runs it.
                stackTrace = Thread.currentThread().getStackTrace();
                this.handler = handler;
            }

            @Override
            public void run()
            {
                // The closed check goes through the wrapper's weak entity, just as in the default
                // strategy.
                if (calledRunnable != null && !handler.getIsClosed())
                {
                    calledRunnable.run();
                }
                else
                {
                    LogFactory.get().w(HandlerWrapper.class, "No runnable or was closed. Trace:" + LogFactory.traceToString(stackTrace, 4));
                }
            }

        }
    }
}
