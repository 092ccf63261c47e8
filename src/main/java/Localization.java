/*
 * Reads a gettext file line by line into a static table, which gettext looks texts up in. A msgid
 * line stores the pair read before it and starts a new one, and a msgstr line starts the
 * translation. Quoted lines that follow are appended to whichever of the two was begun last, and
 * any other line is skipped.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Translations read from a gettext file of msgid "..." / msgstr "..." pairs. A text with no
 * translation, or no file at all, stays in English.
 */
public class Localization {

	private static Hashtable translations = new Hashtable();

	public static void getLocalization(String path) {
		// Each load replaces the earlier table, so a missing file brings every text back to
		// English.
		translations.clear();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			String msgid = null;
			String msgstr = null;
			String line;
			while((line = in.readLine()) != null) {
				line = line.trim();
				if(line.startsWith("msgid ")) {
					put(msgid, msgstr);
					msgid = unquote(line.substring(6).trim());
					msgstr = null;
				} else if(line.startsWith("msgstr ")) {
					msgstr = unquote(line.substring(7).trim());
				} else if(line.startsWith("\"") && msgstr != null) {
					// For example, msgstr "" followed by the lines "Confirmer " and "le lancement"
					// gives "Confirmer le lancement".
					msgstr += unquote(line);
				} else if(line.startsWith("\"") && msgid != null) {
					msgid += unquote(line);
				}
			}
			// The last pair has no msgid after it to store it, so it is stored here.
			put(msgid, msgstr);
			in.close();
		} catch(FileNotFoundException e) {
			// No file: the texts stay in English.
		} catch(Exception e) {
			CacheCleanerDlgJava.handleException(e);
		}
	}

	// An empty msgstr means the text is not translated, and the empty msgid is the file's header.
	private static void put(String msgid, String msgstr) {
		if(msgid != null && msgstr != null && msgid.length() > 0 && msgstr.length() > 0) {
			translations.put(msgid, msgstr);
		}
	}

	// Takes the quotes off a gettext string and reads its escapes.
	private static String unquote(String quoted) {
		StringBuffer text = new StringBuffer();
		// The first and last characters are taken as the quotes. A backslash before any character
		// other than n or t keeps just that character, so an escaped quote gives a quote.
		for(int i = 1; i < quoted.length() - 1; i++) {
			char c = quoted.charAt(i);
			if(c == '\\' && i + 1 < quoted.length() - 1) {
				c = quoted.charAt(++i);
				if(c == 'n') c = '\n';
				else if(c == 't') c = '\t';
			}
			text.append(c);
		}
		return text.toString();
	}

	/**
	 * Gives the same String object on every call for one text, so callers may compare with ==.
	 */
	public static String gettext(String text) {
		String translation = (String) translations.get(text);
		return (translation != null ? translation : text);
	}
}
