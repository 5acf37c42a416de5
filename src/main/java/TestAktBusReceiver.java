/*
 * Command-line check for AktBusReceiver: it listens on the port given as the only argument, waits
 * for one posted message and prints its XML to standard output, reporting parse, I/O and other
 * failures separately.
 */
import java.io.IOException;

import org.xml.sax.SAXException;

public class TestAktBusReceiver {
	public static void main(String[] argv) {
		if (argv.length != 1) {
			System.err.println("usage: java TestAktBusReceiver <port>");
			System.exit(1);
		}

		AktBusReceiver receiver;
		AktMessageWithPath document;
		try {
			receiver = new AktBusReceiver(Integer.parseInt(argv[0]));
			System.out.println("waiting for AktMessage at port:" + argv[0]);
			document = receiver.receive();
			document.message.write(System.out);

		} catch (SAXException e) {
			System.err.println("Error in parsing XML...");
			System.err.println(e.toString());
		} catch (IOException e) {
			System.err.println("Error in I/O...");
			System.err.println(e.toString());
		} catch (Exception e) {
			System.err.println("Other error...");
			System.out.println("ERROR in receiving");
		}
	}
}
