package editor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class SaveTask implements Runnable {
	
	private final MiniGPSManager mgps;
	
	SaveTask(MiniGPSManager mgps) {
		this.mgps = mgps;
	}
	
	public final void run() {
		try {
			FileConnection fc = (FileConnection)Connector.open("file:///c:/other/ini/minigps.ini",
			                                               Connector.WRITE);
			DataOutputStream dos = fc.openDataOutputStream();
			
			// Writes the preserved comment and section lines first, then one "CID: name" line per
			// entry followed by CRLF, the form loadCids reads back with startCut 1.
			dos.write(MiniGPSManager.getLog(mgps).getBytes());
			
			Enumeration allCids = MiniGPSManager.getCids(mgps).elements();
			while (allCids.hasMoreElements()) {
				CIDInfo tmpCidInfo = (CIDInfo)(allCids.nextElement());
				dos.write((tmpCidInfo.toString() + "\r\n").getBytes());
			}
			dos.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		System.gc();
	}
}
