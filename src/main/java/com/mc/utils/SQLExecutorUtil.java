package com.mc.utils;

import com.mc.datasource.BaseJDBCConnection;
import com.mc.datasource.JDBCExecutor;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.commons.lang3.StringUtils;

public class SQLExecutorUtil {

    /**
     * Ends the managed connection of a request: a statement still running on it in another thread
     * is cancelled on the server, then the connection is aborted. Blank or unknown uuids do nothing.
     */
    public static void discardConnectionByUUID(String uuid) {
        Connection conn = StringUtils.isBlank(uuid) ? null : BaseJDBCConnection.connections.remove(uuid);
        if (conn == null) {
            return;
        }
        try {
            Statement running = JDBCExecutor.runningStatements.remove(conn);
            if (running != null) {
                running.cancel();
            }
            conn.abort(Runnable::run);
        } catch (Throwable e) {
            JDBCExecutor.release(null, null, conn, true);
        }
    }
}
