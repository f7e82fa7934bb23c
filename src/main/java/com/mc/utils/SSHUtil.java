/*
 * Keeps one JSch session per tunnel key and gives callers the local port that forwards to the
 * datasource. A session is reused while it stays connected, and a new one is opened otherwise.
 * close removes the session from the map and disconnects it.
 */
package com.mc.utils;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.mc.common.DataHandler;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SSH tunnels to datasources, by "sshUser@sshHost:sshPort->host:port#credentials hash".
 */
public class SSHUtil {

    /**
     * Shared across threads; getForwardedPort fills it and close empties it.
     */
    public static Map<String, Session> sshMap = new ConcurrentHashMap<>();

    /**
     * The credentials hash is part of the key, so changing the ssh password or key file gives a
     * different key and therefore a new tunnel instead of the old session.
     */
    private static String key(Map info) {
        return info.get("ssh_user") + "@" + info.get("ssh_host") + ":" + sshPort(info) + "->" + info.get("ip") + ":" + info.get("port")
                + "#" + Integer.toHexString(Objects.hash(info.get("ssh_password"), info.get("ssh_key_file")));
    }

    private static int sshPort(Map info) {
        // An empty ssh_port means the standard SSH port 22.
        return DataHandler.isEmpty(info.get("ssh_port")) ? 22 : Integer.parseInt(info.get("ssh_port").toString());
    }

    /**
     * The local port forwarded to the datasource's ip and port, opening the tunnel when needed. The
     * ssh password is XOR-encoded as stored; ssh_key_file names a private key file.
     */
    public static synchronized int getForwardedPort(Map info) throws Exception {
        String key = key(info);
        Session session = sshMap.get(key);
        if (session == null || !session.isConnected()) {
            JSch jsch = new JSch();
            if (DataHandler.isNotEmpty(info.get("ssh_key_file"))) {
                jsch.addIdentity(info.get("ssh_key_file").toString());
            }
            session = jsch.getSession((String) info.get("ssh_user"), (String) info.get("ssh_host"), sshPort(info));
            if (DataHandler.isNotEmpty(info.get("ssh_password"))) {
                session.setPassword(EncryptUtil.xORDecode(info.get("ssh_password").toString()));
            }
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(10000);
            session.setPortForwardingL("127.0.0.1", 0, info.get("ip").toString(), Integer.parseInt(info.get("port").toString()));
            sshMap.put(key, session);
        }
        // Forwardings are listed as lport:host:rport, and the first entry's local port is
        // returned; for example, 54321:db:5432 gives 54321.
        return Integer.parseInt(session.getPortForwardingL()[0].split(":")[0]);
    }

    public static void close(Map info) {
        // An unknown key finds no session and does nothing.
        Session session = sshMap.remove(key(info));
        if (session != null) {
            session.disconnect();
        }
    }
}
