package com.mc.service;

import javax.servlet.http.HttpServletRequest;

public interface AuditLogService {

    /**
     * Writes one audit row; never throws, since callers run it in finally blocks.
     */
    void insertAuditLogData(HttpServletRequest request, String eventType, String eventDescription,
                            String failReason, Object extra);
}
