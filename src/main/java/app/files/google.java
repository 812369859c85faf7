package app.files;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.TextBox;

/** Dịch sử dụng Google */
public class google {
	TextBox tbf;
	/** Chạy phương thức dịch */
	static void tb(TextBox t, String s) {
		t.setString(tran(s));
	}
	/** Google dịch */
	public static String tran(final String q) {
		HttpConnection conn = null;
		String result = "";
		OutputStream os = null;
		InputStream is = null;
		// On any failure, the exception message is returned in place of a translation.
		try {
			conn = (HttpConnection) Connector.open("http://translate.google.com.vn/m");
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			os = conn.openOutputStream();
			String s = "sl=auto&tl=vn&text=";
			// The text is form-encoded: each UTF-8 byte other than a letter or digit is sent as %XX.
			byte[] t = q.getBytes("UTF-8");
			for (int i = 0; i < t.length; i++) {
				int c = t[i] & 0xff;
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
					s += (char) c;
				else
					s += "%" + Integer.toHexString(0x100 + c).substring(1).toUpperCase();
			}
			os.write(s.getBytes("UTF-8"));
			is = conn.openInputStream();
			StringBuffer b = new StringBuffer();
			int c;
			while ((c = is.read()) != -1) {
				// Each byte becomes one char, so multibyte UTF-8 is not decoded here. Only numeric
				// references are decoded later by utf.
				b.append((char) c);
			}
			is.close();
			os.close();
			conn.close();
			String str = new String(b);
			int divIndex = str.indexOf("<div dir=\"ltr\" class=\"t0\">");
			int endDivOpnIndex = str.indexOf(">", divIndex);
			int firstDivIndex = str.indexOf("</div>", divIndex);
			// The translation is the text from the end of the marked div's opening tag up to the
			// next closing div.
			String meaning = str.substring((endDivOpnIndex + 1), firstDivIndex);
			result = utf(meaning);
		}catch(Exception e){return e.getMessage();} 
		return result;
	}
	/** Decodes numeric character references such as &#233; */
	static String utf(String s){
		String r = "";
		try{
			for(int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if(c == '&') {
					int i2 = s.indexOf(";", i);
					// i+2 skips "&#", so "&#233;" yields char 233. Any other entity makes parseInt
					// throw, and the method then returns null.
					int val = Integer.parseInt(s.substring(i+2, i2));
					r += (char)val;
					i = i2;
				} else {
					r += s.charAt(i);
				}
			}
			return r;
		}catch(Exception e){return null;}
	}
}
