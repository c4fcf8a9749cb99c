// Stand-in for the vivo union SDK (a sign-in service, not rebuilt here): see VivoUnionSDK.
package com.vivo.unionsdk.open;

public interface VivoAccountCallback {
    void onVivoAccountLogin(String openId, String openId2, String authtoken);

    void onVivoAccountLogout(int retCode);

    void onVivoAccountLoginCancel();
}
