/**
 * Command-line sender: builds an AktMessage from a fixed http sender URI plus the receiver URL and
 * text given as arguments, prints its XML, then POSTs it to the receiver, printing any failure.
 */
public class TestSendAktMessage {
	public static void main(String[] argv) {
		if (argv.length != 2) {
			System.err.println("usage: java -classpath ... TestSendAktMessage <url> <message content>");
			System.exit(1);
		}
		String sender_string = "http://agents.example/akt/agent/me";
		String receiver_string = argv[0];
		System.out.print("Receiver URI:" + receiver_string);

		AktMessage document;
		try {
			document = new AktMessage(sender_string, receiver_string, argv[1]);
			System.out.println("Message:");
			document.write(System.out);
			document.send();

		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}
}
