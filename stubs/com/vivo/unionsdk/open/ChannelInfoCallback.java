// Stand-in for the vivo union SDK (a sign-in service, not rebuilt here): see VivoUnionSDK.
package com.vivo.unionsdk.open;

public interface ChannelInfoCallback {
    void onReadResult(String channelInfo);
}
