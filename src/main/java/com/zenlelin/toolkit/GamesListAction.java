package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.GameCaptureLoader;

import java.security.PrivilegedAction;

/**
 * Runs GameCaptureLoader.listGames for get_gameslist inside doPrivileged.
 */
class GamesListAction implements PrivilegedAction {

	GamesListAction(CToolkitImpl owner) {
		this.owner = owner;
	}

	final CToolkitImpl owner;

	public String run() {
	
		return GameCaptureLoader.getSourceList();
		
	}

}
