package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.NativeApi;

import java.security.PrivilegedAction;

/**
 * Wraps {@link NativeApi#get_SystemAssessment()} as a
 * {@link PrivilegedAction} for a <code>CToolkitImpl</code> instance.
 */
class SystemAssessmentAction implements PrivilegedAction
{
	// --------------------------------------------------------------------
	// Init
	// --------------------------------------------------------------------
	final CToolkitImpl toolkit;

	/**
	 * The toolkit is stored but run does not read it.
	 */
	SystemAssessmentAction(CToolkitImpl toolkit)
	{
		this.toolkit = toolkit;
	}

	// --------------------------------------------------------------------
	// PrivilegedAction Interface
	// --------------------------------------------------------------------

	/**
	 * Meant to be run through
	 * {@code AccessController.doPrivileged(PrivilegedAction)}.
	 * 
	 * @return the system assessment reported by the native API
	 */
	public String run()
	{
		// The native API is looked up on every run rather than held. The result is whatever string
		// the native call returns.
		final NativeApi.INativeApi nativeApi = NativeApi.getNativeApi();
		return nativeApi.get_SystemAssessment();
	}
}
