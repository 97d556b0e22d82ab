/*
 * Runs one HTTP request against an endpoint chosen by request type, showing a loading form while
 * it waits and an error dialog when it fails. The caller constructs it, calls prepare to open the
 * connection and seed the id and version parameters, may add more through putParam, then runs it
 * on a thread. run hands the parameters to a ServerConnection working on its own thread and polls
 * it for about 25 seconds. The status value routes paint, update and handleKey, and getResponse
 * returns data only after success. Failures also change shared link and session flags in DCFish.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public final class ServerRequest implements Runnable {

    public int requestType;
    public ServerConnection session;
    public boolean finished;
    public Form dialog;
    private Hashtable params;
    public static String baseUrl = null;
    private Thread worker;
    public HttpConnection connection = null;
    public DataOutputStream outputStream = null;
    public DataInputStream inputStream = null;
    public static Item spinner;
    /**
     * Progress code: 1 after construction, 2 while run works, 0 on success, 4 to 9 for the failure
     * kinds set in prepare and run; below 3 the loading form is drawn and gets input, otherwise
     * the error dialog does.
     */
    public int status;
    public int errorCode;
    private Form loadingForm;
    /**
     * Indexed by requestType, as is messageIds, so the two arrays must keep the same nineteen
     * entries in the same order.
     */
    private String[] endpoints = {
        "reg/newAccount",
        "account/login",
        "account/validateAccountWithPhoneNumber",
        "avatar/getAvatar",
        "cafe/joinCafe",
        "avatar/createAvatar",
        "cafe/getCafe",
        "cafe/getCafeAvatars",
        "avatar/updateAvatar",
        "stats/reportStats",
        "cafe/createCafe",
        "cafe/joinCafe",
        "misc/getHotChocolate",
        "cafe/getTrophyNames",
        "stats/getLeaderBoardList",
        "stats/getLeaderBoard",
        "account/login",
        "account/isAccountValidated",
        "avatar/getAvatar"
    };
    // Text ids of the loading message shown for each request type
    private int[] messageIds = {
        686,
        687,
        688,
        689,
        693,
        690,
        691,
        691,
        690,
        690,
        692,
        693,
        691,
        689,
        694,
        694,
        688,
        688,
        689
    };
    /**
     * Shared by all instances: the type of the last request whose prepare succeeded.
     */
    private static int lastRequestType = -1;

    public ServerRequest(int requestType) {
        this.requestType = requestType;
        this.connection = null;
        this.outputStream = new DataOutputStream(this.outputStream);
        this.inputStream = new DataInputStream(this.inputStream);
        this.errorCode = -1;
        this.finished = false;
        this.status = 1;
        // The base url is static, so it is built once from property 13 and reused by later
        // requests; if the property is missing it stays unset and the next request tries again.
        if (baseUrl == null || baseUrl.equals("")) {
            String serverUrl = Resources.getProperty(13);
            if (serverUrl != null) {
                // Server name: the last two host labels, upper-cased and without the port
                int p = serverUrl.lastIndexOf('.', serverUrl.lastIndexOf('.') - 1) + 1;
                ServerConnection.serverDomain = serverUrl.substring(p).toUpperCase();
                // For a.b.c:8080/ the dots give the substring B.C:8080/ and the cut at the colon
                // leaves B.C; a url with only one dot keeps the whole string.
                if (ServerConnection.serverDomain.indexOf(':') > -1) {
                    ServerConnection.serverDomain = ServerConnection.serverDomain.substring(0, ServerConnection.serverDomain.indexOf(':'));
                }
                baseUrl = serverUrl + "services/adapter/" + "1036" + "/";
            }
        }
    }

    /**
     * Must come before run, which uses the session and parameters built here. Returns 0 with the
     * loading form shown, or -1 with status 6 and an error dialog; a security refusal skips
     * setError, other failures call it.
     */
    public final int prepare() {
        String msg;
        Hashtable params;
        params = new Hashtable();

        try {
            this.connection = (HttpConnection) Connector.open(baseUrl + this.endpoints[this.requestType]);
            this.session = new ServerConnection(this.connection, this.outputStream, this.inputStream);
            params.put("cid", new Integer(ServerConnection.clientId));
            params.put("did", new Integer(ServerConnection.deviceId));
            params.put("aid", new Integer(ServerConnection.accountId));
            params.put("ver", GameMidlet.getInstance().getAppProperty("MIDlet-Version"));
            this.params = params;
            msg = Resources.getString(this.messageIds[this.requestType]);

            // A type 13 request that directly follows a type 0 request keeps showing the type 0
            // message.
            if (requestType == 13 && lastRequestType == 0) {
                msg = Resources.getString(this.messageIds[lastRequestType]);
            }

            showMessage(null, msg);
            lastRequestType = requestType;
            return 0;
        } catch (SecurityException secE) {
            setMessage(618, Resources.getString(619));
            this.status = 6;
        } catch (ConnectionNotFoundException connE) {
            setError();
            setMessage(618, Resources.getString(621));
            this.status = 6;
        } catch (Exception e) {
            setError();
            setMessage(618, Resources.getString(621));
            this.status = 6;
        }

        return -1;
    }

    /**
     * Only valid after a successful prepare, which creates the parameter table.
     */
    public final void putParam(String key, Object value) {
        this.params.put(key, value);
    }

    public final Hashtable getResponse() {
        if (this.status == 0 && this.finished) {
            return this.session.getResponse();
        }

        return null;
    }

    public final synchronized void run() {
        try {
            this.status = 2;
            DCFish.connectionIdle = false;

            if (this.params != null) {
                this.session.setParams(this.params);
            }

            this.worker = new Thread(this.session);
            this.worker.start();

            // This wait for the session to leave status 0 has no time limit.
            while (this.session.status == 0) {
                Thread.sleep(50L);
            }

            // Up to 25 one-second checks: a session reaching status 2 at 3.5 seconds into the loop
            // ends it on the fourth check, about 4 seconds in.
            for (int i = 0; i < 25; ++i) {
                Thread.sleep(1000L);

                if (DCFish.networkCancelled) {
                    setMessage(618, Resources.getString(417));
                    this.status = 9;
                    // The cancel flag is reset so it affects only this request; type 8 also marks
                    // the session invalid.
                    DCFish.networkCancelled = false;

                    if (this.requestType == 8) {
                        DCFish.sessionInvalid = true;
                    }

                    break;
                }

                if (this.session.status == 2 || this.session.status == 3) {
                    break;
                }
            }

            // Session status 3, a timeout or any status other than 2 ends here as status 5 with
            // the session aborted; a cancel already set status 9 and skips both branches.
            if (this.session.status != 2 && this.status != 9) {
                setError();
                setMessage(618, Resources.getString(621));
                this.status = 5;
                this.session.abort();
            } else if (this.status != 9) {
                Hashtable responses = this.session.getResponse();

                if (responses.size() <= 0) {
                    setError();
                    setMessage(618, Resources.getString(621));
                    this.status = 7;
                    this.session = null;
                } else if (responses.containsKey("retc")) {
                    this.errorCode = ((Integer) responses.get("retc")).intValue();

                    // A nonzero retc marks the session invalid and shows the server's msg text, or
                    // an empty message when none is sent.
                    if (this.errorCode != 0) {
                        DCFish.sessionInvalid = true;
                        String msgText = "";

                        if (responses.containsKey("msg")) {
                            msgText = msgText + (String) responses.get("msg");
                        }

                        setMessage(618, msgText);
                        this.status = 8;
                    }
                }
            }
        } catch (Exception e) {
            setError();
            setMessage(618, Resources.getString(621));
            this.status = 4;
        }

        // Status still 2 means no branch reported a failure; the first success also moves linkMode
        // from 0 to 2.
        if (this.status == 2) {
            this.status = 0;

            if (DCFish.linkMode == 0) {
                DCFish.linkMode = 2;
            }
        }

        // Set last, so a caller polling finished sees the final status.
        this.finished = true;
    }

    /**
     * Builds the error dialog that paint, update and handleKey use once status reaches 3 or more;
     * titleId -1 leaves it without a title.
     */
    public final void setMessage(int titleId, String msgText) {
        this.dialog = null;
        this.dialog = new Form();
        this.dialog.init(2, 2, 0);

        if (titleId != -1) {
            this.dialog.setTitle(Resources.getString(titleId), null, 1);
        }

        this.dialog.setText(0, 1, msgText, null, 0);
        this.dialog.setSize(GameMenu.panelWidth, GameMenu.panelHeight);
        this.dialog.setSoftKey(1, 0);
        this.dialog.setFont(GameMenu.smallFont);
        this.dialog.activate();
    }

    public static void setSpinner(Item sprite) {
        spinner = sprite;
    }

    /**
     * Builds the full-screen loading form; the spinner item is added only after setSpinner has
     * supplied one.
     */
    private void showMessage(String title, String text) {
        this.loadingForm = null;
        this.loadingForm = new Form();
        this.loadingForm.init(2, 2, 3);

        if (title != null && title != "") {
            this.loadingForm.setTitle(title, null, 1);
        }

        this.loadingForm.setFont(GameMenu.font);

        if (spinner != null) {
            this.loadingForm.setItem(0, 1, null, spinner, 0);
        }

        this.loadingForm.setText(1, 1, text, null, 0);
        this.loadingForm.setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        this.loadingForm.setSoftKey(11, 1);
        this.loadingForm.activate();
    }

    public final void paint(Graphics g) {
        if (this.status < 3) {
            this.loadingForm.paint(g, 0, 0);
        } else {
            // Centres the panel: a 240-pixel screen and a 200-pixel panel give x = 20.
            int x = (Resources.getScreenWidth() - GameMenu.panelWidth) / 2;
            int y = (Resources.getScreenHeight() - GameMenu.panelHeight) / 2;
            Rng.drawFrame(g, x, y, GameMenu.panelWidth, GameMenu.panelHeight, 0);
            Form.fillGradient(g, x, y, this.dialog.width, this.dialog.height, 10397814, 12632627, 4);
            this.dialog.paint(g, x, y);
        }
    }

    public final void update(int dt) {
        if (this.status < 3) {
            this.loadingForm.update(dt);
        } else {
            this.dialog.update(dt);
        }
    }

    public final void handleKey(int keyCode, int type) {
        if (this.status < 3) {
            this.loadingForm.handleKey(keyCode, type);
        } else {
            this.dialog.handleKey(keyCode, type);
        }
    }

    public final void setStatus(int status, int errorCode) {
        this.status = status;
        this.errorCode = errorCode;
    }

    /**
     * The first failure while linkMode is 0 sets it to 1; once linkMode is nonzero, later failures
     * mark the session invalid instead.
     */
    public static void setError() {
        if (DCFish.linkMode == 0) {
            DCFish.linkMode = 1;
            return;
        }

        DCFish.sessionInvalid = true;
    }
}
