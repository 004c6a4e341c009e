/*
 * Serves an HTML page for confirming a signed email address, listening on the loopback host only.
 * Each request's first "signedEmailAddress" parameter is parsed as JSON into a SignedEmailAddress
 * and passed to the GUI singleton's check. The page reports either a missing parameter, the
 * check's result, or the message of any exception raised along the way.
 */
package io.miviVia.hyperSpace.gui;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.util.ServerRunner;

import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.json.JSONObject;

import java.util.List;
import java.util.Map;

public class ActivationServer extends NanoHTTPD{

	public static void main(String[] args) {
        ServerRunner.run(ActivationServer.class);
    }
	
	/**
	 * Binding to "localhost" makes the server listen on the loopback interface, so it accepts only
	 * connections from this machine.
	 */
	public ActivationServer(int port) {
        super("localhost",port);
    }
	
	@Override public Response serve(IHTTPSession session) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<head><title>HyperSpace Email Validation</title></head>");
		sb.append("<body>");
		
		Map<String, List<String>> parameters = session.getParameters();
		if(parameters.isEmpty()) {
			sb.append("<h1>No parameters found</h1>");
			sb.append("</body>" + "</html>");
			return newFixedLengthResponse(sb.toString());
		}
		
		List<String> values = parameters.get("signedEmailAddress");
		if(values == null || values.isEmpty()) {
			sb.append("<h1>No signed email address found</h1>");
			sb.append("</body>" + "</html>");
			return newFixedLengthResponse(sb.toString());
		}
		
		// When the parameter repeats, only the first value is checked; for
		// ?signedEmailAddress=a&signedEmailAddress=b, only "a" is parsed.
		String json = values.get(0);
		try {
			// Malformed JSON, a failed fromJSON conversion or a failing check all throw into the
			// catch below; only a boolean result chooses between the two normal pages.
			if(GUI.getInstance().checkSignedEmailAddress(SignedEmailAddress.fromJSON(new JSONObject(json)))) {
				sb.append("<h1>Validation Complete</h1>");
				sb.append("<br><br><h1>Close the browser and finish setting up HyperSpace</h1>");
				sb.append("</body>" + "</html>");
			}else {
				sb.append("<h1>Invalid email address</h1>");
				sb.append("</body>" + "</html>");
			}
			
			return newFixedLengthResponse(sb.toString());
		}catch (Exception e) {
			sb.append("<h1>Exception occurred</h1>");
			sb.append(escapeHtml(e.getLocalizedMessage()));
			sb.append("</body>" + "</html>");
			return newFixedLengthResponse(sb.toString());
		}
	}
	
	//Exception messages may carry request content, so escape them before writing them into the page
	private static String escapeHtml(String text) {
		// A null exception message becomes the literal text "null" instead of causing a
		// NullPointerException.
		if(text == null) {
			return "null";
		}
		// The "&" is replaced first so entities made by later replacements are not escaped twice;
		// "<" becomes "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
