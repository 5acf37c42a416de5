/*
 * Applet for composing and sending a message. Sender, receiver and text come from fields prefilled
 * with applet parameters. "Send" builds an AktMessage, shows its XML and posts it to the receiver,
 * and "Clear" empties the three fields. The network_timeout parameter is passed as the socket
 * timeout when sending.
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
import java.io.StringWriter;

public class TestSendApplet extends Applet implements ActionListener {

	TextField sender_field;
	TextField receiver_field;
	TextField message_field;

	Label sender_label;
	Label receiver_label;
	Label message_label;
	Label rdf_label;

	Button send_button;
	Button clear_button;
	TextArea akt_message;

	/**
	 * Defaults read from applet parameters in init and copied into the fields on each start.
	 */
	String sender = "";
	String receiver = "";
	String message = "";
	int timeout = 0;

	/**
	 * Clear leaves the text area showing the last message or error.
	 */
	public void actionPerformed(ActionEvent e) {

		String cmd = e.getActionCommand();

		if (cmd.equals("clear")) {
			sender_field.setText("");
			receiver_field.setText("");
			message_field.setText("");
		} else if (cmd.equals("send")) {
			send();
		}
	}

	public void init() {
		GridBagLayout gbag = new GridBagLayout();
		setLayout(gbag);
		GridBagConstraints clients = new GridBagConstraints();

		sender = getParameter("default_sender");
		receiver = getParameter("default_receiver");
		message = getParameter("default_message");
		// network_timeout must be present and numeric, or Integer.parseInt throws
		// NumberFormatException and init fails.
		timeout = Integer.parseInt(getParameter("network_timeout"));

		sender_field = new TextField(40);
		receiver_field = new TextField(40);
		message_field = new TextField(40);

		akt_message = new TextArea();

		sender_field.setEditable(true);
		receiver_field.setEditable(true);
		message_field.setEditable(true);

		System.out.println(receiver);

		sender_label = new Label("Sender URI:");
		receiver_label = new Label("Receiver URI:");
		message_label = new Label("Message Content:");
		rdf_label = new Label("AKT Message:");

		send_button = new Button("Send");
		send_button.addActionListener(this);
		send_button.setActionCommand("send");

		clear_button = new Button("Clear");
		clear_button.addActionListener(this);
		clear_button.setActionCommand("clear");

		put_component(gbag, clients, sender_label, 0, 0);
		put_component(gbag, clients, sender_field, 1, 0);
		put_component(gbag, clients, receiver_label, 0, 1);
		put_component(gbag, clients, receiver_field, 1, 1);
		put_component(gbag, clients, message_label, 0, 2);
		put_component(gbag, clients, message_field, 1, 2);
		put_component(gbag, clients, send_button, 0, 3);
		put_component(gbag, clients, clear_button, 1, 3);
		put_component(gbag, clients, rdf_label, 0, 4);
		put_component(gbag, clients, akt_message, 1, 4);
	}

	/**
	 * Only gridx and gridy change per component; the rest of the shared constraints stay at their
	 * defaults.
	 */
	private void put_component(GridBagLayout gbag, GridBagConstraints clients, Component component, int x, int y) {
		clients.gridx = x;
		clients.gridy = y;
		gbag.setConstraints(component, clients);
		add(component);
	}

	/**
	 * The XML is shown before sending, so it stays visible when the send fails. Sender and
	 * receiver must both be http URLs, or construction throws and the error is appended.
	 */
	public void send() {
		try {
			AktMessage am = new AktMessage(sender_field.getText(), receiver_field.getText(), message_field.getText());
			StringWriter buffer = new StringWriter();
			am.write(buffer);
			akt_message.setText(buffer.toString());
			am.send(timeout);

		} catch (Exception e) {
			akt_message.append(e.toString());
		}
	}

	/**
	 * Each start refills the fields from the defaults, discarding edits, and clears the message
	 * area.
	 */
	public void start() {
		sender_field.setText(sender);
		receiver_field.setText(receiver);
		message_field.setText(message);
		akt_message.setText("");
	}

}
