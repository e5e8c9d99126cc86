package editor;

/**
 * Enthält Namen und CID eines GP.
 */
public class CIDInfo {
	
	private String cid;
	
	private String ort;
	
	/**
	 * Liest String in der Form 'CID:	Ort'.
	 * @param line <code>String</code>
	 */
	public CIDInfo(String line, int startCut) {
		// The CID is always the first 11 characters and the name starts at 12+startCut; toString
		// writes ": " after the CID, so reading it back needs startCut 1 (name at 13).
		cid = line.substring(0, 11);
		this.ort = line.substring(12+startCut);
	}
	
	public CIDInfo(String cid, String ort) {
		this.cid = cid;
		this.ort = ort;
	}
	
	public String getCid() {
		return cid;
	}
	
	public String getOrt() {
		return ort;
	}
	
	public void setOrt(String ort) {
		this.ort = ort;
	}
	
	public String toString() {
		return cid + ": " + ort;
	}
	
	public boolean equals(Object info) {
		return ((CIDInfo)info).getCid().equals(cid);
	}
	
	public int hashCode() {
		return cid.hashCode();
	}
}
