package uni.benben.io.videodownloadplay.netstate;

public interface OnNetStateChangedListener {
    /** 0: no network, 1: a network that is not connected, 2: mobile, 3: Wi-Fi. */
    void onNetWorkStateChanged(int state);
}
