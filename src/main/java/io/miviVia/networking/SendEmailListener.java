package io.miviVia.networking;

import io.miviVia.content.EmailDescriptor;

/**
 * MCP only: sends the emails that endpoints ask the core to send.
 */
public interface SendEmailListener {
    /**
     * Transporter.sendEmail calls every registered listener, and does so only in the MCP role.
     */
    void sendEmail(EmailDescriptor emailDescriptor);
}
