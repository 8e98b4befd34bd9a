/* Stand-in for Java Web Start's exception for a missing service (see ServiceManager in this folder). */
package javax.jnlp;

public class UnavailableServiceException extends Exception {

	public UnavailableServiceException(String message) {
		super(message);
	}
}
