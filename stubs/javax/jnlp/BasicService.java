/* Stand-in for Java Web Start's BasicService (see ServiceManager in this folder). */
package javax.jnlp;

import java.net.URL;

public interface BasicService {

	URL getCodeBase();
}
