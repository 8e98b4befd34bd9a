package com.zenlelin.toolkit.permission;

import com.zenlelin.toolkit.engine.Permission;

import java.nio.channels.SocketChannel;

public class DemoPolicy implements Policy {

	/**
	 * Accepts any license, so as the fallback it always applies.
	 */
	@Override
	public boolean isValidLicense(String timestamp, String license) {
		return true;
	}

	@Override
	public int getFlags(String license) {
		return Permission.demomode.getValue()
		| Permission.watermark.getValue()
		| Permission.remotecontrol.getValue()
		;
	}

	@Override
	public Watermark[] getWatermarks(String license) {
		// Each image is paired with the checksum that Watermark.verifyChecksum compares against.
		// Changing an image file means updating its number.
		return new Watermark[]{
			new Watermark("images/watermark100.png", 316185157L),
			new Watermark("images/watermark080.png", 3317442157L),
			new Watermark("images/watermark060.png", 3387675451L),
			new Watermark("images/watermark040.png", 4073874887L),
			new Watermark("images/watermark020.png", 1419020508L)
		};
	}

	public int checkFeature(String feature, String license) {
		return Permission.demomode.getValue();
	}

	public int checkExport(String plugin, String license) {
		return Permission.demomode.getValue();
	}

	public int checkModule(String plugin, String license) {
		// Broadcaster is the only module refused here. A null plugin throws.
		if(plugin.equals("Broadcaster")) return Permission.nopermission.getValue();
		return Permission.demomode.getValue();
	}

	public int checkRemote(String host, String license) {
		return Permission.nopermission.getValue();
	}

	@Override
    public int checkConnection(String host, SocketChannel channel, boolean connect) {
	    return Permission.nopermission.getValue();
    }
}
