/*
 * Asks the native layer to unregister one asset for this session, keyed by this object's hashCode,
 * and keeps itself in TaskRegistry while the call runs.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

/** thread that unregisters an asset */
public final class UnregisterThread extends BaseTask
{
    private String  assetPath;
    
    /** performs the thread work */
    @Override
    public final void run()
    {
		// The task is added before the native call and removed on both exit paths.
		TaskRegistry.getInstance().addTask(this);
	
        WVStatus status = WVStatus.fromCode(
            JNI.getInstance().unregisterAsset(
                getSessionId(),
                hashCode(),
                assetPath));
		
		// An event is dispatched only on failure, carrying the asset path; a successful unregister
		// reports nothing.
		if (status != WVStatus.OK)
		{
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("WVAssetPathKey", assetPath);
			
            this.dispatchEvent(WVEvent.Unregistered, status, null, params);
			TaskRegistry.getInstance().removeTask(this);
			
			return;
		}
		
		TaskRegistry.getInstance().removeTask(this);
    }
    
    @Override
    protected final WVEvent eventFor(Command request, WVStatus status)
    {
        return WVEvent.Unregistered;
    }

    public UnregisterThread(Session session, String assetPath)
    {
        super(session);
        
        this.assetPath = assetPath;
    }
}
