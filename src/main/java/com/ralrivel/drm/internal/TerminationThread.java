/*
 * Reports a Terminated event with OK status, then terminates the session.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

/**
 * thread that reports termination and then terminates the session
 */
public final class TerminationThread extends DrmEventThread
{
    @Override
    public final void run()
    {
        // The event is dispatched before terminate is called, so the listener is notified first.
        this.dispatchEvent(WVEvent.Terminated, WVStatus.OK, null, null);
        
        this.session.terminate();
    }
    
    @Override
    protected final WVEvent eventFor(Command request, WVStatus status)
    {
        return WVEvent.Terminated;
    }
    
    public TerminationThread(Session session)
    {
        super(session);
    }
}
