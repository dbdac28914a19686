package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the real backend, own code written from the app client's calls: the in-memory
 * state (accounts, sessions, balances, tickets, décimos, subscriptions, promo codes) and the seed
 * data read from the data file.
 */
public class Store {

    static class Err extends RuntimeException {
        final int code;
        final JsonElement data;

        Err(int code, String message, JsonElement data) {
            super(message);
            this.code = code;
            this.data = data;
        }

        Err(int code, String message) {
            this(code, message, new JsonObject());
        }
    }

    static final Comparator<String> NUMERIC = new Comparator<String>() {
        @Override
        public int compare(String x, String y) {
            return Integer.parseInt(x) - Integer.parseInt(y);
        }
    };
    static final String[] PROFILE = {"Email", "Telefono", "Nombre", "Apellidos", "DNI", "Nacimiento", "Direccion",
            "Poblacion", "Provincia", "CodigoPostal", "Pais"};
    static final String[] NOTIF = {"NotifCompra", "NotifDevolucion", "NotifPremio", "NotifValidacion", "NotifBote"};

    final File file;
    long loaded;
    JsonObject data;
    final List<JsonObject> accounts = new ArrayList<>();
    final List<JsonObject> tickets = new ArrayList<>();
    final List<JsonObject> movements = new ArrayList<>();
    final List<JsonObject> subscriptions = new ArrayList<>();
    final Map<String, JsonObject> sessions = new HashMap<>();
    final Map<String, Integer> sold = new HashMap<>();
    final Random random = new Random();
    int nextId = 1;

    Store(File file) throws Exception {
        this.file = file;
        reload();
        for (JsonElement e : data.getAsJsonArray("cuentas")) {
            JsonObject a = newAccount(str(e.getAsJsonObject(), "Email"), str(e.getAsJsonObject(), "Contrasena"));
            for (String k : PROFILE) {
                a.addProperty(k, str(e.getAsJsonObject(), k));
            }
            a.addProperty("TokenBancario", num(e.getAsJsonObject(), "TokenBancario"));
        }
    }

