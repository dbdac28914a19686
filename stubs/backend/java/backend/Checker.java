package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static backend.Store.num;
import static backend.Store.str;

/**
 * Stand-in for the real backend, own code written from the app client's calls: checks a ticket or
 * a décimo against the result of its draw with the plain Spanish rules of each game. Prizes come
 * from the result's own table, "Premio" (and "PremioJocker"), listed in category order.
 *
 * The ticket's Premio array runs parallel to Apuesta, one {"Apuesta":{...}} per bet, with:
 * "1" one value per number of the bet, in the bet's order: 1 = drawn, 0 = not drawn;
 * "4" the same for the stars; "2" [1] = reintegro hit, [0] = missed; "5" [1] = clave hit, [0] = missed;
 * "3" [n] = Joker digits hit in order from the first or from the last one (0 = no Joker prize, 7 = all);
 * "9" one value per match: 1 = the result's sign is among the signs played, 0 = not;
 * "10" [p1, p2] the same for each team of the pleno al 15 (only in the bet that carries "10").
 */
public class Checker {

    static final List<String> EURO = Arrays.asList("52", "51", "50", "42", "41", "32", "40", "22", "31", "30", "12", "21", "20");
    static final List<String> GORDO = Arrays.asList("51", "50", "41", "40", "31", "30", "21", "20");
    static final int[][] SIGNS = {{0}, {1}, {2}, {1, 0}, {1, 2}, {0, 2}, {0, 1, 2}};
    static final int[][] PLENO = {{0}, {1}, {2}, {3}, {0, 1}, {0, 2}, {0, 3}, {1, 2}, {1, 3}, {2, 3},
            {0, 1, 2}, {0, 1, 3}, {0, 2, 3}, {1, 2, 3}, {0, 1, 2, 3}};

    /** {"Premiado": cents} for a décimo; {"Premiado": cents, "Premio": [...]} for a ticket. */
    static JsonObject check(JsonObject t, JsonObject r) {
        JsonObject out = new JsonObject();
        int game = num(t, "IDJuego");
        if (game == 1) {
            out.addProperty("Premiado", decimo(t, r));
            return out;
        }
        List<Integer> nums = new ArrayList<>();
        List<Integer> stars = new ArrayList<>();
        int[] signs = new int[14];
        int[] pleno = new int[2];
        int reintegro = -1, comp = -1, clave = -1;
        String joker = "", million = "";
        for (JsonElement e : r.getAsJsonArray("Combinacion")) {
            JsonObject c = e.getAsJsonObject();
            int v = num(c, "Valor");
            switch (num(c, "IDTipoNumero")) {
                case 1: nums.add(v); break;
                case 2: reintegro = v; break;
                case 3: joker = str(c, "Valor"); break;
                case 4: stars.add(v); break;
                case 5: clave = v; break;
                case 8: comp = v; break;
                case 9: signs[num(c, "Orden")] = v; break;
                case 10: pleno[num(c, "Orden")] = v; break;
                case 13: million = str(c, "Valor"); break;
            }
        }
        JsonArray table = r.getAsJsonArray("Premio");
        JsonObject first = t.getAsJsonArray("Apuesta").get(0).getAsJsonObject();
        JsonArray premio = new JsonArray();
        long total = 0;
        for (JsonElement e : t.getAsJsonArray("Apuesta")) {
            JsonObject bet = e.getAsJsonObject();
            JsonObject hit = new JsonObject();
            if (game == 6) {
                total += quiniela(bet, ints(first, "10"), signs, pleno, table, hit);
            } else {
                List<Integer> n = ints(bet, "1");
                hit.add("1", marks(n, nums));
                if (game == 3) {
                    List<Integer> s = ints(bet, "4");
                    hit.add("4", marks(s, stars));
                    for (List<Integer> c : combos(n, 5)) {
                        for (List<Integer> cs : combos(s, 2)) {
                            total += prize(table, EURO.indexOf(hits(c, nums) + "" + hits(cs, stars)));
                        }
                    }
                    if (bet.has("13") && bet.getAsJsonArray("13").contains(new JsonPrimitive(million))) total += prize(table, 13);
                } else if (game == 5) {
                    boolean k = ints(first, "5").get(0) == clave;
                    hit.add("5", one(k ? 1 : 0));
                    for (List<Integer> c : combos(n, 5)) {
                        int cat = GORDO.indexOf(hits(c, nums) + (k ? "1" : "0"));
                        total += prize(table, cat < 0 && k ? 8 : cat);
                    }
                } else {
                    boolean back = ints(bet, "2").get(0) == reintegro;
                    hit.add("2", one(back ? 1 : 0));
                    for (List<Integer> c : n.size() == 5 ? withOneMore(n) : combos(n, 6)) {
                        int h = hits(c, nums);
                        int cat = h == 6 ? 0 : h == 5 && c.contains(comp) ? 1 : h == 5 ? 2 : h == 4 ? 3 : h == 3 ? 4 : -1;
                        total += prize(table, cat) + (back ? prize(table, 5) : 0);
                    }
                    if (bet.has("3")) {
                        int d = jokerDigits(bet.getAsJsonArray("3").get(0).getAsString(), joker);
                        hit.add("3", one(d));
                        if (d > 0) total += prize(r.getAsJsonArray("PremioJocker"), 7 - d);
                    }
                }
            }
            JsonObject wrap = new JsonObject();
            wrap.add("Apuesta", hit);
            premio.add(wrap);
        }
        out.addProperty("Premiado", total);
        out.add("Premio", premio);
        return out;
    }

