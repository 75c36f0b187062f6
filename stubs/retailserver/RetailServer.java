// Stand-in for the retail server (not the real one): speaks ../shared/PROTOCOL.md over HTTP on
// 127.0.0.1 and by mail through GreenMail on 127.0.0.1:25 and :143, with the app's own Cypher
// classes. Start it alone with `mvn -q test-compile exec:exec`; the tests start it in-process.
package retailserver;

import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.Configuration.EmailConfiguration;
import com.galdarex.android.recargas.retail.Cypher.CypherNet;
import com.galdarex.android.recargas.retail.Cypher.CypherPHP;
import com.galdarex.android.recargas.retail.Util.StringUtil;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class RetailServer {

    public static final String SERVER_EMAIL = EmailConfiguration.SERVER_EMAIL[0];
    private static final String INSCRIPTION_KEY = DefaultConfiguration.DEFAULT_ENCRYPTION_KEY;

    public final RetailState state;
    public final GreenMail mail;
    private final HttpServer http;
    private final Set<String> answered = new HashSet<>();
    private final Thread mailReader;
    private volatile boolean running = true;

    public RetailServer(String seedFile, int port) throws Exception {
        state = new RetailState(new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/mail/listen/notificatios/apk", this::serve);
        state.url = "http://127.0.0.1:" + http.getAddress().getPort();

        mail = new GreenMail(ServerSetup.SMTP_IMAP);
        mail.start();
        mail.setUser(SERVER_EMAIL, SERVER_EMAIL, "server");
        for (RetailState.User user : state.users.values()) {
            mail.setUser(user.email, user.email, user.password);
        }
        http.start();
        mailReader = new Thread(this::readMail, "retail-mail");
        mailReader.setDaemon(true);
        mailReader.start();
    }

    public String url() {
        return state.url;
    }

    public void stop() throws InterruptedException {
        running = false;
        mailReader.join(2000);
        http.stop(0);
        mail.stop();
    }

    // ---- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String sender = form.get("sender");
            String key = keyFor(sender, form.get("token"), form.get("signature"));
            if (key == null) {
                status = 406;
                reply = "{}";
            } else if (exchange.getRequestURI().getPath().endsWith("/getcredit")) {
                RetailState.User user = state.users.get(sender);
                reply = new JSONObject().put("credit", user.credit).put("periodo", state.periodo).toString();
            } else {
                CypherPHP cypher = new CypherPHP();
                JSONObject answer = answer(state.users.get(sender), key, cypher.decrypt(form.get("subject"), key),
                        cypher.decrypt(form.get("body-plain"), key));
                reply = new JSONObject().put("body", cypher.encrypt(answer == null ? "{}" : answer.toString(), key)).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = "{}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The key whose signature of the token matches: the sender's, else the inscription key. */
    private String keyFor(String sender, String token, String signature) throws Exception {
        RetailState.User user = state.users.get(sender);
        if (user == null || token == null || signature == null) return null;
        for (String key : new String[]{user.key, INSCRIPTION_KEY}) {
            if (key != null && StringUtil.hmacSHA256(StringUtil.getKeyForInternet(key), token).equals(signature)) {
                return key;
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Runs the decrypted request "command:imei" with its body; the inscription uses its own key. */
    private JSONObject answer(RetailState.User user, String key, String subject, String body) throws Exception {
        String command = subject.substring(0, subject.indexOf(':'));
        if (command.equals("inscription")) {
            return state.inscription(user.email, new JSONObject(body));
        }
        if (!user.registered || !key.equals(user.key)) {
            throw new SecurityException("not registered: " + user.email);
        }
        return state.handle(command, user, body);
    }

    // ---- Mail

    private void readMail() {
        while (running) {
            try {
                for (MimeMessage message : mail.getReceivedMessages()) {
                    InternetAddress to = (InternetAddress) message.getRecipients(Message.RecipientType.TO)[0];
                    if (to.getAddress().equals(SERVER_EMAIL) && answered.add(message.getMessageID())) {
                        answerMail(message);
                    }
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void answerMail(MimeMessage message) throws Exception {
        String from = ((InternetAddress) message.getFrom()[0]).getAddress();
        RetailState.User user = state.users.get(from);
        if (user == null) return;
        CypherPHP cypher = new CypherPHP();
        String body = message.getContent().toString();
        for (String key : new String[]{user.key, INSCRIPTION_KEY}) {
            String subject = key == null ? null : cypher.decrypt(message.getSubject(), key);
            if (subject == null) continue;
            String command = subject.substring(0, subject.indexOf(':'));
            JSONObject answer = answer(user, key, subject, cypher.decrypt(body, key));
            String tag = command.equals("inscription") ? EmailConfiguration.UPDATE_INSCRIPTION_SUBJECT
                    : command.equals("update") || command.equals("recharge") ? EmailConfiguration.UPDATE_STATE_SUBJECT
                    : command.equals("update_tree") ? EmailConfiguration.UPDATE_TREE_SUBJECT : command;
            // By mail a recharge is answered only when it asks for states
            if (answer != null && !(command.equals("recharge") && !answer.has("recharges"))) {
                deliver(user.email, new CypherNet().encrypt(tag, key).trim(), cypher.encrypt(answer.toString(), key));
            }
            return;
        }
    }

    private void deliver(String to, String subject, String body) throws Exception {
        MimeMessage reply = new MimeMessage(Session.getInstance(new java.util.Properties()));
        reply.setFrom(new InternetAddress(SERVER_EMAIL));
        reply.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        reply.setSubject(subject);
        reply.setText(body);
        GreenMailUser user = mail.getManagers().getUserManager().getUser(to);
        user.deliver(reply);
    }

    public static void main(String[] args) throws Exception {
        RetailServer server = new RetailServer(args.length > 0 ? args[0] : "stubs/seed.json",
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Retail server stand-in at " + server.url() + ", mail on 127.0.0.1:25 and :143");
        Thread.currentThread().join();
    }
}
