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
 * Settings and bookmarks are kept in two record stores. Bookmarks live in lms_arr between
 * loadSettings and saveSettings.
 */
public final class Settings {

    private static RecordStore rs, rs_settings;
    private static Vector lms_arr = new Vector();
    
    /** Впендюрить закладку */
    public static void saveBookmark(String name, int page, int ptr) {
        // Names are unique: an existing bookmark is updated in place.
        for (int i = 0; i < lms_arr.size(); i++) {
            if (((Bookmark) lms_arr.elementAt(i)).name.equals(name)) {
                ((Bookmark) lms_arr.elementAt(i)).page = page;
                ((Bookmark) lms_arr.elementAt(i)).ptr = ptr;
                return;
            }
        }
        Bookmark ulm = new Bookmark();
        ulm.name = name;
        ulm.page = page;
        ulm.ptr = ptr;
        lms_arr.addElement(ulm);
    }

    /** Получить закладку */
    public static int[] loadBookmark(String name) {
        int[] ret = new int[3];
        // -666 in slot 0 means no bookmark was found. Slot 2 is always 0.
        ret[0] = -666;
        for (int i = 0; i < lms_arr.size(); i++) {
            if (((Bookmark) lms_arr.elementAt(i)).name.equals(name)) {
                ret[0] = ((Bookmark) lms_arr.elementAt(i)).page;
                ret[1] = ((Bookmark) lms_arr.elementAt(i)).ptr;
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
                // Field order must match loadSettings.
                dos.writeBoolean(musicEnabled);
                dos.writeInt(BookCanvas.fontIndex);
                dos.writeByte(volume);
                dos.writeBoolean(showHints);
                dos.writeBoolean(fullScreen);
                dos.flush();
                record = bos.toByteArray();
                dos.close();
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
            try {
                rs_settings.closeRecordStore();
                // Once this is null, later saves write no settings until loadSettings reopens the
                // store.
                rs_settings = null;
            } catch (RecordStoreException e) {
            }
        }

        try {
            // The bookmark store is deleted and refilled from lms_arr, so it holds exactly the
            // current list. A record that fails is skipped.
            RecordStore.deleteRecordStore("aNMPWR_bkmrk");
        } catch (RecordStoreException rse) {
        }
        try {
            rs = RecordStore.openRecordStore("aNMPWR_bkmrk", true);
            for (int i = 0; i < lms_arr.size(); i++) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    dos.writeUTF(((Bookmark) lms_arr.elementAt(i)).name);
                    dos.writeInt(((Bookmark) lms_arr.elementAt(i)).page);
                    dos.writeInt(((Bookmark) lms_arr.elementAt(i)).ptr);
                    byte[] data = bos.toByteArray();
                    rs.addRecord(data, 0, data.length);
                } catch (Exception ex) {
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static boolean musicEnabled = true;
    public static boolean fullScreen = false;
    /** The screen is turned a quarter (the * key on the prompt and the menu). */
    public static boolean landscape = false;
    /** Brightness theme 0 to 10; 5 leaves the background as it is. */
    public static int theme = 5;
    public static boolean showHints = true;
    public static byte volume = 5;
    public static Image background;
    
    /** Загрузить настройки из хранилища */
    public static void loadSettings() {
        try {
            // The store stays open so saveSettings can reuse it.
            rs_settings = RecordStore.openRecordStore("aNMPWR", true);
        } catch (RecordStoreException e) {
            rs_settings = null;
        }
        if (rs_settings != null) {
            try {
                // A missing or short record stops reading. Fields read before that keep their new
                // values, and the rest keep their defaults.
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
        // Cleared first so that a reload does not duplicate entries.
        lms_arr.removeAllElements();

        try {
            rs = RecordStore.openRecordStore("aNMPWR_bkmrk", true);
            try {
                RecordEnumeration re = rs.enumerateRecords(null, null, true);
                // A bad record ends the loop, and bookmarks read before it are kept.
                while (re.hasNextElement()) {
                    int id = re.nextRecordId();
                    ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(id));
                    DataInputStream dis = new DataInputStream(bis);
                    Bookmark ulm = new Bookmark();
                    ulm.name = dis.readUTF();
                    ulm.page = dis.readInt();
                    ulm.ptr = dis.readInt();
                    lms_arr.addElement(ulm);
                }
            } catch (Exception ex) {
            }
            rs.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }
}
