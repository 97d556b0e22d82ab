import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/*
 * GameServer: a STAND-IN for the game's server, which is not part of this project and is not rebuilt here.
 * A small desktop program (the JDK's HTTP server, on 127.0.0.1 only) that answers the game's 19 requests
 * (POST <base>services/adapter/1036/<path>) from what it is sent and what it keeps in memory: accounts with
 * PINs and tokens, avatars, cafes with passcodes, members and scores, leaderboards summed from the reported
 * scores, trophy names. Nothing is written to disk; a restart forgets everything. Both bodies are in
 * ServerConnection's typed format, read and written with ServerConnection's own readValue/writeValue.
 *
 *    java -cp <the game's classes>:<this folder's classes> GameServer <port> [outofband]
 *
 * A phone verification prints the PIN here ("SMS to ..."), to be typed into the game ("ingame" mode); with
 * "outofband" the account counts as verified at once and the game fetches the PIN itself.
 */
public class GameServer implements HttpHandler {

   static final String PATH = "/services/adapter/1036/";
   // points a cafe needs for each level (GameMenu.upgradeCosts)
   static final int[] upgradeCosts = { 0, 28500, 48000, 60000, 120000 };
   static final int MAX_MEMBERS = 20;

   static class Account {
      int id, lastUcnt, cafeId, score;
      String name, token, pin, pendingPin;
      Hashtable props;                          // the avatar; null until one is created
      Hashtable inv = new Hashtable();          // trophy tag -> count
   }

   static class Cafe {
      int id, score, level = 1;
      String name, passcode;
      List<Account> members = new ArrayList<>();
   }

   private final HttpServer server;
   private final boolean outOfBand;
   private final List<Account> accounts = new ArrayList<>();
   private final List<Cafe> cafes = new ArrayList<>();
   // board name ("PT" this week, "LT" all time) -> account -> points
   private final Map<String, Map<Account, Integer>> boards = new HashMap<>();
   private long week = System.currentTimeMillis() / (7 * 86400000L);
   private final Random random = new Random();

   public GameServer(int port, boolean outOfBand) throws IOException {
      this.outOfBand = outOfBand;
      boards.put("PT", new HashMap<>());
      boards.put("LT", new HashMap<>());
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", this);
      server.start();
   }

   public int getPort() {
      return server.getAddress().getPort();
   }

   public void stop() {
      server.stop(0);
   }

   public static void main(String[] args) throws IOException {
      GameServer s = new GameServer(Integer.parseInt(args[0]), args.length > 1 && args[1].equals("outofband"));
      System.out.println("DCFish stand-in game server on http://127.0.0.1:" + s.getPort() + "/");
   }

   public void handle(HttpExchange exchange) throws IOException {
      byte[] body;
      String path = exchange.getRequestURI().getPath();
      try {
         if (!exchange.getRequestMethod().equals("POST") || !path.startsWith(PATH)) {
            body = "DCFish stand-in game server\n".getBytes("UTF-8");
         }
         else {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            if (in.readInt() != ServerConnection.MAGIC)
               throw new IOException("not a game request");
            Hashtable params = (Hashtable) ServerConnection.readValue(in);
            String endpoint = path.substring(PATH.length());
            System.out.println(endpoint + " cid=" + params.get("cid") + " did=" + params.get("did") + " aid="
                  + params.get("aid") + " ver=" + params.get("ver"));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(ServerConnection.MAGIC);
            ServerConnection.writeValue(out, answer(endpoint, params));
            body = buffer.toByteArray();
         }
      }
      catch (Exception e) {
         System.out.println(path + ": " + e);
         exchange.sendResponseHeaders(400, -1);
         exchange.close();
         return;
      }
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
   }

