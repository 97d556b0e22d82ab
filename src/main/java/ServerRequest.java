import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    public static Item backgroundImage;
    public int state;
    public int resultCode;
    private Form loadingForm;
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
    private int[] endpointIds = {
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
    private static int lastRequestType = -1;

    public ServerRequest(int requestType) {
        this.requestType = requestType;
        this.connection = null;
        this.outputStream = new DataOutputStream(this.outputStream);
        this.inputStream = new DataInputStream(this.inputStream);
        this.resultCode = -1;
        this.finished = false;
        this.state = 1;
        if (baseUrl == null || baseUrl.equals("")) {
            String applatformUrl = Resources.getSetting(13);
            if (applatformUrl != null) {
                // Server name: the last two host labels, upper-cased and without the port
                int p = applatformUrl.lastIndexOf('.', applatformUrl.lastIndexOf('.') - 1) + 1;
                ServerConnection.serverDomain = applatformUrl.substring(p).toUpperCase();
                if (ServerConnection.serverDomain.indexOf(':') > -1) {
                    ServerConnection.serverDomain = ServerConnection.serverDomain.substring(0, ServerConnection.serverDomain.indexOf(':'));
                }
                baseUrl = applatformUrl + "services/adapter/" + "1036" + "/";
            }
        }
    }

    public final int connect() {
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
            msg = Resources.getString(this.endpointIds[this.requestType]);

            if (requestType == 13 && lastRequestType == 0) {
                msg = Resources.getString(this.endpointIds[lastRequestType]);
            }

            showMessage(null, msg);
            lastRequestType = requestType;
            return 0;
        } catch (SecurityException secE) {
            showError(618, Resources.getString(619));
            this.state = 6;
        } catch (ConnectionNotFoundException connE) {
            setError();
            this.state = 6;
            showError(618, Resources.getString(621));
        } catch (Exception e) {
            setError();
            this.state = 6;
            showError(618, Resources.getString(621));
        }

        return -1;
    }

    public final void putParam(String key, Object value) {
        this.params.put(key, value);
    }

    public final Hashtable getResult() {
        if (this.state == 0 && this.finished) {
            return this.session.getResponse();
        }

        return null;
    }

    public final synchronized void run() {
        try {
            this.state = 2;
            DCFish.connectionIdle = false;

            if (this.params != null) {
                this.session.setParams(this.params);
            }

            this.worker = new Thread(this.session);
            this.worker.start();

            while (this.session.status == 0) {
                Thread.sleep(50L);
            }

            for (int i = 0; i < 25; ++i) {
                Thread.sleep(1000L);

                if (DCFish.cancelRequested) {
                    this.state = 9;
                    showError(618, Resources.getString(417));
                    DCFish.cancelRequested = false;

                    if (this.requestType == 8) {
                        DCFish.networkError = true;
                    }

                    break;
                }

                if (this.session.status == 2 || this.session.status == 3) {
                    break;
                }
            }

            if (this.session.status != 2 && this.state != 9) {
                setError();
                this.state = 5;
                this.session.abort();
                showError(618, Resources.getString(621));
            } else if (this.state != 9) {
                Hashtable responses = this.session.getResponse();

                if (responses.size() <= 0) {
                    setError();
                    this.state = 7;
                    showError(618, Resources.getString(621));
                    this.session = null;
                } else if (responses.containsKey("retc")) {
                    this.resultCode = ((Integer) responses.get("retc")).intValue();

                    if (this.resultCode != 0) {
                        this.state = 8;
                        DCFish.networkError = true;
                        String msgText = "";

                        if (responses.containsKey("msg")) {
                            msgText = msgText + (String) responses.get("msg");
                        }

                        showError(618, msgText);
                    }
                }
            }
        } catch (Exception e) {
            setError();
            this.state = 4;
            showError(618, Resources.getString(621));
        }

        if (this.state == 2) {
            this.state = 0;

            if (DCFish.connectionState == 0) {
                DCFish.connectionState = 2;
            }
        }

        this.finished = true;
    }

    public final void showError(int titleId, String msgText) {
        this.dialog = null;
        this.dialog = new Form();
        this.dialog.configure(2, 2, 0);

        if (titleId != -1) {
            this.dialog.setTitle(Resources.getString(titleId), (Image) null, 1);
        }

        this.dialog.addCell(0, 1, msgText, (Image[]) null, 0);
        this.dialog.setSize(GameMenu.panelWidth, GameMenu.panelHeight);
        this.dialog.setStyle(1, 0);
        this.dialog.setListener(GameMenu.listener);
        this.dialog.build();
    }

    public static void setBackground(Item image) {
        backgroundImage = image;
    }

    private void showMessage(String title, String text) {
        this.loadingForm = null;
        this.loadingForm = new Form();
        this.loadingForm.configure(2, 2, 3);

        if (title != null && title != "") {
            this.loadingForm.setTitle(title, (Image) null, 1);
        }

        this.loadingForm.setFont(GameMenu.font);

        if (backgroundImage != null) {
            this.loadingForm.addItemCell(0, 1, null, backgroundImage, 0);
        }

        this.loadingForm.addCell(1, 1, text, (Image[]) null, 0);
        this.loadingForm.setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        this.loadingForm.setStyle(11, 1);
        this.loadingForm.build();
    }

    public final void paint(Graphics g) {
        if (this.state < 3) {
            this.loadingForm.paint(g, 0, 0);
        } else {
            int x = (Resources.getScreenWidth() - GameMenu.panelWidth) / 2;
            int y = (Resources.getScreenHeight() - GameMenu.panelHeight) / 2;
            Rng.fillPanel(g, x, y, GameMenu.panelWidth, GameMenu.panelHeight, 0);
            Form.drawFrame(g, x, y, this.dialog.width, this.dialog.height, 10397814, 12632627, 4);
            this.dialog.paint(g, x, y);
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.state < 3) {
            this.loadingForm.keyPressed(keyCode);
        } else {
            this.dialog.keyPressed(keyCode);
        }
    }

    public final void pointerPressed(int x, int y) {
        if (this.state < 3) {
            this.loadingForm.pointerPressed(x, y);
        } else {
            this.dialog.pointerPressed(x, y);
        }
    }

    public final void setState(int state, int value) {
        this.state = state;
        this.resultCode = value;
    }

    public static void setError() {
        if (DCFish.connectionState == 0) {
            DCFish.connectionState = 1;
            return;
        }

        DCFish.networkError = true;
    }
}
