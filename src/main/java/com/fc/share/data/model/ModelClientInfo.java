/*
 * Plain fields describing this device, with no logic; the int fields are codes whose meaning comes
 * from the code that fills and reads them.
 */
package com.fc.share.data.model;

/**
 * This device's client info: nick, head, id, platform and the apk it can share. Saved as JSON
 * under the pref "clientInfo".
 */
public class ModelClientInfo {
    public String nick;
    public String headName;
    public String clientId;
    public String appPath;
    public int protocol;
    public int platform;
    public int isHost;
    public int installVersion;
    public int versionCode;
}
