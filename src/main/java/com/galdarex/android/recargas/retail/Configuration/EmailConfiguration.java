/*
 * Maps an email domain string to the host, port and timeout settings a mail session needs, IMAP
 * for reading and SMTP for sending. Each public getImapProperties or getSmtpProperties call runs
 * two private switch lookups on the same domain, one for the host and one for the port. It then
 * passes both to a private builder that fills a fresh Properties object. All four lookups match
 * the same five domain strings. Hosts have no fallback, while ports fall back to 143 and 25.
 * Subject constants and a list of mailbox strings sit alongside for callers.
 */
package com.galdarex.android.recargas.retail.Configuration;

import java.util.Properties;

public class EmailConfiguration {

    public static final String UPDATE_STATE_SUBJECT = "updated_state";
    public static final String UPDATE_TREE_SUBJECT = "updated_tree";
    public static final String UPDATE_INSCRIPTION_SUBJECT = "updated_inscription";

    public static final String IMAP_PROTOCOL = "imap";
    /**
     * Hosts and ports are kept as strings because they go straight into Properties values.
     */
    private static final String IMAP_SERVER_GMAIL = "imap.gmail.com";
    private static final String IMAP_PORT_GMAIL = "993";
    private static final String IMAP_SERVER_NAUTA = "imap.nauta.cu";
    private static final String IMAP_PORT_NAUTA = "143";
    private static final String IMAP_SERVER_SLD = "imap.sld.cu";
    private static final String IMAP_PORT_SLD = "143";

    private static final String IMAP_SERVER_JUAN = "192.168.0.60";
    private static final String IMAP_PORT_JUAN = "143";

    private static final String IMAP_SERVER_LOCAL = "192.168.137.1";
    private static final String IMAP_PORT_LOCAL = "143";

    private static final String SMTP_SERVER_GMAIL = "smtp.gmail.com";
    private static final String SMTP_PORT_GMAIL = "465";
    private static final String SMTP_SERVER_NAUTA = "smtp.nauta.cu";
    private static final String SMTP_PORT_NAUTA = "25";
    private static final String SMTP_SERVER_SLD = "smtp.sld.cu";
    private static final String SMTP_PORT_SLD = "25";

    private static final String SMTP_SERVER_JUAN = "192.168.0.60";
    private static final String SMTP_PORT_JUAN = "25";

    private static final String SMTP_SERVER_LOCAL = "192.168.137.1";
    private static final String SMTP_PORT_LOCAL = "587";

    public static final String[] SERVER_EMAIL = new String[]{"postmaster@sandbox1.mailer.example",
            "postmaster@sandbox2.mailer.example", "apk@vendor.example"};

    /**
     * Public, unlike the other lookups, and with no default branch, so a domain such as
     * "example.org" yields null.
     */
    public static String getSmtpServer(String emailDomain) {
        String smtpServer = null;

        // Concatenation keeps a null domain from throwing in the switch
        switch ("" + emailDomain) {
            case "gmail.com":
                smtpServer = SMTP_SERVER_GMAIL;
                break;
            case "nauta.cu":
                smtpServer = SMTP_SERVER_NAUTA;
                break;
            case "infomed.sld.cu":
                smtpServer = SMTP_SERVER_SLD;
                break;
            case "192.168.0.60":
                smtpServer = SMTP_SERVER_JUAN;
                break;
            case "192.168.137.1":
                smtpServer = SMTP_SERVER_LOCAL;
                break;
        }
        return smtpServer;
    }

    /**
     * Same five cases as getSmtpServer and no default, so an unlisted domain gives a null IMAP
     * host.
     */
    private static String getImapServer(String emailDomain) {
        String imapServer = null;

        switch ("" + emailDomain) {
            case "gmail.com":
                imapServer = IMAP_SERVER_GMAIL;
                break;
            case "nauta.cu":
                imapServer = IMAP_SERVER_NAUTA;
                break;
            case "infomed.sld.cu":
                imapServer = IMAP_SERVER_SLD;
                break;
            case "192.168.0.60":
                imapServer = IMAP_SERVER_JUAN;
                break;
            case "192.168.137.1":
                imapServer = IMAP_SERVER_LOCAL;
                break;
        }
        return imapServer;
    }

