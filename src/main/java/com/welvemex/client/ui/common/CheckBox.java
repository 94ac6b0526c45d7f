package com.welvemex.client.ui.common;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A component that represents the welvemex version of a check box.
 */
public class CheckBox extends JCheckBox implements ActionListener {

	/**
	 * Foreground used while enabled and not selected. setForeground stores it even while disabled,
	 * so setEnabled(true) can restore it later.
	 */
	private Color resetColor;
	private Color selectedColor;

	public CheckBox() {
		resetColor = UIManager.getColor("CheckBox.foreground");
		selectedColor = UIManager.getColor("CheckBox.selectedForeground");
		initializeComponent();
	}

	public CheckBox(String text) {
		super(text);
		resetColor = UIManager.getColor("CheckBox.foreground");
		selectedColor = UIManager.getColor("CheckBox.selectedForeground");
		initializeComponent();
	}

	public CheckBox(String text, boolean selected) {
		super(text, selected);
		resetColor = UIManager.getColor("CheckBox.foreground");
		selectedColor = UIManager.getColor("CheckBox.selectedForeground");
		initializeComponent();
	}

	private void initializeComponent() {
		setForeground(resetColor);
		setCursor((Cursor) UIManager.get("Cursor.hand"));
		setOpaque(false);
		addActionListener(this);
		setFocusPainted(false);
	}

	/**
	 * sets the default foreground color to be used when the component is not
	 * selected
	 */
	public void setForeground(Color color) {
		// Stored before the enabled check so a color set while disabled is applied once the box is
		// enabled again.
		resetColor = color;
		if (isEnabled()) {
			super.setForeground(isSelected() ? selectedColor : color);
		}
	}

	/**
	 * Takes effect at once only if the box is selected and enabled; otherwise it is applied on the
	 * next setSelected(true) or setEnabled(true).
	 */
	public void setSelectedColor(Color color) {
		selectedColor = color;
		if (isSelected() && isEnabled()) {
			super.setForeground(selectedColor);
		}
	}

	public void setSelected(boolean b) {
		super.setSelected(b);
		// A disabled box keeps the disabled color; setEnabled(true) applies the matching one.
		if (!isEnabled())
			return;
		if (b)
			super.setForeground(selectedColor);
		else
			super.setForeground(resetColor);
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		if (b) {
			if (isSelected())
				super.setForeground(selectedColor);
			else
				super.setForeground(resetColor);
		} else {
			// The disabled color is looked up each time and never stored, so re-enabling falls
			// back to the selected or reset color.
			super.setForeground(UIManager
					.getColor("CheckBox.disabledForeground"));
		}
	}

	public void actionPerformed(ActionEvent e) {
		// A click changes the selection through the button model, which does not call the
		// setSelected override, so calling it here applies the matching foreground.
		setSelected(isSelected());
	}

}
