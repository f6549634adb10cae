// Stand-in for the licence library: the obfuscator a policy keeps its stored answers with.
// This stand-in stores nothing, so it only takes what the callers give it.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
