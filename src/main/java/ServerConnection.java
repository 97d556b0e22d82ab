/*
 * Sends one request over an HttpConnection and reads back a typed reply. run() writes the MAGIC
 * int and the params table into an in-memory buffer, POSTs it as an octet stream, and on HTTP 200
 * with a matching leading int decodes one value as the response table. writeValue and readValue
 * are recursive mirrors of the same tag format, so tables and vectors may nest inside each other.
 * The volatile status lets another thread poll progress while run() works, and run() always
 * finishes through abort(), which closes the connection. setParams has to be called before run()
 * for its table to be sent.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/*
 * ServerConnection: the HTTP session under ServerRequest: one POST of the request's params to the request's URL,
 * and the answer read back.
 * Both bodies are the int MAGIC and one typed value: a byte tag, then the payload (java.io.Data* form).
 *    0 null, 1 Boolean, 4 Integer, 6 String, 8 Integer[], 10 Hashtable (n, then n key/value pairs),
 *    11 Vector (n values), 12 String[] (n, then per element: present flag and the text)
 * The stand-in server in stubs/server uses the same writeValue/readValue.
 */
public final class ServerConnection implements Runnable {

    public static final int MAGIC = 0x44434631;
    public static String serverDomain;
    // "cid": the adapter id of the request URL
    public static int clientId = 1036;
    public static int deviceId;
    public static int accountId;
    public static String language = "en";
    public static String country = "US";
    // 0 not started, 1 running, 2 answered, 3 failed
    public volatile int status;
    private HttpConnection connection;
    private Hashtable params = new Hashtable();
    /**
     * Holds an empty table until a reply is decoded, so callers that read it after a failure get
     * no entries.
     */
    private Hashtable response = new Hashtable();

    public ServerConnection(HttpConnection connection, DataOutputStream outputStream, DataInputStream inputStream) {
        this.connection = connection;
    }

    public final void setParams(Hashtable params) {
        this.params = params;
    }

    public final Hashtable getResponse() {
        return this.response;
    }

    public final void run() {
        this.status = 1;

        try {
            // The body is built completely in memory first, so it reaches the connection in a
            // single write.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeInt(MAGIC);
            writeValue(out, this.params);
            this.connection.setRequestMethod(HttpConnection.POST);
            this.connection.setRequestProperty("Content-Type", "application/octet-stream");
            DataOutputStream request = this.connection.openDataOutputStream();
            request.write(body.toByteArray());
            request.close();

            // A non-200 code, or a leading int other than MAGIC, leaves status at 1, which abort()
            // then turns into 3.
            if (this.connection.getResponseCode() == HttpConnection.HTTP_OK) {
                DataInputStream in = this.connection.openDataInputStream();

                try {
                    if (in.readInt() == MAGIC) {
                        // A reply whose top value is not a Hashtable throws here; the catch below
                        // swallows it and the request ends as failed.
                        this.response = (Hashtable) readValue(in);
                        this.status = 2;
                    }
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
        }

        // Reached after success and failure alike; abort() keeps status 2 and closes the
        // connection in both cases.
        abort();
    }

    public final void abort() {
        if (this.status != 2) {
            this.status = 3;
        }

        try {
            this.connection.close();
        } catch (Exception e) {
        }
    }

    /**
     * Tags must match the cases in writeValue and readValue; -1 marks a type with no wire form,
     * which makes writeValue throw.
     */
    public static byte typeOf(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value instanceof Integer) {
            return 4;
        } else if (value instanceof String) {
            return 6;
        } else if (value instanceof Integer[]) {
            return 8;
        } else if (value instanceof Hashtable) {
            return 10;
        } else if (value instanceof Vector) {
            return 11;
        } else if (value instanceof String[]) {
            return 12;
        }

        return -1;
    }

    // Notes the type of a table column beside it, under "@" + the column name
    public static void annotate(String column, Object values, Hashtable row) {
        // For example, column "score" with an Integer value stores "@score" mapped to 4; a null
        // value stores 0.
        row.put("@" + column, new Integer(typeOf(values)));
    }

    public static void writeValue(DataOutputStream out, Object value) throws IOException {
        byte type = typeOf(value);
        out.writeByte(type);

        switch (type) {
        case 0:
            break;
        case 1:
            out.writeBoolean(((Boolean) value).booleanValue());
            break;
        case 4:
            out.writeInt(((Integer) value).intValue());
            break;
        case 6:
            out.writeUTF((String) value);
            break;
        case 8:
            Integer[] numbers = (Integer[]) value;
            out.writeInt(numbers.length);

            for (int i = 0; i < numbers.length; ++i) {
                out.writeInt(numbers[i].intValue());
            }

            break;
        case 10:
            Hashtable table = (Hashtable) value;
            out.writeInt(table.size());

            // The pairs are written in the table's enumeration order, so readers must not rely on
            // any order.
            for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                writeValue(out, key);
                writeValue(out, table.get(key));
            }

            break;
        case 11:
            Vector list = (Vector) value;
            out.writeInt(list.size());

            for (int i = 0; i < list.size(); ++i) {
                writeValue(out, list.elementAt(i));
            }

            break;
        case 12:
            String[] texts = (String[]) value;
            out.writeInt(texts.length);

            for (int i = 0; i < texts.length; ++i) {
                // The presence flag lets null elements survive the trip: {"a", null} is written as
                // count 2, true, "a", false.
                out.writeBoolean(texts[i] != null);

                if (texts[i] != null) {
                    out.writeUTF(texts[i]);
                }
            }

            break;
        default:
            throw new IOException("no wire type for " + value.getClass().getName());
        }
    }

    public static Object readValue(DataInputStream in) throws IOException {
        int count;

        // The tag byte chooses the case, and every case consumes exactly what the matching
        // writeValue case wrote.
        switch (in.readByte()) {
        case 0:
            return null;
        case 1:
            return in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
        case 4:
            return new Integer(in.readInt());
        case 6:
            return in.readUTF();
        case 8:
            Integer[] numbers = new Integer[in.readInt()];

            for (int i = 0; i < numbers.length; ++i) {
                numbers[i] = new Integer(in.readInt());
            }

            return numbers;
        case 10:
            Hashtable table = new Hashtable();
            count = in.readInt();

            for (int i = 0; i < count; ++i) {
                Object key = readValue(in);
                Object value = readValue(in);

                // A Hashtable cannot hold null, so a pair with a null key or value is dropped and
                // the table may come back with fewer than count entries.
                if (key != null && value != null) {
                    table.put(key, value);
                }
            }

            return table;
        case 11:
            Vector list = new Vector();
            count = in.readInt();

            for (int i = 0; i < count; ++i) {
                // Unlike tables, vectors keep null elements, so the list always has count entries.
                list.addElement(readValue(in));
            }

            return list;
        case 12:
            String[] texts = new String[in.readInt()];

            for (int i = 0; i < texts.length; ++i) {
                texts[i] = in.readBoolean() ? in.readUTF() : null;
            }

            return texts;
        default:
            throw new IOException("unknown wire type");
        }
    }
}
