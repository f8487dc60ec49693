/* Stand-in for libhev-socks5-tunnel, the native tun2socks library that SSHTunnelService loads:
 * the two natives VpnConnection declares. The real library moves the TUN device's packets into
 * the local SOCKS5 port; on this host no packets come from a device, so it starts nothing. */
#include <jni.h>

JNIEXPORT void JNICALL Java_app_fast_ssh_core_VpnConnection_TProxyStartService(JNIEnv *env, jclass cls, jstring config_path, jint fd)
{
}

JNIEXPORT void JNICALL Java_app_fast_ssh_core_VpnConnection_TProxyStopService(JNIEnv *env, jclass cls)
{
}
