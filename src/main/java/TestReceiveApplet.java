/*
 * Applet that, on each "Wait for message" click, opens an AktBusReceiver on the entered port,
 * blocks until one message arrives and shows its XML in the text area; "Clear" empties both
 * fields. Receiving runs on the AWT event thread, so the applet does not respond while it waits.
 */
import org.apache.crimson.tree.XmlDocument;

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
import java.io.StringWriter;

public class TestReceiveApplet extends Applet implements ActionListener {

	TextField port_field;
	Label port_label;
	Label message_label;
	Button wait_button;
	Button clear_button;
	TextArea message_area;

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals("clear")) {
			port_field.setText("");
			message_area.setText("");
		} else if (cmd.equals("wait")) {
			wait_for_message();
		}
	}

	public void init() {
		GridBagLayout gbag = new GridBagLayout();
		setLayout(gbag);
		GridBagConstraints clients = new GridBagConstraints();

		port_field = new TextField(40);
		port_field.setEditable(true);

		message_area = new TextArea();
		message_area.setEditable(false);

		port_label = new Label("Port No.:");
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

	/**
	 * The shared GridBagConstraints is reused, so only gridx and gridy vary between components;
	 * setConstraints stores a copy.
	 */
	private void put_component(GridBagLayout gbag, GridBagConstraints clients, Component component, int x, int y) {
		clients.gridx = x;
		clients.gridy = y;
		gbag.setConstraints(component, clients);
		add(component);
	}

	/**
	 * Each start clears any leftover port and message text.
	 */
	public void start() {
		port_field.setText("");
		message_area.setText("");
	}

	/**
	 * A non-numeric port throws NumberFormatException before any socket opens, and the error is
	 * shown in the area. The 5000 ms limit covers reading the request, not waiting for a
	 * connection.
	 */
	public void wait_for_message() {
		try {
			int port = Integer.parseInt(port_field.getText());
			AktBusReceiver receiver = new AktBusReceiver(port);
			message_area.setText("Waiting for incoming message...");
			XmlDocument document;
			try {
				document = receiver.receive_message(5000);
			} finally {
				receiver.server_socket.close(); //frees the port for the next wait, also when receiving fails
			}
			StringWriter text_buffer = new StringWriter();
			document.write(text_buffer);

			message_area.append(text_buffer.toString());

		} catch (Exception e) {
			message_area.append("ERROR:" + e.toString());
		}
	}
}
