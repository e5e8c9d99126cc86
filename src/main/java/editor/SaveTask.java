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
			// The output stream writes from the start of the file without cutting it, so a shorter
			// content would leave the old file's end behind.
			fc.truncate(0);
			DataOutputStream dos = fc.openDataOutputStream();
			
			// Writes the preserved comment and section lines first (none if the ini held only CID
			// lines), ending the last with CRLF where the ini did not, then one "CID: name" line per
			// entry followed by CRLF, the form loadCids reads back with startCut 1.
			String keptIniLines = MiniGPSManager.getKeptIniLines(mgps);
			if (keptIniLines != null) {
				dos.write((keptIniLines.length() == 0 || keptIniLines.endsWith("\r\n")
				           ? keptIniLines : keptIniLines + "\r\n").getBytes());
			}
			
			Enumeration allCids = MiniGPSManager.getCids(mgps).elements();
			while (allCids.hasMoreElements()) {
				CIDInfo tmpCidInfo = (CIDInfo)(allCids.nextElement());
				dos.write((tmpCidInfo.toString() + "\r\n").getBytes());
			}
			dos.close();
			fc.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		System.gc();
	}
}
