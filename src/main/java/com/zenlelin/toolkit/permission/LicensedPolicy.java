package com.zenlelin.toolkit.permission;

import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.toolkit.engine.Permission;

import java.nio.channels.SocketChannel;

public class LicensedPolicy implements Policy {

	/**
	 * Valid when both RtmpClient.pageUrl and swfUrl match one of the three core hashes, or
	 * when both URLs are empty. The && group binds before ||. The timestamp and license arguments
	 * are not used.
	 */
	public boolean isValidLicense(String timestamp, String license) {
		// MD5 hashes of allowed host names
		String coreHostHash1 = String.format("%08x%08x%08x%08x", -398691546, -628388460, -619797142, -450185609);
		String coreHostHash2 = String.format("%08x%08x%08x%08x", 416747312, -2005920332, 996810923, -86077944);
		String coreHostHash3 = String.format("%08x%08x%08x%08x", -1888617869, -848633914, 1921055936, -424948659);
		if((HostChecker.matchesHost(RtmpClient.pageUrl, coreHostHash1, false) ||
			HostChecker.matchesHost(RtmpClient.pageUrl, coreHostHash2, false) ||
			HostChecker.matchesHost(RtmpClient.pageUrl, coreHostHash3, false)) &&
			(HostChecker.matchesHost(RtmpClient.swfUrl, coreHostHash1, false) ||
			HostChecker.matchesHost(RtmpClient.swfUrl, coreHostHash2, false) ||
			HostChecker.matchesHost(RtmpClient.swfUrl, coreHostHash3, false)) ||
			(RtmpClient.pageUrl.equals("") && RtmpClient.swfUrl.equals(""))
		) {
			return true;
		}
		return false;
	}

