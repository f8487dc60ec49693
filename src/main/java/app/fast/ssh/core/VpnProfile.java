/*
 * Wraps a JSONObject as a connection profile. Getters read keys with opt* defaults, so a missing
 * key yields an empty string, 0 or false, and setters write back into the same object.
 * Credentials, session, server name and allowed apps are plain fields kept outside the JSON and
 * are absent from toString's output. hideParams and unhideParams rewrite four fields in place
 * through HideUtil.
 */
package app.fast.ssh.core;

import app.fast.ssh.util.HideUtil;

import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class VpnProfile {
    /**
     * Kept by reference, so setters, toString and the static methods mutate the object the caller
     * passed in.
     */
    private final JSONObject jsonObject;

    public String mUsername = "";
    public String mPassword = "";
    public String mSession = "";
    public String mServerName = "Server";
    public List<String> allowedApps;
    /**
     * Static, so one set is shared by every profile in the process.
     */
    public static HashSet<String> USER_DISALLOWED_APPS = new HashSet<String>();

    public VpnProfile(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public int baseTunnel() {
        return jsonObject.optInt("base_tunnel", 0);
    }

    /**
     * Maps tcp, http and ssl to 1, 2 and 3; anything else falls back to optInt. A numeric 2 reads
     * back as the string "2", matches no case and yields 2. "udp" cannot be parsed and yields 0,
     * as does a missing key once getString throws.
     */
    public int connectionMode() {
        try {
            String mode = jsonObject.getString("connection_mode");
            switch (mode) {
                case "tcp":
                    return 1;
                case "http":
                    return 2;
                case "ssl":
                    return 3;
            }
        }
        catch (Exception e) {
        }
        return jsonObject.optInt("connection_mode", 0);
    }

    public String customHost() {
        return jsonObject.optString("custom_host");
    }

    public String customPayload() {
        return jsonObject.optString("custom_payload");
    }

    public String customResolver() {
        return jsonObject.optString("custom_resolver");
    }

    public String customSni() {
        return jsonObject.optString("custom_sni");
    }

    public String dnsPrimaryHost() {
        return jsonObject.optString("dns_primary_host");
    }

    /**
     * Returns null when the key is missing or is not an object.
     */
    public JSONObject getProtextras() {
        return jsonObject.optJSONObject("protextras");
    }

    public boolean preserveSni() {
        return jsonObject.optBoolean("preserve_sni");
    }

    public String primaryHost() {
        return jsonObject.optString("primary_host");
    }

    /**
     * In mode 4 the prefix is added on each read, e.g. "node1" becomes "ns_node1"; the stored
     * value stays unprefixed, so repeated calls do not stack it.
     */
    public String primaryNode() {
        String primaryNode = jsonObject.optString("primary_node");
        if (connectionMode() == 4) primaryNode ="ns_" + primaryNode;
        return primaryNode;
    }

    public String proxyHost() {
        return jsonObject.optString("proxy_host");
    }

    public int proxyPort() {
        return jsonObject.optInt("proxy_port");
    }

    public String realmHost() {
        return jsonObject.optString("realm_host");
    }

    public String serverHost() {
        return jsonObject.optString("server_host");
    }

    public int serverPort() {
        return jsonObject.optInt("server_port");
    }

    public void setAllowedApps(List<String> allowedApps) {
        this.allowedApps = allowedApps;
    }

    /**
     * Unlike setPrimaryNode and setServerHost, this passes JSONException to the caller.
     */
    public void setPrimaryHost(String value) throws JSONException {
        jsonObject.put("primary_host", value);
    }

    public void setPrimaryNode(String value) {
        try {
            jsonObject.put("primary_node", value);
        }
        catch (Exception e) {
        }
    }

    public void setRealmHost(String value) throws JSONException {
        jsonObject.put("realm_host", value);
    }

    public void setServerHost(String value) {
        try {
            jsonObject.put("server_host", value);
        }
        catch (Exception e) {
        }
    }

    public void setServerPort(int value) {
        try {
            jsonObject.put("server_port", value);
        }
        catch (Exception e) {
        }
    }

    /**
     * Writes isv5 = true into the wrapped object before serializing, so the flag stays in the
     * profile after the call.
     */
    @Override
    public String toString() {
        try {
            jsonObject.put("isv5", true);
        }
        catch (JSONException e) {

            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public boolean useRealmHost() {
        return jsonObject.optBoolean("use_realm_host");
    }

    public boolean useTcpPayload() {
        return jsonObject.optBoolean("use_tcp_payload", false);
    }

    /**
     * Mutates and returns the same object; the wrapper shares it, so each getter reads its value
     * just before it is overwritten. getString throws on a missing connection_mode before any
     * field changes.
     */
    public static JSONObject hideParams(JSONObject jsonObject) throws Exception {
        VpnProfile vpnProfile = new VpnProfile(jsonObject);
        jsonObject.put("connection_mode", HideUtil.hide(jsonObject.getString("connection_mode")));
        jsonObject.put("custom_sni", HideUtil.hide(vpnProfile.customSni()));
        jsonObject.put("custom_host", HideUtil.hide(vpnProfile.customHost()));
        jsonObject.put("custom_payload", HideUtil.hide(vpnProfile.customPayload()));
        return jsonObject;
    }

    /**
     * Applies HideUtil.unhide to the same four fields, in the same order and in place; a missing
     * connection_mode throws before anything changes.
     */
    public static JSONObject unhideParams(JSONObject jsonObject) throws Exception {
        VpnProfile vpnProfile = new VpnProfile(jsonObject);
        jsonObject.put("connection_mode", HideUtil.unhide(jsonObject.getString("connection_mode")));
        jsonObject.put("custom_sni", HideUtil.unhide(vpnProfile.customSni()));
        jsonObject.put("custom_host", HideUtil.unhide(vpnProfile.customHost()));
        jsonObject.put("custom_payload", HideUtil.unhide(vpnProfile.customPayload()));
        return jsonObject;
    }

}
