/*
 * Runs an AktBusReceiver on its own thread, appending each received message, serialized as XML, to
 * a TextArea until receiving fails. interrupt closes the listening socket, so the blocked accept
 * fails and the loop ends.
 */
import org.apache.crimson.tree.XmlDocument;

import java.awt.TextArea;
import java.io.IOException;
import java.io.StringWriter;

public class ReceiverThread extends Thread {
	AktBusReceiver receiver;
	TextArea text_area;

	public ReceiverThread(int port) throws IOException {
		receiver = new AktBusReceiver(port);
		System.out.println("Waiting for incoming connection...\n");
	}

	public ReceiverThread(int port, TextArea the_area) throws IOException {
		receiver = new AktBusReceiver(port);
		text_area = the_area;
		text_area.setText("Waiting for incoming connection...\n");
	}

	/**
	 * Appends to text_area, so it needs the two-argument constructor.
	 */
	public void run() {
		try {
			for (;;) //runs until receiving fails
			{
				XmlDocument document = receiver.receive_message(0);
				StringWriter text_buffer = new StringWriter();
				document.write(text_buffer);
				text_area.append(text_buffer.toString());
			}
		} catch (Exception e) {
			System.out.println("interrupted:" + e.toString());
		}
	}

	public void interrupt() { //accept() ignores interrupts, so close the socket it waits on
		super.interrupt();
		try {
			receiver.server_socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Blocks on the calling thread for one message and returns its simple text, or "error!" on any
	 * failure.
	 */
	public String runThread() {
		try {
			AktMessage document = receiver.receive_message(0);
			System.out.println(document.get_simple_message());
			return document.get_simple_message();
		} catch (Exception e) {
			System.out.println("interrupted:" + e.toString());
			return "error!";
		}

	}

}