	/**
	 * Grants allowed|remotecontrol in two cases. The first is when both config URLs and the
	 * license host all match a core hash. The second is when both config URLs are empty and the
	 * license host matches any core or licensed hash or is a local server. Otherwise it returns
	 * nopermission.
	 */
	@Override
	public int getFlags(String license) {
		// MD5 hashes of allowed host names
		String coreHostHash1 = String.format("%08x%08x%08x%08x", -398691546, -628388460, -619797142, -450185609);
		String coreHostHash1Copy = String.format("%08x%08x%08x%08x", -398691546, -628388460, -619797142, -450185609);
		String licensedHostHash1 = String.format("%08x%08x%08x%08x", 1334807101, 1374515025, -1811148830, 1166368647);
		String licensedHostHash2 = String.format("%08x%08x%08x%08x", 937557020, 103989322, -561055607, -2029305763);
		String licensedHostHash3 = String.format("%08x%08x%08x%08x", -128267076, -2006203922, 450998147, -1604733325);
		String licensedHostHash4 = String.format("%08x%08x%08x%08x", 184056533, 1093479454, -1821319887, -551663226);
		String licensedHostHash5 = String.format("%08x%08x%08x%08x", -145888032, -1742013919, -1879080417, -1776018201);
		String licensedHostHash6 = String.format("%08x%08x%08x%08x", -205376295, 1764504122, -340572711, -1243673728);
		String licensedHostHash7 = String.format("%08x%08x%08x%08x", -1722571475, -632926983, 1184450766, -1403300863);
		String licensedHostHash8 = String.format("%08x%08x%08x%08x", 1634445096, 2051069290, 178446416, 794264521);
		String licensedHostHash9 = String.format("%08x%08x%08x%08x", -449375306, -2144216809, -1288478798, 1154363744);
		String licensedHostHash10 = String.format("%08x%08x%08x%08x", 871772829, -108060893, -1639360289, -744125987);
		String licensedHostHash11 = String.format("%08x%08x%08x%08x", 1060721836, 567289618, 1208765458, -2129332335);
		String licensedHostHash12 = String.format("%08x%08x%08x%08x", 148059749, 1885151435, -1557906218, 591175825);
		String licensedHostHash13 = String.format("%08x%08x%08x%08x", 1515269736, 1777188493, -1320591165, -689631992);
		String licensedHostHash14 = String.format("%08x%08x%08x%08x", -1796965339, 932822050, -825902829, -1620708372);
		String licensedHostHash15 = String.format("%08x%08x%08x%08x", -401389254, 2067668887, -51190055, -1227774592);
		String licensedHostHash16 = String.format("%08x%08x%08x%08x", -1964031123, -701216889, -1665281497, -1915202760);
		String licensedHostHash17 = String.format("%08x%08x%08x%08x", -1253442941, 1283079173, -310247044, 1702829946);
		String coreHostHash2 = String.format("%08x%08x%08x%08x", 416747312, -2005920332, 996810923, -86077944);
		String coreHostHash3 = String.format("%08x%08x%08x%08x", -1888617869, -848633914, 1921055936, -424948659);

		// Only the text before the first '+' is checked; a license without '+' is used whole. A
		// null license throws.
		String content = license.split("\\+")[0];
		if((HostChecker.matchesHost(RtmpClient.pageUrl, coreHostHash1, false) ||
			HostChecker.matchesHost(RtmpClient.pageUrl, coreHostHash2, false) ||
			HostChecker.matchesHost(RtmpClient.pageUrl, coreHostHash3, false)) &&
			(HostChecker.matchesHost(RtmpClient.swfUrl, coreHostHash1, false) ||
			HostChecker.matchesHost(RtmpClient.swfUrl, coreHostHash2, false) ||
			HostChecker.matchesHost(RtmpClient.swfUrl, coreHostHash3, false)) &&
			(HostChecker.matchesHost(content, coreHostHash1, false) ||
			HostChecker.matchesHost(content, coreHostHash2, false) ||
			HostChecker.matchesHost(content, coreHostHash3, false)) ||
			(RtmpClient.pageUrl.equals("") && RtmpClient.swfUrl.equals("") && (
			HostChecker.matchesHost(content, coreHostHash1, false) ||
			HostChecker.matchesHost(content, coreHostHash1Copy, false) ||
			HostChecker.matchesHost(content, licensedHostHash1, false) ||
			HostChecker.matchesHost(content, licensedHostHash2, false) ||
			HostChecker.matchesHost(content, licensedHostHash3, false) ||
			HostChecker.matchesHost(content, licensedHostHash4, false) ||
			HostChecker.matchesHost(content, licensedHostHash5, false) ||
			HostChecker.matchesHost(content, licensedHostHash6, false) ||
			HostChecker.matchesHost(content, licensedHostHash7, false) ||
			HostChecker.matchesHost(content, licensedHostHash8, false) ||
			HostChecker.matchesHost(content, licensedHostHash9, false) ||
			HostChecker.matchesHost(content, licensedHostHash10, false) ||
			HostChecker.matchesHost(content, licensedHostHash11, false) ||
			HostChecker.matchesHost(content, licensedHostHash12, false) ||
			HostChecker.matchesHost(content, licensedHostHash13, false) ||
			HostChecker.matchesHost(content, licensedHostHash14, false) ||
			HostChecker.matchesHost(content, licensedHostHash15, false) ||
			HostChecker.matchesHost(content, licensedHostHash16, false) ||
			HostChecker.matchesHost(content, licensedHostHash17, false) ||
			HostChecker.matchesHost(content, coreHostHash2, false) ||
			HostChecker.matchesHost(content, coreHostHash3, false) ||
			HostChecker.isLocalServer(content))
		)) {
			return Permission.allowed.getValue() | Permission.remotecontrol.getValue();
		}
		return Permission.nopermission.getValue();
	}

	/**
	 * Callers get null rather than an empty array.
	 */
	@Override
	public Watermark[] getWatermarks(String license) {
		// never
		return null;
	}

	public int checkFeature(String feature, String license) {
		return Permission.nopermission.getValue();
	}

	public int checkExport(String plugin, String license) {
		return Permission.nopermission.getValue();
	}

	public int checkModule(String plugin, String license) {
		// NativeApi is the only module this policy allows. Features, exports, remotes and
		// connections are all refused.
		if(plugin.equals("NativeApi")) return Permission.allowed.getValue();
		return Permission.nopermission.getValue();
	}

	public int checkRemote(String host, String license) {
		return Permission.nopermission.getValue();
	}

	@Override
    public int checkConnection(String host, SocketChannel channel, boolean connect) {
	    return Permission.nopermission.getValue();
    }
}
