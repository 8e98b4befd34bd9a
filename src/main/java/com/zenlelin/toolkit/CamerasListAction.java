package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.CVHCameraSource;

import java.security.PrivilegedAction;

class CamerasListAction implements PrivilegedAction {

	CamerasListAction(CToolkitImpl owner) {
		this.owner = owner;
	}

	final CToolkitImpl owner;

	public String run() {
	
		return CVHCameraSource.GetCamerasList();
		
	}

}
