/*
 * Applet that listens for messages on a background ReceiverThread, so the interface stays
 * responsive. "Wait for message" starts a thread on the entered port that appends each message to
 * the text area, and the second button, relabelled "Stop", interrupts it. A null rt means no
 * thread is running, and every path that stops the thread sets rt back to null so a new wait can
 * start.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class TestReceiveAppletWithThread extends Applet implements ActionListener {

	TextField port_field;
	Label port_label;
	Label message_label;
	Button wait_button;
	Button clear_button; //also stops the receiver thread while waiting
	TextArea message_area;
	/**
	 * Volatile so that a change made on one thread is seen by the others.
	 */
	private volatile ReceiverThread rt = null;

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals("clear")) {
			clear_or_stop();
		} else if (cmd.equals("wait")) {
			wait_for_message();
		}
	}

	/**
	 * Interrupting also closes the thread's server socket, freeing the port; the button then
	 * reverts to Clear and both fields empty.
	 */
	public void clear_or_stop() {
		if (rt != null) {
			rt.interrupt();
			rt = null;
		}
		clear_button.setLabel("Clear");
		clear_button.repaint();
		port_field.setText("");
		message_area.setText("");
	}

	public void init() {
		GridBagLayout gbag = new GridBagLayout();
		setLayout(gbag);
		GridBagConstraints clients = new GridBagConstraints();

		port_field = new TextField(6);
		port_field.setEditable(true);
		message_area = new TextArea(5, 40);
		message_area.setEditable(false);

		port_label = new Label("Socket Port No.:");
		message_label = new Label("Message Received:");

		wait_button = new Button("Wait for message");
		wait_button.addActionListener(this);
		wait_button.setActionCommand("wait");

		clear_button = new Button("Clear");
		clear_button.addActionListener(this);
		clear_button.setActionCommand("clear");

		put_component(gbag, clients, port_label, 0, 0);
		put_component(gbag, clients, port_field, 1, 0);
		put_component(gbag, clients, message_label, 0, 2);
		put_component(gbag, clients, message_area, 1, 2);
		put_component(gbag, clients, wait_button, 0, 3);
		put_component(gbag, clients, clear_button, 1, 3);
	}

	private void put_component(GridBagLayout gbag, GridBagConstraints clients, Component component, int x, int y) {
		clients.gridx = x;
		clients.gridy = y;
		gbag.setConstraints(component, clients);
		add(component);
	}

	/**
	 * A thread left from an earlier run is stopped when the applet starts again.
	 */
	public void start() {
		port_field.setText("");
		message_area.setText("");
		if (rt != null)
			{
			rt.interrupt();
			rt = null;
		}

	}

	public void stop() {
		if (rt != null) {
			rt.interrupt();
			rt = null;
		}

	}

	/**
	 * A click while rt is set only prints a notice, so no second receiver is opened. A bad port
	 * number leaves rt null, and so do other failures such as a port already in use, since the
	 * constructor threw before rt was assigned.
	 */
	public void wait_for_message() {

		if (rt == null) {
			try {
				int port = Integer.parseInt(port_field.getText());
				rt = new ReceiverThread(port, message_area);
				rt.start();
				clear_button.setLabel("Stop"); //the "Clear" button acts as "Stop" while waiting
				clear_button.repaint();

			} catch (NumberFormatException e) {
				message_area.append("Please enter a port no. to use!!!\n");

			} catch (Exception e) {
				clear_button.setLabel("Clear");
				clear_button.repaint();
				System.out.println(e.toString());
			}
		} else {
			message_area.append("already waiting...\n");
		}
	}
}
