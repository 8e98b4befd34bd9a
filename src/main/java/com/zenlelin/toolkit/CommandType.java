package com.zenlelin.toolkit;

/**
 * Command kinds dispatched by CommandThread.run(). Kinds with no branch there, such as the update
 * and countdown entries, are dequeued and notified with no other effect.
 */
enum CommandType {
	// load libraries
	loadlibs,
	// license
	license,
	// get capture list
	capture_list,
	// capture control
	capture_start,
	capture_stop,
	capture_pause,
	capture_redo,
	capture_mute,
	capture_movearea,
	capture_setaudio,
	capture_updatepostprocvideo,
	capture_updatepostprocaudio,
	capture_setRemoteControl,
	capture_GenerateKey,
	capture_SendRemoteCmd,
	capture_SendRemoteCmdRealtime,
	capture_UpdateVideoSource,
	capture_UpdateVideoEncoderConfig,
	// rtsp sources
	rtsp_add_source,
	rtsp_remove_source,
	// rtsp targets
	rtsp_add_target,
	rtsp_remove_target,
	// delay gateway
	delaygateway_start,
	delaygateway_stop,
	delaygateway_stopAll,
	delaygateway_setflashver,
	delaygateway_setswfurl,
	delaygateway_getframessent,
	// update frame path
	updateframe,
	// update controls
	updatecontrols,
	updatedisplaytext,
	updatebuttonimage,
	updatewizard,
	countdown,
	// copy text to clipboard
	copyclipboard,
	// connect to util server
	connectUtilServer,
	// disconnect from util server
	disconnectUtilServer,
	// get frame statistics for selected source ID
	get_framestats,
	// global commands
	exit,
}
