/*
 * Writes one audit row per call with the event type and description, a result flag, the failure
 * reason, the session user's name, the client IP and the current time in milliseconds. An
 * exception while writing is logged rather than thrown, so a failed audit write does not fail the
 * operation being audited.
 */
package com.mc.service.impl;

import com.mc.common.DataHandler;
import com.mc.dao.master.AuditLogMapper;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.service.AuditLogService;
import com.mc.utils.DateUtils;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuditLogServiceImpl implements AuditLogService {

    private static final Logger log = LoggerFactory.getLogger(AuditLogServiceImpl.class);

    @Autowired
    private AuditLogMapper auditLogMapper;

    @Override
    public void insertAuditLogData(HttpServletRequest request, String eventType, String eventDescription,
                                   String failReason, Object extra) {
        try {
            SessionUser sessionUser = SessionContainer.getSessionUser();
            // A null failReason stores 1; any reason, even an empty one, stores 0. A missing
            // session user or request stores null for the user name or the IP.
            auditLogMapper.insert(eventType, eventDescription, failReason == null ? 1 : 0, failReason,
                    sessionUser == null ? null : sessionUser.getUserName(),
                    request == null ? null : DataHandler.getIPAddr(request), DateUtils.nowInMillis());
        } catch (Exception e) {
            log.error("AuditLogServiceImpl.insertAuditLogData error: {} {}", eventType, eventDescription, e);
        }
    }
}
