/*
 * Base MIDlet that stores itself in the static m, gets the Display and restores saved settings,
 * unfinished downloads and cookies from record stores. commandAction drives a settings form and a
 * cookie manager, choosing actions by command type and then by priority, and the class can back up
 * every record store to the file at DownLoad.path and restore from it. Each store keeps its data
 * in record 1, written with DataOutputStream; readers keep reading until an exception marks the
 * end of the data. cinitclone must set backCommand and cookies before construction, and clears
 * nulls them.
 */
package libo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import teldetec.microedition.lcdui.MIDhack;

import unnamed.Static;

public abstract class MIDlet extends MIDhack implements CommandListener {
	
	public static MIDlet m;
	/**
	 * m is assigned before loadSettings because loadSettings falls back to m.getAppProperty for
	 * the menu key.
	 */
	protected MIDlet() {
		m = this;
		display = Display.getDisplay(this);
		loadSettings();
	}
	private static Displayable returnScreen;
	static Display display;
	public final boolean qlatformRequest(String url) {
		try {
			if(url.startsWith("http://")) {
				// http links go to the built-in downloader instead of the platform
				new DownLoad(url).start();
				throw new Exception();
			}
			else return platformRequest(url);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	private static Command backCommand;
	/**
	 * Maps a host string, which is also the cookie list's row text, to its cookie string; changes
	 * are kept only in memory until saveCookies runs.
	 */
	private static Hashtable cookies;
	/**
	 * Writes each DownLoadInfo in this field order: url, name, savePath, cookie, size, downloaded,
	 * paused, finished. loadDownloads reads the fields in the same order, and all exceptions are
	 * swallowed.
	 */
	static void saveDownloads(){
		Enumeration e = DownLoadView.getInfoElements();
		RecordStore r;
		try {
			r = RecordStore.openRecordStore("chen_download_rms",true);
			// With no downloads and an existing record, record 1 is emptied. loadDownloads skips
			// that record because its length is not over 2 bytes.
			if(!e.hasMoreElements()&& r.getNumRecords()>0){
				r.setRecord(1, new byte[0], 0, 0);
				r.closeRecordStore();
				return;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			while(e.hasMoreElements()){
				DownLoadInfo di = (DownLoadInfo)e.nextElement();
				dos.writeUTF(di.url);
				dos.writeUTF(di.name);
				dos.writeUTF(di.savePath);
				dos.writeUTF(di.cookie);
				dos.writeInt(di.size);
				dos.writeInt(di.downloaded);
				dos.writeBoolean(di.paused);
				dos.writeBoolean(di.finished);
			}
			dos.flush();dos.close();
			byte[] b = baos.toByteArray();
			// Record 1 is the only record used: setRecord replaces it, and addRecord creates it on
			// the first save.
			if(r.getNumRecords()>0){
				r.setRecord(1, b, 0, b.length);
			}else{
				r.addRecord(b, 0, b.length);
			}
			r.closeRecordStore();
		} catch (Exception e1) {}
	}
	/**
	 * Opening with false makes a missing store throw, so nothing loads. Finished entries are only
	 * listed in DownLoadView, while unfinished ones are rebuilt as DownLoad objects.
	 */
	private static void loadDownloads(){
		byte[] b=null;
		try {
			RecordStore r = RecordStore.openRecordStore("chen_download_rms", false);
			if((b=r.getRecord(1))!=null&&b.length>2){
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
				try{
					// The loop ends only when a read runs past the data and throws.
					while(true){
						DownLoadInfo di = new DownLoadInfo();
						di.url=dis.readUTF();
						di.name=dis.readUTF();
						di.savePath=dis.readUTF();
						di.cookie=dis.readUTF();
						di.size=dis.readInt();
						di.downloaded=dis.readInt();
						di.paused=dis.readBoolean();
						di.finished=dis.readBoolean();
						if(di.finished){
							DownLoadView.addInfo(di);
						} else {
							DownLoadView.addDownload(new DownLoad(di));
						}
					}
				} catch (Exception e) {
					dis.close();
				}
			}
			r.closeRecordStore();
		} catch (Exception e1) {}
	}
	/**
	 * Exact key lookup; returns null when no cookie is stored for url.
	 */
	static String getCookie(String url) { return (String) cookies.get(url); }
	/**
	 * Uses the same single-record layout as saveDownloads, but each entry is a key/value UTF pair.
	 * Unlike saveDownloads, a failure shows an Alert.
	 */
	private static void saveCookies(){
		RecordStore r;
		try {
			r = RecordStore.openRecordStore("chen_cookie_rms",true);
			if(cookies.isEmpty()&& r.getNumRecords()>0){
				r.setRecord(1, new byte[0], 0, 0);
				r.closeRecordStore();
				return;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			Enumeration ks = cookies.keys();
			while(ks.hasMoreElements()){
				String key = (String) ks.nextElement();
				dos.writeUTF(key);dos.writeUTF((String)cookies.get(key));
			}
			dos.flush();dos.close();
			byte[] b = baos.toByteArray();
			if(r.getNumRecords()>0){
				r.setRecord(1, b, 0, b.length);
			}else{
				r.addRecord(b, 0, b.length);
			}
			r.closeRecordStore();
		} catch (Exception e1) {
			display.setCurrent(new Alert("fail "+e1.toString()));
		}
	}
	/**
	 * Stores fr so that BACK and a successful OK return to it. The fields are indexed by position,
	 * and the OK branch relies on that order: 0 is the backup path, 1 the download path and 2 the
	 * menu key.
	 */
	public static void setSys(Displayable fr){
		returnScreen=fr;
		Form n = new Form("Qua\u0309n ly\u0301 ca\u0300i \u0111\u0103\u0323t");
		n.setCommandListener(m);
		n.addCommand(new Command("L\u01b0u", Command.OK, 1));
		n.addCommand(backCommand);
		n.addCommand(new Command("Qua\u0309n ly\u0301 cookie", Command.HELP, 1));
		n.addCommand(new Command("Sao l\u01b0u", Command.STOP, 1));
		n.addCommand(new Command("Kh\u00f4i phu\u0323c sao l\u01b0u", Command.EXIT, 1));
		n.append(copyable(new TextField("\u0110\u01b0\u01a1\u0300ng d\u00e2\u0303n sao l\u01b0u", DownLoad.path, 256, TextField.ANY)));
		n.append(copyable(new TextField("\u0110\u01b0\u01a1\u0300ng d\u00e2\u0303n ta\u0309i v\u00ea\u0300", DownLoad.savepath, 256, TextField.ANY)));
		n.append(copyable(new TextField("Phi\u0301m menu ch\u00ednh", String.valueOf(Panel.key), 10, TextField.ANY)));
		display.setCurrent(n);
	}
	/**
	 * l is cleared only after record 1 has been read, so a missing store leaves l unchanged. The
	 * names are appended in stored order.
	 */
	static void loadCutList(List l){
		byte[] b=null;
		try {
			RecordStore r = RecordStore.openRecordStore("chen_cut_rms", false);
			if((b=r.getRecord(1))!=null){
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
				l.deleteAll();
				try{
					while(true){
						l.append(dis.readUTF(), null);
					}
				} catch (Exception e) {dis.close();}
			}
			r.closeRecordStore();
		} catch (Exception e1) {}
	}
	/**
	 * Writes partName first and then copies every existing name after it, so the newest name is
	 * listed first. Example: stored [a, b], add c, gives [c, a, b]. Null or empty names are
	 * ignored.
	 */
	static void addCutEntry(String partName) {
		if(partName!=null&&partName.length()>0)try{
			RecordStore r = RecordStore.openRecordStore("chen_cut_rms",true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(partName);
			if(r.getNumRecords()>0){
				byte[] b=null;
				if((b=r.getRecord(1))!=null){
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
					try{while(true){dos.writeUTF(dis.readUTF());}} catch (Exception e) {
						dis.close();}
				}
				dos.flush();dos.close();
				r.setRecord(1, baos.toByteArray(), 0, baos.size());
			} else {
				dos.flush();dos.close();
				r.addRecord(baos.toByteArray(), 0, baos.size());
			}
			r.closeRecordStore();
		} catch (Exception e1) {}
	}
	/**
	 * Replaces every entry equal to partName with n, or drops it when n is null. Example: [a, b,
	 * a] with partName a and n null gives [b]. The record is written in the catch block because
	 * reading ends only when readUTF throws.
	 */
	static void updateCutEntry(String partName,String n) {
		if(partName!=null&&partName.length()>0)try{
			RecordStore r = RecordStore.openRecordStore("chen_cut_rms", false);
			if(r.getNumRecords()>0){
				byte[] b=null;
				if((b=r.getRecord(1))==null){
					r.closeRecordStore();
					return;
				}
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				try{
					while(true){
						String ns = dis.readUTF();
						if(!partName.equals(ns)) dos.writeUTF(ns);
						else if(n!=null) dos.writeUTF(n);
					}
				} catch (Exception e) {dis.close();dos.close();
					r.setRecord(1, baos.toByteArray(), 0, baos.size());
				}
			}
			r.closeRecordStore();
		} catch (Exception e1) {}
	}
	/**
	 * Index in cookieList of the cookie being edited, or -1 when the editor is adding a new host.
	 */
	private int selectedIndex;
	private List cookieList;
	public void commandAction(Command cmd, Displayable d) {
		// SCREEN commands come from the cookie list (priority 18 new, 19 delete, 20 edit, 21
		// save). OK saves settings, and ITEM with priority 22 confirms the cookie editor.
		switch (cmd.getCommandType()) {
		  case Command.BACK:
			display.setCurrent(returnScreen);
			break;
		  case Command.SCREEN: {
		    List l = (List)d;
			switch (cmd.getPriority()) {
			  case 18:
			  	selectedIndex = -1;
				showCookieEditor("", "");
				break;
			  case 19:
				try {
					// The row text is the map key, so removing both by the same selected index
					// keeps the list and the map in step. With no selection the index is -1, and
					// the resulting exception is ignored.
					cookies.remove(l.getString(l.getSelectedIndex()));
					cookieList.delete(l.getSelectedIndex());
				} catch (Exception e) {}
				break;
			  case 20:
				try {
					selectedIndex = l.getSelectedIndex();
					showCookieEditor(l.getString(selectedIndex),
							(String)cookies.get(l.getString(selectedIndex)));
				} catch (Exception e) {}
				break;
			  case 21: saveCookies(); break;
			}
		    break;
		  }
		  case Command.OK: 
			Form f = (Form)d;
			DownLoad.path = ((TextField)f.get(0)).getString();
			DownLoad.savepath = ((TextField)f.get(1)).getString();
			try{
				// parseInt throws on non-numeric input before anything is saved, leaving path and
				// savepath updated only in memory; the failure is shown and the form stays.
				Panel.key = Integer.parseInt(((TextField)f.get(2)).getString());
				// Settings layout is backup path, download path, then menu key; loadSettings reads
				// them in that order.
				RecordStore r = RecordStore.openRecordStore("chen_set_rms",true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(DownLoad.path);
				dos.writeUTF(DownLoad.savepath);
				dos.writeInt(Panel.key);
				dos.close();
				byte[] b = baos.toByteArray();
				if(r.getNumRecords()>0){
					r.setRecord(1, b, 0, b.length);
				}else{
					r.addRecord(b, 0, b.length);
				}
				r.closeRecordStore();
			}catch (Exception e) {
				display.setCurrent(new Alert("fail "+e.toString()));
				break;
			}
			display.setCurrent(returnScreen);
			break ;
		  case Command.HELP: {
		    	// The list is rebuilt from the map keys each time, so rows follow Hashtable
		    	// enumeration order.
		    	cookieList = new List("Qua\u0309n ly\u0301 cookie", List.IMPLICIT);
				cookieList.setCommandListener(this);
				cookieList.addCommand(new Command("Nh\u00e2\u0323p",
						Command.SCREEN, 18));
				Command c = new Command("Ch\u1ec9nh s\u1eeda", Command.SCREEN, 20);
				cookieList.addCommand(c);
				// Choosing a row acts like the edit command (priority 20).
				cookieList.setSelectCommand(c);
				cookieList.addCommand(new Command("X\u00f3a",
					Command.SCREEN, 19));
				cookieList.addCommand(new Command("L\u01b0u",
					Command.SCREEN, 21));
				cookieList.addCommand(backCommand);
				Enumeration e = cookies.keys();
				while(e.hasMoreElements()) {
					cookieList.append((String) e.nextElement(), null);
				}
				cookieList.setCommandListener(this);
				display.setCurrent(cookieList);
			}
			break;
		  // STOP and EXIT are used here for backup and restore.
		  case Command.STOP:
			backupRecords();
			break;
		  case Command.EXIT:
			restoreRecords();
			break;
		  // ITEM is used by the cookie editor. Any priority other than 22 just returns to the list.
		  case Command.ITEM:
			if(cmd.getPriority()==22) {
				Form ff = (Form)d;
				String site = ((TextField)ff.get(0)).getString();
				String cook = ((TextField)ff.get(1)).getString();
				// When editing, the old key is removed first, so renaming a host leaves no stale
				// entry, and the row is replaced in place.
				if(selectedIndex >= 0) {
					cookies.remove(cookieList.getString(selectedIndex));
					cookieList.set(selectedIndex, site, null);
				} else cookieList.append(site, null);
				cookies.put(site, cook);
			}
			display.setCurrent(cookieList);
		}
	}
	/** The field's copy command puts its value on the clipboard (DownLoadView). */
	private static TextField copyable(TextField f) {
		// This ITEM command goes to DownLoadView's item listener, not to commandAction, so it does
		// not clash with the editor's ITEM priorities 22 and 23.
		f.addCommand(new Command("Sao ch\u00e9p", Command.ITEM, 1));
		f.setItemCommandListener(DownLoadView.instance);
		return f;
	}
	private void showCookieEditor(String s, String c) {
		Form f = new Form("Chi\u0309nh s\u01b0\u0309a cookie");
		// The host field must be index 0 and the cookie field index 1, as the priority-22 branch
		// reads them.
		f.append(copyable(new TextField("Host\uff1a", s, 512, TextField.ANY)));
		f.append(copyable(new TextField("Cookie\uff1a", c, 512, TextField.ANY)));
		f.setCommandListener(this);
		f.addCommand(new Command("X\u00e1c nh\u1eadn", Command.ITEM, 22));
		f.addCommand(new Command("Hu\u1ef7", Command.ITEM, 23));
		display.setCurrent(f);
	}
	// Writes every record store to DownLoad.path: store name, then (id, length, data) per record, ended by a zero id
	private static void backupRecords() {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(DownLoad.path, Connector.WRITE);
			// truncate empties an existing file; if it throws, for example because the file is
			// absent, the file is created instead.
			try{fc.truncate(0);}catch (Exception e) {fc.create();}
		} catch (Throwable e) {}
		DataOutputStream dos = null;
		try { dos = fc.openDataOutputStream(); }catch (Exception e) {
			try{fc.close();}catch (Exception e1) {}
			return;
		}
		try{
			String[] names = RecordStore.listRecordStores();
			// Example: store "s" with record 1 holding 3 bytes and record 2 empty is written as
			// "s", 1, 3, the bytes, 2, 0, then the terminating 0.
			for(int i=0,pid; i<names.length;) {
				String name = names[i++];
				dos.writeUTF(name);
				RecordStore crl =
					RecordStore.openRecordStore(name, false);
				RecordEnumeration it = crl.enumerateRecords(null, null, false);
				while(it.hasNextElement()) {
					pid = it.nextRecordId();
					byte[] data = crl.getRecord(pid);
					dos.writeInt(pid);
					if(data == null||data.length<=0) {dos.writeInt(0);continue;}
					dos.writeInt(data.length);
					dos.write(data);dos.flush();
				}
				dos.writeInt(0);
				crl.closeRecordStore();
			}
		}catch(Throwable e) {
			display.setCurrent(new Alert("fail "+e.toString()));
			return;
		}finally{
			try{
				dos.flush();dos.close();fc.close();
			}catch (Exception e) {}
		}
		display.setCurrent(new Alert("ok"));
	}
	/**
	 * Replays a backup file: each named store is opened, or created if absent, and records are
	 * written at their saved ids. Other existing records are left as they are. If the file cannot
	 * be opened, the method returns silently.
	 */
	private static void restoreRecords() {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(DownLoad.path, 
					Connector.READ);
		} catch (Throwable e) {
			return;
		}
		try {
			InputStream fr = fc.openInputStream();
			byte[] data = new byte[(int) fc.fileSize()];
			// al counts the bytes still to read and pos-al is the write offset. Example: a 10-byte
			// file, first read 6, gives al 4, and the next read starts at offset 6.
			for(int al= data.length, pos= al; al>0;) {
			 al-= fr.read(data, pos-al, al);
			}
			fr.close();
			fc.close();
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			// The empty array is reused as the zero-length payload for padding records.
			data = new byte[0];
			int id, length;
			while(true) {
				// Running out of data at a store-name boundary ends the restore normally.
				String n;try{n = dis.readUTF();} catch (Exception e) {break;}
				RecordStore crl =
					RecordStore.openRecordStore(n, true);
				// An id of 0 ends this store.
				while((id = dis.readInt())>0) {
					length = dis.readInt();
					
					// pad with empty records until the saved id exists
					while(crl.getNextRecordID()<=id) crl.addRecord(data, 0, 0);
					if(length>0) {
						byte[] tmp = new byte[length];
						dis.readFully(tmp);
						crl.setRecord(id, tmp, 0, tmp.length);
					}
				}
				crl.closeRecordStore();
			}
			dis.close();
		} catch (Throwable e) {
			display.setCurrent(new Alert("fail "+e.toString())); 
			return;
		}
		display.setCurrent(new Alert("ok"));
	}
	/**
	 * If the settings store is missing or unreadable, the menu key comes from the menukey
	 * property, else the 0 key. Paths left null get the defaults at the end.
	 */
	private static void loadSettings() {
		DataInputStream dis;
		try{
			RecordStore r = RecordStore.openRecordStore("chen_set_rms", false);
			byte[] b;
			if((b=r.getRecord(1))!=null){
				dis = new DataInputStream(new ByteArrayInputStream(b));
				DownLoad.path = dis.readUTF();
				DownLoad.savepath = dis.readUTF();
				Panel.key = dis.readInt();
				dis.close();
			}
			r.closeRecordStore();
		}catch (Exception e1) { try {
			Panel.key = 
				Integer.parseInt(MIDlet.m.getAppProperty("menukey"));
			} catch (Exception e) { Panel.key = Panel.KEY_NUM0;}
		}
		loadDownloads();
		try {
			RecordStore r = RecordStore.openRecordStore("chen_cookie_rms", false);
			byte[] b;
			// Applies the same empty-record check as loadDownloads, then reads key/value pairs in
			// the order saveCookies wrote them.
			if((b=r.getRecord(1))!=null&&b.length>2){
				dis = new DataInputStream(new ByteArrayInputStream(b));
				try{ while(true) {
						cookies.put(dis.readUTF(), dis.readUTF());
					}
				} catch (Exception e) { dis.close(); }
			}
			r.closeRecordStore();
		} catch (Exception e) {}
		if(DownLoad.path == null) DownLoad.path = "file:///E:/opera.rms";
		if(DownLoad.savepath == null) DownLoad.savepath = "file:///E:/Download/";
	}
	static { Static.regClass(9); cinitclone(); }
	public static void cinitclone() { 
		backCommand = new Command("Quay l\u1ea1i", Command.BACK, 1);
		cookies = new Hashtable();
	}
	/**
	 * After this, cinitclone and a new instance are needed before the cookie or settings code can
	 * be used again.
	 */
	public static void clears() {
		m = null;
		returnScreen = null;
		display = null;
		backCommand = null;
		cookies = null;
	}
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
