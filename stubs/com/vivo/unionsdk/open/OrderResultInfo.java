// Stand-in for the vivo union SDK (a sign-in service, not rebuilt here): see VivoUnionSDK.
package com.vivo.unionsdk.open;

/** A paid order that the game has not confirmed yet. */
public class OrderResultInfo {
    private final String cpOrderNumber;

    public OrderResultInfo(String cpOrderNumber) {
        this.cpOrderNumber = cpOrderNumber;
    }

    public String getCpOrderNumber() {
        return cpOrderNumber;
    }
}
