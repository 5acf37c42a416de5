/*
 * Checks that a message written as XML parses back to the same sender, receiver and text. It also
 * checks that node content is placed directly under the hasContent element, and that a non-http
 * address, a missing tag, unclosed XML and a DOCTYPE each raise an exception.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.crimson.tree.ElementNode;
import org.junit.Test;
import org.xml.sax.SAXException;

public class AktMessageTest {
	@Test
	public void written_message_parses_back_to_the_same_fields() throws Exception {
		AktMessage sent = new AktMessage("http://a.example/me", "http://b.example/you", "hello bus");
		StringWriter text = new StringWriter();
		sent.write(text);
		// The String constructor parses XML text, the reverse of write().
		AktMessage read = new AktMessage(text.toString());
		assertEquals("http://a.example/me", read.get_sender());
		assertEquals("http://b.example/you", read.get_receiver());
		assertEquals("hello bus", read.get_simple_message());
	}

	@Test
	public void node_content_goes_under_has_content() throws Exception {
		ElementNode content = new ElementNode("aktbus:Query");
		AktMessage message = new AktMessage(new URL("http://a.example/me"), new URL("http://b.example/you"), content);
		// The very node passed in becomes the child of hasContent, so its parent is that element
		// itself.
		assertSame(message.find_node("aktbus:hasContent"), content.getParentNode());
	}

	@Test
	public void bad_uri_missing_tag_malformed_xml_and_doctype_throw() throws Exception {
		// An ftp address is refused with MalformedURLException even though java.net.URL accepts
		// it.
		assertThrows(MalformedURLException.class, () -> new AktMessage("http://a.example/me", "ftp://b.example/you", "hi"));
		AktMessage message = new AktMessage("http://a.example/me", "http://b.example/you", "hi");
		Exception missing = assertThrows(Exception.class, () -> message.get_element_node_string("aktbus:hasNothing"));
		assertEquals("ERROR: cannot find ElementNode with required tag", missing.getMessage());
		assertThrows(SAXException.class, () -> new AktMessage("<rdf:RDF><aktbus:Container></rdf:RDF>"));
		// An internal entity declaration is rejected rather than expanded.
		assertThrows(SAXException.class, () -> new AktMessage("<!DOCTYPE rdf:RDF [<!ENTITY who \"me\">]><rdf:RDF>&who;</rdf:RDF>"));
	}
}
