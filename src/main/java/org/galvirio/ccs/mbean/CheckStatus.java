/*
 * Standard MBean whose management interface exposes a status attribute that always reads OK.
 */
package org.galvirio.ccs.mbean;

import javax.management.NotificationBroadcasterSupport;

public class CheckStatus extends NotificationBroadcasterSupport implements CheckStatusMBean {

    @Override
    public String getStatus() {
        return "OK";
    }
    
}
