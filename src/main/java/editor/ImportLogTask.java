/*
 * Carries one chosen log name so MiniGPSManager.importLog reads that file on a separate thread.
 */
package editor;

final class ImportLogTask implements Runnable {
	
	private final MiniGPSManager mgps;
	private final String logName;
	
	ImportLogTask(MiniGPSManager mgps, String logName) {
		this.mgps = mgps;
		this.logName = logName;
	}
	
	public final void run() {
		MiniGPSManager.importLog(mgps, logName);
	}
}
