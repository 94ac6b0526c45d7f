/*
 * Runs the game client's main window: main turns "-key=value" arguments into a map, builds this
 * undecorated frame, creates the shared CommonClient panel inside it, sizes and centres the frame,
 * and shows it. CommonClient has to exist before any sizing or centring, because those steps read
 * its size. The static commonClient is shared by the painted title bar, the side WebFrame and the
 * tray menu actions. CommonClient callbacks drive the title text, the tray icon and its flashing,
 * and the WebFrame page. Window events hide or show the WebFrame and stop the flashing.
 */
package com.welvemex.client;

import com.weldelor.util.FXUtil;
import com.weldelor.util.i18n.Translator;
import com.weldelor.util.logger.Logger;
import com.weldelor.utilx.image.Image;
import com.weldelor.utilx.image.ImageObserver;
import com.welvemex.client.resources.ResourceUtil;
import com.welvemex.client.ui.common.Browser;
import com.welvemex.client.ui.common.Fonts;
import com.welvemex.client.ui.lobby.LobbyScreen;
import com.welvemex.client.uplink.Uplink;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class Client extends JFrame implements CommonClientListener, WindowListener, ImageObserver {

	private static final Logger logger = Logger.getLogger(Client.class);

	/**
	 * Set once in main. The nested classes, tray actions and listener callbacks all read it, so
	 * they work only after main has created it.
	 */
	private static CommonClient commonClient = null;

	public static void main(String[] args) {

		logger.info("Starting up WelveMex Client ("+ CommonClient.getVersion()+") ...");

		// Joined only so the arguments can be logged below.
		String commandline = "";
		for (int i = 0; i < args.length; i++) {
			if (commandline.length() > 0) {
				commandline += " ";
			}
			commandline += args[i];
		}

		if (!FXUtil.isLoaded()) {
			logger.info("Locating JavaFX...");
			if (FXUtil.load())
				logger.info("JavaFX has been loaded");
			else
				logger.info("JavaFX could not been located");
		}

		logger.info("Parsing command line arguments: "+(commandline.length() > 0 ? commandline : "[empty]"));
		boolean local = false;
		Map<String, String> argsMap = new HashMap<String, String>();
		// Only dash-prefixed arguments count. For example, "-lang=en" gives key "lang" with value
		// "en", and "-local" gives key "local" with an empty value. A repeated key keeps its last
		// value.
		for (String arg : args) {
			if (arg.startsWith("-")) {
				int p = arg.indexOf("=");
				if (p > 0) {
					argsMap.put(arg.substring(1, p), arg.substring(p+1));
				} else {
					argsMap.put(arg.substring(1),"");
				}
			}
		}
		if (argsMap.containsKey("local")) {
			local = true;
		}

		logger.info("Initializing");
		// The constructor builds the frame, but updateSize and setLocationToCenter need
		// commonClient, so they must run after createInstance.
		Client client = new Client();
		commonClient = CommonClient.createInstance(client, argsMap);
		client.setIconImage(commonClient.getIconImage());

		client.container.add(commonClient);
		client.updateSize();
		client.setLocationToCenter();
		client.setVisible(true);
		// Created only when JavaFX loaded; otherwise webFrame stays null and every caller skips
		// it. It is created after setVisible, so its first update already sees the frame as
		// visible.
		if (FXUtil.isLoaded()) client.webFrame = new WebFrame(client);
		commonClient.initialize();
		client.pack();
		client.validate();
		client.repaint();

		// Checked only when the -local flag was given. The main frame stays disabled while the
		// upgrade dialog is shown.
		if (local && FullUpgradeDialog.upgradeRequired()) {
			FullUpgradeDialog ud = new FullUpgradeDialog(client);
			client.setEnabled(false);
			ud.setVisible(true);
		}
	}

	/**
	 * Painted title bar used only when the frame is undecorated. It draws the icon, title and
	 * window buttons, hit-tests clicks and moves the frame by dragging.
	 */
	private class TitleBar extends JPanel implements MouseListener, MouseMotionListener {

		private Client client;
		/**
		 * Set only while the pointer is in the top 25 pixels and null otherwise. Paint uses it for
		 * hover highlighting, and mouseDragged uses it to ignore drags that start on a button.
		 */
		private Point mousePosition = null;
		/**
		 * Press point in title-bar coordinates that anchors a drag; null when no drag is active.
		 */
		private Point clickPosition = null;
		private Rectangle closeButtonBounds;
		private Rectangle minimizeButtonBounds;
		private Rectangle maximizeButtonBounds;
		/**
		 * Written by paint and read by mouseClicked, so the click action depends on the hover
		 * state at the last paint.
		 */
		private boolean titleHovered = false;

		public TitleBar(Client owner) {
			client = owner;
			if (client.getBackground().getAlpha() < 255) {
				setOpaque(false);
			} else {
				setBackground(client.getBackground());
			}
			setSize(933 + 2*borderWidth, titleBarHeight);
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		/**
		 * Both overrides recompute the button rectangles, because they are right-aligned and
		 * depend on the width.
		 */
		@Override
		public void setSize(Dimension d) {
			super.setSize(d);
			updateSize();
		}

		@Override
		public void setSize(int width, int height) {
			super.setSize(width, height);
			updateSize();
		}

		private void updateSize() {
			// Example with width 933, border 0 and 20-pixel button images: close x = 933-20-0-5 =
			// 908, maximize x = 933-20-20-10 = 883, minimize x = 933-20-20-20-10 = 863. Each
			// rectangle is 20 pixels high.
			closeButtonBounds = new Rectangle(getWidth()-wdClose.getWidth()-borderWidth-5,0, wdClose.getWidth(), 20);
			maximizeButtonBounds = new Rectangle(getWidth()-wdClose.getWidth()-wdMaximize.getWidth()-borderWidth-10,0, wdMaximize.getWidth(), 20);
			minimizeButtonBounds = new Rectangle(getWidth()-wdClose.getWidth()-wdMinimize.getWidth()-wdMaximize.getWidth()-borderWidth-10,0, wdMinimize.getWidth(), 20);
		}

		@Override
		public void paint(Graphics g) {
			super.paint(g);

			Graphics2D g2d = (Graphics2D) g;
			GradientPaint gradient = new GradientPaint(0, 0, Color.DARK_GRAY, 0, getHeight(), Color.BLACK, true);

			// paint color
			g2d.setPaint(gradient);
			g2d.fillRect(0, 0, getWidth(), getHeight());

			// paint glow highlight
			g2d.setPaint(null);
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.04f));
			g2d.setColor(Color.WHITE);
			// A 4% white overlay on the top half plus one pixel gives the glow.
			g2d.fillRect(0, 0, getWidth(), (getHeight()/2)+1);

			// paint icon
			g2d.setComposite(opaque);
			g2d.drawImage(client.getIconImage(), 6, 4, 16, 16, null);

			// paint title text
			g2d.setFont(Fonts.BLOCK.getFont(Font.PLAIN, 13));
			// This first draw uses the white set for the glow; one of the branches below then
			// draws the title over it.
			g2d.drawString(client.getTitle(), 28, 16);
			// Only x is tested, so the icon area also counts as hovering. For a 200-pixel title,
			// any x below 228 counts.
			int w = g2d.getFontMetrics().stringWidth(client.getTitle());
			if (this.mousePosition != null && this.mousePosition.x < 28+w) {
				g2d.setColor(Color.WHITE);
				g2d.drawString(client.getTitle(), 28, 16);
				g2d.setColor(Color.LIGHT_GRAY);
				// While hovered, light-gray extra text is drawn 10 pixels after the title.
				g2d.drawString("http://www.towergame.example".substring(7), 28+w+10, 16);
				titleHovered = true;
			} else {
				g2d.setColor(Color.LIGHT_GRAY);
				g2d.drawString(client.getTitle(), 28, 16);
				titleHovered = false;
			}

			// paint close button
			if (this.mousePosition != null && closeButtonBounds.contains((mousePosition))) {
				g2d.setComposite(opaque);
				wdClose.draw(g2d, closeButtonBounds.x, closeButtonBounds.y);
			} else {
				g2d.setComposite(wdInactive);
				wdClose.draw(g2d, closeButtonBounds.x, closeButtonBounds.y);
			}

			// paint minimize button
			if (this.mousePosition != null && minimizeButtonBounds.contains((mousePosition))) {
				g2d.setComposite(opaque);
				wdMinimize.draw(g2d, minimizeButtonBounds.x, minimizeButtonBounds.y);
			} else {
				g2d.setComposite(wdInactive);
				wdMinimize.draw(g2d, minimizeButtonBounds.x, minimizeButtonBounds.y);
			}

			// paint maximize button
			if (this.mousePosition != null && maximizeButtonBounds.contains((mousePosition))) {
				g2d.setComposite(opaque);
				(client.isMaximized() ? wdReset : wdMaximize).draw(g2d, maximizeButtonBounds.x, maximizeButtonBounds.y);
			} else {
				g2d.setComposite(wdInactive);
				(client.isMaximized() ? wdReset : wdMaximize).draw(g2d, maximizeButtonBounds.x, maximizeButtonBounds.y);
			}
			g2d.setComposite(opaque);

			// paint bottom line
			g2d.setColor(Color.DARK_GRAY);
			g2d.drawLine(borderWidth, this.getHeight()-1, getWidth()-2*borderWidth, this.getHeight()-1);
		}

		@Override
		public void mouseClicked(MouseEvent e)  {
			// A left click over the title opens the browser. Otherwise any double click toggles
			// maximize.
			if (SwingUtilities.isLeftMouseButton(e) && titleHovered) {
				commonClient.openBrowser("http://www.towergame.example");
			} else if (e.getClickCount() == 2 ) {
				client.setMaximized(!client.isMaximized());
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {}

		@Override
		public void mouseExited(MouseEvent e) {
			// Repaints only when there was a hover to clear.
			if (this.mousePosition != null) {
				this.mousePosition = null;
				this.repaint();
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// Buttons act on press, not release, and close ends the process at once. A press
			// elsewhere in the top 25 pixels becomes the drag anchor.
			if (SwingUtilities.isLeftMouseButton(e)) {
				if (closeButtonBounds.contains(e.getPoint())) {
					System.exit(0);
				} else if (minimizeButtonBounds.contains(e.getPoint())) {
					client.setState(ICONIFIED);
				} else if (maximizeButtonBounds.contains(e.getPoint())) {
					client.setMaximized(!client.isMaximized());
				} else if (e.getY() < 25) {
					clickPosition = e.getPoint();
				}
			}
			e.consume();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			clickPosition = null;
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			// mouseMoved does not fire during a drag, so mousePosition is still the point where
			// the press happened.
			if (mousePosition != null) {
				if (closeButtonBounds.contains(mousePosition)) return;
				if (maximizeButtonBounds.contains(mousePosition)) return;
				if (minimizeButtonBounds.contains(mousePosition)) return;
			}

			if (clickPosition != null) {
				// The bar moves with the frame, so the offset from the anchor is the drag delta.
				// Example: anchor (100,10) and drag point (130,15) move the frame by (30,5).
				int dx = e.getPoint().x - clickPosition.x;
				int dy = e.getPoint().y - clickPosition.y;
				// A zero delta with the pointer within 3 pixels of the screen top maximizes.
				// Example: frame y 0 and pointer y 2 give 2 <= 3.
				if (dx == 0 && dy == 0) {
					if (!client.isMaximized() && e.getPoint().y+client.getLocation().y <= 3) {
						client.setMaximized(true);
						clickPosition = null;
					}
				} else {
					client.setLocation(client.getLocation().x + dx, client.getLocation().y + dy);
					// Dragging a maximized window restores it and ends that drag.
					if (client.isMaximized()) {
						client.setMaximized(false);
						clickPosition = null;
					}
				}
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			// Below 25 pixels the hover is cleared without a repaint.
			if (e.getY() < 25) {
				mousePosition = e.getPoint();
				repaint();
			} else {
				mousePosition = null;
			}
		}
	}

	/**
	 * A load failure is swallowed and leaves the image null.
	 */
	private static Image wdClose = null;
	static {
		try {
			wdClose = new Image("com/welvemex/client/resources/common/wd-close.png");
		} catch (Exception ex) {}
	}

	private static Image wdMinimize = null;
	static {
		try {
			wdMinimize = new Image("com/welvemex/client/resources/common/wd-minimize.png");
		} catch (Exception ex) {}
	}

	private static Image wdMaximize = null;
	static {
		try {
			wdMaximize = new Image("com/welvemex/client/resources/common/wd-maximize.png");
		} catch (Exception ex) {}
	}

	private static Image wdReset = null;
	static {
		try {
			wdReset = new Image("com/welvemex/client/resources/common/wd-reset.png");
		} catch (Exception ex) {}
	}

	private static AlphaComposite wdInactive = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f);

	private static AlphaComposite opaque = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);

	private TitleBar titleBar = null;
	private JPanel container;
	/**
	 * With borderWidth 0 the border terms add nothing, while bottomExtraBorder adds one pixel of
	 * height. titleBarHeight is changed to 0 for decorated frames.
	 */
	private static int borderWidth = 0;
	private static int bottomExtraBorder = 1;
	private static int titleBarHeight = 25;
	/**
	 * A rounded rectangle while undecorated and not maximized. It is null while maximized or when
	 * shaping is unavailable.
	 */
	private Shape windowShape = null;
	private WebFrame webFrame = null;
	private String defaultTitle = "WelveMex - Multiplayer Tower Defense";

	/**
	 * Non-null only after the icon was added to the tray; the tray methods treat null as having no
	 * tray.
	 */
	private TrayIcon trayIcon = null;
	/**
	 * Non-null while flashing, which stops a second flash thread from starting.
	 */
	private Thread trayFlashThread = null;
	private final Object trayFlashLock = new Object();
	private static java.awt.Image trayIconFlashImage = Toolkit.getDefaultToolkit().getImage(ResourceUtil.getURL("icon-flash.gif"));

	/**
	 * Loaded on the first maximize and kept for all later ones.
	 */
	private static Image bgImage = null;

	private Client() {
		initializeComponent();
	}

	private boolean openGl = false;
	private void initializeComponent() {

		try {
			// When the property is unset, getProperty returns null and toLowerCase throws. The
			// catch then leaves openGl false.
			String ogl = System.getProperty("sun.java2d.opengl");
			if ("true".equals(ogl.toLowerCase())) {
				openGl = true;
				logger.info("Running with OpenGL hardware acceleration enabled (periodically repainting)");
			} else
				logger.warn("Using default graphics pipeline (software or hardware acceleration depending on JRE setup)");
		} catch (Exception ex) {}

		setLayout(new BorderLayout());
		setTitle(defaultTitle);
		setResizable(false);
		// With OpenGL the frame keeps its native decorations, so no TitleBar is built and
		// titleBarHeight becomes 0.
		setUndecorated(!openGl);
		setBackground(new Color(40,40,40));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		if (this.isUndecorated()) {
			titleBar = new TitleBar(this);
			add(titleBar, BorderLayout.NORTH);
		} else {
			titleBarHeight = 0;
		}

		// Holds commonClient with a null layout. While maximized it paints black, centres the
		// backpaper at the top, and draws a shadow and a background frame around commonClient.
		container = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				if (isMaximized()) {
					if (this.isOpaque()) {
						// Swing fills the background only for opaque components, so turning
						// opacity off keeps super.paintComponent from covering the custom
						// painting.
						this.setOpaque(false);
					}
					// draw black background
					g.setColor(Color.BLACK);
					g.fillRect(0, 0, Client.this.getWidth(), Client.this.getHeight());

					if (bgImage != null && bgImage.isLoaded()) {
						// draw backpaper
						bgImage.draw(g, (Client.this.getWidth()-bgImage.getWidth())/2, 0);

						// paint drop shadow
						g.setColor(new Color(0, 0, 0, 128));
						// A 50% black shadow 5 pixels larger on each side. Example: 1920x1080
						// frame, 25-pixel bar and a 933x600 client give x = 493-5 = 488, y = 227-5
						// = 222 and size 943x610.
						g.fillRect((Client.this.getWidth()-commonClient.getWidth())/2-5, (Client.this.getHeight()-titleBar.getHeight()-commonClient.getHeight())/2-5, commonClient.getWidth()+10, commonClient.getHeight()+10);

						// paint background for client
						g.setColor(Client.this.getBackground());
						g.fillRect((Client.this.getWidth()-commonClient.getWidth())/2-3, (Client.this.getHeight()-titleBar.getHeight()-commonClient.getHeight())/2-3, commonClient.getWidth()+6, commonClient.getHeight()+6);
					}
				}
				super.paintComponent(g);
			};
		};
		this.container.setBackground(getBackground());
		this.container.setBorder(new EmptyBorder(0,borderWidth, borderWidth+bottomExtraBorder, borderWidth));
		// The null layout leaves commonClient where setMaximized places it.
		this.container.setLayout(null);
		this.container.setOpaque(true);
		this.getContentPane().setBackground(getBackground());
		this.add(this.container, BorderLayout.CENTER);

		// Listening to its own window lets activation stop tray flashing.
		this.addWindowListener(this);

		this.validate();
	}

	private void createTrayIcon() {
		// Returns at once if an icon already exists, so repeated logins add only one icon.
		if (trayIcon != null) return;
		if (SystemTray.isSupported()) {
			SystemTray tray = SystemTray.getSystemTray();
			// This local shadows the field. The field is assigned only after tray.add succeeds, so
			// a failed add leaves it null and a later call tries again.
			TrayIcon trayIcon = new TrayIcon(commonClient.getIconImage(), "WelveMex");
			trayIcon.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Clears only the ICONIFIED bit, keeping other state bits, then shows the
					// frame if it is not focused.
					if ((Client.this.getState() & ICONIFIED) > 0)
						Client.this.setState(Client.this.getState() & ~ICONIFIED);
					if (!Client.this.isFocused())
						Client.this.setVisible(true);
				}
			});

			PopupMenu popup = new PopupMenu();

			if (commonClient.isMac()) {
				MenuItem item = new MenuItem(Translator.__("Bring to front"));
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						Client.this.setToFront();
					}
				});
				popup.add(item);
				popup.addSeparator();
			}

			MenuItem item = new MenuItem(Translator.__("My WelveMex"));
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					commonClient.openBrowser("http://www.towergame.example/myctd");
				}
			});
			popup.add(item);
			item = new MenuItem(Translator.__("Highscores"));
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					commonClient.openBrowser("http://www.towergame.example/highscores");
				}
			});
			popup.add(item);
			item = new MenuItem(Translator.__("Manual"));
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					commonClient.openBrowser("http://www.towergame.example/manual");
				}
			});
			popup.add(item);
			item = new MenuItem(Translator.__("Forums"));
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					commonClient.openBrowser("http://www.towergame.example/forums");
				}
			});
			popup.add(item);
			popup.addSeparator();
			item = new MenuItem(Translator.__("Options"));
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					LobbyScreen.getInstance().openOptions();
				}
			});
			popup.add(item);
			popup.addSeparator();
			item = new MenuItem(Translator.__("Quit"));
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Waits 100 ms after the uplink shutdown before exiting. An interrupt of that
					// sleep is ignored, and exit still follows.
					Uplink.getInstance().shutdown(true);
					try {
						Thread.sleep(100);
					} catch (Exception ex) {
					}
					System.exit(0);
				}
			});
			popup.add(item);
			trayIcon.setPopupMenu(popup);
			trayIcon.setImageAutoSize(true);
			try {
				tray.add(trayIcon);
				this.trayIcon = trayIcon;
				logger.info("TrayIcon has been created");
			} catch (AWTException e) {
				logger.info("TrayIcon could not be created: "+e.getMessage());
			}
		} else {
			logger.info("TrayIcon is not supported");
		}
	}

	public void displayTrayMessage(String message, String caption, TrayIcon.MessageType type) {
		// Does nothing on Mac or without a tray icon; a null type becomes NONE. The arguments are
		// swapped to match displayMessage's caption-first order.
		if (commonClient.isMac()) return;
		if (trayIcon == null) return;
		if (type == null) type = TrayIcon.MessageType.NONE;
		trayIcon.displayMessage(caption, message, type);
	}

	public void disposeTrayIcon() {
		if (trayIcon != null) {
			// Unflashing must come before the field is cleared, because unflashTrayIcon returns
			// early when trayIcon is null.
			unflashTrayIcon();
			SystemTray.getSystemTray().remove(trayIcon);
			trayIcon = null;
		}
	}

	public void flashTrayIcon() {
		// Alternates the flash image and the normal icon every 1000 ms, starting with the flash
		// image.
		if (trayIcon == null || trayFlashThread != null) return;
		trayFlashThread = new Thread() {
			private boolean flashed = false;
			@Override
			public void run() {
				while (true) {
					// Under the lock of unflashTrayIcon: once interrupted, no image is set again.
					synchronized (trayFlashLock) {
						if (isInterrupted()) return;
						if (flashed == false) {
							trayIcon.setImage(trayIconFlashImage);
							flashed = true;
						} else {
							trayIcon.setImage(commonClient.getIconImage());
							flashed = false;
						}
					}
					try {
						sleep(1000);
					} catch (Exception ex) {
						return;
					}
				}
			}
		};
		trayFlashThread.start();
	}

	public void unflashTrayIcon() {
		if (trayIcon == null || trayFlashThread == null) return;
		// The interrupt ends the thread before it sets an image again. The normal icon is then set.
		synchronized (trayFlashLock) {
			trayFlashThread.interrupt();
		}
		// Clearing the field lets a later flashTrayIcon start a new thread.
		trayFlashThread = null;
		trayIcon.setImage(commonClient.getIconImage());
	}

	@Override
	public void setTitle(String title) {
		// The custom title bar draws the title itself, so it has to repaint.
		super.setTitle(title);
		if (titleBar != null) {
			titleBar.repaint();
		}
	}

	private void updateSize() {
		Dimension s = commonClient.getSize();
		// Example: a 933x600 client with border 0, a 25-pixel bar and 1 extra pixel gives a
		// 933x626 frame and a 933x601 container.
		this.setSize(s.width + 2*borderWidth, s.height+borderWidth+titleBarHeight+bottomExtraBorder);
		// Decorated frames use pack below, which adds the native insets around the preferred
		// sizes.
		if (isUndecorated()) this.setPreferredSize(this.getSize());

		this.getContentPane().setSize(this.getSize());
		this.getContentPane().setPreferredSize(getContentPane().getSize());
		if (titleBar != null) {
			titleBar.setSize(s.width + 2*borderWidth, titleBarHeight);
			titleBar.setPreferredSize(titleBar.getSize());
		}
		this.container.setSize(this.getWidth(), this.getHeight()-titleBarHeight);
		this.container.setPreferredSize(this.container.getSize());
		if (!this.isUndecorated()) {
			this.pack();
		} else {
			// Rounded corners with arc 19 on every resize of the undecorated frame.
			windowShape = new java.awt.geom.RoundRectangle2D.Float(0,0,getWidth(),getHeight(),19,19);
			applyShape();
		}
	}

	private void applyShape() {
		try {
			// This probe throws if GraphicsDevice lacks the translucency API, which sends control
			// to the AWTUtilities fallback. If the API exists but per-pixel translucency is
			// unsupported, nothing is set and there is no fallback.
			GraphicsDevice.class.getMethod("isWindowTranslucencySupported", GraphicsDevice.WindowTranslucency.class);
			if (this.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
				this.setShape(windowShape);
			}
		} catch (Exception ex) {
			logger.info("Window translucency is not supported, falling back to proprietary API...");
			try {
				Class AWTUtilities = Class.forName("com.sun.awt.AWTUtilities");
				if ((Boolean) AWTUtilities.getMethod("isWindowShapingSupported").invoke(null)) {
					AWTUtilities.getMethod("setWindowShape", java.awt.Window.class, Shape.class).invoke(null, this, windowShape);
				}
			} catch (Exception ex2) {
				logger.info("Translucency via Sun proprietary AWTUtilities is not supported also, skipping window shaping.");
				// Both routes failed, so the shape is recorded as absent.
				windowShape = null;
			}
		}
	}

	public boolean isMaximized() {
		// Any of the three maximize bits counts as maximized.
		return (getExtendedState() & (MAXIMIZED_BOTH | MAXIMIZED_VERT | MAXIMIZED_HORIZ)) > 0;
	}

	public void setMaximized(boolean on) {
		// Restore clears the bits, resizes (which reapplies the rounded shape), recentres, puts
		// commonClient back at the container origin and restores the container colour.
		if (isMaximized() && !on) {
			setExtendedState(getExtendedState() & ~(MAXIMIZED_BOTH | MAXIMIZED_VERT | MAXIMIZED_HORIZ));

			updateSize();
			setLocationToCenter();
			commonClient.setLocation(0, 0);
			this.container.setBackground(getBackground());

			logger.info("Window resetted");
		} else if (!isMaximized() && on) {
			// Loaded over the network with this frame as observer. A failure leaves bgImage null,
			// so the next maximize tries again.
			if (bgImage == null) {
				try {
					bgImage = new Image(new java.net.URL("http://www.towergame.example/images/backpaper-plain.jpg"), this);
				} catch (Exception ex) {
				}
			}

			// The rounded shape is removed before the frame covers the whole screen.
			windowShape = null;
			applyShape();

			Dimension sz = Toolkit.getDefaultToolkit().getScreenSize();
			this.setLocation(0,0);
			this.setSize(sz);
			this.setPreferredSize(sz);
			setExtendedState(getExtendedState() | MAXIMIZED_BOTH);

			// Centres commonClient in the area under the bar. Example: a 1920x1080 screen,
			// 25-pixel bar and 933x600 client give (493, 227).
			commonClient.setLocation((sz.width-commonClient.getWidth())/2, (sz.height-titleBar.getHeight()-commonClient.getHeight())/2);
			this.container.setBackground(Color.BLACK);

			logger.info("Window maximized");
		}
	}

	@Override
	public void onImageComplete(Image image) {
		// The container paints the backpaper, so it repaints once the image has loaded.
		this.container.repaint();
		logger.info("Background image loaded");
	}

	@Override
	public void onImageFailed(Image image, Exception ex) {
	}

	@Override
	public void onImageProgress(Image image, int percentage) {
	}

	public void setLocationToCenter() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres, then shifts up by 33 and clamps at 0. Example: screen height 768 and client
		// height 600 give 84-33 = 51, while screen height 600 gives -33, clamped to 0.
		int ypos = (screenSize.height - CommonClient.getInstance().getHeight())/2 - 33;
		if (ypos < 0) ypos = 0;
		setLocation((screenSize.width-CommonClient.getInstance().getWidth())/2, ypos);
	}

	@Override
	public void setLocation(Point p) {
		// Routes to the int version, so both overloads reposition the WebFrame.
		this.setLocation(p.x, p.y);
	}

	@Override
	public void setLocation(int x, int y) {
		super.setLocation(x, y);
		if (webFrame != null) {
			webFrame.update();
		}
	}

	/**
	 * Undecorated, non-focusable 162x602 dialog holding a browser docked beside the main window.
	 * Its page switches between the default and playing addresses with its enabled state.
	 */
	private static class WebFrame extends JDialog implements WindowListener {

		private String defaultUrl = "http://www.towergame.example/ingame";
		private String playingUrl = "http://www.towergame.example/ingame?playing";

		private Client client;
		private Browser browser;

		public WebFrame(Client client) {
			this.client = client;
			initializeComponent();
			update();
		}

		private void initializeComponent() {
			this.setUndecorated(true);
			this.setLayout(null);
			this.setSize(162,602);
			this.setPreferredSize(this.getSize());
			this.setBackground(Color.BLACK);
			this.setFocusable(false);
			this.setResizable(false);
			this.setAutoRequestFocus(false);
			this.setOpacity(1.0f);
			this.getContentPane().setBackground(Color.BLACK);
			this.setVisible(false);

			browser = new Browser(defaultUrl) {
				@Override
				public void onClick(String url) {
					// A click opens the link externally, then reloads the embedded page.
					commonClient.openBrowser(url);
					WebFrame.this.browser.reload();
				}
			};
			browser.setBackground(Color.BLACK);
			browser.setSize(this.getSize());
			browser.setPreferredSize(browser.getSize());

			// Follows the main frame's window events so it hides and shows with it.
			client.addWindowListener(this);

			this.getContentPane().add(browser);

			Shape windowShape = new java.awt.geom.RoundRectangle2D.Float(0,0,this.getWidth(),this.getHeight(),9,9);
			try {
				GraphicsDevice.class.getMethod("isWindowTranslucencySupported", GraphicsDevice.WindowTranslucency.class);
				if (this.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
					this.setShape(windowShape);
				}
			} catch (Exception ex) {
				try {
					Class AWTUtilities = Class.forName("com.sun.awt.AWTUtilities");
					if ((Boolean) AWTUtilities.getMethod("isWindowShapingSupported").invoke(null)) {
						AWTUtilities.getMethod("setWindowShape", java.awt.Window.class, Shape.class).invoke(null, this, windowShape);
					}
				} catch (Exception ex2) {
				}
			}
		}

		protected void update() {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Hidden when both windows plus 10 pixels are wider than the screen; for example,
			// 933+162+10 = 1105 > 1024.
			if (client.getWidth()+this.getWidth()+10 > screenSize.width) {
				this.setVisible(false);
				return;
			}

			// Docks 8 pixels to the right when there is room, otherwise to the left. Example:
			// client at x 493 with width 933 on a 1920 screen gives 1598 < 1920, so x = 1434.
			if (client.getLocation().getX() + client.getWidth() + this.getWidth() + 10 < screenSize.width) {
				this.setLocation((int) client.getLocation().getX()+client.getWidth()+8, (int) client.getLocation().getY()+client.titleBar.getHeight());
			} else {
				this.setLocation((int) client.getLocation().getX()-this.getWidth()-8, (int) client.getLocation().getY()+client.titleBar.getHeight());
			}

			if (this.isVisible() != client.isVisible()) {
				this.setVisible(client.isVisible());
			}

			// Disabled means playing. A page is swapped only when the current one is the other
			// preset, so any other page stays as it is.
			if (!this.isEnabled()) {
				if (this.defaultUrl.equals(browser.getLastLoadedLocation()))
					browser.load(this.playingUrl);
			} else {
				if (this.playingUrl.equals(browser.getLastLoadedLocation()))
					browser.load(defaultUrl);
			}

			this.repaint();
		}

		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			update();
		}

		@Override
		public void windowActivated(WindowEvent e) {
			this.setVisible(true);
		}

		@Override
		public void windowClosed(WindowEvent e) {
			this.setVisible(false);
			this.dispose();
		}

		@Override
		public void windowClosing(WindowEvent e) {}

		@Override
		public void windowDeactivated(WindowEvent e) {}

		@Override
		public void windowDeiconified(WindowEvent e) {
			this.setVisible(true);
		}

		@Override
		public void windowIconified(WindowEvent e) {
			this.setVisible(false);
		}

		@Override
		public void windowOpened(WindowEvent e) {
			update();
		}
	}


	// ========== CommonClientListener ==========


	@Override
	public void onFinishPlaying() {
		if (webFrame != null) webFrame.setEnabled(true);
	}

	@Override
	public void onLogin(String playerName, String encodedPassword) {
		// The title depends on the PRO status. The tray icon is created, then the caller's thread
		// pauses for 100 ms.
		if (commonClient.isPro()) {
			defaultTitle = "WelveMex PRO - Multiplayer Tower Defense - At the next level";
		} else {
			defaultTitle = "WelveMex - Multiplayer Tower Defense";
		}
		setTitle(playerName + " @ "+defaultTitle);

		createTrayIcon();

		try {
			Thread.sleep(100);
		} catch (Exception ex) {}
	}

	@Override
	public void repaint() {
		super.repaint();
	}

	@Override
	public void onUpdatePlayer(String name, int points, int skill) {}

	@Override
	public void onKeepAlive() {}

	@Override
	public void onLogout() {
		disposeTrayIcon();
	}

	@Override
	public void onStartPlaying() {
		// When play starts, the side page switches to the playing page and the window is raised.
		if (webFrame != null) webFrame.setEnabled(false);
		this.setToFront();
	}

	private void setToFront() {
		// Runs on the event thread. Always-on-top is turned on briefly to force the frame forward,
		// then turned off; a SecurityException from either call is ignored.
		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {Client.this.setAlwaysOnTop(true);} catch (SecurityException ex) {/* ignore if not allowed */}
				Client.this.setState(NORMAL);
				Client.this.toFront();
				Client.this.requestFocus();
				Client.this.repaint();
				try {Client.this.setAlwaysOnTop(false);} catch (SecurityException ex) {/* ignore if not allowed */}
			}
		});
	}

	@Override
	public void onTrayMessage(String message, String caption, TrayIcon.MessageType type) {
		displayTrayMessage(message, caption, type);
	}

	@Override
	public void onTrayFlash() {
		flashTrayIcon();
	}


	// ========== WindowListener ==========


	@Override
	public void windowActivated(WindowEvent e) {
		// Activating the window ends any tray flashing.
		this.unflashTrayIcon();
	}

	@Override
	public void windowClosed(WindowEvent e) {}

	@Override
	public void windowClosing(WindowEvent e) {}

	@Override
	public void windowDeactivated(WindowEvent e) {}

	@Override
	public void windowDeiconified(WindowEvent e) {}

	@Override
	public void windowIconified(WindowEvent e) {}

	@Override
	public void windowOpened(WindowEvent e) {}
}
