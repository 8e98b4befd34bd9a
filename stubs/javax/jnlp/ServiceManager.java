/*
 * Stand-in for Java Web Start's service lookup, which JDK 17 doesn't hold. Outside Web Start no service exists, so
 * every lookup throws UnavailableServiceException, as Web Start's own lookup does for a service it lacks.
 */
package javax.jnlp;

public final class ServiceManager {

	public static Object lookup(String name) throws UnavailableServiceException {
		throw new UnavailableServiceException(name);
	}
}
