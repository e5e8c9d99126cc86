/*
 * Reads the ini's saved CIDs, then lists importable log files, on a background thread.
 */
package editor;

final class LoadTask implements Runnable {
	
	private final MiniGPSManager mgps;
	
	LoadTask(MiniGPSManager mgps) {
		this.mgps = mgps;
	}
	
	public final void run() {
		MiniGPSManager.loadCids(mgps);
		MiniGPSManager.loadImportList(mgps);
	}
}
