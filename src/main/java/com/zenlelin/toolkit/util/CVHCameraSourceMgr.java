package com.zenlelin.toolkit.util;

import java.util.HashMap;

/**
 * Shares one camera among several "camshare" captures. StartCamera takes "<share id>_<camera id>";
 * the camera starts with its first share and stops with its last, and every share gets each new
 * camera frame under its own id.
 */
public class CVHCameraSourceMgr
{
	private static class SharedCamera
	{
		int users = 0;
		int[] size = new int[2];
		int[] frame = new int[0];
		long frameNo = 0;
	}

	private static final HashMap<String, SharedCamera> cameras = new HashMap<String, SharedCamera>();
	private static final HashMap<String, String> shareCamera = new HashMap<String, String>();
	private static final HashMap<String, Long> shareFrameNo = new HashMap<String, Long>();

	public static synchronized int StartCamera(String id, int[] params, float fps, int flags)
	{
		int split = id.indexOf('_');
		if (split < 0)
			return -1;
		String share = id.substring(0, split);
		String cameraId = id.substring(split + 1);
		SharedCamera camera = cameras.get(cameraId);
		if (camera == null)
		{
			camera = new SharedCamera();
			camera.size[0] = params[0];
			camera.size[1] = params[1];
			int status = CVHCameraSource.StartCamera(cameraId, camera.size, fps, flags);
			if (status < 0)
				return status;
			cameras.put(cameraId, camera);
		}
		camera.users++;
		params[0] = camera.size[0];
		params[1] = camera.size[1];
		shareCamera.put(share, cameraId);
		shareFrameNo.put(share, Long.valueOf(camera.frameNo));
		return 0;
	}

	public static synchronized void StopCamera(String id)
	{
		String cameraId = shareCamera.remove(id);
		shareFrameNo.remove(id);
		SharedCamera camera = cameraId == null ? null : cameras.get(cameraId);
		if (camera != null && --camera.users == 0)
		{
			cameras.remove(cameraId);
			CVHCameraSource.StopCamera(cameraId);
		}
	}

	/**
	 * 0 with the newest camera frame in data, 1 when this share has no new frame, -1 for an
	 * unknown id.
	 */
	public static synchronized int GetCameraFrame(String id, int[] data)
	{
		String cameraId = shareCamera.get(id);
		if (cameraId == null)
			return -1;
		SharedCamera camera = cameras.get(cameraId);
		if (camera.frame.length != data.length)
			camera.frame = new int[data.length];
		if (CVHCameraSource.GetCameraFrame(cameraId, camera.frame) == 0)
			camera.frameNo++;
		if (camera.frameNo == shareFrameNo.get(id).longValue())
			return 1;
		System.arraycopy(camera.frame, 0, data, 0, data.length);
		shareFrameNo.put(id, Long.valueOf(camera.frameNo));
		return 0;
	}
}
