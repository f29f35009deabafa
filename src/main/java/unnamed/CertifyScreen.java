/*
 * Runs a certification request and then a resource download as a state machine. tick, called
 * repeatedly, acts on the volatile state, while each network round runs on a new thread through
 * run and the HTTP client, and readFrom and onError move the state on. loadMode picks the phase: 1
 * posts the body from writeTo to defaultUrl, and Integer.MAX_VALUE fetches each entry of
 * resourceNames in turn by GET. Progress is kept in two record stores, one for the version and
 * counters and one for the downloaded bytes, so a later run can reuse them. When both phases are
 * done, control passes to returnScreen.
 */
package unnamed;

import gmode.framework.GmApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class CertifyScreen extends Scene implements Persistable, Runnable {

    private final Scene returnScreen;
    private CatalogFrame catalog;
    private final boolean needsCertify;
    private final String defaultUrl;
    private final String authCode;
    private final String authToken;
    private final String appId;
    private final String encoding;
    private final String gameId;
    private final String deviceId;
    private final int appMode;
    /**
     * Starts as the value passed in and may be replaced in state 2 by a saved one. It is sent by
     * writeTo and written back by saveVersion.
     */
    private int version;
    private int flagB;
    /**
     * counterA and counterB are loaded from the version record and replaced by a type 2 response
     * record. Both are sent in each request and saved again after success.
     */
    private int counterA;
    private int counterB;
    private final String[] resourceNames;
    /**
     * Counts the resources already downloaded, and is also the index of the next URL that getUrl
     * returns.
     */
    private int resourceIndex;
    /**
     * Running total of body bytes received over all resources, stored in the record header.
     */
    private int resourceBytes;
    private final HttpClient httpClient;
    /**
     * Either 1 for the certification POST or Integer.MAX_VALUE for the resource GETs. run, getUrl,
     * getRequestMethod, readFrom and onError all branch on it.
     */
    private int loadMode;
    /**
     * Counts the failed attempts of the current request. The third failure sets state 9.
     */
    private int retryCount;
    private int spinnerFrame = 0;
    private MessageBox progressView;
    /**
     * Volatile because the network thread writes it in run, readFrom and onError, while tick and
     * paint read it.
     */
    private volatile int state;
    /**
     * Holds a six-byte header followed by every resource body downloaded so far, the same layout
     * that is saved as the resource record.
     */
    public final ByteArrayOutputStream resourceBuffer;
    private byte[] readBuffer;

    public CertifyScreen(GmApplication gmApplication, Scene returnScreen,
        boolean needsCertify, String defaultUrl, String authCode,
        String authToken, String appId, String encoding, String gameId,
        String deviceId, int version, int flagB, int appMode,
        String[] resourceUrls) {
        super(gmApplication);
        this.httpClient = new HttpClient();
        // Both buffers start at 102400 bytes. The read buffer caps a single read, while the output
        // stream grows as needed.
        this.resourceBuffer = new ByteArrayOutputStream(102400);
        this.readBuffer = new byte[102400];
        this.returnScreen = returnScreen;
        this.needsCertify = needsCertify;
        this.defaultUrl = defaultUrl;
        this.authCode = authCode;
        this.authToken = authToken;
        this.appId = appId;
        this.encoding = encoding;
        this.gameId = gameId;
        this.deviceId = deviceId;
        this.version = version;
        this.flagB = flagB;
        this.appMode = appMode;
        // A null list becomes empty, so the download phase finds the index equal to the length and
        // goes straight to state 11.
        this.resourceNames = resourceUrls != null ? resourceUrls : new String[0];
        this.initProgress(this.getScreenWidth(), this.getScreenHeight());
        // State 1 builds the catalog on the first tick.
        this.state = 1;
    }

    private void initProgress(final int width, final int height) {
        this.progressView = new MessageBox(width, height, "\u8a8d\u8a3c\u51e6\u7406\u4e2d", "(C)G-mode");
        this.progressView.setViewSize(this.getScreenWidth(), this.getScreenHeight());
    }

    public final void update() {
        super.app.setScene(this);
        this.showDialog(null, null);
    }

    public final void tick() {
        try {
            switch (this.state) {
            case 1: {
                // The catalog frame is placed as a 240 by 240 area centred on the screen. For
                // example, a 240-wide screen gives x = 0.
                final int x = (this.getScreenWidth() - 240) / 2;
                this.catalog = new CatalogFrame(x, (this.getScreenHeight() - 240) / 2, this.getScreenWidth(), this.getScreenHeight());
                this.catalog.initialize();
                this.state = 2;
                break;
            }
            case 2: {
                if (!this.needsCertify) {
                    this.state = 12;
                    break;
                }
                // The version record holds a boolean followed by three ints, in the order
                // saveVersion writes them. A true boolean marks it as saved.
                boolean unsaved = true;
                int version = 0;
                final byte[] versionRecord = loadRecord("forCertifyCanvas_Version");
                if (versionRecord != null) {
                    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(versionRecord));
                    unsaved = !dataInputStream.readBoolean();
                    version = dataInputStream.readInt();
                    this.counterA = dataInputStream.readInt();
                    this.counterB = dataInputStream.readInt();
                    dataInputStream.close();
                }
                // A stored version replaces the version passed in, so writeTo sends the last saved
                // value.
                if (!unsaved && versionRecord != null) {
                    this.version = version;
                }
                this.retryCount = 0;
                this.loadMode = 1;
                // State 8 has no tick case, so ticks do nothing until the new thread switches the
                // state to 3.
                this.state = 8;
                new Thread(this).start();
                break;
            }
            case 3: {
                this.spinnerFrame = (this.spinnerFrame + 1) % 10;
                break;
            }
            case 4: {
                this.saveVersion();
                // With resources to fetch, the next step is 12. Otherwise state 11 returns at
                // once.
                this.state = 0 < this.resourceNames.length ? 12 : 11;
                this.keys.consume();
                // When the catalog has pages, they are shown first, with this scene passed along.
                if (this.catalog.hasPages()) {
                    new CommunicationScreen(super.app, this, this.catalog).update();
                    break;
                }
                break;
            }
            // A record whose index already equals the list length means every resource was fetched
            // earlier, so nothing is downloaded. Any other record is deleted and control falls
            // through to state 5, which then starts from the first resource.
            case 12: {
                final byte[] cachedRecord = loadRecord("forCertifyCanvas_Resource");
                if (cachedRecord != null) {
                    final DataInputStream cacheStream = new DataInputStream(new ByteArrayInputStream(cachedRecord));
                    this.resourceIndex = cacheStream.readShort();
                    this.resourceBytes = cacheStream.readInt();
                    // A stored index past the end of the list is reset to 0, so getUrl never
                    // indexes beyond resourceNames.
                    if (this.resourceNames.length < this.resourceIndex) {
                        this.resourceIndex = 0;
                    }
                    this.resourceBuffer.write(cachedRecord, 0, cachedRecord.length);
                    cacheStream.close();
                }
                if (this.resourceNames.length == this.resourceIndex) {
                    this.state = 11;
                    break;
                }
                deleteResources();
                this.state = 5;
            }
            case 5: {
                // The buffer is rebuilt from the saved record, so a retry does not append it twice.
                this.resourceBuffer.reset();
                // State 5 is also where a retry lands from state 9. There the record saved after
                // the last finished resource is loaded, so fetching resumes at the next URL
                // instead of the first.
                final byte[] resumeRecord = loadRecord("forCertifyCanvas_Resource");
                if (resumeRecord != null) {
                    final DataInputStream resumeStream = new DataInputStream(new ByteArrayInputStream(resumeRecord));
                    this.resourceIndex = resumeStream.readShort();
                    this.resourceBytes = resumeStream.readInt();
                    if (this.resourceNames.length < this.resourceIndex) {
                        this.resourceIndex = 0;
                    }
                    this.resourceBuffer.write(resumeRecord, 0, resumeRecord.length);
                    resumeStream.close();
                }
                else {
                    // No saved record: the download starts from the first resource, after a
                    // six-byte zero header that readFrom later overwrites in place.
                    this.resourceIndex = 0;
                    this.resourceBytes = 0;
                    final DataOutputStream dataOutputStream = new DataOutputStream(this.resourceBuffer);
                    dataOutputStream.writeShort(0);
                    dataOutputStream.writeInt(0);
                }
                if (this.resourceNames.length < this.resourceIndex) {
                    this.resourceIndex = 0;
                }
                if (this.resourceNames.length == this.resourceIndex) {
                    this.state = 11;
                    break;
                }
                this.progressView.setText("\uff80\uff9e\uff73\uff9d\uff9b\uff70\uff84\uff9e\u4e2d\uff0e\uff0e\uff0e");
                this.retryCount = 0;
                // Integer.MAX_VALUE switches getUrl to resourceNames and getRequestMethod to GET
                // for the thread started below.
                this.loadMode = Integer.MAX_VALUE;
                this.state = 8;
                new Thread(this).start();
                break;
            }
            case 7: {
                // Repainting while the state is 7 draws the progress bar at its final value before
                // the half-second pause.
                this.repaint();
                try {
                    Thread.sleep(500L);
                }
                catch (Throwable t) {}
                this.state = 11;
                break;
            }
            case 9: {
                // The state is rewound to the start of the failed phase before the message screen
                // is shown. When this scene ticks again, it repeats that request with a fresh
                // retry count.
                if (this.loadMode == 1) {
                    this.state = 2;
                }
                else if (this.loadMode == Integer.MAX_VALUE) {
                    this.state = 5;
                }
                new MessageScreen(super.app, Messages.connectionErrorLines, this, "\uff98\uff84\uff97\uff72").update();
                break;
            }
            case 10: {
                // A SecurityException from the connection ends here. This message screen is given
                // no scene to return to.
                new MessageScreen(super.app, Messages.connectionLines).update();
                break;
            }
            case 11: {
                this.returnScreen.update();
                break;
            }
            }
            // Repaints only while this scene is still current, since a step above may have
            // switched to another scene.
            if (super.app.currentScene == this) {
                this.repaint();
            }
        }
        catch (Throwable t) {
            // Any failure in a step, such as a malformed saved record, shows the exit messages.
            new MessageScreen(super.app, Messages.exitMessages).update();
        }
    }

    public final void run() {
        // On the first pass the state is 8, so it is set to 3 or 6 by mode and the request goes
        // out at once. Later passes sleep one second first. The loop repeats while readFrom and
        // onError leave the state at 3 or 6, which covers both a retry and, in the download phase,
        // the next resource.
        do {
            if ((this.state != 6 || this.loadMode != Integer.MAX_VALUE) && (this.state != 3 || this.loadMode != 1)) {
                if (this.loadMode == Integer.MAX_VALUE) {
                    this.state = 6;
                }
                else if (this.loadMode == 1) {
                    this.state = 3;
                }
            }
            else {
                try {
                    Thread.sleep(1000L);
                }
                catch (Throwable t) {}
            }
            this.httpClient.send(this);
        } while ((this.state == 6 && this.loadMode == Integer.MAX_VALUE) || (this.state == 3 && this.loadMode == 1));
    }

    public final void paint(final Graphics graphics) {
        if (this.state == 3) {
            this.progressView.drawSpinner(graphics, this.spinnerFrame);
        }
        else if ((this.state == 6 || this.state == 7) && 0 < this.resourceNames.length) {
            // Shows the percentage of resources done. For example, 3 of 8 gives 3 * 100 / 8 = 37.
            this.progressView.drawProgress(graphics, this.resourceIndex * 100 / this.resourceNames.length);
        }
    }

    public final String getUrl() {
        if (this.loadMode == Integer.MAX_VALUE) {
            // Uses resourceIndex, which readFrom advances after each finished resource. readFrom
            // moves to state 7 once the index reaches the list length, which ends the loop in run.
            return this.resourceNames[this.resourceIndex];
        }
        return this.defaultUrl;
    }

    public final String getRequestMethod() {
        if (this.loadMode == Integer.MAX_VALUE) {
            return HttpConnection.GET;
        }
        return HttpConnection.POST;
    }

    public final void writeTo(final DataOutputStream dataOutputStream) throws Exception {
        // The body is a fixed sequence of big-endian ints and modified UTF-8 strings. The encoding
        // flag is 1 only for the exact string "utf-8", so "UTF-8" sends 0.
        dataOutputStream.writeInt(1);
        dataOutputStream.writeInt(305419896);
        int encoding = 0;
        if (this.encoding.equals("utf-8")) {
            encoding = 1;
        }
        dataOutputStream.writeInt(encoding);
        dataOutputStream.writeUTF(this.appId);
        dataOutputStream.writeUTF(this.gameId);
        dataOutputStream.writeUTF(this.deviceId);
        dataOutputStream.writeUTF(this.authCode);
        dataOutputStream.writeUTF(this.authToken);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(1);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(this.appMode);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(3);
        dataOutputStream.writeInt(this.version);
        dataOutputStream.writeInt(this.flagB);
        dataOutputStream.writeInt(this.counterA);
        dataOutputStream.writeInt(this.counterB);
    }

    public final synchronized boolean readFrom(final InputStream inputStream, final int responseCode) throws Exception {
        if (responseCode == HttpConnection.HTTP_OK) {
            if (this.loadMode == Integer.MAX_VALUE) {
                byte[] record;
                int count;
                // The whole body is read in chunks of up to 102400 bytes and appended after
                // whatever earlier resources left in the buffer.
                while ((count = inputStream.read(this.readBuffer)) != -1) {
                    this.resourceBuffer.write(this.readBuffer, 0, count);
                    this.resourceBytes += count;
                }
                ++this.resourceIndex;
                this.retryCount = 0;
                // toByteArray returns a copy, so the header patch below changes only the saved
                // record. The buffer keeps its earlier first six bytes.
                record = this.resourceBuffer.toByteArray();
                // header: resources done (2 bytes) and total bytes received (4 bytes)
                record[0] = (byte)(this.resourceIndex >> 8 & 0xFF);
                record[1] = (byte)(this.resourceIndex & 0xFF);
                // For example, 3 resources and 70000 bytes give the header bytes 00 03 00 01 11
                // 70.
                record[2] = (byte)(this.resourceBytes >> 24 & 0xFF);
                record[3] = (byte)(this.resourceBytes >> 16 & 0xFF);
                record[4] = (byte)(this.resourceBytes >> 8 & 0xFF);
                record[5] = (byte)(this.resourceBytes & 0xFF);
                // The store holds a single record with id 1. It is rewritten after each resource,
                // so an interrupted download keeps every finished resource.
                final RecordStore recordStore = RecordStore.openRecordStore("forCertifyCanvas_Resource", true);
                try {
                    if (recordStore.getNumRecords() <= 0) {
                        recordStore.addRecord(record, 0, record.length);
                    }
                    else {
                        recordStore.setRecord(1, record, 0, record.length);
                    }
                }
                finally {
                    recordStore.closeRecordStore();
                }
                // After the last URL the state becomes 7, which ends the loop in run. Otherwise
                // the state stays 6 and run fetches the next URL.
                if (this.resourceNames.length <= this.resourceIndex) {
                    this.state = 7;
                }
                return true;
            }
            else if (this.loadMode == 1) {
                // A complete response leads to state 4. A malformed one goes to state 9 at once,
                // without retries.
                if (this.readRecords(inputStream)) {
                    this.state = 4;
                    return true;
                }
                this.state = 9;
                return false;
            }
        }
        // Any answer other than 200 counts as a failure. The state stays at 3 or 6, so run sends
        // again, until the third failure sets state 9.
        if (++this.retryCount >= 3) {
            this.state = 9;
        }
        return false;
    }

    /**
     * A SecurityException goes straight to state 10. Other failures are counted only while a
     * request phase is active, that is in state 3 with mode 1 or state 6 with mode
     * Integer.MAX_VALUE.
     */
    public final void onError(final Throwable t) {
        if (t instanceof SecurityException) {
            this.state = 10;
            return;
        }
        if (this.state != 6 || this.loadMode != Integer.MAX_VALUE) {
            if (this.state == 3 && this.loadMode == 1 && ++this.retryCount >= 3) {
                this.state = 9;
            }
            return;
        }
        if (++this.retryCount >= 3) {
            this.state = 9;
        }
    }

    /**
     * The body is an int count of records, each an int length followed by an int type and its
     * data. The length covers the type and the data, so an unknown type skips length - 4 bytes,
     * for example 8 bytes for a length of 12. After the records, a trailing int equal to
     * Integer.MAX_VALUE is required for a true result.
     */
    private boolean readRecords(final InputStream inputStream) throws IOException {
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        boolean valid = false;
        int terminated = 0;
        try {
            final int recordCount = dataInputStream.readInt();
            for (int i = 0; i < recordCount; ++i) {
                final int recordLength = dataInputStream.readInt();
                switch (dataInputStream.readInt()) {
                case 1: {
                    this.catalog.read(dataInputStream);
                    continue;
                }
                case 2: {
                    this.counterA = dataInputStream.readInt();
                    this.counterB = dataInputStream.readInt();
                    // New counters discard any cached resources, so the download phase later
                    // starts from the first URL.
                    deleteResources();
                    continue;
                }
                case 2147483646: {
                    // This type stops reading, and because the trailer check is then skipped, the
                    // method returns false.
                    terminated = 1;
                    break;
                }
                default: {
                    for (int j = 0; j < recordLength - 4; ++j) {
                        dataInputStream.readByte();
                    }
                    continue;
                }
                }
                break;
            }
            if (terminated == 0) {
                valid = (dataInputStream.readInt() == Integer.MAX_VALUE);
            }
            return valid;
        }
        finally {
            dataInputStream.close();
        }
    }

    /**
     * Writes boolean true, the version and both counters, the layout that state 2 reads back,
     * through a connection obtained from ConnectionFactory.
     */
    private void saveVersion() throws IOException {
        StreamConnection streamConnection = null;
        DataOutputStream dataOutputStream = null;
        try {
            streamConnection = ConnectionFactory.open("rms://forCertifyCanvas_Version");
            dataOutputStream = streamConnection.openDataOutputStream();
            dataOutputStream.writeBoolean(true);
            dataOutputStream.writeInt(this.version);
            dataOutputStream.writeInt(this.counterA);
            dataOutputStream.writeInt(this.counterB);
        }
        finally {
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            if (streamConnection != null) {
                streamConnection.close();
            }
        }
    }

    /**
     * Opening with create set turns a missing store into an empty one instead of a failure, so a
     * first run gets null. Any other failure also returns null.
     */
    private static byte[] loadRecord(final String name) {
        byte[] record = null;
        try {
            final RecordStore recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() > 0) {
                record = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
        }
        catch (Throwable t) {}
        return record;
    }

    private static void deleteResources() {
        try {
            // Deleting a store that does not exist throws, and that exception is ignored.
            RecordStore.deleteRecordStore("forCertifyCanvas_Resource");
        }
        catch (Throwable t) {}
    }
}
