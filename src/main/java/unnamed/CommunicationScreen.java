/*
 * A confirmation prompt leads to a network fetch, and the fetched data is then shown as a
 * browsable CatalogFrame. tick() runs an integer state machine: 1 prepares the yes/no prompt, 2
 * reads keys, 3 builds the frame, 6 clears it and starts a thread, and 8 animates dots while run()
 * passes this screen to httpClient.send. readFrom and onError move the state to 9 (back to the
 * catalog, 4), 10 (retry dialog) or 11. State 5 releases the frame and hands over to the parent
 * scene. paint draws whichever of the prompt, loading text or catalog matches the state.
 */
package unnamed;

import gmode.framework.GmApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CommunicationScreen extends Scene implements Persistable, Runnable {

	private final Scene    parent;
	private CatalogFrame   scene;
	private final boolean  continueMode;
	private final String   url;
	private final String   serviceId;
	private final String   secret;
	private final String   userName;
	private final String   encoding;
	private final String   appVersion;
	private final String   deviceId;
	private final int      requestCode;
	private int            requestKind;
	private long           resultId;
	private int            requestPage;
	private String         linkUrl;
	private final Painter  painter;
	private final HttpClient httpClient;
	private int            connectPhase;
	private int            failureCount;
	private int            dotIndex;
	/**
	 * The tick loop writes this field, and so do run, readFrom and onError on the network thread,
	 * which is why it is volatile. Its values are the cases handled in tick.
	 */
	private volatile int   state;
	private final Font     font;

	private static final String[] promptLines = {
		"G-modeﾌﾟﾁｶﾀﾛｸﾞでは、ｵｽｽﾒのｹﾞｰﾑや  ",
		"最新のﾘﾘｰｽ情報をご覧いただけます。",
		"",
		"通信を行い、最新情報を取得します。",
		"よろしいですか？                  "
	};
	/**
	 * Index of the highlighted option: 0 is yes and 1 is no.
	 */
	private int            selectedIndex;
	private static final String[] loadingDots = { "   ", ".  ", ".. ", "..." };

	public CommunicationScreen(GmApplication app,
	                           Scene parent,
	                           boolean continueMode,
	                           String url,
	                           String serviceId,
	                           String secret,
	                           String userName,
	                           String encoding,
	                           String appVersion,
	                           String deviceId,
	                           int requestCode) {
		super(app);
		this.painter = new Painter();
		this.httpClient = new HttpClient();
		this.dotIndex = 0;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.parent = parent;
		this.continueMode = continueMode;
		this.url = url;
		this.serviceId = serviceId;
		this.secret = secret;
		this.userName = userName;
		this.encoding = encoding;
		this.appVersion = appVersion;
		this.deviceId = deviceId;
		this.requestCode = requestCode;
		this.requestKind = 1;
		this.state = 1;
	}

	public CommunicationScreen(GmApplication app, Scene parent, CatalogFrame scene) {
		super(app);
		this.painter = new Painter();
		this.httpClient = new HttpClient();
		this.dotIndex = 0;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.parent = parent;
		this.continueMode = false;
		this.url = app.getAppParam(1);
		this.serviceId = app.getAppParam(2);
		this.secret = app.getAppParam(3);
		this.userName = app.getAppParam(4);
		this.encoding = app.getAppParam(5);
		this.appVersion = app.getAppParam(6);
		this.deviceId = app.getAppParam(7);
		// Construction fails with NumberFormatException if parameter 10 is not a decimal integer.
		this.requestCode = Integer.parseInt(app.getAppParam(10));
		this.requestKind = 1;
		this.scene = scene;
		// Starts directly in the catalog (state 4) with an existing frame; the request fields are
		// the application parameters that the other constructor's caller passes.
		this.state = 4;
	}

	public final void update() {
		super.app.setScene(this);
		this.showDialog(null, null);
	}

	public final void tick() {
		try {
			switch(this.state) {
			case 1:
				// Yes is the default option. Pending keys are dropped so that the press which
				// opened this screen is not taken as an answer.
				this.selectedIndex = 0;
				this.state = 2;
				this.showDialog("戻る", null);
				this.keys.consume();
				break;
			case 2:
				int key;
				if((key = this.keys.pop()) == 12 || key == 2) {
					--this.selectedIndex;
				}

				if(key == 15 || key == 8) {
					++this.selectedIndex;
				}

				// Masking wraps the cursor: 0 - 1 = -1 becomes 1, and 1 + 1 = 2 becomes 0.
				this.selectedIndex &= 1;
				if(key == 16 || key == 5) {
					// Yes starts a fetch only in continueMode. Otherwise, and for no, state 5
					// returns to the parent.
					this.state = this.selectedIndex == 0?(this.continueMode?3:5):5;
					this.showDialog(null, null);
				} else if(key == 17 || key == 1) {
					this.state = 5;
					this.showDialog(null, null);
				}
				break;
			case 3:
				// Centres a 240-pixel-square frame: a 480-wide screen gives left = 120, and a
				// 240-wide one gives 0.
				int left = (this.getScreenWidth() - 240) / 2;
				int top = (this.getScreenHeight() - 240) / 2;
				this.scene = new CatalogFrame(left, top, this.getScreenWidth(), this.getScreenHeight());
				this.scene.load();
				this.requestPage = 0;
				this.requestKind = 1;
				this.state = 6;
				break;
			case 4:
				if(this.scene == null) {
					this.state = 5;
				} else {
					// The value returned by handleInput selects the action. Any other value leaves
					// the catalog as it is.
					switch(this.scene.handleInput(this, this.keys)) {
					case 16:
						this.linkUrl = this.scene.getCurrentUrl();
						// A null link is ignored.
						if(this.linkUrl != null) {
							this.app.openUrl(this.linkUrl);
						}
						break;
					case 17:
						this.requestKind = this.scene.getCurrentKind();
						this.requestPage = this.scene.getCurrentReturnPage();
						this.state = 6;
						break;
					case 18:
						this.requestKind = this.scene.navState;
						this.requestPage = this.scene.currentPage;
						this.state = 6;
						break;
					// Exit request: the frame is freed before the application loop stops.
					case Integer.MIN_VALUE:
						if(this.scene != null) {
							this.scene.release();
							this.scene = null;
						}

						this.app.stopLoop();
						break;
					case Integer.MIN_VALUE + 1:
						this.state = 5;
					}
				}
				break;
			case 5:
				if(this.scene != null) {
					this.scene.release();
					this.scene = null;
				}

				// The state stays 5, so if this scene is shown again it hands straight back to the
				// parent.
				this.parent.update();
				break;
			case 6:
				// Empties the frame before readResponse reads new chunks into it.
				this.scene.reset();
				this.failureCount = 0;
				this.connectPhase = 2;
				// State 7 has no case here, so later ticks do nothing while the thread starts.
				// run() then sets 8 because connectPhase is 2.
				this.state = 7;
				(new Thread(this)).start();
				break;
			case 8:
				// Cycles through 0 to 3 to animate the loading dots.
				this.dotIndex = (this.dotIndex + 1) % loadingDots.length;
				break;
			case 9:
				// Drops keys pressed during loading so they do not act on the newly loaded
				// catalog.
				this.keys.consume();
				this.state = 4;
				break;
			case 10:
				// Set before the retry dialog, so that when this scene is current again the next
				// tick starts a new request.
				this.state = 6;
				new MessageScreen(this.app, Messages.connectionErrorLines, this, "ﾘﾄﾗｲ").update();
				break;
			case 11:
				new MessageScreen(this.app, Messages.connectionLines).update();
				break;
			}

			// Repaints only while this scene is current, so nothing is drawn after another scene
			// takes over.
			if(this.app.currentScene == this) {
				this.repaint();
			}
		} catch (Throwable t) {
			(new MessageScreen(this.app, Messages.exitMessages)).update();
		}

	}

	public final void run() {
		// Each pass sends one request. While the state stays 8, meaning a failure below the limit,
		// the loop sleeps one second and sends again; 9, 10 or 11 end it. With three non-OK
		// replies there are three sends, and the third sets 10.
		do {
			if(this.state == 8) {
				try {
					Thread.sleep(1000L);
				} catch (Throwable ignored) {
					;
				}
			} else if(this.connectPhase == 2) {
				this.state = 8;
			}

			this.httpClient.send(this);
		} while(this.state == 8);

	}

	public final void paint(Graphics g) {
		int centerX = this.getScreenWidth() / 2;
		// For a font 12 px high, promptY = h/2 - 16 - 12 = h/2 - 28.
		int promptY = this.getScreenHeight() / 2 - (this.font.getHeight() + 4) - this.font.getHeight();
		if(this.state == 2) {
			g.setFont(this.font);
			this.drawBackground(g);
			this.drawLines(g, promptLines, centerX, promptY);
			String[] options = new String[]{"はい　", "いいえ"};
			// The options start seven font heights below promptY, past the five prompt lines plus
			// two.
			this.drawLinesWithCursor(g, options, centerX, promptY + this.font.getHeight() * (promptLines.length + options.length), this.selectedIndex);
		}

		// State 6 is included so the loading text already shows on the tick that starts the
		// thread.
		if(this.state == 8 || this.state == 6) {
			g.setFont(this.font);
			this.drawBackground(g);
			String[] lines;
			(lines = new String[1])[0] = "通信中" + loadingDots[this.dotIndex];
			this.drawLines(g, lines, this.getScreenWidth() / 2, this.getScreenHeight() / 2);
		}

		if(this.state == 4) {
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			if(this.scene != null) {
				this.scene.paint(this.painter, g);
			}
		}

	}

	public final String getUrl() {
		return this.url;
	}

	public final String getRequestMethod() {
		return HttpConnection.POST;
	}

	public final void writeTo(DataOutputStream out) throws Exception {
		out.writeInt(1);
		out.writeInt(305419896);
		boolean utf8 = false;
		// The flag is 1 only for exactly "utf-8". The check is case-sensitive, so "UTF-8" sends 0.
		if(this.encoding.equals("utf-8")) {
			utf8 = true;
		}

		out.writeInt(utf8?1:0);
		out.writeUTF(this.userName);
		out.writeUTF(this.appVersion);
		out.writeUTF(this.deviceId);
		out.writeUTF(this.serviceId);
		out.writeUTF(this.secret);
		out.writeInt(0);
		out.writeInt(2);
		out.writeInt(0);
		out.writeInt(this.requestCode);
		out.writeInt(this.requestPage);
		out.writeInt(this.requestKind);
		// The trailing long is written only when requestKind is 1, so the body length depends on
		// it.
		switch(this.requestKind) {
			case 1:
				out.writeLong(this.resultId);
				break;
		}

	}

	/**
	 * A 200 reply whose body parses sets 9. A 200 reply that does not parse sets 10 at once, with
	 * no retry. Other statuses are counted, and only the third sets 10; before that the state
	 * stays 8, so run() retries.
	 */
	public final synchronized boolean readFrom(InputStream in, int status) throws Exception {
		boolean result = false;
		if(status == HttpConnection.HTTP_OK) {
			if(this.readResponse(in)) {
				this.state = 9;
				return true;
			}

		} else {
			++this.failureCount;
			if(this.failureCount < 3) {
				return result;
			}

		}

		this.state = 10;
		return result;
	}


	/**
	 * Reads a chunk count, then chunks that each start with a size and a type id. The size
	 * includes the 4-byte type, so an unknown chunk of size 12 skips 8 bytes. If the 2147483646
	 * chunk appears, reading stops and false is returned without reading the trailing int.
	 */
	private boolean readResponse(InputStream in) throws IOException {
		DataInputStream dataIn = new DataInputStream(in);
		boolean result = false;
		boolean terminated = false;
		try {
			int chunkCount = dataIn.readInt();

			for(int i = 0; i < chunkCount; ++i) {
				int size = dataIn.readInt();
				switch(dataIn.readInt()) {
				case 1:
					this.scene.read(dataIn);
					break;
				case 2147483646:
					terminated = true;
					break;
				default:
					// unknown chunk: skip its payload
					for (int skip = 0; skip < size - 4; ++skip) {
						dataIn.readByte();
					}
					continue;
				}

				if(terminated) {
					break;
				}
			}

			// a complete response ends with an end marker
			if(!terminated) {
				result = dataIn.readInt() == Integer.MAX_VALUE;
			}

			return result;
		} finally {
			// In finally, so the stream is closed even when a read throws.
			dataIn.close();
		}
	}

	/**
	 * A SecurityException sets 11 in any state. Other errors count toward the three-failure limit
	 * only in state 8, so run() retries after the first two.
	 */
	public final void onError(Throwable e) {
		if(e instanceof SecurityException) {
			this.state = 11;
		} else if(this.state == 8) {
			++this.failureCount;
			if(this.failureCount < 3) {
				return;
			}

			this.state = 10;
		}

	}

	private void drawBackground(Graphics g) {
		int width = this.getScreenWidth();
		int height = this.getScreenHeight();
		int centerY = height / 2;
		int lineHeight = this.font.getHeight() + 4;
		g.setColor(16777215);
		// After the white fill, the first rounded panel sits 2 px right of and below the second,
		// so it shows as a shadow. Both panels are 12 line heights tall and centred vertically.
		g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
		g.setColor(12632256);
		g.fillRoundRect(6, centerY - 6 * lineHeight + 2, width - 8, 12 * lineHeight, 8, 8);
		g.setColor(1118596);
		g.fillRoundRect(4, centerY - 6 * lineHeight, width - 8, 12 * lineHeight, 8, 8);
	}


	private void drawLines(Graphics g, String[] lines, int centerX, int startY) {
		int lineHeight = this.font.getHeight() + 4;
		// Starts half a block above startY, measured in font heights without the 4-px gap.
		int y = startY - this.font.getHeight() * lines.length / 2;
		int strong = 0;
		g.setColor(16777215);

		for (int i = 0; i < lines.length; ++i) {
			// Marker lines only switch the colour and take no vertical space.
			if ("<STRONG>".equals(lines[i])) {
				g.setColor(16776960);
				strong = 1;
			} else if ("<NORMAL>".equals(lines[i])) {
				g.setColor(16777215);
				strong = 0;
			} else {
				int x = centerX - this.font.stringWidth(lines[i]) / 2;
				g.drawString(lines[i], x, y, Graphics.LEFT | Graphics.TOP);
				if (strong != 0) {
					// Emphasised lines are drawn a second time one pixel to the right, which
					// thickens them.
					g.drawString(lines[i], x + 1, y, Graphics.LEFT | Graphics.TOP);
				}
				y += lineHeight;
			}
		}

	}

	private void drawLinesWithCursor(Graphics g, String[] lines, int centerX, int startY, int selected) {
		int lineHeight = this.font.getHeight() + 4;
		int maxWidth = 0;

		for(int i = 0; i < lines.length; ++i) {
			int width;
			if(maxWidth < (width = this.font.stringWidth(lines[i]))) {
				maxWidth = width;
			}
		}

		int halfHeight = this.font.getHeight() * lines.length / 2;
		// The text moves right by half the cursor's width. The cursor's y lines up with the
		// selected row because it uses the same half-height offset as drawLines.
		this.drawLines(g, lines, centerX + this.font.stringWidth(">>") / 2, startY);
		g.drawString(">>", centerX - maxWidth, startY - halfHeight + selected * lineHeight, Graphics.LEFT | Graphics.TOP);
	}
}
