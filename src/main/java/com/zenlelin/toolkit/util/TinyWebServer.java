package com.zenlelin.toolkit.util;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * State of the small HTTP listener that ServerAcceptLoop runs: the listening socket, the last
 * accepted client, the port and the running flag. Nothing in the program starts one yet.
 */
class TinyWebServer
{
	ServerSocket serverSocket;
	Socket clientSocket;
	int port;
	volatile boolean running;
}
