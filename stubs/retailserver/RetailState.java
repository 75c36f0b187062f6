// Stand-in for the retail server's own data and rules (not the real server): users and recharges
// kept in memory from stubs/seed.json and changed by the app's requests, as ../shared/PROTOCOL.md
// reads them from the app's classes.
package retailserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RetailState {

    public static class User {
        public String email, password, name, phone, cost, code, key, responsable;
        public double credit;
        public boolean enabled = true, allowed = true, registered;
    }

    public static class Recharge {
        public int id, amount;
        public String seller, client, number, state, message;
        public Date solicited, processed;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Recharge> recharges = new ArrayList<>();
    public JSONObject rates;
    public String periodo;
    String url;

    public RetailState(JSONObject seed) throws JSONException {
        rates = seed.getJSONObject("rates");
        periodo = seed.getString("periodo");
        JSONArray list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            User user = new User();
            user.email = u.getString("email");
            user.password = u.getString("password");
            user.name = u.getString("name");
            user.phone = u.getString("phone");
            user.code = u.getString("code");
            user.credit = u.getDouble("credit");
            user.cost = u.getString("cost");
            user.responsable = u.isNull("responsable") ? null : u.getString("responsable");
            users.put(user.email, user);
        }
    }

    /** The inscription: the code must be the one set for that e-mail; a new key is issued. */
    synchronized JSONObject inscription(String email, JSONObject body) throws JSONException {
        User user = users.get(email);
        JSONObject reply = new JSONObject();
        if (user == null || user.code == null || !user.code.equals(body.optString("code"))) {
            return reply.put("error", "El código de inscripción no es válido para " + email);
        }
        user.key = newKey();
        user.registered = true;
        int count = 0;
        for (Recharge r : recharges) {
            if (r.seller.equals(email)) count = Math.max(count, r.id);
        }
        reply.put("credit", user.credit).put("text", user.key).put("count_recharge", count).put("url_server", url);
        return putRates(reply);
    }

    /** Every command but the inscription; null where the protocol gives no reply. */
    synchronized JSONObject handle(String command, User sender, String body) throws JSONException {
        switch (command) {
            case "recharge": {
                JSONObject json = new JSONObject(body);
                JSONArray list = json.getJSONArray("recharges");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject r = list.getJSONObject(i);
                    Recharge recharge = new Recharge();
                    recharge.id = r.getInt("id");
                    recharge.seller = sender.email;
                    recharge.client = r.getString("client");
                    recharge.number = r.getString("number");
                    recharge.amount = r.getInt("amount");
                    recharge.state = "Processing";
                    recharge.message = "En proceso";
                    recharge.solicited = new Date();
                    recharges.add(recharge);
                }
                // States asked with the recharges are a state request: these are charged too
                return json.has("need_update") ? update(sender, json.getJSONArray("need_update"))
                        : new JSONObject().put("message", "Recargas recibidas");
            }
            case "update":
                return update(sender, new JSONArray(body));
            case "search_f":
                return search(sender, new JSONObject(body));
            case "cancel_r": {
                JSONObject json = new JSONObject(body);
                Recharge r = find(sender.email, json.getInt("recharge_id"));
                if (r == null || !r.state.equals("Processing")) {
                    return error("La recarga no puede ser cancelada");
                }
                r.state = "Canceled";
                r.message = "Cancelada por el vendedor";
                r.processed = new Date();
                return new JSONObject().put("recharge", recharge(r));
            }
            case "update_tree": {
                JSONArray list = new JSONArray();
                for (User u : users.values()) {
                    if (u == sender || isBelow(sender, u)) {
                        list.put(new JSONObject().put("mail", u.email).put("name", u.name).put("credit", u.credit)
                                .put("cost", u.cost).put("phone", u.phone).put("enabled", u.enabled)
                                .put("responsable", u == sender || u.responsable == null ? JSONObject.NULL : u.responsable));
                    }
                }
                return new JSONObject().put("users", list);
            }
            case "create_u": {
                JSONObject json = new JSONObject(body);
                JSONObject u = json.getJSONObject("user");
                User parent = users.get(json.getString("responsable"));
                if (parent == null || (parent != sender && !isBelow(sender, parent))) {
                    return error("El responsable no pertenece a su árbol");
                }
                if (users.containsKey(u.getString("email"))) {
                    return error("Ya existe el usuario " + u.getString("email"));
                }
                User user = new User();
                user.email = u.getString("email");
                user.name = u.getString("name");
                user.password = u.getString("passw");
                user.phone = u.getString("phone");
                user.credit = u.getDouble("credit");
                user.cost = u.getString("cost");
                user.code = u.getString("code");
                user.responsable = parent.email;
                users.put(user.email, user);
                return message("El usuario " + user.name + " fue creado");
            }
            case "edit_u": {
                JSONObject u = new JSONObject(body).getJSONObject("user");
                User user = below(sender, u.getString("email"));
                if (user == null) return notBelow();
                String newEmail = u.getString("new_email");
                if (!newEmail.equals(user.email)) {
                    if (users.containsKey(newEmail)) return error("Ya existe el usuario " + newEmail);
                    users.remove(user.email);
                    for (User child : users.values()) {
                        if (user.email.equals(child.responsable)) child.responsable = newEmail;
                    }
                    user.email = newEmail;
                    users.put(newEmail, user);
                }
                user.name = u.getString("name");
                user.phone = u.getString("phone");
                user.cost = u.getString("cost");
                if (u.has("passw")) user.password = u.getString("passw");
                return message("El usuario " + user.name + " fue editado");
            }
            default:
                return userCommand(command, sender, new JSONObject(body));
        }
    }

    private JSONObject userCommand(String command, User sender, JSONObject json) throws JSONException {
        User user = below(sender, json.getString("user"));
        if (user == null) return notBelow();
        switch (command) {
            case "restart_u":
                user.code = json.getString("code");
                user.key = null;
                user.registered = false;
                return message("El usuario " + user.name + " fue reiniciado");
            case "activate_u":
                user.enabled = json.getString("action").equals("activate");
                return message("El usuario " + user.name + (user.enabled ? " fue habilitado" : " fue deshabilitado"));
            case "assign_cr":
                user.credit += json.getDouble("credit");
                return message(String.format(Locale.ENGLISH, "El saldo de %s es ahora %.2f", user.name, user.credit));
            case "re_inscript":
                return message("La inscripción fue reenviada a " + user.email);
            case "update_c":
                user.code = json.getString("code");
                return message("El código de " + user.name + " fue actualizado");
            case "activate_cr":
                user.allowed = json.getString("action").equals("activate");
                return message(user.name + (user.allowed ? " puede recargar" : " no puede recargar"));
            case "credit_0":
                user.credit = 0;
                return message("El saldo de " + user.name + " es ahora 0");
            case "cr_tree": {
                double credit = json.getDouble("credit");
                int count = 0;
                for (User u : users.values()) {
                    if (u == user || isBelow(user, u)) {
                        u.credit += credit;
                        count++;
                    }
                }
                return message(String.format(Locale.ENGLISH, "Se asignaron %.2f a %d usuario(s) del árbol de %s", credit, count, user.name));
            }
            case "resume_r":
                return resume(user, json.getString("start_date"), json.getString("end_date"));
            default:
                return error("Petición desconocida: " + command);
        }
    }

    /** Pending recharges of the seller are charged and completed, or failed; then the asked states. */
    private JSONObject update(User sender, JSONArray asked) throws JSONException {
        for (Recharge r : recharges) {
            if (r.seller.equals(sender.email) && r.state.equals("Processing")) {
                r.processed = new Date();
                if (!sender.allowed) {
                    r.state = "Failed";
                    r.message = "No está autorizado a recargar";
                } else if (sender.credit < r.amount) {
                    r.state = "Failed";
                    r.message = "Crédito insuficiente";
                } else {
                    sender.credit -= r.amount;
                    r.state = "Completed";
                    r.message = "Recarga completada";
                }
            }
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            Recharge r = find(sender.email, asked.getJSONObject(i).getInt("id"));
            if (r != null) list.put(recharge(r));
        }
        JSONObject reply = new JSONObject().put("credit", sender.credit).put("url_server", url).put("recharges", list);
        return putRates(reply);
    }

    private JSONObject search(User sender, JSONObject json) throws JSONException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String from = json.getString("date");
        String phone = json.getString("phone");
        JSONArray results = new JSONArray();
        for (Recharge r : recharges) {
            User seller = users.get(r.seller);
            if ((seller == sender || isBelow(sender, seller)) && r.number.contains(phone)
                    && day.format(r.solicited).compareTo(from) >= 0) {
                results.put(new JSONObject().put("name", r.client).put("phone", r.number).put("seller", r.seller)
                        .put("solicited_date", time.format(r.solicited))
                        .put("processed_date", time.format(r.processed != null ? r.processed : r.solicited))
                        .put("mount", r.amount).put("state", r.state).put("mensaje", r.message));
            }
        }
        return new JSONObject().put("results", results);
    }

    /** Completed recharges in the range, for the user and for each user right below it. */
    private JSONObject resume(User user, String start, String end) throws JSONException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            day.parse(start);
            day.parse(end);
        } catch (ParseException e) {
            return error("Fechas no válidas");
        }
        StringBuilder text = new StringBuilder(summary(user, start, end, day));
        JSONArray hijos = new JSONArray();
        for (User child : users.values()) {
            if (user.email.equals(child.responsable)) {
                String line = summary(child, start, end, day);
                text.append("\n").append(line);
                hijos.put(new JSONObject().put("mail", child.email).put("resumen", line));
            }
        }
        return new JSONObject().put("message", text.toString()).put("hijos", hijos);
    }

    private String summary(User user, String start, String end, SimpleDateFormat day) {
        int count = 0, total = 0;
        for (Recharge r : recharges) {
            String when = day.format(r.solicited);
            if (r.seller.equals(user.email) && r.state.equals("Completed") && when.compareTo(start) >= 0 && when.compareTo(end) <= 0) {
                count++;
                total += r.amount;
            }
        }
        return user.name + ": " + count + " recargas, $" + total;
    }

    public Recharge find(String seller, int id) {
        for (Recharge r : recharges) {
            if (r.seller.equals(seller) && r.id == id) return r;
        }
        return null;
    }

    /** True when user hangs, at any depth, below ancestor. */
    boolean isBelow(User ancestor, User user) {
        for (User u = user; u != null && u.responsable != null; ) {
            if (u.responsable.equals(ancestor.email)) return true;
            u = users.get(u.responsable);
        }
        return false;
    }

    private User below(User sender, String email) {
        User user = users.get(email);
        return user != null && isBelow(sender, user) ? user : null;
    }

    private JSONObject recharge(Recharge r) throws JSONException {
        return new JSONObject().put("id", r.id).put("state", r.state).put("mensaje", r.message);
    }

    private JSONObject putRates(JSONObject reply) throws JSONException {
        for (String name : new String[]{"rate_10", "rate_15", "rate_20", "rate_30", "rate_40", "rate_50"}) {
            reply.put(name, rates.getDouble(name));
        }
        return reply;
    }

    private static JSONObject message(String text) throws JSONException {
        return new JSONObject().put("message", text);
    }

    private static JSONObject error(String text) throws JSONException {
        return new JSONObject().put("have_errors", true).put("message", text);
    }

    private static JSONObject notBelow() throws JSONException {
        return error("El usuario no pertenece a su árbol");
    }

    private static String newKey() {
        final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) key.append(chars.charAt(random.nextInt(chars.length())));
        return key.toString();
    }
}
