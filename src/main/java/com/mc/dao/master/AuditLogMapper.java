/*
 * MyBatis mapper that inserts one audit log row per call, built from the event, its result,
 * failure reason, user name, client IP and creation time passed by the caller.
 */
package com.mc.dao.master;

import org.apache.ibatis.annotations.Param;

public interface AuditLogMapper {

    int insert(@Param("eventType") String eventType, @Param("eventDescription") String eventDescription,
               @Param("result") Integer result, @Param("failReason") String failReason,
               @Param("userName") String userName, @Param("ip") String ip, @Param("createTime") Long createTime);
}
