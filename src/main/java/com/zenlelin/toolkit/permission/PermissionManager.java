package com.zenlelin.toolkit.permission;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PermissionManager {

	private static PermissionManager instance = new PermissionManager();
	private ArrayList policies = new ArrayList();
	private Policy policy = null;
	private String timestamp = null;

	public static PermissionManager getInstance() {
		return PermissionManager.instance;
	}

	public PermissionManager() {
		// The timestamp is fixed at construction and passed to every isValidLicense check.
		timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		policies.add(new LicensedPolicy());
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	/**
	 * The first call wins: once a policy is set, later licenses are ignored. If no registered
	 * policy accepts the license, DemoPolicy is used, so policy is never null afterwards.
	 */
	public synchronized void selectPolicy(String license) {
		if(policy != null) { // already selected
			return;
		}

		for(int i=0;i<policies.size();i++) {
			Policy p = (Policy) policies.get(i);
			if(p.isValidLicense(timestamp, license)) {
				policy = p;
				break;
			}
		}

		if(policy == null) {
			policy = new DemoPolicy();
		}
	}

	public synchronized Policy getPolicy() {
		if(policy == null) {
			selectPolicy(null);
		}

		return policy;
	}
}
