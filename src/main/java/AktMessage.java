/*
 * Represents a bus message as an RDF/XML DOM document: rdf:RDF wraps an aktbus:Container whose
 * header holds sender URI, receiver URI, date and time, and whose content holds the payload.
 * Messages are built either by parsing received XML text or, through createDOM, from sender and
 * receiver URLs plus a text or node payload. Header fields are read back by searching element
 * names depth-first. send serializes the document and POSTs it over a raw socket to the receiver
 * URL, where AktBusReceiver reads it.
 */
import org.apache.crimson.parser.XMLReaderImpl;
import org.apache.crimson.tree.ElementNode;
import org.apache.crimson.tree.XmlDocument;
import org.apache.crimson.tree.XmlDocumentBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class AktMessage extends XmlDocument {
	public AktMessage() {
	}

	/**
	 * Namespace processing is off in the builder, so element names keep their prefixes, such as
	 * aktbus:hasReceiverURI, which is the form find_node matches against.
	 */
	public AktMessage(String xmlString) throws SAXException, Exception {
		//parse xml
		try {
			XMLReader reader = new XMLReaderImpl();
			reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			XmlDocumentBuilder builder = new XmlDocumentBuilder() {
				public void startDTD(String name, String public_id, String system_id) throws SAXException {
					throw new SAXException("ERROR: no DOCTYPE allowed in an AktMessage"); //its entities could read files or grow without end
				}
			};
			builder.setDisableNamespaces(true);
			reader.setContentHandler(builder);
			reader.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
			reader.parse(new InputSource(new StringReader(xmlString)));
			XmlDocument xmlDoc = builder.getDocument();

			Element rdfNode = xmlDoc.getDocumentElement();
			// The parsed root belongs to the builder's document, so it is first re-owned by this
			// document, since DOM refuses to append a node owned by another document.
			changeNodeOwner(rdfNode);
			appendChild(rdfNode);

		} catch (IOException ioe) {
			//shouldn't really happen
			throw new Exception("ERROR: internal error converting string input source");
		}
	}

	public AktMessage(String sender_string, String receiver_string, String message) throws MalformedURLException {
		this(new URL(sender_string), new URL(receiver_string), message);
	}

	/**
	 * Wraps the text in aktbus:SimpleContent > aktbus:hasSimpleMessage, marked rdf:parseType
	 * Literal, which get_simple_message later reads back; sender and receiver must be http URLs or
	 * createDOM throws.
	 */
	public AktMessage(URL sender, URL receiver, String message_string) throws MalformedURLException {
		ElementNode simpleContent = (ElementNode) createElement("aktbus:SimpleContent");
		ElementNode hasSimpleMessage = (ElementNode) createElement("aktbus:hasSimpleMessage");
		hasSimpleMessage.setAttribute("rdf:parseType", "Literal");
		Text message = createTextNode(message_string);
		simpleContent.appendChild(hasSimpleMessage);
		hasSimpleMessage.appendChild(message);
		Node rdfNode = createDOM(this, sender, receiver, simpleContent);
		appendChild(rdfNode);
	}

	/**
	 * The node is placed under aktbus:hasContent as given, so it must have been created by this
	 * document for appendChild to accept it.
	 */
	public AktMessage(URL sender, URL receiver, Node message) throws MalformedURLException {
		Node rdfNode = createDOM(this, sender, receiver, message);
		appendChild(rdfNode);
	}

	/**
	 * Both URLs must use http, compared ignoring case, or MalformedURLException is thrown. aktDoc
	 * creates every node, and the returned rdf:RDF element is not yet attached, so the caller
	 * appends it.
	 */
	public Node createDOM(XmlDocument aktDoc, URL sender, URL receiver, Node message_content)
		throws MalformedURLException {

		if (sender.getProtocol().equalsIgnoreCase("http")
			&& receiver.getProtocol().equalsIgnoreCase("http")) //only supports http currently
			{
		} else {
			throw new MalformedURLException("ERROR: only HTTP is supported");
		}

		ElementNode rdfNode = (ElementNode) aktDoc.createElement("rdf:RDF");
		ElementNode containerNode = (ElementNode) aktDoc.createElement("aktbus:Container");
		ElementNode hasHeaderNode = (ElementNode) aktDoc.createElement("aktbus:hasHeader");
		ElementNode simpleHeaderNode = (ElementNode) aktDoc.createElement("aktbus:SimpleHeader");
		ElementNode hasSenderURINode = (ElementNode) aktDoc.createElement("aktbus:hasSenderURI");
		ElementNode hasReceiverURINode = (ElementNode) aktDoc.createElement("aktbus:hasReceiverURI");
		ElementNode hasDateStringNode = (ElementNode) aktDoc.createElement("aktbus:hasDateString");
		ElementNode hasTimeStringNode = (ElementNode) aktDoc.createElement("aktbus:hasTimeString");
		ElementNode hasContentNode = (ElementNode) aktDoc.createElement("aktbus:hasContent");

		Calendar currentTime = Calendar.getInstance();
		int year = currentTime.get(Calendar.YEAR);
		int month = currentTime.get(Calendar.MONTH) + 1; // Calendar.MONTH is zero-based
		int day = currentTime.get(Calendar.DATE);
		int hour = currentTime.get(Calendar.HOUR_OF_DAY);
		int minutes = currentTime.get(Calendar.MINUTE);
		int seconds = currentTime.get(Calendar.SECOND);

		// Fields are not zero-padded, so 9:05:07 is written as 9:5:7, and month and day in the
		// date follow the same rule.
		String dateString = year + "-" + month + "-" + day;
		String timeString = hour + ":" + minutes + ":" + seconds;

		Text hasDateStringText = aktDoc.createTextNode(dateString);
		Text hasTimeStringText = aktDoc.createTextNode(timeString);
		Text hasSenderURIText = aktDoc.createTextNode(sender.toString());
		Text hasReceiverURIText = aktDoc.createTextNode(receiver.toString());

		rdfNode.appendChild(containerNode); // aktbus:Container
		containerNode.appendChild(hasHeaderNode); // aktbus:hasHeader
		containerNode.appendChild(hasContentNode); // aktbus:hasContent
		hasHeaderNode.appendChild(simpleHeaderNode); // aktbus:SimpleHeader
		simpleHeaderNode.appendChild(hasSenderURINode); // aktbus:hasSenderURI
		simpleHeaderNode.appendChild(hasReceiverURINode); // aktbus:hasReceiverURI
		simpleHeaderNode.appendChild(hasDateStringNode); // aktbus:hasDateString
		simpleHeaderNode.appendChild(hasTimeStringNode); // aktbus:hasTimeString
		hasSenderURINode.appendChild(hasSenderURIText);
		hasReceiverURINode.appendChild(hasReceiverURIText);
		hasDateStringNode.appendChild(hasDateStringText);
		hasTimeStringNode.appendChild(hasTimeStringText);
		hasContentNode.appendChild(message_content); // aktbus:hasContent

		//NOTE: note the following "hard-coded" process.
		rdfNode.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		rdfNode.setAttribute("xmlns:rdfs", "http://www.w3.org/2000/01/rdf-schema#");
		rdfNode.setAttribute(
			"xmlns:aktbus",
			"http://ontobroker.example:18080/akt-ontobroker/schema/aktbus.xml#");

		// Every message's container carries the same fixed rdf:ID.
		containerNode.setAttribute("rdf:ID", "Something");

		return rdfNode;
	}

	/**
	 * Depth-first pre-order search over element children only, so the first match in document
	 * order wins; names are compared whole, prefix included.
	 */
	protected ElementNode find_node(ElementNode old_node, String tag) {
		if (old_node == null) {
			return null;
		}
		if (old_node.getNodeName().equals(tag)) {
			return old_node;
		} else { //keep looking
			Node child_node = old_node.getFirstChild();
			while (child_node != null) {
				if (child_node.getNodeType() == Node.ELEMENT_NODE) {
					ElementNode target = find_node((ElementNode) child_node, tag);
					if (target != null) {
						return target;
					}
				}
				child_node = child_node.getNextSibling();
			}
			return null;
		}
	}

	/**
	 * Returns null when the document has no root element yet.
	 */
	protected ElementNode find_node(String tag) {
		Element document_element = this.getDocumentElement();
		if (document_element == null) {
			return null;
		} else if (document_element.getNodeType() == Element.ELEMENT_NODE) {
			return find_node((ElementNode) document_element, tag);
		} else {
			return null;
		}
	}

	/**
	 * Throws when no element has the tag; returns null when the element exists but has no direct
	 * text child.
	 */
	public String get_element_node_string(String tag) throws Exception {
		ElementNode target = find_node(tag);
		if (target == null) {
			throw new Exception("ERROR: cannot find ElementNode with required tag");
		}
		return get_element_node_text(target);
	}

	/**
	 * Returns only the first direct Text child, so text split across several nodes or nested
	 * inside child elements is not joined.
	 */
	protected String get_element_node_text(ElementNode old_node) {
		Node text = old_node.getFirstChild();
		while (text != null) {
			if (text.getNodeType() == Node.TEXT_NODE) {
				return text.getNodeValue();
			}
			text = text.getNextSibling();
		}
		return null; //No Text found for this Element
	}

	/**
	 * The text is parsed as a URL only to check its form, throwing MalformedURLException if it is
	 * not one; the original string is returned.
	 */
	public String get_receiver() throws Exception, MalformedURLException {
		String receiver_string = get_element_node_string("aktbus:hasReceiverURI");
		URL receiver_url = new URL(receiver_string);
		return receiver_string;
	}

	public String get_sender() throws Exception, MalformedURLException {
		String sender_string = get_element_node_string("aktbus:hasSenderURI");
		URL sender_url = new URL(sender_string);
		return sender_string;
	}

	public String get_simple_message() throws Exception {
		return get_element_node_string("aktbus:hasSimpleMessage");
	}

	/**
	 * Concatenates text children and renders every other child as escaped tags around its own
	 * recursive text, dropping attributes: <b>hi</b> yields &lt;b&gt;hi&lt;/b&gt;. Non-element
	 * nodes such as comments also come out as tags named by their node name.
	 */
	protected String get_subtree_text(Node old_node) {
		Node text = old_node.getFirstChild();
		String return_string = "";
		while (text != null) {
			if (text.getNodeType() == Node.TEXT_NODE) {
				return_string = return_string + text.getNodeValue();
			} else {
				return_string =
					return_string
						+ "&lt;"
						+ text.getNodeName()
						+ "&gt;"
						+ get_subtree_text(text)
						+ "&lt;/"
						+ text.getNodeName()
						+ "&gt;";
			}
			text = text.getNextSibling();
		}
		return return_string;
	}

	public void send() throws Exception, IOException, InterruptedIOException {
		send(0);
	}

	/**
	 * Takes the target from the hasReceiverURI header; a header value that the URL class rejects
	 * surfaces as a plain Exception.
	 */
	public void send(int timeout) throws Exception, IOException, InterruptedIOException {
		ElementNode target_receiver_node = find_node("aktbus:hasReceiverURI");
		if (target_receiver_node == null) {
			throw new Exception("ERROR: cannot find receiver's URI from message.");
		}
		String receiver_string = get_element_node_text(target_receiver_node);
		URL receiver;

		try {
			receiver = new URL(receiver_string);
		} catch (MalformedURLException e) {
			throw new Exception("ERROR: malformed URL inside AktMessage... should not happen");
		}

		send(receiver, timeout);
	}

	/**
	 * An http URL without a port connects to port 80; the request path is the URL's file part,
	 * query included.
	 */
	public void send(URL receiver, int timeout) throws Exception, IOException, InterruptedIOException {

		int port = receiver.getPort();
		if (port == -1) // no port given in the URL
			port = receiver.getDefaultPort();

		Socket socket = new Socket(receiver.getHost(), port);
		// Only reads are bounded by the timeout; connecting and writing are not, and no response
		// is ever read.
		socket.setSoTimeout(timeout);

		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		PrintWriter out = new PrintWriter(socket.getOutputStream());

		//request header
		out.print("POST " + receiver.getFile() + " HTTP/1.0");
		out.write('\r');
		out.write('\n');

		StringWriter string_writer = new StringWriter();

		// Serialized into a string first so that its length can go in Content-Length ahead of the
		// body. The length counts characters, which AktBusReceiver reads the same way.
		this.write(string_writer);
		string_writer.close();

		out.print("Content-Length: " + string_writer.toString().length());
		out.write('\r');
		out.write('\n');
		out.write('\r');
		out.write('\n');

		out.print(string_writer.toString());

		// This trailing CRLF is not counted in Content-Length, so the receiver stops reading
		// before it.
		out.write('\r');
		out.write('\n');
		out.flush();

		//close shop
		out.close();
		in.close();
		socket.close();
	}

}
