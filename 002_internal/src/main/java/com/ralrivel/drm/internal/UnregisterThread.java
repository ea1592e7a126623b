package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

/** thread that unregisters an asset */
public final class UnregisterThread extends DrmEventThread
{
    private String  assetPath;
    
    /** performs the thread work */
    @Override
    public final void run()
    {
		ThreadRegistry.getInstance().register(this);
	
        WVStatus status = WVStatus.fromCode(
            JNI.getInstance().unregisterAsset(
                getSessionId(),
                hashCode(),
                assetPath));
		
		if (status != WVStatus.OK)
		{
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("WVAssetPathKey", assetPath);
			
            this.dispatchEvent(WVEvent.Unregistered, status, null, params);
			ThreadRegistry.getInstance().unregister(this);
			
			return;
		}
		
		ThreadRegistry.getInstance().unregister(this);
    }
    
    @Override
    protected final WVEvent eventFor(DrmRequest request, WVStatus status)
    {
        return WVEvent.Unregistered;
    }

    public UnregisterThread(DrmSession session, String assetPath)
    {
        super(session);
        
        this.assetPath = assetPath;
    }
}
