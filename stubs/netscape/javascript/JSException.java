/* Stand-in for the browser plug-in's script exception (see JSObject in this folder). */
package netscape.javascript;

public class JSException extends RuntimeException {

	public JSException() {
	}

	public JSException(String message) {
		super(message);
	}
}
