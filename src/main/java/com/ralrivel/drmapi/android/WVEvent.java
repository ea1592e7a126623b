/*
 * Event kinds passed to WVEventListener.onEvent; WVPlayback itself sends PlayFailed from play and
 * SecureStore from secureRetrieve, each with a status and an error message.
 */
package com.ralrivel.drmapi.android;

public enum WVEvent {
    NullEvent,
    LicenseReceived,
    LicenseRequestFailed,
    Playing,
    PlayFailed,
    Stopped,
    QueryStatus,
    EndOfList,
    Initialized,
    InitializeFailed,
    Terminated,
    LicenseRemoved,
    Registered,
    Unregistered,
    SecureStore
}
