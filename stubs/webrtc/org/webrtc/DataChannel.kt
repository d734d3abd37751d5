// Stand-in for org.webrtc.DataChannel. The real WebRTC engine is native code with camera and
// microphone and runs only on a device; the app opens no data channel, so this is only the type
// PeerConnection.Observer.onDataChannel names, and the stand-in never reports one.
package org.webrtc

class DataChannel private constructor()
