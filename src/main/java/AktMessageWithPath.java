public class AktMessageWithPath {
	String path; //path from the HTTP request line
	AktMessage message;
}
