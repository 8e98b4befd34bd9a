/*
 * A callback notified with result headers or an incoming invoke, plus its source.
 */
package com.zenlelin.rtmp;

import java.util.TreeMap;

public interface InvokeListener {

	public abstract void onResult(Object source,
			TreeMap headers);

	public abstract void onInvoke(Object source,
			CVHAMFInvoke inv);

}
