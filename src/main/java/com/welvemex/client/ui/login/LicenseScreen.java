/*
 * Shows the licence text loaded from a bundled resource in a scrollable, read-only pane, with a
 * checkbox that must be ticked before the Proceed button works. Proceed and Cancel call proceed()
 * and back(), which by default both pop this screen off the client's screen stack; subclasses can
 * override them. A short-lived background thread scrolls the text back to the top shortly after
 * construction.
 */
package com.welvemex.client.ui.login;

import com.weldelor.util.i18n.Translator;
import com.welvemex.client.resources.ResourceUtil;
import com.welvemex.client.ui.common.Button;
import com.welvemex.client.ui.common.CheckBox;
import com.welvemex.client.ui.common.Fonts;
import com.welvemex.client.ui.common.Screen;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**  
 * Presents licence to use the software.
 */
public abstract class LicenseScreen extends Screen {

	//	Fields
	//	-----------------------------------------------------------------------------------------

	private JLabel title = Fonts.getFrameTitle(Translator.__("WelveMex Freeware License"), 10);
	private JScrollPane licenseScroller;
	private JTextPane licensePane;
	private CheckBox checker;
	private Button confirmButton;
	private Button backButton;

	//	Constructor
	//	-----------------------------------------------------------------------------------------

	public LicenseScreen() {

		add(title);

		licensePane = new JTextPane();
		licensePane.setEditable(false);
		licensePane.setBorder(new EmptyBorder(4, 4, 4, 4));
		licensePane.setBackground(Color.WHITE);
		licensePane.setForeground(Color.BLACK);
		licensePane.setSelectionColor(Color.YELLOW);

		// The resource bytes are decoded with the platform default charset; if no data is
		// returned, the pane is given null text.
		byte[] licenseData = ResourceUtil
			.getData( "license.txt");
		String licenseText = licenseData != null ? new String(licenseData) : null;

		licensePane.setOpaque(true);
		licensePane.setContentType("text/plain");
		licensePane.setText(licenseText);
		licensePane.setCaretPosition(0);
		// Sizes come from the screen's width and height at construction time, so a 1000x700 screen
		// gives a 600x450 scroller placed at x=200, y=100, leaving room below for the checkbox and
		// buttons.
		licensePane.setBounds(0, 0, getWidth() - 400, getHeight() - 250);

		licenseScroller = new JScrollPane(licensePane);
		licenseScroller.setBounds(200, 100, getWidth() - 400, getHeight() - 250);
		licenseScroller.setBorder(new LineBorder(Color.GRAY, 2));
		licenseScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		add(licenseScroller);

		checker = new CheckBox(Translator.__("I have read, understood and accepted the license"));
		checker.setBounds(320, getHeight() - 130, 300, 25);
		checker.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// The button's state follows every toggle, so unticking the box disables Proceed
				// again.
				confirmButton.setEnabled(checker.isSelected());
			}
		});
		add(checker);

		confirmButton = new Button(Translator.__("Proceed"));
		confirmButton.setBounds(240, getHeight() - 80, 200, 25);
		// Proceed starts disabled until the checkbox is ticked.
		confirmButton.setEnabled(false);
		confirmButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// ActionListener has no isEnabled, so this checks the enclosing screen's enabled
				// state, and a disabled screen ignores the click.
				if (!isEnabled()) {

					return;
				}
				proceed();
			}
		});
		add(confirmButton);

		backButton = new Button(Translator.__("Cancel"));
		backButton.setBounds(480, getHeight() - 80, 200, 25);
		backButton.setForeground(Color.YELLOW);
		backButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				back();
			}
		});
		add(backButton);

		// Scrolls the license text back to the top once the screen has been laid out
		new Thread() {

			@Override
			public void run() {

				setName("LicenceScreen Validator");
				try {

					// Any exception from the 200 ms sleep is swallowed, so the scroll to the top
					// still runs.
					sleep(200);
				}
				catch (Exception ex) {

				}
				licenseScroller.getVerticalScrollBar().setValue(
					licenseScroller.getVerticalScrollBar().getMinimum());
				licenseScroller.validate();
			}
		}.start();
	}

	public void proceed() {
		
		commonClient.popScreen();
	}

	public void back() {

		commonClient.popScreen();
	}

	/**
	 * Nothing happens when the screen starts or ends.
	 */
	@Override
	public void start() {

	}

	@Override
	public void end() {

	}
}
