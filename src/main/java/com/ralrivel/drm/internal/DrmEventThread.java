/*
 * Base for worker threads that report their outcome to the session's listener. A subclass does its
 * work and calls dispatchEvent. dispatchEvent fills the parameter map, calls the listener if one
 * is set, and then always calls onFinished.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

/**
 * Abstract base class for threads that report their result as an event to the session's listener.
 */
public abstract class DrmEventThread extends Thread
{
    /** resolves the proper WVEvent instance for the request */
	protected abstract WVEvent eventFor(Command request, WVStatus status);
	
    /** Hook for descendant objects; does nothing by default */
    protected void onPrepare() {}
    
    /** Hook for descendant objects; does nothing by default */
    protected void onActiveChanged(boolean active)
    {
    }
	
    protected final boolean isSessionOpen()
    {
        return this.session.isInitialized();
    }
	
    /**
     * A null params gets a fresh map; otherwise the caller's map is changed in place. The status
     * is always added, the error only when it is non-empty, and onFinished runs even with no
     * listener.
     */
    protected final void dispatchEvent(WVEvent event, WVStatus status, String errorMessage, HashMap<String, Object> params)
    {
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        
        params.put("WVStatusKey", status);
        
        if (errorMessage != null && errorMessage.length() > 0) {
            params.put("WVErrorKey", errorMessage);
        }
        
        if (this.session.getListener() != null) {
        	this.session.getListener().onEvent(event, params);
        }
        
        onFinished();
    }
    
    /** Callback for derived objects after an event has been dispatched */
    protected void onFinished() {}
    
    /** parent session */
    protected Session session;
    
    public DrmEventThread(Session session)
    {
        this.session = session;
    }
    
    /** Retrieves the session id */
    public final int getSessionId()
    {
        return session.getSessionId();
    }
}
