/*
 * Keeps app-wide settings in static fields and bookmarks in an in-memory list, and moves both to
 * and from record stores. loadSettings opens the settings store and leaves it open. saveSettings
 * writes record 1 only while that store is open, then closes it and rewrites the bookmark store
 * from the list. Settings are written and read in the same field order, so a change to either
 * method needs the same change in the other.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Settings and bookmarks are kept in two record stores. Bookmarks are held in a list between
 * loadSettings and saveSettings.
 */
public final class Settings {

    /**
     * rs_settings stays non-null from a successful loadSettings until saveSettings closes it.
     */
    private static RecordStore rs, rs_settings;
    private static Vector bookmarks = new Vector();
    
    /** Впендюрить закладку */
    public static void saveBookmark(String name, int pageStart, int pageEnd) {
        // Names stay unique in the list because saving under an existing name updates that
        // bookmark in place.
        for (int i = 0; i < bookmarks.size(); i++) {
            if (((Bookmark) bookmarks.elementAt(i)).name.equals(name)) {
                ((Bookmark) bookmarks.elementAt(i)).pageStart = pageStart;
                ((Bookmark) bookmarks.elementAt(i)).pageEnd = pageEnd;
                return;
            }
        }
        Bookmark bookmark = new Bookmark();
        bookmark.name = name;
        bookmark.pageStart = pageStart;
        bookmark.pageEnd = pageEnd;
        bookmarks.addElement(bookmark);
    }

    /** Получить закладку */
    public static int[] loadBookmark(String name) {
        int[] ret = new int[3];
        // -666 in the first slot means no bookmark has this name, and the other slots stay 0 in
        // that case.
        ret[0] = -666;
        for (int i = 0; i < bookmarks.size(); i++) {
            if (((Bookmark) bookmarks.elementAt(i)).name.equals(name)) {
                ret[0] = ((Bookmark) bookmarks.elementAt(i)).pageStart;
                ret[1] = ((Bookmark) bookmarks.elementAt(i)).pageEnd;
                break;
            }
        }
        return ret;
    }

    /** Сохранить настройки в RMS-хранилище */
    public static void saveSettings() {
        if (rs_settings != null) {
            byte[] record = null;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // Record layout is music flag, font index, volume byte, hints flag and full-screen
                // flag, the order in which loadSettings reads them.
                dos.writeBoolean(musicEnabled);
                dos.writeInt(BookCanvas.fontIndex);
                dos.writeByte(volume);
                dos.writeBoolean(showHints);
                dos.writeBoolean(fullScreen);
                dos.flush();
                record = bos.toByteArray();
                dos.close();
                // setRecord throws InvalidRecordIDException on an empty store, and the record is
                // then added instead. In a new store, the first record added gets ID 1.
                rs_settings.setRecord(1, record, 0, record.length);
            } catch (InvalidRecordIDException e1) {
                try {
                    rs_settings.addRecord(record, 0, record.length);
                } catch (RecordStoreException e2) {
                } //не получилось добавить запись в рмс-хранилище, хз как реагировать
            } catch (Exception e) {
            } //другие исключения
        }
        if (rs_settings != null) {
            // After this close, a second saveSettings without a loadSettings in between skips the
            // settings record and writes only bookmarks.
            try {
                rs_settings.closeRecordStore();
                rs_settings = null;
            } catch (RecordStoreException e) {
            }
        }

        try {
            // The bookmark store is deleted and refilled from the list, so it holds exactly the
            // bookmarks in it. A record that fails is skipped.
            RecordStore.deleteRecordStore("aNMPWR_bkmrk");
        } catch (RecordStoreException rse) {
        }
        try {
            rs = RecordStore.openRecordStore("aNMPWR_bkmrk", true);
            for (int i = 0; i < bookmarks.size(); i++) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    // Each bookmark record holds its name in modified UTF-8 followed by two ints,
                    // the order loadSettings reads them in.
                    dos.writeUTF(((Bookmark) bookmarks.elementAt(i)).name);
                    dos.writeInt(((Bookmark) bookmarks.elementAt(i)).pageStart);
                    dos.writeInt(((Bookmark) bookmarks.elementAt(i)).pageEnd);
                    byte[] data = bos.toByteArray();
                    rs.addRecord(data, 0, data.length);
                } catch (Exception ex) {
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Of these fields, musicEnabled, fullScreen, showHints and volume are stored along with
     * BookCanvas.fontIndex. landscape and theme are not, so they start from these values on each
     * run.
     */
    private static boolean musicEnabled = true;
    public static boolean fullScreen = false;
    /** The screen is turned a quarter (the * key on the prompt and the menu). */
    public static boolean landscape = false;
    /** Brightness theme 0 to 10; 5 leaves the background as it is. */
    public static int theme = 5;
    public static boolean showHints = true;
    public static byte volume = 5;
    /**
     * Background image that the canvases draw centered behind their content.
     */
    public static Image background;
    
    /** Загрузить настройки из хранилища */
    public static void loadSettings() {
        try {
            // Opening with create set makes an empty store on the first run. getRecord(1) then
            // throws and the defaults stay.
            rs_settings = RecordStore.openRecordStore("aNMPWR", true);
        } catch (RecordStoreException e) {
            rs_settings = null;
        }
        if (rs_settings != null) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs_settings.getRecord(1)));
                musicEnabled = dis.readBoolean();
                BookCanvas.fontIndex = dis.readInt();
                volume = dis.readByte();
                showHints = dis.readBoolean();
                fullScreen = dis.readBoolean();
                dis.close();
            } catch (Exception e) {
            }
        }
        // The list is cleared first so it holds only the bookmarks read below.
        bookmarks.removeAllElements();

        try {
            rs = RecordStore.openRecordStore("aNMPWR_bkmrk", true);
            try {
                // A record that fails to parse ends the loop, keeping the bookmarks read before
                // it.
                RecordEnumeration re = rs.enumerateRecords(null, null, true);
                while (re.hasNextElement()) {
                    int id = re.nextRecordId();
                    ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(id));
                    DataInputStream dis = new DataInputStream(bis);
                    Bookmark bookmark = new Bookmark();
                    bookmark.name = dis.readUTF();
                    bookmark.pageStart = dis.readInt();
                    bookmark.pageEnd = dis.readInt();
                    bookmarks.addElement(bookmark);
                }
            } catch (Exception ex) {
            }
            // Only the bookmark store is closed here, and the settings store stays open for
            // saveSettings.
            rs.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }
}