   synchronized Hashtable answer(String endpoint, Hashtable p) {
      if (endpoint.equals("reg/newAccount"))
         return register(p);
      if (endpoint.equals("account/login"))
         return login((String) p.get("un"), (String) p.get("pin"));
      if (endpoint.equals("cafe/getTrophyNames"))
         return trophies();
      Account a = null;
      for (Account b : accounts)
         if (b.token.equals(p.get("tok")))
            a = b;
      if (a == null)
         return reply(11, "Your session has ended, please sync again.");
      Cafe c = cafeOf(a);
      boolean withMembers = Boolean.TRUE.equals(p.get("ia"));
      switch (endpoint) {
      case "account/validateAccountWithPhoneNumber":
         a.pendingPin = String.valueOf(1000 + random.nextInt(9000));
         System.out.println("SMS to " + p.get("fph") + ": your DCFish PIN is " + a.pendingPin);
         if (outOfBand) {
            a.pin = a.pendingPin;
            a.pendingPin = null;
         }
         return reply(0, null, "vm", outOfBand ? "outofband" : "ingame");
      case "account/isAccountValidated":
         return reply(0, null, "val", Boolean.valueOf(a.pin != null), "pin", a.pin != null ? a.pin : "");
      case "avatar/createAvatar":
         Hashtable prof = (Hashtable) p.get("prof");
         a.props = new Hashtable((Hashtable) prof.get("props"));
         a.inv = new Hashtable();
         setCounts(a, (Vector) prof.get("inv"));
         return reply(0, null);
      case "avatar/updateAvatar":
      case "avatar/getAvatar":
         if (a.props == null)
            return reply(1950, "There is no avatar for this player yet.");
         if (endpoint.equals("avatar/getAvatar"))
            return reply(0, null, "prof", avatar(a));
         Hashtable change = (Hashtable) ((Hashtable) p.get("prof")).get("change");
         a.props.putAll((Hashtable) change.get("props"));
         setCounts(a, (Vector) change.get("inv"));
         return reply(0, null);
      case "stats/reportStats":
         return report(a, c, p);
      case "cafe/getCafe":
      case "cafe/getCafeAvatars":
         if (c == null)
            return reply(1208, "You are not in a cafe.");
         return cafeBlock(c, withMembers);
      case "cafe/createCafe":
         String name = p.get("name") == null ? "" : ((String) p.get("name")).trim();
         if (name.length() == 0)
            return reply(1200, "Please give your cafe a name.");
         if (name.length() > 24)
            return reply(1202, "That name is too long.");
         for (Cafe d : cafes)
            if (d.name.equalsIgnoreCase(name))
               return reply(1201, "There is already a cafe called " + d.name + ".");
         return cafeBlock(join(a, newCafe(name)), withMembers);
      case "cafe/joinCafe":
         String passcode = (String) p.get("passcode");
         Cafe found = null;
         for (Cafe d : cafes)
            if (passcode != null ? d.passcode.equalsIgnoreCase(passcode.trim())
                  : found == null && d != c && d.members.size() < MAX_MEMBERS)
               found = d;
         if (found == null && passcode != null)
            return reply(1204, "No cafe has the passcode " + passcode + ".");
         if (found != null && found != c && found.members.size() >= MAX_MEMBERS)
            return reply(1205, "That cafe is full.");
         return cafeBlock(join(a, found != null ? found : newCafe("Cafe " + (cafes.size() + 1))), withMembers);
      case "misc/getHotChocolate":
         Cafe hot = null;
         for (Cafe d : cafes)
            if (hot == null || d.score > hot.score)
               hot = d;
         if (hot == null)
            return reply(0, null);
         return reply(0, null, "hotc", "Hottest cafe: " + hot.name + " with " + hot.score + " points!", "hclabel",
               "Server", "hclink", "http://127.0.0.1:" + getPort() + "/");
      case "stats/getLeaderBoardList":
         Vector lb = new Vector();
         lb.addElement(map("nm", "PT", "tl", "This week", "gid", Integer.valueOf(1)));
         lb.addElement(map("nm", "LT", "tl", "All time", "gid", Integer.valueOf(1)));
         return reply(0, null, "lb", lb);
      case "stats/getLeaderBoard":
         Hashtable tables = new Hashtable();
         for (String board : ((String) p.get("table")).split(","))
            if (boards.containsKey(board))
               tables.put(board, leaderboard(boards.get(board), a, intOf(p, "maxtop"), intOf(p, "maxadj")));
         return reply(0, null, "tables", tables);
      default:
         return reply(1, "Unknown request " + endpoint);
      }
   }

