/*
 * Combo box with a hand cursor and an extra 3-pixel left inset inside any border set on it. When
 * the mouse enters while it is enabled, it repaints, plays the hover sound unless the pointer left
 * less than 10 time units earlier, and moves itself to the front of its parent's z-order. Exiting
 * records that time.
 */
package com.welvemex.client.ui.common;

import com.weldelor.util.TimerUtil;
import com.welvemex.client.themes.UISounds;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A component that represents the welvemex version of a combo box.
 */
public class ComboBox extends JComboBox implements MouseListener {

    /**
     * Starts at construction time, so an entry within 10 of creation stays silent.
     */
    private long hovertime = TimerUtil.reliableMs();

    public ComboBox() {
        initializeComponent();
    }

    private void initializeComponent() {
        setCursor((Cursor) UIManager.get("Cursor.hand"));
        this.addMouseListener(this);
        validate();
    }

    @Override
    public void setBorder(Border b) {
        super.setBorder(BorderFactory.createCompoundBorder(b, new EmptyBorder(0, 3, 0, 0)));
    }

    @SuppressWarnings("unchecked")
    public void addItem(Object o) {
        super.addItem(o);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        if (this.isEnabled()) {
        	this.repaint();
            // Leaving and re-entering within 10 of the last exit does not replay the sound.
            if (TimerUtil.reliableMs()-hovertime > 10) UISounds.HOVER.play();
            if (this.getParent()!=null) {
            	// Z-order index 0 is the topmost, so the box paints above any overlapping
            	// siblings.
            	this.getParent().setComponentZOrder(this, 0);
            }
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        hovertime = TimerUtil.reliableMs();
        this.repaint();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    	this.repaint();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

}
