package io.miviVia.hyperSpace.gui.serverUtils;

import io.miviVia.hyperSpace.service.SystemStatusReport;

public interface SystemStatusReportListener {

    /**
     * The function is a callback method that is called when the server sends an update about its status.
     *
     * @param report The report parameter is an object that contains information
     *      about the current status of the server.
     */
    public void systemStatusReportUpdated(SystemStatusReport report);

    /**
     * Called once when the server becomes unreachable.
     */
    public void systemOffline();
}