   private Hashtable register(Hashtable p) {
      String asked = p.get("accountName") == null ? "" : ((String) p.get("accountName")).trim();
      String name = asked.length() > 0 ? asked : "Player" + (accounts.size() + 1);
      for (int n = 2; byName(name) != null; n++)
         name = (asked.length() > 0 ? asked : "Player") + n;
      Account a = new Account();
      a.id = accounts.size() + 1;
      a.name = name;
      a.token = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + "-" + a.id;
      accounts.add(a);
      Hashtable r = reply(0, null, "tok", a.token);
      if (!name.equals(p.get("accountName")))
         r.put("un", name);
      return r;
   }

   private Hashtable login(String name, String pin) {
      Account a = byName(name);
      if (a == null)
         return reply(100, "There is no player called " + name + ".");
      if (a.pendingPin != null && a.pendingPin.equals(pin)) {
         a.pin = a.pendingPin;
         a.pendingPin = null;
      }
      if (a.pin == null)
         return reply(101, "This player has no PIN yet.");
      if (!a.pin.equals(pin))
         return reply(102, "Wrong PIN.");
      return reply(0, null, "tok", a.token);
   }

   private Hashtable report(Account a, Cafe c, Hashtable p) {
      int ucnt = intOf(p, "ucnt");
      if (ucnt > 1 && ucnt == a.lastUcnt)
         return reply(0, null);                   // the same upload again: counted already
      if (ucnt > a.lastUcnt + 1)                  // an upload of this session never came: the session has ended
         return reply(11, "Your session has ended, please sync again.");
      a.lastUcnt = ucnt;
      int chips = intOf(p, "chips");
      a.score += chips;
      if (c != null && intOf(p, "cafeid") == c.id) {
         c.score += chips;
         while (c.level < 5 && c.score >= threshold(c.level))
            c.level++;
      }
      long now = System.currentTimeMillis() / (7 * 86400000L);
      if (now != week) {
         week = now;
         boards.get("PT").clear();
      }
      // data: board name -> {table: [ {column: Integer[]{points}} ]}; "@" keys are notes, not columns
      Hashtable data = (Hashtable) p.get("data");
      for (Enumeration e = data == null ? null : data.keys(); e != null && e.hasMoreElements();) {
         String board = (String) e.nextElement();
         Map<Account, Integer> scores = boards.get(board);
         Vector rows = (Vector) ((Hashtable) data.get(board)).get("table");
         for (int i = 0; scores != null && i < rows.size(); i++)
            for (Object column : ((Hashtable) rows.elementAt(i)).keySet())
               if (!((String) column).startsWith("@"))
                  scores.merge(a, ((Integer[]) ((Hashtable) rows.elementAt(i)).get(column))[0], Integer::sum);
      }
      return reply(0, null);
   }

   private Hashtable leaderboard(Map<Account, Integer> scores, Account me, int top, int around) {
      List<Account> order = new ArrayList<>(scores.keySet());
      order.sort((x, y) -> scores.get(y) - scores.get(x));
      int mine = order.indexOf(me);
      List<Integer> shown = new ArrayList<>();
      for (int i = 0; i < order.size(); i++)
         if (i < top || (mine >= 0 && Math.abs(i - mine) <= around))
            shown.add(i);
      Integer[] rank = new Integer[shown.size()], points = new Integer[shown.size()];
      String[] names = new String[shown.size()];
      for (int r = 0; r < shown.size(); r++) {
         rank[r] = shown.get(r) + 1;
         names[r] = order.get(shown.get(r)).name;
         points[r] = scores.get(order.get(shown.get(r)));
      }
      Vector columns = new Vector();
      columns.addElement(map("rank", rank));
      columns.addElement(map("name", names));
      columns.addElement(map("score", points));
      return map("cols", Integer.valueOf(3), "rows", Integer.valueOf(shown.size()), "table", columns);
   }

