package com.mc.utils;

import com.mc.datasource.BaseJDBCConnection;
import com.mc.datasource.JDBCExecutor;

import java.sql.Connection;

import org.apache.commons.lang3.StringUtils;

public class SQLExecutorUtil {

    /**
     * Ends the managed connection of a request: aborting it stops a statement still running in
     * another thread. Blank or unknown uuids do nothing.
     */
    public static void discardConnectionByUUID(String uuid) {
        Connection conn = StringUtils.isBlank(uuid) ? null : BaseJDBCConnection.connections.remove(uuid);
        if (conn == null) {
            return;
        }
        try {
            conn.abort(Runnable::run);
        } catch (Throwable e) {
            JDBCExecutor.release(null, null, conn, true);
        }
    }
}
