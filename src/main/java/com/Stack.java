package com;

import android.annotation.SuppressLint;
import android.telephony.TelephonyManager;

public class Stack {
    /**
     * The telephony device id; a missing READ_PHONE_STATE permission throws, and the callers catch it.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId(TelephonyManager tm) {
        return tm.getDeviceId();
    }
}
