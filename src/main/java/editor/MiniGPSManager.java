package editor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet zum Abspeichern von Spitznamen f&uuml;r CIDs.
 */
public class MiniGPSManager extends MIDlet implements CommandListener {
		
	/**Wird gebraucht, damit die MIDlet nicht jedes Mal komplett neu auf-
	 * und abgebaut wird.
	 */
	private boolean paused = false;
	
	/**Enth&auml;lt alle bekannten CIDs.
	 */
	private Vector cids = new Vector();
	
	/**Enth&auml;lt die Kommentar-, Abschnitts- und Leerzeilen der INI-Datei.
	 */
	private String keptIniLines;
	
	/**Listet alle CIDs mit den dazu gespeicherten Namen auf.
	 */
	private List cidList;
	
	/**Listet alle vorhandenen Logs auf, aus denen CIDs importiert werden k&ouml;nnen.
	 */
	private List importList;
	
	/**&Ouml;ffnet ein Editierfenster mit den Details des angew&auml;hlten GP.
	 */
	private Form editForm;
	
	/**Feld im editForm, das die CID des editierten GP enth&auml;lt.
	 */
	private StringItem cidItem;
	
	/**Feld im editForm: Hier kann der Name eines GP ver&auml;ndert werden.
	 */
	private TextField ortField;
	
	/**Kommando, um die Anwendung zu beenden.
	 */
	private Command exitCmd;
	
	/**Kommando, um einen Vorgang abzuschlie&szlig;en und mit dem Ergebnis des Vorgangs
	 * fortzufahren.
	 */
	private Command okCmd;
	
	/**Command, um die CIDs zu speichern.
	 */
	private Command saveCmd;
	
	/**Kommando, mit dem der Benutzer sich eine Liste vorhandener MiniGPS-Logs ansehen
	 * und einzelne Log-Dateien &ouml;ffnen kann (was dazu f&uuml;hrt, dass die da rin
	 * gefundenen CIDs eingelesen werden).
	 */
	private Command importCmd;
	/**Benutzer kehrt zum vorherigen Screen zur&uuml;ck ("Back").
	 */
	private Command backCmd;
	
	/**Benutzer will den selektierten CID l&ouml;schen.
	 */
	private Command deleteCmd;
	
	
	public void startMIDlet() {
		switchDisplayable(null, cidList);
	}
	
	public void resumeMIDlet() {
		;
	}
	
