/*
 * Sends one plain-text email over SMTP, from the given account to the first address in
 * EmailConfiguration.SERVER_EMAIL. The constructor resolves the SMTP host and builds the whole
 * message. connect opens the transport, and send delivers the message and closes the transport, so
 * each send needs a fresh connect.
 */
package com.galdarex.android.recargas.retail.Network.Mail;

import com.galdarex.android.recargas.retail.Configuration.EmailConfiguration;
import com.galdarex.android.recargas.retail.Util.EmailUtil;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class MailSender {
    private Session session;
    private Transport transport;
    private String user;
    private String host;
    private String password;
    private Message message;

    public MailSender(String user, String password, String subject, String body) throws Exception {
        this.user = user;
        this.password = password;
        String server = EmailUtil.extractServerFromEmail(user);
        this.host = EmailConfiguration.getSmtpServer(server);

        // An empty host from the configuration rejects the address before any session or message
        // is created.
        if(this.host.isEmpty()) throw new Exception("El correo electrónico no es soportado");

        // This system property is JVM-wide, so it applies to every later network connection in the
        // process, not just this sender.
        System.setProperty("java.net.useSystemProxies", "false");
        this.session = Session.getInstance(EmailConfiguration.getSmtpProperties(server));
        // Debug mode stays off: it would print the SMTP exchange, login included, to standard
        // output.
        this.session.setDebug(false);

        message = new MimeMessage(session);
        InternetAddress from = new InternetAddress(user);
        InternetAddress to = new InternetAddress(EmailConfiguration.SERVER_EMAIL[0]);

        message.setFrom(from);
        message.setRecipient(Message.RecipientType.TO, to);
        // encodeText leaves an all-ASCII subject unchanged and turns any other subject into a
        // Q-encoded UTF-8 encoded-word.
        message.setSubject(MimeUtility.encodeText(subject,"UTF-8", "Q"));
        message.setContent(body, "text/plain");
    }

    public void connect() throws MessagingException {
        this.transport = this.session.getTransport("smtp");
        this.transport.connect(this.host, this.user, this.password);
    }

    public void send() throws MessagingException {
        try {
            this.transport.sendMessage(this.message, this.message.getAllRecipients());
        } finally {
            // Closing in finally, even on failure, means the transport cannot be reused; connect
            // must be called again before another send.
            this.transport.close();
        }
    }
}
