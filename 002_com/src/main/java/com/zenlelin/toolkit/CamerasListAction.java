package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.CameraLibraryLoader;

import java.security.PrivilegedAction;

class CamerasListAction implements PrivilegedAction {

	CamerasListAction(CToolkitImpl owner) {
		this.owner = owner;
	}

	final CToolkitImpl owner;

	public String run() {
	
		return CameraLibraryLoader.listCameras();
		
	}

}
