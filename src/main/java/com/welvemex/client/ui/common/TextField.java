package com.welvemex.client.ui.common;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * A component that represents the welvemex version of a text field.
 */
public class TextField extends JTextField {

	public TextField() {
		setBorder(new CompoundBorder(new LineBorder(Color.GRAY, 1), new EmptyBorder(0, 3, 0, 3)));
	}
}
