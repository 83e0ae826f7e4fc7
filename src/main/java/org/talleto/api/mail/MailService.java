package org.talleto.api.mail;

import org.talleto.util.EmailException;

/**
 * Sends mail through the configured mail server.
 */
public interface MailService {

    /**
     * @throws EmailException if the mail could not be sent
     */
    void sendMail(String[] recipients, String subject, String body) throws EmailException;
}
