/**
 * Exposes com.zenlelin.toolkit.CToolkitStarter in the default package without adding anything.
 */
public class CToolkitStarter extends com.zenlelin.toolkit.CToolkitStarter {}
