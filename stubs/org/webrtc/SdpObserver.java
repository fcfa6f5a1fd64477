// Stand-in for org.webrtc.SdpObserver of the WebRTC Android SDK, whose native library cannot load
// on a desktop JVM (see PeerConnection.kt). Java, as in the SDK: the code overrides it with nullable
// and with non-null parameters, which only Java's platform types allow.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription description);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
