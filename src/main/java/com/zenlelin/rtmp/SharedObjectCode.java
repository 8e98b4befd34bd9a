/*
 * Maps shared-object message kinds to the codes 1 through 11, each used once; the declaration
 * order does not follow the codes, so ordinal() cannot stand in for getValue().
 */
package com.zenlelin.rtmp;

public enum SharedObjectCode {
	client_server_use(1),
	server_client_usesuccess(11),
	client_server_release(2),
	client_server_requestchange(3),
	server_client_change(4),
	server_client_success(5),
	server_client_clear(8),
	sendmessage(6),
	server_client_status(7),
	client_servet_requestremove(10),
	server_client_remove(9);

	private final int value;
	public int getValue() {
		return value;
	}
	private SharedObjectCode(int value) {
		this.value = value;
	}
}
