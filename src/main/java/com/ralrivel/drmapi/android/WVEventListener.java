package com.ralrivel.drmapi.android;

import java.util.HashMap;

/**
 * Play failures arrive as PlayFailed, with WVStatusKey, WVAssetPathKey and WVErrorKey entries in
 * the response map.
 */
public interface WVEventListener {
   /**
    * The asynchronous methods will communicate their results to client code in the form of
    * "events." Clients can implement and register this interface to customize their response
    * handling for these calls.
    */
    WVStatus onEvent(WVEvent type, HashMap<String,Object> response);
}
