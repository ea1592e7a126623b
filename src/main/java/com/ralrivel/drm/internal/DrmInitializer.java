/*
 * Runs the initialization handshake for a Session as a BaseTask. It gets a nonce from the native
 * bridge, checks it through Scrambler and a locally computed token, packs both into a 14-character
 * identifier, and sends that identifier with the configured settings to JNI.updateCredentials. Any
 * failure is dispatched as an InitializeFailed event, with either TamperDetected or the status
 * carried by a StatusException; on success the session is opened and Initialized is dispatched.
 * The settings map is shared by run and sendToServer, which only read it. sendRandomIdentifier
 * sends a purely random identifier along the same send path.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;
import java.util.Random;
import java.util.zip.CRC32;

public final class DrmInitializer extends BaseTask {
    private HashMap<String, Object> settings;
    
    public DrmInitializer(Session session, HashMap<String, Object> settings) {
        super(session);
        this.settings = settings;
    }

    @Override
    public final void run() {
        HashMap eventParams = new HashMap();
        eventParams.put("WVVersionKey", "5.0.0.12210");

        Random random = new Random();

        JNI nativeBridge;

        // seed the generator from the Android ID when one is given
        if (this.settings.containsKey("WVAndroidIDKey")) {
            String android_id = (String)this.settings.get("WVAndroidIDKey");

            byte[] androidIdData = android_id.getBytes();
            int dataLen = androidIdData.length;

            CRC32 crc32Cipher = new CRC32();
            crc32Cipher.update(androidIdData, 0, dataLen);

            // CRC32 gives a value in 0..2^32-1, and masking with ~0L leaves it unchanged, so the
            // same Android ID always yields the same seed and the same random sequence.
            long prnsSeed = crc32Cipher.getValue();
            random.setSeed(prnsSeed & ~0L);
        }

        nativeBridge = JNI.getInstance();

        // When the generator was seeded above, the value passed to getNonce here is the same on
        // every run for that Android ID.
        int nonce = nativeBridge.getNonce(session.getNewSessionId(), random.nextInt());

        int scrambled;
        try {
            scrambled = Scrambler.scramble(nonce);

            // A zero result and any exception both count as tampering; the distinct serror codes
            // 11 and 12 tell the two failing steps apart.
            if (scrambled == 0) {
                dispatchEvent(WVEvent.InitializeFailed, WVStatus.TamperDetected, "serror (11) ", eventParams);
                return;
            }
        } catch(Exception e) {
            dispatchEvent(WVEvent.InitializeFailed, WVStatus.TamperDetected, "serror (12) " + e.getMessage(), eventParams);
            return;
        }

        int token;
        try {
            int seed = nonce;
            // Seeding a fresh Random with the nonce makes pick, variant and the token's random
            // bits depend on the nonce alone; the first nextInt is drawn and discarded before
            // pick.
            Random seeded = new Random();
            seeded.setSeed(seed);
            seeded.nextInt();
            int pick = seeded.nextInt(62);
            // Rounds pick down to a multiple of 3 and adds 1, so variant is 1, 4, ..., 61; for
            // example, pick 44 gives 44 - 2 + 1 = 43.
            int variant = pick - pick % 3 + 1;

            // Fletcher-style checksum over the nonce bytes, the variant and a constant
            int sum1 = ((seed & 0xff00) >>> 8) % 255;
            int sum2 = sum1 % 255;
            // Each step adds one seed byte, taking bytes 1, 2, 0 and 3 in that order, then the
            // variant and the constant, folding modulo 255 each time; sum2 accumulates the running
            // sum1 values, and at this point it starts equal to sum1.
            sum1 = (sum1 + ((seed & 0xff0000) >>> 16)) % 255;
            sum2 = (sum2 + sum1) % 255;
            sum1 = (sum1 + (seed & 0xff)) % 255;
            sum2 = (sum2 + sum1) % 255;
            sum1 = (sum1 + ((seed & ~0xffffff) >>> 24)) % 255;
            sum2 = (sum2 + sum1) % 255;
            sum1 = (sum1 + (variant & 0xff)) % 255;
            sum2 = (sum2 + sum1) % 255;
            sum1 = (sum1 + 71) % 255;
            sum2 = (sum2 + sum1) % 255;

            // Bits 24-31 of the token hold sum1, bits 8-13 hold the variant (6 bits, enough for
            // 61) and bits 0-7 hold sum2; bits 14-23 come from the next seeded draw.
            token = seeded.nextInt() & 0xffc000 | sum1 << 24 & ~0xffffff | variant << 8 & 0x3f00 | sum2 & 0xff;
            if (token == 0) {
                dispatchEvent(WVEvent.InitializeFailed, WVStatus.TamperDetected, "serror (13) ", eventParams);
                return;
            }
        } catch(Exception e) {
            dispatchEvent(WVEvent.InitializeFailed, WVStatus.TamperDetected, "serror (14) " + e.getMessage(), eventParams);
            return;
        }

        // interleave token and scrambled nonce nibbles with random characters
        StringBuffer nodeA = new StringBuffer();
        // The 14 characters follow a fixed order, mixing token and scrambled fields with random
        // fillers at positions 1, 4, 9 and 13. The 4-bit fields give 0..15, and the 6-bit fields
        // masked with 0x3f00 give 0..63, which indexToChar wraps modulo 62.
        nodeA.append(indexToChar(token & 0xf));
        nodeA.append(indexToChar(random.nextInt(62)));
        nodeA.append(indexToChar(((scrambled & 0xf000000) >>> 24)));
        nodeA.append(indexToChar(((scrambled & 0xf0) >>> 4)));
        nodeA.append(indexToChar(random.nextInt(62)));
        nodeA.append(indexToChar(((token & 0xf000000) >>> 24)));
        nodeA.append(indexToChar(((scrambled & 0x3f00) >>> 8)));
        nodeA.append(indexToChar(((token & 0xf0) >>> 4)));
        nodeA.append(indexToChar(((scrambled & 0xf0000000) >>> 28)));
        nodeA.append(indexToChar(random.nextInt(62)));
        nodeA.append(indexToChar(((token & 0x3f00) >>> 8)));
        nodeA.append(indexToChar(scrambled & 0xf));
        nodeA.append(indexToChar(((token & 0xf0000000) >>> 28)));
        nodeA.append(indexToChar(random.nextInt(62)));

        try {
            sendToServer(nodeA.toString());
        } catch(StatusException e) {
            super.dispatchEvent(WVEvent.InitializeFailed, e.status,
                                          e.getMessage(), eventParams);
            return;
        }

        // The session is opened only after the native bridge reported OK for the identifier.
        session.open();
        super.dispatchEvent(WVEvent.Initialized, WVStatus.OK, null, eventParams);
    }

    @Override
    protected final WVEvent eventFor(Command command, WVStatus status) {
        return WVEvent.Initialized;
    }

    /**
     * Sends 14 characters drawn independently from the 62-symbol alphabet, without the nonce,
     * scramble and token checks that run performs.
     */
    public final void sendRandomIdentifier() throws StatusException {
        Random random = new Random();
        StringBuffer charsBuffer = new StringBuffer();
        int i = 0;

        while (i < 14) {
            int j = random.nextInt(62);
            charsBuffer.append(indexToChar(j));
            i++;
        }

        sendToServer(charsBuffer.toString());
    }

    private void sendToServer(String identifier) throws StatusException {
        // Fails fast with MandatorySettingAbsent when WVPortalKey or WVDRMServer is missing. Every
        // other setting defaults to an empty string, or to 0 for the license type. Values are cast
        // directly, so a setting stored under the wrong type throws ClassCastException.
        if(!this.settings.containsKey("WVPortalKey")) {
            throw new StatusException(WVStatus.MandatorySettingAbsent,
                                      "WVPortalKey absent");
        }
        String wvPortalKeyValue = (String)this.settings.get("WVPortalKey");

        if(!this.settings.containsKey("WVDRMServer")) { 
            throw new StatusException(WVStatus.MandatorySettingAbsent,
                                      "WVDRMServer absent");
        }
        String drmServerUrl = (String)this.settings.get("WVDRMServer");

        String assetDbPath = "";
        if (this.settings.containsKey("WVAssetDBPathKey")) {
            assetDbPath = (String) this.settings.get("WVAssetDBPathKey");
        }

        String wvCAUserDataValue = "";
        if (this.settings.containsKey("WVCAUserDataKey")) {
            wvCAUserDataValue = (String)this.settings.get("WVCAUserDataKey");
        }

        String wvDeviceId = "";
        if (this.settings.containsKey("WVDeviceIDKey")) {
            wvDeviceId = (String)this.settings.get("WVDeviceIDKey");
        }

        String wvStreamIdValue = "";
        if(this.settings.containsKey("WVStreamIDKey")) {
            wvStreamIdValue = (String)this.settings.get("WVStreamIDKey");
        }

        int licenseType = 0;
        if (this.settings.containsKey("WVLicenseTypeKey")) {
            licenseType = (Integer)this.settings.get("WVLicenseTypeKey");
        }

        String android_id = "";
        if (this.settings.containsKey("WVAndroidIDKey")) {
            android_id = (String)this.settings.get("WVAndroidIDKey");
        }

        String wifiMac = "";
        if (this.settings.containsKey("WVWifiMacKey")) {
            wifiMac = (String)this.settings.get("WVWifiMacKey");
        }

        String wv_hw_device = "";
        if (this.settings.containsKey("WVHWDeviceKey")) {
            wv_hw_device = (String)this.settings.get("WVHWDeviceKey");
        }

        String wvHwModel = "";
        if (this.settings.containsKey("WVHWModelKey")) {
            wvHwModel = (String)this.settings.get("WVHWModelKey");
        }

        String wvUidValue = "";
        if (this.settings.containsKey("WVUIDKey")) {
            wvUidValue = (String)this.settings.get("WVUIDKey");
        }

        JNI nativeBridge = JNI.getInstance();

        String[] responseParts = nativeBridge.updateCredentials(session.getNewSessionId(), drmServerUrl,
                                                             assetDbPath,
                                                             wvPortalKeyValue, wvCAUserDataValue, 
                                                             wvDeviceId, wvStreamIdValue,
                                                             licenseType, android_id, wifiMac,
                                                             wv_hw_device, wvHwModel, 
                                                             wvUidValue, identifier);

        // The bridge must return at least a status code and a message. responseParts[0] must be a
        // decimal integer, since parseInt throws NumberFormatException otherwise.
        if(responseParts.length < 2) {
            throw new StatusException(WVStatus.SystemCallError, "");
        }

        int statusCode = Integer.parseInt(responseParts[0]);
        WVStatus status = WVStatus.fromCode(statusCode);
        if (status != WVStatus.OK) {
            throw new StatusException(status, responseParts[1]);
        }
    }

    // maps 0..61 onto 'A'-'Z', 'a'-'z', '0'-'9'
    private static char indexToChar(int index) {
        int result;

        // For example, 63 wraps to 1, which becomes 1 + 65 = 'B'; 30 gives 30 + 71 = 'e'; 55 gives
        // 55 - 4 = '3'.
        result = index % 62;

        if (result < 26) {
            result += 65;
        } else if(result < 52) {
            result += 71;
        } else {
            result -= 4;
        }

        return (char)result;
    }
}
