package com.zenlelin.toolkit.permission;

import java.nio.channels.SocketChannel;

/**
 * A strategy selected once by PermissionManager. The check methods return Permission masks.
 */
public interface Policy {
	public boolean isValidLicense(String timestamp, String license);

	public int getFlags(String license);

	public Watermark[] getWatermarks(String license);

	public int checkFeature(String feature, String license);

	public int checkExport(String plugin, String license);

	public int checkModule(String plugin, String license);

	public int checkRemote(String host, String license);

	public int checkConnection(String local, SocketChannel remote, boolean connect);
}
