/*
 * Text-entry dialog with OK and Cancel whose result is read by a polling caller. showDialog builds
 * an anonymous subclass whose ok and cancel just close it, shows it, sleeps in 100 ms steps until
 * it is hidden, then returns getPassword. The OK listener stores the field's text before calling
 * ok, so the result is that text after OK and null after Cancel or closing the window. Hiding a
 * visible dialog disposes it.
 */
package com.welvemex.client.ui.common;

import com.weldelor.util.i18n.Translator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A simple password window.
 *
 */
public class InputDialog extends JDialog {

	public static void main(String[] args) {
		// test
		String res = showDialog(null, "Please enter the password:");
		System.out.println("res: " + res);
		System.exit(0);
	}

	/** This will show an instance of InputDialog.
	  * It will then wait until the dialog has been closed
	  * and return the entered text.
	  * @returns password if user clicked ok, null otherwise
	  */
	public static String showDialog(JComponent owner, String text) {
		// getPassword reads InputDialog's own private field, which the OK listener sets; the
		// password field declared in this subclass is a separate one.
		InputDialog pd = new InputDialog(owner, text) {
			public String password = null;
			public void ok(String password) {
				this.password = password;
				close();
				}
			public void cancel() {
				close();
				}
			};
		pd.setVisible(true);
		while (pd.isVisible()) {
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
				// nothing
			}
		}
		return pd.getPassword();
	}
	/**
	 * Stays null unless OK is pressed.
	 */
	private String password = null;
	private String text;
	private JLabel label;
	private JPanel buttons, passwordPane;
	private TextField passwordField;
	private Button okButton, cancelButton;

	public InputDialog(JComponent owner, String text) {
		super((Frame)null);
		this.text = text;
		initializeComponent();
		if (owner != null) {
			// Centers the dialog on the owner after packing; the owner must be showing on screen
			// for getLocationOnScreen to succeed.
			this.setLocation(owner.getLocationOnScreen().x + (owner.getWidth() - this.getWidth()) / 2,
					owner.getLocationOnScreen().y + (owner.getHeight() - this.getHeight()) / 2);
		}
	}

	private void initializeComponent() {
		this.setLayout(new BorderLayout());
		setResizable(false);
		setTitle(Translator.__("Password required"));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		// contents
		label = new JLabel(text);
		label.setBorder(new EmptyBorder(10, 10, 5, 10));
		this.add(label, BorderLayout.NORTH);

		buttons = new JPanel();
		buttons.setBorder(new EmptyBorder(5, 10, 10, 10));
		buttons.setLayout(new FlowLayout());

		okButton = new Button(Translator.__("OK"));
		okButton.setSize(100, 25);
		okButton.setPreferredSize(okButton.getSize());
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (okButton.isEnabled()){
					// Read at click time, before ok runs, so ok and getPassword see the same text.
					password = passwordField.getText();
					ok(password);
				}
			}
		});
		this.buttons.add(okButton);

		cancelButton = new Button(Translator.__("Cancel"));
		cancelButton.setSize(100, 25);
		cancelButton.setPreferredSize(cancelButton.getSize());
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (cancelButton.isEnabled()){
					cancel();
				}
			}
		});
		this.buttons.add(cancelButton);

		this.add(buttons, BorderLayout.SOUTH);

		this.passwordPane = new JPanel();
		this.passwordPane.setBorder(new EmptyBorder(5, 10, 5, 10));
		this.passwordPane.setLayout(new FlowLayout());

		this.passwordField = new TextField();
		// A fixed 206 by 25 size, which FlowLayout keeps through the preferred size.
		this.passwordField.setSize(206, 25);
		this.passwordField.setPreferredSize(this.passwordField.getSize());
		this.passwordPane.add(this.passwordField, BorderLayout.CENTER);

		this.add(this.passwordPane, BorderLayout.CENTER);
		this.validate();
		// pack sizes the dialog to fit its label, field and button rows.
		pack();
	}

	public String getPassword() {
		return password;
	}

	public void ok(String password) {
		close();
	}

	public void cancel() {
		close();
	}

	public void close() {
		setVisible(false);
		dispose();
	}

	public void setVisible(boolean visible) {
		// Disposing instead of hiding also clears isVisible, which ends the showDialog loop.
		if (isVisible() && (!visible)) {
			dispose();
		} else {
			super.setVisible(visible);
		}
	}
}