	/**Sorgt f&uuml;r den Wechsel zu einem anderen <code>Displayable</code>,
	 * wobei gegebenenfalls ein Fehlerhinweis erscheinen kann.
	 * @param alert Exemplar eines <code>Alert</code>, das statt des nach dem
	 * Wechsel erscheinenden <code>Displayables</code> erscheint.
	 * @param nextDisplayable das neue <code>Displayable</code>.
	 */
	public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
		Display display = getDisplay();
		if (alert == null) {
			display.setCurrent(nextDisplayable);
		} else {
			display.setCurrent(alert, nextDisplayable);
		}
	}
	
	
	/**Wird aktiviert, wenn ein Kommando ausgef&uuml;hrt wird.
	 * @param command ausgef&uuml;hrtes Kommando.
	 * @param displayable Display, auf dem das Kommando gegeben wurde.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Commands are compared by identity, so each getCmd method creates its command once and
		// returns that same instance.
		if (displayable == cidList) {
			if (command == List.SELECT_COMMAND) {
				cidChooserAction();
			} else if (command == deleteCmd && cidList.getSelectedIndex() >= 0) {
				removeSelectedCid();
			} else if (command == exitCmd) {
				exitMIDlet();
			} else if (command == importCmd) {
				this.switchDisplayable(null, importList);
			} else if (command == saveCmd) {
				// Saving runs on its own thread so file access does not block the command
				// callback.
				new Thread(new SaveTask(this)).start();
			}
		} else if (displayable == editForm) {
			if (command == okCmd) {
				// Editing removed the entry from cids and cidList, so OK adds it back, now at the
				// end of both.
				CIDInfo tmpCidInfo = new CIDInfo(cidItem.getText(),
				                                 ortField.getString());
				cids.addElement(tmpCidInfo);
				cidList.append(tmpCidInfo.toString(), null);
				switchDisplayable(null, cidList);
			}
		} else if (displayable == importList) {
			if (command == List.SELECT_COMMAND) {
				logChooserAction();
			} else if (command == backCmd) {
				switchDisplayable(null, cidList);
			}
		}
	}
	
	public void logChooserAction() {
		String chosenString = importList.getString(importList.getSelectedIndex());
		// Returns to cidList at once; imported entries appear as the thread appends them.
		new Thread(new ImportLogTask(this, chosenString)).start();
		switchDisplayable(null, cidList);
	}
	
	/**Wird ausgef&uuml;hrt, wenn ein CID aus der Liste gew&auml;hlt wurde.
	 */
	public void cidChooserAction() {
		// The entry is taken out here and only re-added by OK in editForm.
		CIDInfo tmpCidInfo = removeSelectedCid();
		cidItem.setText(tmpCidInfo.getCid());
		ortField.setString(tmpCidInfo.getOrt());
		switchDisplayable(null, editForm);
	}
	
	/**Liefert das OK-Kommando des Editierfensters.
	 * @return das OK-Kommando.
	 */
	public Command getCmdOk() {
		if (okCmd == null) {
			okCmd = new Command("OK", Command.OK, 0);
		}
		return okCmd;
	}
	
	public Command getCmdExit() {
		if (exitCmd == null) {
			exitCmd = new Command("Beenden", Command.EXIT, 0);
		}
		return exitCmd;
	}
	
	public Command getCmdSave() {
		if (saveCmd == null) {
			saveCmd = new Command("Speichern", Command.ITEM, 0);
		}
		return saveCmd;
	}
	
	public Command getCmdImport() {
		if (importCmd == null) {
			importCmd = new Command("Importieren", Command.ITEM, 0);
		}
		return importCmd;
	}
	
	public Command getCmdBackToCIDChooser() {
		if (backCmd == null) {
			backCmd = new Command("Zur\u00fcck", Command.BACK, 0);
		}
		return backCmd;
	}
	
	public Command getCmdDelete() {
		if (deleteCmd == null) {
			deleteCmd = new Command("L\u00f6schen", Command.ITEM, 0);
		}
		return deleteCmd;
	}
	
	
	public Display getDisplay() {
		return Display.getDisplay(this);
	}
	
	public void exitMIDlet() {
		// Also called from the loader thread when the log folder cannot be listed.
		switchDisplayable(null, null);
		destroyApp(true);
		notifyDestroyed();
	}
	
	public void startApp() {
		// Anwendung starten.
		if (! paused) {
			// All screens must exist before LoadTask starts, because it appends to cidList and
			// importList.
			importList = new List("Importieren", List.IMPLICIT);
			importList.addCommand(getCmdBackToCIDChooser());
			importList.setCommandListener(this);
			
			cidList = new List("CIDs bearb.", List.IMPLICIT);
			cidList.addCommand(getCmdSave());
			cidList.addCommand(getCmdExit());
			cidList.addCommand(getCmdImport());
			cidList.addCommand(getCmdDelete());
			cidList.setCommandListener(this);
			cidList.setFitPolicy(List.TEXT_WRAP_DEFAULT);
			
			cidItem = new StringItem("CID", "[????:????]");
			ortField = new TextField("Ort", "", 32, TextField.ANY);
			editForm = new Form("Editieren", new Item[] {cidItem, ortField});
			editForm.addCommand(getCmdOk());
			editForm.setCommandListener(this);
			
			// Starte den Thread, in dem die Daten eingelesen werden.
			new Thread(new LoadTask(this)).start();
			startMIDlet();
		} else {
			resumeMIDlet();
		}
		paused = false;
	}
	
	public void pauseApp() {
		// Makes the next startApp resume instead of rebuilding the screens and reloading.
		paused = true;
	}
	
	public void destroyApp(boolean unconditional) {
	}
	
	
	/**Entfernt den in cidList selektierten CID aus cids und cidList.
	 * @return CIDInfo des gel&ouml;schten CIDs.
	 */
	private CIDInfo removeSelectedCid() {
		// Matches by display text from the end, so the latest duplicate goes first. If none
		// matches, element 0 is returned unremoved; null if cids is empty.
		String chosenString = cidList.getString(cidList.getSelectedIndex());
		cidList.delete(cidList.getSelectedIndex());
		CIDInfo tmpCidInfo = null;
		for (int i = cids.size()-1; i >= 0; i--) {
			tmpCidInfo = (CIDInfo)(cids.elementAt(i));
			if (tmpCidInfo.toString().equals(chosenString)) {
				cids.removeElementAt(i);
				break;
			}
		}
		return tmpCidInfo;
	}
	

	/**L&auml;dt die in der C:\\OTHER\\INI\\MiniGPS.INI gespeicherten CIDs
	 * aus der Datei.
	 */
	static void loadCids(MiniGPSManager mgps) {
		try {
			FileConnection fc = (FileConnection)Connector.open("file:///c:/other/ini/minigps.ini",
			                                                   Connector.READ);
			DataInputStream dis = fc.openDataInputStream();
			// The whole file is read into memory at once; new String uses the platform default
			// encoding.
			byte[] bytes = new byte[(int)fc.fileSize()];
			dis.readFully(bytes);
			dis.close();
			fc.close();
			
			int startPos = 0;
			String iniContent = new String(bytes);
			// Splits on CRLF; i is -1 for a last line without CRLF, which then runs to the end.
			// Example: "a\r\nb" gives "a", startPos 3, then "b".
			for (int i = iniContent.indexOf("\r\n"); true; i = iniContent.indexOf("\r\n", startPos)) {
				String strLine = iniContent.substring(startPos, (i<0?iniContent.length():i));
				// Comment, empty, "[LogFo" and lines too short for "CID: name" are kept verbatim,
				// joined by CRLF, so SaveTask writes them back before the CIDs.
				if (strLine.startsWith(";")
				    || strLine.equals("")
				    || strLine.startsWith("[LogFo")
				    || strLine.length() < 13) {
					// Ignorieren.
					if (mgps.keptIniLines == null) {
						mgps.keptIniLines = strLine;
					} else {
						mgps.keptIniLines += "\r\n" + strLine;
					}
				} else {
					CIDInfo tmpCidInfo = new CIDInfo(strLine, 1);
					// Equality uses only the CID, so a repeated CID is skipped and the first name
					// kept.
					if (! (mgps.cids.contains(tmpCidInfo))) {
						mgps.cids.addElement(tmpCidInfo);
						mgps.cidList.append(tmpCidInfo.toString(), null);
					}
				}
				if (i < 0) {
					break;
				} else {
					startPos = i + 2;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**Listet alle vorhandenen MiniGPS-Logs in importList auf.
	 * @param mgps Exemplar vom MiniGPS-Manager, das zu f&uuml;llende Liste enth&auml;lt.
	 */
	static void loadImportList(MiniGPSManager mgps) {
		FileConnection fc = null;
		try {
			fc = (FileConnection)Connector.open("file:///c:/other/MiniGPS/", Connector.READ);
			Enumeration cidLogs = fc.list();
			fc.close();
			while (cidLogs.hasMoreElements()) {
				mgps.importList.append((String)cidLogs.nextElement(), null);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			// The alert is shown from this background thread, kept for three seconds, then the
			// MIDlet exits.
			Alert myAlert = new Alert("Fehler",
			                 "MiniGPS scheint nicht installiert zu sein... Ordner konnte nicht durchsucht werden: c:/Other/MiniGPS/",
			                 null,
			                 AlertType.ERROR);
			mgps.getDisplay().setCurrent(myAlert);
			try {
				Thread.sleep(3000);
			} catch (InterruptedException ex2) {
				ex2.printStackTrace();
			}
			mgps.exitMIDlet();
		}
		System.gc();
	}
	
	static void importLog(MiniGPSManager mgps, String logName) {
		FileConnection fc;
		try {
			fc = (FileConnection)Connector.open("file:///c:/other/MiniGPS/"
			                                    + logName, Connector.READ);
			DataInputStream dis = fc.openDataInputStream();
			byte[] bytes = new byte[(int)fc.fileSize()];
			dis.readFully(bytes);
			dis.close();
			fc.close();
			
			int startPos = 0;
			String logContent = new String(bytes);
			for (int i = logContent.indexOf("\r\n"); true; i = logContent.indexOf("\r\n", startPos)) {
				// After skipping 8 characters, the CID is line characters 8 to 18 and, with
				// startCut 0, the name starts at 20.
				int nextPos = startPos + 8; // Die ersten 8 Zeichen jeder Zeile ueberspringen.
				// Stops when no character remains at nextPos, e.g. after a trailing CRLF.
				if (nextPos > logContent.length()-1) {
					break;
				}
				String strLine = logContent.substring(nextPos, (i<0?logContent.length():i));
				CIDInfo tmpCidInfo = new CIDInfo(strLine, 0);
				if (! (mgps.cids.contains(tmpCidInfo))) {
					mgps.cids.addElement(tmpCidInfo);
					mgps.cidList.append(tmpCidInfo.toString(), null);
				}
				if (i < 0) {
					break;
				} else {
					startPos = i + 2;
				}
			}
			System.gc();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	static String getKeptIniLines(MiniGPSManager mgps) {
		return mgps.keptIniLines;
	}
	
	static Vector getCids(MiniGPSManager mgps) {
		return mgps.cids;
	}
}
