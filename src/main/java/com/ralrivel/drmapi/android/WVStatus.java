/*
 * Maps between status names and the integer codes exchanged with native code; fromCode never
 * throws, so an unknown code becomes SystemCallError.
 */
package com.ralrivel.drmapi.android;

/**
 * Status codes returned by WVPlayback and carried by events under WVStatusKey. A status's code is
 * its ordinal, which is also the code the native library uses, so the order is fixed.
 */
public enum WVStatus {
    OK,
    AlreadyInitialized,
    AlreadyPlaying,
    BadMedia,
    CantConnectToDrmServer,
    CantConnectToMediaServer,
    ClockTamperDetected,
    FileNotPresent,
    FileSystemError,
    HeartbeatError,
    LicenseDenied,
    LicenseExpired,
    LostConnection,
    MandatorySettingAbsent,
    NotInitialized,
    NotLicensed,
    NotPlaying,
    OutOfMemoryError,
    OutOfRange,
    SystemCallError,
    TamperDetected;

    /**
     * Returns the status for a native code; a code outside the table gives SystemCallError.
     */
    public static WVStatus fromCode(int code) {
        WVStatus[] all = values();
        // With 21 statuses, codes 21 and -1 both fall here, while code 10 returns LicenseDenied.
        if (code < 0 || code >= all.length) {
            return SystemCallError;
        }
        return all[code];
    }
}
