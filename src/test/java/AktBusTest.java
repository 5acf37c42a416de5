/*
 * Tests the message bus end to end over real loopback sockets: a receiver binds a free port, a
 * message is sent to it and the received path and text are checked. The helpers give each test its
 * own port and a sender that retries until something listens. The command-line programs and
 * ReceiverThread are driven the same way, with console output captured where it is checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class AktBusTest {
	static int free_port() throws IOException {
		// Port 0 lets the system pick an unused port, and closing the socket releases it again so
		// the receiver under test can bind the same number.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	//a message whose sender takes a while between connecting and writing, as one across a network does
	static AktMessage message_to(int port, String text) throws Exception {
		return new AktMessage("http://a.example/me", "http://localhost:" + port + "/akt/inbox", text) {
			public void write(Writer out) throws IOException {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				super.write(out);
			}
		};
	}

	//sends once the receiver has bound its port, from another thread
	static Thread send_when_listening(AktMessage message) {
		Thread sender = new Thread(() -> {
			// Retries only while the connection is refused, every 20 ms up to 500 times (about 10
			// s); an interrupt ends the thread quietly, and any other failure ends it with a
			// RuntimeException.
			for (int tries = 0; tries < 500; tries++) {
				try {
					message.send();
					return;
				} catch (ConnectException e) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e2) {
						return;
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		sender.start();
		return sender;
	}

	@Test
	public void sent_message_arrives_with_its_path() throws Exception {
		int port = free_port();
		AktBusReceiver receiver = new AktBusReceiver(port);
		// The message is sent before receive() is called; the connection can only succeed because
		// the receiver's constructor has already bound the port.
		new AktMessage("http://a.example/me", "http://localhost:" + port + "/some/path", "hello bus").send();
		AktMessageWithPath received = receiver.receive();
		assertEquals("/some/path", received.path);
		assertEquals("hello bus", received.message.get_simple_message());

		try (Socket socket = new Socket("localhost", port)) {
			// A bare GET request carries no message, and receive() answers it with null.
			socket.getOutputStream().write("GET /some/path HTTP/1.0\r\n\r\n".getBytes());
			assertNull(receiver.receive());
		}
		// Closing the server socket frees the port for the rest of the run.
		receiver.server_socket.close();
	}

	@Test
	public void programs_send_and_print_a_message() throws Exception {
		int port = free_port();
		AktBusReceiver receiver = new AktBusReceiver(port);
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Console output goes into a buffer, and the finally block restores System.out even when
		// an assertion fails.
		System.setOut(new PrintStream(printed, true));
		try {
			TestSendAktMessage.main(new String[] {"http://localhost:" + port + "/akt/inbox", "hello program"});
			assertTrue(printed.toString().contains("hello program</aktbus:hasSimpleMessage>"));
			assertEquals("hello program", receiver.receive_message().get_simple_message());
			receiver.server_socket.close();

			printed.reset();
			Thread program = new Thread(() -> TestAktBusReceiver.main(new String[] {"" + port}));
			program.start();
			send_when_listening(message_to(port, "hello receiver")).join();
			// A timed join, so a receiver program that never returns cannot hang the test.
			program.join(10000);
		} finally {
			System.setOut(console);
		}
		assertTrue(printed.toString().startsWith("waiting for AktMessage at port:" + port));
		assertTrue(printed.toString().contains("hello receiver</aktbus:hasSimpleMessage>"));
	}

	@Test
	public void receiver_thread_returns_one_message_and_stops_on_interrupt() throws Exception {
		int port = free_port();
		ReceiverThread console_caller = new ReceiverThread(port);
		message_to(port, "hello thread").send();
		// The message was sent before runThread() was called, so the constructor must already
		// listen; runThread() returns the simple message text.
		assertEquals("hello thread", console_caller.runThread());

		port = free_port();
		ReceiverThread waiting = new ReceiverThread(port);
		waiting.start();
		waiting.interrupt();
		waiting.join(5000);
		assertFalse(waiting.isAlive());
		// Binding the port again succeeds only if the interrupted thread has released its socket;
		// otherwise it throws.
		new ServerSocket(port).close();
	}
}
