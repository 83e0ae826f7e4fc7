/*
 * Builds one plain-text MIME message per call and sends it over SMTP. Host, port and sender are
 * read from ConstantValues on every call, so changed settings apply to the next mail. A new
 * Session is made each time from those properties, and any MessagingException comes back as an
 * EmailException that names the subject.
 */
package org.talleto.mail;

import java.util.Arrays;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.mail.MailService;
import org.talleto.common.ConstantValues;
import org.talleto.util.EmailException;
import org.springframework.stereotype.Service;

/**
 * Sends plain-text mail through the SMTP server named by the settings {@code artifactory.mail.server.host},
 * {@code .port} and {@code .from}.
 */
@Slf4j
@Service
public class MailServiceImpl implements MailService {

    @Override
    public void sendMail(String[] recipients, String subject, String body) throws EmailException {
        Properties props = new Properties();
        props.put("mail.smtp.host", ConstantValues.mailServerHost.getString());
        props.put("mail.smtp.port", String.valueOf(ConstantValues.mailServerPort.getInt()));
        // Connect and read timeouts of 10000 ms keep a slow or silent SMTP server from holding the
        // calling thread without limit.
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(ConstantValues.mailServerFrom.getString()));
            // Each recipient becomes a TO address. A malformed address raises AddressException, a
            // MessagingException, so it is caught below like a send failure.
            for (String recipient : recipients) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
            }
            // With the UTF-8 charset, non-ASCII subject and body text are encoded instead of being
            // limited to the platform default.
            message.setSubject(subject, "UTF-8");
            message.setText(body, "UTF-8");
            Transport.send(message);
            log.debug("Sent '{}' to {}", subject, Arrays.toString(recipients));
        } catch (MessagingException e) {
            throw new EmailException("Could not send '" + subject + "': " + e.getMessage(), e);
        }
    }
}