   private Hashtable trophies() {
      Object[][] list = { { 20400, "Big catch", "2" }, { 20401, "Lucky catch", "1" }, { 20402, "50,000 points", "0" },
            { 20203, "Regular guest", "3" }, { 20204, "Good friend", "4" } };
      Vector tro = new Vector();
      for (Object[] t : list)
         tro.addElement(map("tag", t[0], "name", t[1], "desc", t[2]));
      return reply(0, null, "tro", tro);
   }

   private Cafe newCafe(String name) {
      Cafe c = new Cafe();
      c.id = cafes.size() + 1;
      c.name = name;
      String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
      c.passcode = "";
      while (c.passcode.length() < 6)
         c.passcode += letters.charAt(random.nextInt(letters.length()));
      cafes.add(c);
      return c;
   }

   private Cafe join(Account a, Cafe c) {
      Cafe old = cafeOf(a);
      if (old != null)
         old.members.remove(a);
      c.members.add(a);
      a.cafeId = c.id;
      return c;
   }

   private Hashtable cafeBlock(Cafe c, boolean withMembers) {
      Hashtable r = reply(0, null, "cafeid", Integer.valueOf(c.id), "name", c.name, "passcode", c.passcode);
      r.put("pr", map("sc", Integer.valueOf(c.score), "le", Integer.valueOf(c.level), "nt",
            Integer.valueOf(threshold(Math.min(c.level, 4)))));
      if (withMembers) {
         Vector ava = new Vector();
         for (Account m : c.members)
            if (m.props != null && ava.size() < MAX_MEMBERS) {
               Hashtable h = avatar(m);
               h.put("name", m.name);
               ava.addElement(h);
            }
         r.put("ava", ava);
      }
      return r;
   }

   // {props: the avatar's props and its score "scr", inv: [{tag, used, count}]}
   private Hashtable avatar(Account a) {
      Hashtable props = new Hashtable(a.props);
      props.put("scr", Integer.valueOf(a.score));
      Vector inv = new Vector();
      for (Object tag : a.inv.keySet())
         inv.addElement(map("tag", tag, "used", Integer.valueOf(1), "count", a.inv.get(tag)));
      return map("props", props, "inv", inv);
   }

   private static void setCounts(Account a, Vector inv) {
      for (int i = 0; inv != null && i < inv.size(); i++) {
         Hashtable h = (Hashtable) inv.elementAt(i);
         a.inv.put(h.get("tag"), h.get("count"));
      }
   }

   // points at which a cafe of the given level reaches the next one
   static int threshold(int level) {
      int sum = 0;
      for (int i = 1; i <= level; i++)
         sum += upgradeCosts[i];
      return sum;
   }

   private Account byName(String name) {
      for (Account a : accounts)
         if (a.name.equalsIgnoreCase(name))
            return a;
      return null;
   }

   private Cafe cafeOf(Account a) {
      for (Cafe c : cafes)
         if (c.id == a.cafeId)
            return c;
      return null;
   }

   private static int intOf(Hashtable p, String key) {
      return p.get(key) instanceof Integer ? ((Integer) p.get(key)).intValue() : 0;
   }

   private static Hashtable map(Object... pairs) {
      Hashtable r = new Hashtable();
      for (int i = 0; i < pairs.length; i += 2)
         r.put(pairs[i], pairs[i + 1]);
      return r;
   }

   // an answer: retc (0 = done), msg (shown to the player as it is), then the key/value pairs
   private static Hashtable reply(int retc, String msg, Object... pairs) {
      Hashtable r = map(pairs);
      r.put("retc", Integer.valueOf(retc));
      if (msg != null)
         r.put("msg", msg);
      return r;
   }
}
