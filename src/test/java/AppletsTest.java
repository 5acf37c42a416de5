/*
 * Drives the three applets without a browser, calling their handlers directly and reading their
 * fields and text areas. The send applet is checked against a socket receiver. The receive applets
 * are fed by sender threads that retry until the applet listens, and results are polled from the
 * message area because the applets may work on other threads. Ports come from
 * AktBusTest.free_port().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

//drives each applet as its host would: parameters from a stub, init(), start(), then the buttons
public class AppletsTest {
	/**
	 * Supplies only parameters; the null document base, code base and context show the applets
	 * under test run without them.
	 */
	static class Stub implements AppletStub {
		Map<String, String> parameters = new HashMap<>();
		public boolean isActive() { return true; }
		public URL getDocumentBase() { return null; }
		public URL getCodeBase() { return null; }
		public String getParameter(String name) { return parameters.get(name); }
		public AppletContext getAppletContext() { return null; }
		public void appletResize(int width, int height) {}
	}

	static void press(ActionListener applet, String command) {
		// Calls actionPerformed on the test thread, skipping the AWT event queue; the command
		// string selects the button.
		applet.actionPerformed(new ActionEvent(applet, ActionEvent.ACTION_PERFORMED, command));
	}

	static void await(TextArea area, String text) throws InterruptedException {
		// Polls every 20 ms up to 500 times (about 10 s), and on failure the assertion message
		// shows the area's text.
		for (int tries = 0; tries < 500 && !area.getText().contains(text); tries++)
			Thread.sleep(20);
		assertTrue(area.getText(), area.getText().contains(text));
	}

	@Test
	public void send_applet_shows_and_delivers_the_message_then_clears() throws Exception {
		int port = AktBusTest.free_port();
		AktBusReceiver receiver = new AktBusReceiver(port);
		Stub stub = new Stub();
		stub.parameters.put("default_sender", "http://a.example/me");
		stub.parameters.put("default_receiver", "http://localhost:" + port + "/akt/inbox");
		stub.parameters.put("default_message", "hello applet");
		// network_timeout is passed as text, as an applet parameter always is.
		stub.parameters.put("network_timeout", "5000");
		TestSendApplet applet = new TestSendApplet();
		applet.setStub(stub);
		applet.init();
		applet.start();
		assertEquals("http://a.example/me", applet.sender_field.getText());
		assertEquals("hello applet", applet.message_field.getText());

		press(applet, "send");
		// After send, the akt_message area holds the written XML and the receiver gets the same
		// text.
		assertTrue(applet.akt_message.getText().contains("hello applet</aktbus:hasSimpleMessage>"));
		assertEquals("hello applet", receiver.receive_message().get_simple_message());
		receiver.server_socket.close();

		press(applet, "clear");
		// Concatenating the three fields checks in one assertion that clear empties all of them.
		assertEquals("", applet.sender_field.getText() + applet.receiver_field.getText() + applet.message_field.getText());
	}

	@Test
	public void receive_applet_receives_twice_on_one_port_also_after_a_bad_message() throws Exception {
		int port = AktBusTest.free_port();
		TestReceiveApplet applet = new TestReceiveApplet();
		applet.init();
		applet.start();
		applet.port_field.setText("" + port);
		// This sender writes plain text in place of XML, so the applet must report an error.
		Thread bad_sender = AktBusTest.send_when_listening(new AktMessage("http://a.example/me", "http://localhost:" + port + "/", "") {
			public void write(Writer out) throws IOException {
				out.write("not xml");
			}
		});
		press(applet, "wait");
		bad_sender.join();
		await(applet.message_area, "ERROR:");
		// Two more waits on the same port succeed only if each earlier receive, the failed one
		// included, released the port.
		for (String text : new String[] {"first", "second"}) {
			applet.port_field.setText("" + port);
			Thread sender = AktBusTest.send_when_listening(AktBusTest.message_to(port, text));
			press(applet, "wait");
			sender.join();
			await(applet.message_area, text + "</aktbus:hasSimpleMessage>");
		}
	}

	@Test
	public void threaded_applet_receives_refuses_and_stops() throws Exception {
		int port = AktBusTest.free_port();
		TestReceiveAppletWithThread applet = new TestReceiveAppletWithThread();
		applet.init();
		applet.start();
		press(applet, "wait");
		// Pressing wait with an empty port field gives this prompt instead of listening.
		await(applet.message_area, "Please enter a port no. to use!!!");

		applet.port_field.setText("" + port);
		press(applet, "wait");
		// A second wait while one is still listening is refused with "already waiting...".
		press(applet, "wait");
		await(applet.message_area, "already waiting...");
		AktBusTest.message_to(port, "first").send();
		// Both messages appear, so the listening thread keeps accepting after the first one.
		AktBusTest.message_to(port, "second").send();
		await(applet.message_area, "first</aktbus:hasSimpleMessage>");
		await(applet.message_area, "second</aktbus:hasSimpleMessage>");

		press(applet, "clear"); //"Stop": the port comes free once the old thread has left accept()
		applet.port_field.setText("" + port);
		// Presses wait every 20 ms, up to 250 times, until the area shows any text; the next
		// assertion then requires that text to be the waiting notice.
		for (int tries = 0; tries < 250 && applet.message_area.getText().isEmpty(); tries++) {
			Thread.sleep(20);
			press(applet, "wait");
		}
		assertTrue(applet.message_area.getText(), applet.message_area.getText().startsWith("Waiting for incoming connection"));
		AktBusTest.message_to(port, "third").send();
		await(applet.message_area, "third</aktbus:hasSimpleMessage>");
		// stop() ends the listening thread so the port is not left bound.
		applet.stop();
	}
}
