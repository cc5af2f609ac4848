package com.huawei.android.util;

/** Test-side fake of the Huawei ROM's notch helper, which xylib looks up by name: a 100x50 notch. */
public class HwNotchSizeUtil {
    public static boolean hasNotchInScreen() {
        return true;
    }

    public static int[] getNotchSize() {
        return new int[] {100, 50};
    }
}