    static long quiniela(JsonObject bet, List<Integer> plenoBet, int[] signs, int[] pleno, JsonArray table, JsonObject hit) {
        List<Integer> s = ints(bet, "9");
        JsonArray marks = new JsonArray();
        long[] ways = new long[15];
        ways[0] = 1;
        for (int i = 0; i < 14; i++) {
            int[] opts = SIGNS[s.get(i)];
            int c = has(opts, signs[i]) ? 1 : 0;
            marks.add(c);
            long[] next = new long[15];
            for (int h = 0; h < 14; h++) {
                next[h + 1] += ways[h] * c;
                next[h] += ways[h] * (opts.length - c);
            }
            ways = next;
        }
        hit.add("9", marks);
        int[] o1 = PLENO[plenoBet.get(0)];
        int[] o2 = PLENO[plenoBet.get(1)];
        int both = has(o1, pleno[0]) && has(o2, pleno[1]) ? 1 : 0;
        if (bet.has("10")) {
            JsonArray p = new JsonArray();
            p.add(has(o1, pleno[0]) ? 1 : 0);
            p.add(has(o2, pleno[1]) ? 1 : 0);
            hit.add("10", p);
        }
        long options = o1.length * o2.length;
        long total = ways[14] * (both * prize(table, 0) + (options - both) * prize(table, 1));
        for (int h = 10; h < 14; h++) {
            total += ways[h] * options * prize(table, 15 - h);
        }
        return total;
    }

    /** The highest prize whose number the décimo ends with (first to third prize, terminations,
     *  reintegros), plus the special prize for the first prize's serie and fracción. */
    static long decimo(JsonObject d, JsonObject r) {
        String n = str(d, "Numero");
        String first = "";
        long best = 0, special = 0;
        for (JsonElement e : r.getAsJsonArray("Premio")) {
            JsonObject p = e.getAsJsonObject();
            String pn = str(p, "Numero");
            int type = num(p, "TipoPremio");
            while (type >= 2 && type <= 4 && pn.length() < 5) pn = "0" + pn;
            if (type == 2) first = pn;
            if (type != 1 && !pn.isEmpty() && n.endsWith(pn)) best = Math.max(best, p.get("Premio").getAsLong());
        }
        for (JsonElement e : r.getAsJsonArray("Premio")) {
            JsonObject p = e.getAsJsonObject();
            if (num(p, "TipoPremio") == 1 && n.equals(first) && str(p, "Serie").equals(str(d, "Serie"))
                    && str(p, "Fraccion").equals(str(d, "Fraccion"))) special = p.get("Premio").getAsLong();
        }
        return best + special;
    }

    static long prize(JsonArray table, int index) {
        return table == null || index < 0 || index >= table.size() ? 0 : table.get(index).getAsJsonObject().get("Premio").getAsLong();
    }

    static List<Integer> ints(JsonObject bet, String key) {
        List<Integer> list = new ArrayList<>();
        for (JsonElement e : bet.getAsJsonArray(key)) list.add(e.getAsInt());
        return list;
    }

    static JsonArray marks(List<Integer> played, List<Integer> drawn) {
        JsonArray arr = new JsonArray();
        for (Integer v : played) arr.add(drawn.contains(v) ? 1 : 0);
        return arr;
    }

    static JsonArray one(int v) {
        JsonArray arr = new JsonArray();
        arr.add(v);
        return arr;
    }

    static boolean has(int[] options, int v) {
        for (int o : options) if (o == v) return true;
        return false;
    }

    static int hits(List<Integer> bet, List<Integer> drawn) {
        int h = 0;
        for (Integer v : bet) if (drawn.contains(v)) h++;
        return h;
    }

    static List<List<Integer>> combos(List<Integer> n, int k) {
        List<List<Integer>> out = new ArrayList<>();
        if (k == 0 || n.size() <= k) {
            out.add(new ArrayList<>(n.subList(0, Math.min(k, n.size()))));
            return out;
        }
        for (List<Integer> c : combos(n.subList(1, n.size()), k - 1)) {
            c.add(0, n.get(0));
            out.add(c);
        }
        out.addAll(combos(n.subList(1, n.size()), k));
        return out;
    }

    static List<List<Integer>> withOneMore(List<Integer> n) {
        List<List<Integer>> out = new ArrayList<>();
        for (int x = 1; x <= 49; x++) {
            if (n.contains(x)) continue;
            List<Integer> c = new ArrayList<>(n);
            c.add(x);
            out.add(c);
        }
        return out;
    }

    static int jokerDigits(String played, String drawn) {
        int f = 0, l = 0, len = played.length();
        if (len != drawn.length()) return 0;
        while (f < len && played.charAt(f) == drawn.charAt(f)) f++;
        while (l < len && played.charAt(len - 1 - l) == drawn.charAt(len - 1 - l)) l++;
        return Math.max(f, l);
    }
}