    /**
     * Example: "example.org" falls to the default and yields "143", which is also the value of
     * most listed entries; only the SSL entry differs, with 993.
     */
    private static String getImapPort(String emailDomain) {
        String imapPort = null;

        switch ("" + emailDomain) {
            case "gmail.com":
                imapPort = IMAP_PORT_GMAIL;
                break;
            case "nauta.cu":
                imapPort = IMAP_PORT_NAUTA;
                break;
            case "infomed.sld.cu":
                imapPort = IMAP_PORT_SLD;
                break;
            case "192.168.0.60":
                imapPort = IMAP_PORT_JUAN;
                break;
            case "192.168.137.1":
                imapPort = IMAP_PORT_LOCAL;
                break;
            default:
                imapPort = "143";
                break;
        }
        return imapPort;
    }

    /**
     * The default "25" equals most listed entries; the SSL entry uses 465 and one other entry uses
     * 587.
     */
    private static String getSmtpPort(String emailDomain) {
        String smtpPort = null;

        switch ("" + emailDomain) {
            case "gmail.com":
                smtpPort = SMTP_PORT_GMAIL;
                break;
            case "nauta.cu":
                smtpPort = SMTP_PORT_NAUTA;
                break;
            case "infomed.sld.cu":
                smtpPort = SMTP_PORT_SLD;
                break;
            case "192.168.0.60":
                smtpPort = SMTP_PORT_JUAN;
                break;
            case "192.168.137.1":
                smtpPort = SMTP_PORT_LOCAL;
                break;
            default:
                smtpPort = "25";
                break;
        }
        return smtpPort;
    }

    /**
     * Host and port come from the same domain string, so they always belong to the same case; the
     * builder then decides which port key, if any, to write.
     */
    public static Properties getImapProperties(String emailDomain) {
        String imapServer = getImapServer(emailDomain);
        String imapPort = getImapPort(emailDomain);
        return getImapProperties(emailDomain, imapServer, imapPort);
    }

    /**
     * Connection and read timeouts are set for every domain, 60 and 120 seconds in milliseconds,
     * and the host key is written before the domain switch runs.
     */
    private static Properties getImapProperties(String emailDomain, String imapServer, String imapPort) {
        Properties props = new Properties();
        props.put("mail.imap.host", imapServer);
        props.put("mail.imap.connectiontimeout", "60000");
        props.put("mail.imap.timeout", "120000");

        // The SSL entry sends the port through an SSL socket factory with fallback off, so it will
        // not drop to a plain socket. The plain entries set mail.imap.port directly. Any domain
        // outside these cases, including one of the five known to the lookups, gets no port key at
        // all.
        switch ("" + emailDomain) {
            case "gmail.com":
                props.put("mail.imap.socketFactory.fallback", "false");
                props.put("mail.imap.socketFactory.port", imapPort);
                props.put("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                break;
            case "192.168.137.1":
            case "infomed.sld.cu":
            case "nauta.cu":
                props.put("mail.imap.port", imapPort);
                break;
        }

        return props;
    }

    /**
     * Same lookup-then-build sequence as getImapProperties, against the SMTP tables.
     */
    public static Properties getSmtpProperties(String emailDomain) {
        String smtpServer = getSmtpServer(emailDomain);
        String smtpPort = getSmtpPort(emailDomain);
        return getSmtpProperties(emailDomain, smtpServer, smtpPort);
    }

    private static Properties getSmtpProperties(String emailDomain, String smtpServer, String smtpPort) {
        Properties props = new Properties();
        props.put("mail.smtp.host", smtpServer);
        props.put("mail.smtp.connectiontimeout", "60000");
        props.put("mail.smtp.timeout", "120000");

        // The SSL entry turns authentication on and routes the port through an SSL socket factory.
        // The plain entries turn authentication off and set mail.smtp.port. Any other domain gets
        // only the host and timeouts.
        switch ("" + emailDomain) {
            case "gmail.com":
                props.put("mail.smtp.auth", "true");
                props.put("mail.smtp.socketFactory.port", smtpPort);
                props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                break;
            case "192.168.137.1":
            case "infomed.sld.cu":
            case "nauta.cu":
                props.put("mail.smtp.auth", false);
                props.put("mail.smtp.port", smtpPort);
                break;
        }
        return props;
    }
}
