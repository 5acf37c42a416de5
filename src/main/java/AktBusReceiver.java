/*
 * Listens on a TCP port and handles one HTTP POST per receive call. It reads the request line, the
 * headers and a body of Content-Length characters, replies with a bare status line, then parses
 * the body into an AktMessage paired with the request path. The reply goes out before parsing, so
 * the sender sees success even if parsing later fails.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

public class AktBusReceiver {
	ServerSocket server_socket;

	public AktBusReceiver(int port) throws IOException {
		server_socket = new ServerSocket(port);
	}

	public AktMessageWithPath receive() throws IOException, SAXException, Exception {
		return receive(0);
	}

	/**
	 * The timeout in milliseconds (0 waits forever) covers reads on the accepted connection, not
	 * accept, which blocks until a client connects.
	 */
	public AktMessageWithPath receive(int timeout) throws IOException, SAXException, Exception
	{
		Socket socket = null;
		BufferedReader in = null;
		PrintWriter out = null;
		String line;
		int length = 0;

		try {
			socket = server_socket.accept();
			socket.setSoTimeout(timeout);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream(), true);

			// For "POST /inbox HTTP/1.0", path becomes /inbox; any other method closes the
			// connection and returns null.
			StringTokenizer token = new StringTokenizer(in.readLine());
			String method = token.nextToken();
			String path = token.nextToken();
			String version = token.nextToken();

			if (!method.equalsIgnoreCase("POST")) {
				socket.close();
				return null;
			}

			while ((line = in.readLine()) != null) //get content-length info
			{
				if (line.length() == 0)
					break;

				StringTokenizer header_token = new StringTokenizer(line);
				String header_name = header_token.nextToken();
				// Only a first token of exactly "content-length:" counts; without it length stays
				// 0 and no body is read.
				if (header_name.equalsIgnoreCase("content-length:"))
					length = Integer.parseInt(header_token.nextToken());
			}

			if (length < 0)
				throw new NumberFormatException("Invalid Content-Length: " + length);

			StringBuffer input = new StringBuffer();
			char[] buffer = new char[4096];
			int total = 0;
			while (total < length) //get rest of content
			{
				// For length 10000 the reads ask for 4096, 4096 and 1808 chars; end of stream
				// stops the loop early.
				int count = in.read(buffer, 0, Math.min(buffer.length, length - total));
				if (count < 0)
					break;
				input.append(buffer, 0, count);
				total += count;
			}

			//this sends back ACK of receiving
			out.println("HTTP/1.0 200 OK");
			out.flush();
			out.close();
			in.close();
			socket.close();

			String str = input.toString();
			AktMessage message = new AktMessage(str);

			AktMessageWithPath result = new AktMessageWithPath();
			result.path = path;
			result.message = message;

			return result;
		} catch (IOException e)
		{
			// Any I/O failure also closes the listening socket, so this receiver accepts nothing
			// more.
			if (server_socket != null)
				server_socket.close();
			if (socket != null)
				socket.close();
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			throw new IOException("Receiving interrupted");
		}
	}

	public AktMessage receive_message() throws IOException, SAXException, Exception {
		return receive_message(0);
	}

	public AktMessage receive_message(int timeout) throws IOException, SAXException, Exception
	{
		return receive(timeout).message;
	}
}
