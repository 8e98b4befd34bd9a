package com.zenlelin.toolkit;

/**
 * Kinds of request taken by CommandProcessor.enqueue; run dispatches by reference equality, so
 * constant order does not affect handling.
 */
enum Command {
    loadlibs,
    license,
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
    rtsp_add_source,
    rtsp_remove_source,
    rtsp_add_target,
    rtsp_remove_target,
    delaygateway_start,
    delaygateway_stop,
    updateframe,
    updatecontrols,
    updatedisplaytext,
    updatebuttonimage,
    updatewizard,
    countdown,
    copyclipboard,
    connectUtilServer,
    disconnectUtilServer,
    exit,
}
