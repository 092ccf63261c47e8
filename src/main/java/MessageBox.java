/*
 * Builds a modal dialog from a question and the choices added to it, and centres it on the screen.
 * A pressed button closes the dialog and hands its label to the listener in a new ActionEvent
 * whose source is the box.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Modal box that asks a question with one button per choice. The choice closes the box and goes
 * to the listener as the action command, as the very String given to addChoice.
 */
public class MessageBox extends Dialog implements ActionListener {

	private ActionListener listener;
	private Panel choices = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 5));

	public MessageBox(ActionListener listener) {
		// A box owned by the window that listens stays in front of it when that window is activated.
		super(listener instanceof Frame ? (Frame) listener : null, true);
		this.listener = listener;
		setResizable(false);
	}

	public void addChoice(String choice) {
		Button button = new Button(choice);
		button.addActionListener(this);
		choices.add(button);
	}

	/**
	 * Choices must be added before ask, because ask packs the box to its contents. The box is
	 * modal, so setVisible(true) returns only once it is closed.
	 */
	public void ask(String question) {
		add(new Label(question, Label.CENTER), BorderLayout.CENTER);
		add(choices, BorderLayout.SOUTH);
		pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// For example, a 300x100 box on a 1920x1080 screen goes to (810, 490).
		setLocation((screen.width - getSize().width) / 2, (screen.height - getSize().height) / 2);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		dispose();
		listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ((Button) e.getSource()).getLabel()));
	}
}
