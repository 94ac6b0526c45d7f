/*
 * Yes/no confirmation dialog whose answer is read by a polling caller. showDialog shows it, sleeps
 * in 100 ms steps until it is no longer visible, and returns true only if Yes was chosen. Each
 * button stores the answer and calls yes() or no(), which both close the dialog; subclasses may
 * override those two. Hiding a visible dialog disposes it, while closing the window only hides it
 * and leaves the answer null.
 */
package com.welvemex.client.ui.common;

import com.weldelor.util.i18n.Translator;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A simple confirmation dialog window with yes/no buttons.
 *
 */
public class ConfirmDialog extends JDialog {

	public static void main(String[] args) {
		// test
		ConfirmDialog cd = new ConfirmDialog((Frame)null, "Are you really sure that you want to leave this game?");
		cd.setVisible(true);
		cd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	/** This will show an instance of ConfirmDialog.
	  * It will then wait until the dialog has been closed
	  * and return the answer as a boolean.
	  * @returns true if user clicks yes, false otherwise
	  */
	public static boolean showDialog(JComponent owner, String text) {
		ConfirmDialog cd = new ConfirmDialog(owner, text);
		cd.setVisible(true);
		while (cd.isVisible()) {
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
				// nothing
			}
		}
		// A null answer, from closing the window without pressing a button, counts as false.
		return Boolean.TRUE.equals(cd.getAnswer());
	}

	/**
	 * Volatile because the button handler on the event thread writes it while the showDialog loop
	 * may read it from another thread.
	 */
	private volatile Boolean answer = null;
	private Container owner = null;
	private String text;
	private JLabel label;
	private JPanel buttons;
	private Button yesButton, noButton;

	public ConfirmDialog(Frame owner, String text) {
		super(owner);
		this.owner = owner;
		this.text = text;
		initializeComponent();
	}

	public ConfirmDialog(JDialog owner, String text) {
		super(owner);
		this.owner = owner;
		this.text = text;
		initializeComponent();
	}

	public ConfirmDialog(JComponent owner, String text) {
		super((Frame)null);
		this.owner = owner;
		this.text = text;
		initializeComponent();
		if (owner != null) {
			// Example: an owner at screen x 100 that is 400 wide and a dialog 200 wide give x =
			// 100 + (400 - 200) / 2 = 200. The owner must be showing on screen for
			// getLocationOnScreen to succeed.
			this.setLocation(owner.getLocationOnScreen().x + (owner.getWidth() - this.getWidth()) / 2,
					owner.getLocationOnScreen().y + (owner.getHeight() - this.getHeight()) / 2);
		}
	}

	private void initializeComponent() {
		this.setLayout(new BorderLayout());
		setResizable(false);
		setTitle(Translator.__("Please confirm"));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		// contents
		label = new JLabel(text);
		label.setBorder(new EmptyBorder(10, 10, 5, 10));
		this.add(label, BorderLayout.NORTH);

		buttons = new JPanel();
		buttons.setBorder(new EmptyBorder(5, 10, 10, 10));
		buttons.setLayout(new FlowLayout());

		yesButton = new Button(Translator.__("Yes"));
		yesButton.setSize(100, 25);
		yesButton.setPreferredSize(yesButton.getSize());
		yesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clicks delivered while the button is disabled are ignored.
				if (yesButton.isEnabled()){
					answer = true;
					yes();
				}
			}
		});
		this.buttons.add(yesButton);

		noButton = new Button(Translator.__("No"));
		noButton.setSize(100, 25);
		noButton.setPreferredSize(noButton.getSize());
		noButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (noButton.isEnabled()){
					answer = false;
					no();
				}
			}
		});
		this.buttons.add(noButton);

		this.add(buttons);
		// Packing first gives the dialog its real size, which the centering below halves.
		pack();

		// center the dialog over its owner
		if (owner != null) {
			Point p = owner.getLocationOnScreen();
			Dimension sz = owner.getSize();
			this.setLocation(p.x + ((sz.width - getWidth()) / 2), p.y + ((sz.height - getHeight()) /2));
		}
	}

	public Boolean getAnswer() {
		return answer;
	}

	public void yes() {
		close();
	}

	public void no() {
		close();
	}

	public void close() {
		setVisible(false);
		dispose();
	}

	public void setVisible(boolean visible) {
		// Hiding a visible dialog disposes it instead; disposing also makes isVisible false, which
		// ends the showDialog loop.
		if (isVisible() && (!visible)) {
			dispose();
		} else {
			super.setVisible(visible);
		}
	}
}
