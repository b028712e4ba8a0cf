// Stand-in for the pen maker's licence verification behind BlePenManager.init (how the maker verifies a key is not
// in this repository). The check stays in force: this stand-in refuses every key.
package com.minobex.blepenlib.license;

import android.content.Context;

public class LicenseVerifier {
    public static boolean verify(Context context, byte[] key) {
        return false;
    }
}