    void reload() throws Exception {
        long modified = file.lastModified();
        if (modified != loaded) {
            data = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            loaded = modified;
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String k) {
        try {
            return o.get(k).getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            o.add(k, src.get(k));
        }
        return o;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }

    static JsonObject ok(JsonElement response) {
        return obj("code", 200, "message", "OK", "response", response);
    }

    static JsonObject page(List<JsonObject> all, Map<String, String> q) {
        int p = q.containsKey("p") ? Integer.parseInt(q.get("p")) : 0;
        JsonArray arr = new JsonArray();
        for (int i = p * 20; i < all.size() && i < p * 20 + 20; i++) {
            arr.add(all.get(i));
        }
        JsonObject env = ok(arr);
        env.addProperty("count", all.size());
        return env;
    }

    static int raffleId(int game, LocalDate date) {
        return game * 100000000 + date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
    }

    static LocalDate raffleDate(int id) {
        int d = id % 100000000;
        return LocalDate.of(d / 10000, d / 100 % 100, d % 100);
    }

    static boolean drawDay(JsonObject s, LocalDate date) {
        for (JsonElement d : s.getAsJsonArray("dias")) {
            if (d.getAsInt() == date.getDayOfWeek().getValue()) return true;
        }
        return false;
    }

    JsonObject schedule(int game, LocalDate date) {
        JsonObject first = null;
        for (JsonElement e : data.getAsJsonArray("sorteos")) {
            JsonObject s = e.getAsJsonObject();
            if (num(s, "IDJuego") != game) continue;
            if (first == null) first = s;
            if (drawDay(s, date)) return s;
        }
        if (first == null) throw new Err(404, "Sorteo no encontrado");
        return first;
    }

    JsonArray raffles() {
        JsonArray list = new JsonArray();
        LocalDateTime now = LocalDateTime.now();
        for (int i = 0; i < 14; i++) {
            LocalDate date = now.toLocalDate().plusDays(i);
            for (JsonElement e : data.getAsJsonArray("sorteos")) {
                JsonObject s = e.getAsJsonObject();
                // "cerrado": 1 lists the draw although its sales have closed, as when they close while it is on screen.
                if (!drawDay(s, date) || num(s, "cerrado") == 0 && date.atTime(LocalTime.parse(str(s, "cierre"))).isBefore(now)) continue;
                list.add(obj("Nombre", str(s, "Nombre"), "Destacar_sorteo", num(s, "Destacar_sorteo"),
                        "IDSorteo", raffleId(num(s, "IDJuego"), date), "IDJuego", num(s, "IDJuego"),
                        "Premio_bote", str(s, "Premio_bote"), "Celebracion", date + " " + str(s, "hora"),
                        "Cierre", date + " " + str(s, "cierre"), "Destacar_bote", num(s, "Destacar_bote")));
            }
        }
        return list;
    }

    JsonObject result(int raffleId) {
        for (JsonElement e : data.getAsJsonArray("resultados")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            if (num(r, "IDJuego") == raffleId / 100000000 && str(r, "Celebracion").startsWith(raffleDate(raffleId).toString())) {
                r.addProperty("IDSorteo", raffleId);
                if (num(r, "IDJuego") == 6 && !r.has("Partido")) r.add("Partido", data.get("partidos"));
                return r;
            }
        }
        return null;
    }

    JsonObject results(Map<String, String> q) {
        if (q.containsKey("IDSorteo")) {
            JsonObject r = result(Integer.parseInt(q.get("IDSorteo")));
            if (r == null) throw new Err(404, "Resultado no encontrado");
            return ok(r);
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("resultados")) {
            JsonObject r = e.getAsJsonObject();
            list.add(obj("IDSorteo", raffleId(num(r, "IDJuego"), LocalDate.parse(str(r, "Celebracion").substring(0, 10))),
                    "IDJuego", num(r, "IDJuego"), "Celebracion", str(r, "Celebracion"), "Combinacion", r.get("Combinacion")));
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return str(b, "Celebracion").compareTo(str(a, "Celebracion"));
            }
        });
        JsonArray arr = new JsonArray();
        for (JsonObject r : list) arr.add(r);
        return ok(arr);
    }

    JsonObject config() {
        return ok(obj("Juego", data.get("Juego")));
    }

    JsonObject matches() {
        return ok(data.get("partidos"));
    }

    JsonObject newAccount(String email, String password) {
        int id = nextId++;
        JsonObject a = obj("IDCliente", id, "Contrasena", password, "Total", 0, "TokenBancario", 0, "TokenPW", "",
                "Codigo", "AMIGO" + id, "Fin", LocalDate.now().plusDays(num(data.getAsJsonObject("promo"), "dias")),
                "Usados", 0, "YaUso", 0, "Eliminado", 0, "fb", "");
        for (String k : PROFILE) a.addProperty(k, "");
        for (String k : NOTIF) a.addProperty(k, 3);
        a.addProperty("Email", email);
        accounts.add(a);
        if (num(data, "initialBalance") > 0) move(a, 1, "", 0, num(data, "initialBalance"));
        return a;
    }

    JsonObject byEmail(String email) {
        for (JsonObject a : accounts) {
            if (!email.isEmpty() && str(a, "Email").equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    JsonObject session(String token) {
        return sessions.get(token);
    }

    void move(JsonObject a, int tipo, String game, int id, long amount) {
        a.addProperty("Total", a.get("Total").getAsLong() + amount);
        String ref = id == 0 ? "" : "" + id;
        movements.add(obj("IDMonedero", nextId++, "cuenta", num(a, "IDCliente"), "IDJuego", game, "Tipo", tipo,
                "Importe", amount, "Fecha", LocalDate.now(), "IDBoleto", game.equals("1") ? "" : ref,
                "IDDecimo", game.equals("1") ? ref : ""));
    }

    void charge(JsonObject a, long amount) {
        if (amount > a.get("Total").getAsLong()) {
            throw new Err(402, "Saldo insuficiente", obj("Total", a.get("Total")));
        }
    }

    static int mandatory(JsonObject a) {
        return str(a, "Telefono").isEmpty() || str(a, "Nacimiento").isEmpty() ? 0 : 1;
    }

    JsonObject status(JsonObject a, int version) {
        settle(a);
        return obj("Total", a.get("Total"), "Obligatorios", mandatory(a), "TokenBancario", a.get("TokenBancario"),
                "Actualizar", version < num(data, "version") ? 1 : 0);
    }

    JsonObject open(JsonObject a, JsonObject b) {
        if (!str(b, "TokenPW").isEmpty()) a.addProperty("TokenPW", str(b, "TokenPW"));
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, a);
        JsonObject r = status(a, num(b, "version") == 0 ? num(data, "version") : num(b, "version"));
        r.addProperty("Token", token);
        return ok(r);
    }

    JsonObject login(JsonObject b) {
        JsonObject a = byEmail(str(b, "login"));
        if (a == null || num(a, "Eliminado") == 1 || !str(a, "Contrasena").equals(str(b, "pwd"))) {
            throw new Err(401, "Usuario o contraseña incorrectos");
        }
        return open(a, b);
    }

    JsonObject loginFB(JsonObject b) {
        String token = str(b, "token");
        if (token.isEmpty()) throw new Err(403, "No se ha podido validar la cuenta de Facebook");
        for (JsonObject a : accounts) {
            if (str(a, "fb").equals(token) && num(a, "Eliminado") == 0) return open(a, b);
        }
        JsonObject a = newAccount("", "");
        a.addProperty("fb", token);
        return open(a, b);
    }

    JsonObject logout(String token) {
        sessions.remove(token);
        return ok(new JsonObject());
    }

    JsonObject resetPassword(JsonObject b) {
        if (byEmail(str(b, "login")) == null) throw new Err(404, "No existe ninguna cuenta con ese email");
        return ok(new JsonObject());
    }

    JsonObject newClient(JsonObject b) {
        String email = str(b, "Email").trim();
        JsonObject old = byEmail(email);
        if (email.isEmpty() || str(b, "Contrasena").isEmpty()) throw new Err(400, "Faltan el email o la contraseña");
        if (old != null && num(old, "Eliminado") == 1) throw new Err(422, "La cuenta está desactivada");
        if (old != null) throw new Err(409, "Ya existe una cuenta con este email");
        JsonObject friend = null;
        if (!str(b, "Codigo").isEmpty()) {
            friend = promoOwner(str(b, "Codigo"));
            if (friend == null) throw new Err(412, "Código no válido");
        }
        JsonObject a = newAccount(email, str(b, "Contrasena"));
        if (friend != null) redeem(a, friend);
        return ok(obj("IDCliente", a.get("IDCliente")));
    }

    JsonObject userData(JsonObject a) {
        JsonObject r = pick(a, PROFILE);
        for (String k : NOTIF) r.add(k, a.get(k));
        r.add("IDCliente", a.get("IDCliente"));
        r.add("Total", a.get("Total"));
        r.add("TokenBancario", a.get("TokenBancario"));
        return ok(r);
    }

    JsonObject setUserData(JsonObject a, JsonObject b) {
        for (String k : b.keySet()) {
            String v = str(b, k);
            if (k.equals("Email") && byEmail(v) != null && byEmail(v) != a) {
                throw new Err(409, "Ya existe una cuenta con este email");
            }
            if (k.equals("Nacimiento") && v.matches("\\d\\d/\\d\\d/\\d{4}")) {
                v = v.substring(6) + "-" + v.substring(3, 5) + "-" + v.substring(0, 2);
            }
            if (Arrays.asList(NOTIF).contains(k)) a.addProperty(k, num(b, k));
            else if (Arrays.asList(PROFILE).contains(k) || k.equals("Contrasena") || k.equals("TokenPW")) a.addProperty(k, v);
        }
        return ok(obj("Obligatorios", mandatory(a)));
    }

    JsonObject deleteAccount(JsonObject a) {
        a.addProperty("Eliminado", 1);
        sessions.values().removeAll(Collections.singleton(a));
        return ok(new JsonObject());
    }

    JsonObject promoOwner(String code) {
        for (JsonObject o : accounts) {
            if (str(o, "Codigo").equalsIgnoreCase(code.trim()) && num(o, "Eliminado") == 0
                    && !LocalDate.parse(str(o, "Fin")).isBefore(LocalDate.now())
                    && num(o, "Usados") < num(data.getAsJsonObject("promo"), "Cantidad")) return o;
        }
        return null;
    }

    void redeem(JsonObject a, JsonObject friend) {
        int amount = num(data.getAsJsonObject("promo"), "Importe");
        move(a, 7, "", 0, amount);
        move(friend, 7, "", 0, amount);
        friend.addProperty("Usados", num(friend, "Usados") + 1);
        a.addProperty("YaUso", 1);
    }

    JsonObject promo(JsonObject a) {
        JsonObject r = pick(a, "Codigo", "Fin", "Usados", "YaUso");
        r.add("Cantidad", data.getAsJsonObject("promo").get("Cantidad"));
        r.add("Importe", data.getAsJsonObject("promo").get("Importe"));
        return ok(r);
    }

    JsonObject redeemCode(JsonObject a, JsonObject b) {
        if (str(a, "Codigo").equalsIgnoreCase(str(b, "Codigo").trim())) throw new Err(403, "No puedes canjear tu propio código");
        JsonObject friend = promoOwner(str(b, "Codigo"));
        if (friend == null) throw new Err(410, "El código ya no es válido");
        if (num(a, "YaUso") == 1) throw new Err(409, "Ya has canjeado un código");
        redeem(a, friend);
        return ok(obj("Total", a.get("Total"), "Amigo", str(friend, "Email"), "Importe", num(data.getAsJsonObject("promo"), "Importe")));
    }

    JsonObject movements(JsonObject a, Map<String, String> q) {
        List<String> types = Arrays.asList(q.getOrDefault("Tipo", "1,2,3,4,5,6,7").split(","));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : movements) {
            if (num(m, "cuenta") == num(a, "IDCliente") && types.contains(str(m, "Tipo"))) {
                list.add(0, pick(m, "IDMonedero", "IDJuego", "Tipo", "Importe", "Fecha", "IDBoleto", "IDDecimo"));
            }
        }
        return page(list, q);
    }

    JsonObject transfer(JsonObject a, JsonObject b) {
        int amount = num(b, "Importe");
        if (amount <= 0 || str(b, "Cuenta").trim().isEmpty()) throw new Err(422, "Datos de la retirada no válidos");
        if (!ccc(str(b, "Cuenta"))) throw new Err(422, "La cuenta bancaria no es válida");
        if (amount > a.get("Total").getAsLong()) throw new Err(402, "No tienes saldo suficiente para esta retirada", obj("Total", a.get("Total")));
        move(a, 3, "", 0, -amount);
        return ok(obj("importe", a.get("Total")));
    }

    /** A Spanish account number (CCC): bank and branch, two control digits, account; each control digit by weights mod 11. */
    static boolean ccc(String n) {
        return n.matches("\\d{20}") && control("00" + n.substring(0, 8)) == n.charAt(8) - '0' && control(n.substring(10)) == n.charAt(9) - '0';
    }

    static int control(String digits) {
        int[] weights = {1, 2, 4, 8, 5, 10, 9, 7, 3, 6};
        int sum = 0;
        for (int i = 0; i < 10; i++) sum += (digits.charAt(i) - '0') * weights[i];
        int d = 11 - sum % 11;
        return d == 11 ? 0 : d == 10 ? 1 : d;
    }

    JsonObject deleteBankToken(JsonObject a) {
        a.addProperty("TokenBancario", 0);
        return ok(new JsonObject());
    }

    JsonObject own(JsonObject a, List<JsonObject> list, String idKey, int id) {
        for (JsonObject t : list) {
            if (num(t, idKey) == id && num(t, "cuenta") == num(a, "IDCliente")) return t;
        }
        throw new Err(404, "No encontrado");
    }

    /** Pays out, once, the prize of each paid ticket or décimo whose draw has a result. */
    void settle(JsonObject a) {
        for (JsonObject t : tickets) {
            if (num(t, "cuenta") != num(a, "IDCliente") || num(t, "Pagado") != 1 || t.has("Cobrado")) continue;
            JsonObject r = result(num(t, "IDSorteo"));
            if (r == null) continue;
            t.addProperty("Cobrado", 1);
            long prize = Checker.check(t, r).get("Premiado").getAsLong();
            if (prize > 0) move(a, 6, str(t, "IDJuego"), num(t, "ID"), prize);
        }
    }

    /** The ticket as stored plus Comprobado, Validado ("0" while a paid one awaits its result, "" unpaid),
     *  Premiado and Premio, computed against the result. */
    JsonObject checked(JsonObject t) {
        JsonObject r = num(t, "Pagado") == 1 ? result(num(t, "IDSorteo")) : null;
        JsonObject c = t.deepCopy();
        c.remove("cuenta");
        c.remove("Cobrado");
        c.addProperty("Comprobado", r == null ? 0 : 1);
        c.addProperty("Validado", r != null ? "1" : num(t, "Pagado") == 1 ? "0" : "");
        c.addProperty("Premiado", "");
        JsonArray premio = new JsonArray();
        for (JsonElement e : t.getAsJsonArray("Apuesta")) premio.add(obj("Apuesta", new JsonObject()));
        c.add("Premio", premio);
        if (r != null) {
            JsonObject k = Checker.check(t, r);
            c.add("Premiado", k.get("Premiado"));
            if (k.has("Premio")) c.add("Premio", k.get("Premio"));
        }
        return c;
    }

    JsonObject tickets(JsonObject a, Map<String, String> q) {
        if (q.containsKey("IDBoleto")) {
            JsonObject c = checked(own(a, tickets, "ID", Integer.parseInt(q.get("IDBoleto"))));
            c.add("IDBoleto", c.get("ID"));
            JsonArray bets = new JsonArray();
            for (JsonElement e : c.getAsJsonArray("Apuesta")) bets.add(obj("Apuesta", e));
            c.add("Apuesta", bets);
            if (num(c, "IDJuego") == 6) c.add("Partido", data.get("partidos"));
            return ok(c);
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : tickets) {
            if (num(t, "cuenta") != num(a, "IDCliente") || q.containsKey("IDJuego") && !str(t, "IDJuego").equals(q.get("IDJuego"))) continue;
            JsonObject c = checked(t);
            if (!q.containsKey("Premiado") || num(c, "Premiado") > 0) {
                list.add(0, pick(c, "IDSorteo", "IDJuego", "IDAbono", "Eliminado", "ID", "Estado", "Pagado", "Comprobado",
                        "Celebracion", "Importe", "Validado", "Premiado"));
            }
        }
        return page(list, q);
    }

    static JsonArray values(JsonElement e) {
        if (e.isJsonArray()) return e.getAsJsonArray();
        JsonArray arr = new JsonArray();
        if (e.isJsonObject()) {
            List<String> keys = new ArrayList<>(e.getAsJsonObject().keySet());
            Collections.sort(keys, NUMERIC);
            for (String k : keys) arr.add(e.getAsJsonObject().get(k));
        } else {
            arr.add(e);
        }
        return arr;
    }

    JsonObject sendTicket(JsonObject a, JsonObject b) {
        int game = num(b, "IDJuego");
        int amount = num(b, "Importe");
        boolean pay = num(b, "Pagado") == 1;
        JsonArray dates = b.getAsJsonArray("Fecha");
        JsonArray sent = b.getAsJsonArray("Apuesta");
        if (game < 2 || game > 6 || dates == null || dates.size() == 0 || sent == null || sent.size() == 0) {
            throw new Err(422, "El boleto no está completo");
        }
        if (pay) charge(a, (long) amount * dates.size());
        int multiple = 0;
        for (JsonElement d : dates) {
            LocalDate date = LocalDate.parse(d.getAsString().substring(0, 10));
            int id = nextId++;
            Random r = new Random(id);
            String letters = "" + (char) ('A' + r.nextInt(26)) + (char) ('A' + r.nextInt(26)) + (char) ('A' + r.nextInt(26));
            int code = 10000 + r.nextInt(89000);
            JsonArray bets = new JsonArray();
            for (int i = 0; i < sent.size(); i++) {
                JsonObject bet = new JsonObject();
                for (Map.Entry<String, JsonElement> e : sent.get(i).getAsJsonObject().entrySet()) {
                    bet.add(e.getKey(), values(e.getValue()));
                    if (e.getKey().matches("6|7|11|12")) multiple = 1;
                }
                if (game == 2 || game == 4) bet.add("2", values(new JsonPrimitive(id % 10)));
                if (game == 2 && i == 0 && num(b, "Jocker") == 1) bet.add("3", values(new JsonPrimitive(String.format("%07d", r.nextInt(10000000)))));
                if (game == 3) bet.add("13", values(new JsonPrimitive(letters + (code + i))));
                bets.add(bet);
            }
            String when = date + " " + str(schedule(game, date), "hora");
            JsonObject t = obj("ID", id, "cuenta", num(a, "IDCliente"), "IDJuego", game, "IDSorteo", raffleId(game, date),
                    "Celebracion", when, "Importe", amount, "Pagado", pay ? 1 : 0, "Estado", 1, "IDAbono", 0, "Eliminado", 0,
                    "Jocker", num(b, "Jocker"), "Lluvia", 0, "Multiple", multiple, "Apuesta", bets);
            if (game == 3) t.addProperty("FechaMillon", when);
            tickets.add(t);
            if (pay) move(a, 5, "" + game, id, -amount);
        }
        return ok(obj("Pagado", pay ? 1 : 0, "Total", a.get("Total")));
    }

    JsonObject payTicket(JsonObject a, JsonObject b) {
        JsonObject t = own(a, tickets, "ID", num(b, "IDBoleto"));
        if (num(t, "Pagado") == 1) throw new Err(409, "El boleto ya está pagado");
        charge(a, num(t, "Importe"));
        t.addProperty("Pagado", 1);
        move(a, 5, str(t, "IDJuego"), num(t, "ID"), -num(t, "Importe"));
        return ok(obj("Total", a.get("Total")));
    }

    int stock(int raffle, JsonObject d) {
        return num(d, "cantidad") - sold.getOrDefault(raffle + "/" + str(d, "numero"), 0);
    }

    JsonObject decimos(JsonObject a, Map<String, String> q) {
        if (q.containsKey("IDDecimo")) {
            JsonObject c = checked(own(a, tickets, "ID", Integer.parseInt(q.get("IDDecimo"))));
            c.add("IDDecimo", c.get("ID"));
            c.add("Precio", c.get("Importe"));
            c.addProperty("Sorteo", str(schedule(1, raffleDate(num(c, "IDSorteo"))), "Nombre"));
            return ok(c);
        }
        int raffle = Integer.parseInt(q.getOrDefault("IDSorteo", "0"));
        if (raffle / 100000000 != 1) throw new Err(404, "Sorteo no encontrado");
        for (String filter : Arrays.asList("Termina", "Comienza", "Contiene")) {
            if ("".equals(q.get(filter))) throw new Err(400, "Filtro sin número");
        }
        int least = q.containsKey("iguales") ? Integer.parseInt(q.get("aleatorio")) : 1;
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("decimos")) {
            JsonObject d = e.getAsJsonObject();
            String n = str(d, "numero");
            if (stock(raffle, d) >= least && n.endsWith(q.getOrDefault("Termina", "")) && n.startsWith(q.getOrDefault("Comienza", ""))
                    && n.contains(q.getOrDefault("Contiene", ""))) {
                list.add(obj("numero", n, "cantidad", stock(raffle, d), "Comentarios", str(d, "Comentarios")));
            }
        }
        if (q.containsKey("aleatorio")) {
            Collections.shuffle(list, random);
            list = list.subList(0, Math.min(list.size(), q.containsKey("iguales") ? 1 : Integer.parseInt(q.get("aleatorio"))));
        }
        JsonObject env = page(list, q.containsKey("aleatorio") ? new HashMap<>() : q);
        env.add("response", obj("precio", num(schedule(1, raffleDate(raffle)), "Precio"), "decimos", env.get("response")));
        return env;
    }

    JsonObject buyDecimos(JsonObject a, JsonObject b) {
        long total = 0;
        for (JsonElement e : b.getAsJsonArray("decimos")) {
            JsonObject o = e.getAsJsonObject();
            int raffle = num(o, "IDSorteo");
            JsonObject found = null;
            for (JsonElement d : data.getAsJsonArray("decimos")) {
                if (str(d.getAsJsonObject(), "numero").equals(str(o, "Numero"))) found = d.getAsJsonObject();
            }
            if (raffle / 100000000 != 1 || found == null || stock(raffle, found) < num(o, "Cantidad")) {
                throw new Err(409, "No quedan suficientes décimos del número " + str(o, "Numero"));
            }
            total += (long) num(o, "Cantidad") * num(schedule(1, raffleDate(raffle)), "Precio");
        }
        charge(a, total);
        for (JsonElement e : b.getAsJsonArray("decimos")) {
            JsonObject o = e.getAsJsonObject();
            int raffle = num(o, "IDSorteo");
            LocalDate date = raffleDate(raffle);
            int price = num(schedule(1, date), "Precio");
            for (int i = 0; i < num(o, "Cantidad"); i++) {
                int id = nextId++;
                tickets.add(obj("ID", id, "cuenta", num(a, "IDCliente"), "IDJuego", 1, "IDSorteo", raffle, "Numero", str(o, "Numero"),
                        "Serie", 1 + random.nextInt(10), "Fraccion", 1 + random.nextInt(10),
                        "Celebracion", date + " " + str(schedule(1, date), "hora"), "Importe", price, "Pagado", 1, "Estado", 1,
                        "IDAbono", 0, "Eliminado", 0, "Apuesta", new JsonArray()));
                sold.put(raffle + "/" + str(o, "Numero"), sold.getOrDefault(raffle + "/" + str(o, "Numero"), 0) + 1);
                move(a, 5, "1", id, -price);
            }
        }
        return ok(obj("Total", a.get("Total")));
    }

    JsonObject subscriptions(JsonObject a, Map<String, String> q) {
        if (q.containsKey("IDAbono")) {
            return ok(pick(own(a, subscriptions, "IDAbono", Integer.parseInt(q.get("IDAbono"))),
                    "Nombre", "IDAbono", "IDJuego", "DiaAlerta", "Importe", "Estado", "Jocker", "Combinacion"));
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : subscriptions) {
            if (num(s, "cuenta") == num(a, "IDCliente")) list.add(0, pick(s, "Nombre", "IDAbono", "IDJuego", "Importe", "Estado", "DiaAlerta"));
        }
        return page(list, q);
    }

    JsonObject createSubscription(JsonObject a, JsonObject b) {
        if (b.getAsJsonArray("Combinacion") == null || b.getAsJsonArray("Combinacion").size() == 0) {
            throw new Err(422, "El abono no tiene apuestas");
        }
        subscriptions.add(obj("IDAbono", nextId++, "cuenta", num(a, "IDCliente"), "Nombre", str(b, "Nombre"), "IDJuego", num(b, "IDJuego"),
                "Importe", num(b, "Importe"), "DiaAlerta", str(b, "DiaAlerta"), "Estado", 1, "Jocker", num(b, "Jocker"),
                "Combinacion", b.get("Combinacion")));
        return ok(obj("Total", a.get("Total")));
    }

    JsonObject editSubscription(JsonObject a, JsonObject b) {
        JsonObject s = own(a, subscriptions, "IDAbono", num(b, "IDAbono"));
        s.addProperty("Nombre", str(b, "Nombre"));
        s.addProperty("DiaAlerta", str(b, "DiaAlerta"));
        s.addProperty("Estado", num(b, "Estado"));
        return ok(obj("Estado", s.get("Estado")));
    }

    JsonObject deleteSubscription(JsonObject a, Map<String, String> q) {
        subscriptions.remove(own(a, subscriptions, "IDAbono", Integer.parseInt(q.getOrDefault("IDAbono", "0"))));
        return ok(new JsonObject());
    }
}
