/*
 * Reads and removes messages from an account's IMAP inbox by subject. The constructor derives the
 * server from the address and prepares a store. connect logs in, opens INBOX read-write and runs
 * the subject search. getBody returns the text of the last match and flags every match as deleted.
 * disconnect closes the folder with expunge, which is when the flagged messages are removed.
 * connect must run first, because getBody, getMessages and disconnect use the inbox and message
 * list it sets.
 */
package com.galdarex.android.recargas.retail.Network.Mail;

import com.galdarex.android.recargas.retail.Configuration.EmailConfiguration;
import com.galdarex.android.recargas.retail.Util.EmailUtil;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.AndTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

public class MailReader {
    private Store store;
    private Folder inbox;
    private Message[] messages;
    private String user;
    private String pass;

    public MailReader(String user, String password) throws NoSuchProviderException {
        this.user = user;
        pass = password;

        String server = EmailUtil.extractServerFromEmail(user);

        // Each reader gets its own session, so every account connects with its own server's IMAP
        // settings.
        Session emailSession = Session.getInstance(EmailConfiguration.getImapProperties(server));
        this.store = emailSession.getStore("imap");
    }

    public void connect(String subject) throws MessagingException {
        this.store.connect(this.user, this.pass);
        this.inbox = this.store.getFolder("INBOX");
        // Read-write mode is required so getBody can set the DELETED flag.
        this.inbox.open(Folder.READ_WRITE);

        SearchTerm[] searchTerms = {new SubjectTerm(subject)};
        // SubjectTerm matches subjects containing the text, ignoring case; an AndTerm of one term
        // matches the same messages as that term.
        this.messages = this.inbox.search(new AndTerm(searchTerms));
    }

    public String getBody() throws MessagingException, IOException {
        FetchProfile fetchProfile = new FetchProfile();
        fetchProfile.add(FetchProfile.Item.ENVELOPE);
        fetchProfile.add(FetchProfile.Item.CONTENT_INFO);
        // Prefetches envelope and content info for all matches in bulk rather than one message at
        // a time.
        this.inbox.fetch(messages, fetchProfile);

        // Stays null when the search found nothing or the last message yields no plain text.
        String text = null;

        // Only the last matching message is read; all of them are marked for deletion
        for (int i = 0; i < messages.length; i++) {
            if(i == messages.length-1){
                text = getTextFromMessage(messages[i]);
            }

            messages[i].setFlag(Flags.Flag.DELETED, true);
        }

        return text;
    }

    public void disconnect() throws MessagingException {
        // Passing true expunges, permanently removing the messages getBody flagged.
        this.inbox.close(true);
        this.store.close();
    }

    /**
     * For a task's error path: closes the connection when connect got as far as its search. Any
     * error while closing is dropped, because the task reports the one that brought it here.
     */
    public void disconnectAfterError() {
        try {
            if (this.messages != null) disconnect();
        } catch (Exception ignored) {
        }
    }

    public Message[] getMessages() {
        return messages;
    }

    private String getTextFromMessage(Message message) throws MessagingException, IOException {
        // A plain-text message is returned whole, without the leading newline that the multipart
        // path adds.
        if (message.isMimeType("text/plain")) {
            return message.getContent().toString();
        }

        if (message.isMimeType("multipart/*")) {
            MimeMultipart mimeMultipart = (MimeMultipart) message.getContent();
            return getTextFromMimeMultipart(mimeMultipart);
        }

        // Any other single-part type, such as text/html, yields null.
        return null;
    }

    private String getTextFromMimeMultipart(MimeMultipart mimeMultipart)
            throws MessagingException, IOException {
        StringBuilder result = new StringBuilder();
        int count = mimeMultipart.getCount();
        for (int i = 0; i < count; i++) {
            BodyPart bodyPart = mimeMultipart.getBodyPart(i);
            if (bodyPart.isMimeType("text/plain")) {
                // Only the first text/plain part at this level is kept; for a
                // multipart/alternative with plain and HTML parts, the result is "\n" plus the
                // plain text.
                result.append("\n").append(bodyPart.getContent().toString());
                break;
            } else if (bodyPart.getContent() instanceof MimeMultipart){
                // Nested multiparts are searched recursively and their text is appended; the loop
                // then continues with later parts.
                result.append(getTextFromMimeMultipart((MimeMultipart)bodyPart.getContent()));
            }
        }

        // Blank or empty text is reported as null; otherwise the untrimmed text, leading newline
        // included, is returned.
        return result.toString().trim().isEmpty() ? null : result.toString();
    }
}
