/*
 * Holds a raw item list paired with a freshly built CVHAMF payload.
 */
package com.zenlelin.rtmp;

import java.util.ArrayList;

public class CallState {
	public ArrayList items = new ArrayList();
	public CVHAMF payload = new CVHAMF();
}
