/*
 * Saves and restores app objects in four stores: the default SharedPreferences and three
 * FileStorage instances (temp, files, persistence) set up once in the constructor. Objects that
 * implement JsonStorable are written as JSON text, and ParserFactory parsers turn stored text back
 * into typed objects; Serializable objects go through FileStorage directly. Each JSON backup also
 * writes a companion marker key, the data key plus EMPTY_RESTORED_NAME, holding "true" when the
 * object was null or not fully loaded and "false" otherwise. Callers can check that marker before
 * restoring, so they can tell an empty backup from a real one.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.parsers.ParserFactory;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Guice creates one instance per injector, so the three FileStorage objects are initialized only
 * once and shared by all callers.
 */
@Singleton
public class StorageDAO {

    /**
     * Suffix for the marker key that records whether a backup was empty. For data stored under
     * "Settings" the marker key is "Settings_EMPTY_VALUE".
     */
    public static final String EMPTY_RESTORED_NAME = "_EMPTY_VALUE";

    /**
     * Each storage field is left null when it could not be initialized; the methods that check for
     * null log an error and return null, false or an empty list instead of touching it.
     */
    private FileStorage tempStorage;
    private FileStorage filesStorage;
    private FileStorage persistenceStorage;

    @Inject
    private Context context;

    @Inject
    private ParserFactory parserFactory;

    @Inject
    public StorageDAO(Provider<Context> contextProvider) {
        // Guice fills @Inject fields only after the constructor returns, so the context is taken
        // from the provider here to be usable for the storage setup below.
        this.context = contextProvider.get();

        // storage kinds: 1 - persistence, 2 - temp, 3 - files
        tempStorage = new FileStorage();
        // Kind 2 is tried first and kind 3 is the fallback, so temp data may end up in a storage
        // of the same name and kind as filesStorage.
        if (!tempStorage.tryToInitialize("dao", context, 2)) {
            LogFactory.get().w(StorageDAO.class, "Can`t create Temp File storage - try to create Files storage.");
            if (!tempStorage.tryToInitialize("dao", context, 3)) {
                LogFactory.get().e(StorageDAO.class, "Can`t create Temp File storage.");
                tempStorage = null;
            }
        }

        // Files storage has no fallback: if kind 3 fails it stays null and every files method only
        // logs.
        filesStorage = new FileStorage();
        if (!filesStorage.tryToInitialize("dao", context, 3)) {
            LogFactory.get().w(StorageDAO.class, "Can`t create Files File storage.");
            filesStorage = null;
        }

        // Same fallback pattern as temp: kind 1 first, then kind 3.
        persistenceStorage = new FileStorage();
        if (!persistenceStorage.tryToInitialize("dao", context, 1)) {
            LogFactory.get().w(StorageDAO.class, "Can`t create Persistence File storage - try to create Files storage.");
            if (!persistenceStorage.tryToInitialize("dao", context, 3)) {
                LogFactory.get().e(StorageDAO.class, "Can`t create Persistence File storage.");
                persistenceStorage = null;
            }
        }
    }

    /**
     * Returns true only for MEDIA_MOUNTED; a read-only mount counts as not writable.
     */
    public boolean isExternalStorageWritable() {
        boolean result = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            result = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            result = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            result = false;
        }

        return result;
    }

    /**
     * Writes to the default SharedPreferences under the class simple name and commits
     * synchronously, so the value is on disk before the method returns.
     */
    public void backupData(Class<?> targetClass, JsonStorable data) {
        if (data != null) {
            // The key comes from the runtime class of data, not from targetClass, so backing up a
            // subclass instance stores it under the subclass name; restoreData must then be called
            // with that same class. Two classes with the same simple name share one key.
            String key = data.getClass().getSimpleName();
            // An object that has not finished loading is stored as an empty string with the marker
            // set to true, the same as a null object.
            if (data.getLoadComplete()) {
                String jsonData = data.getJsonData(context);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                settings.edit().putString(key, jsonData).putBoolean(key + EMPTY_RESTORED_NAME, false).commit();
            } else {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                settings.edit().putString(key, "").putBoolean(key + EMPTY_RESTORED_NAME, true).commit();
            }
        } else {
            // With no data object, targetClass alone supplies the key, so the empty marker can
            // still be recorded for that type.
            String key = targetClass.getSimpleName();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            settings.edit().putString(key, "").putBoolean(key + EMPTY_RESTORED_NAME, true).commit();
        }
    }

    /**
     * Reads the marker written by backupData; a class that was never backed up reports false.
     */
    public boolean hasEmptyRestore(Class<?> targetClass) {
        String key = null;
        if (targetClass != null) {
            key = targetClass.getSimpleName();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            return settings.getBoolean(key + EMPTY_RESTORED_NAME, false);
        }
        return false;
    }

    /**
     * Looks up the JSON under the class simple name; the class must match the one used at backup
     * time.
     */
    public <T> T restoreData(Class<T> targetClass) {
        if (targetClass != null) {
            String key = targetClass.getSimpleName();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // When nothing was stored, null is handed to the parser, and what comes back depends
            // on that parser.
            String jsonData = settings.getString(key, null);
            return parserFactory.getParser(targetClass).parse(jsonData);
        }
        return null;
    }

    /**
     * Delegates to the string overload with the class simple name; a null class yields false.
     */
    public boolean removeData(Class<?> targetClass) {
        if (targetClass != null) {
            return removeData(targetClass.getSimpleName());
        }
        return false;
    }

    /**
     * Returns true only when the key existed and was removed; an empty or unknown key yields false
     * without writing anything.
     */
    public boolean removeData(String key) {
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            if (settings.contains(key)) {
                settings.edit()
                        .remove(key)
                        .commit();
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as restoreData, but the parser also receives param, for types that need extra
     * input to be rebuilt.
     */
    public <T> T restoreDataWithParam(Class<T> targetClass, Object param) {
        if (targetClass != null) {
            String key = targetClass.getSimpleName();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String jsonData = settings.getString(key, null);
            return parserFactory.getParserWithParams(targetClass).parseWithParams(jsonData, param);
        }
        return null;
    }

    /**
     * Reads from filesStorage rather than SharedPreferences; returns null when the class or key is
     * missing or the storage could not be created.
     */
    public Object restoreDataFromFiles(Class<?> targetClass, String key) {
        if (targetClass != null && !TextUtils.isEmpty(key)) {
            if (filesStorage != null) {
                // The empty string is passed as the second argument of restore, and the result
                // goes to the parser without a hasKey check.
                String jsonData = filesStorage.restore(key, "");
                return parserFactory.getParser(targetClass).parse(jsonData);
            } else {
                LogFactory.get().e(StorageDAO.class, "restoreDataFromFiles: filesStorage is null");
            }
        }
        return null;
    }

    /**
     * Temp counterpart of restoreDataFromFiles, typed by targetClass.
     */
    public <T> T restoreDataFromTemp(Class<T> targetClass, String key) {
        if (targetClass != null && !TextUtils.isEmpty(key)) {
            if (tempStorage != null) {
                String jsonData = tempStorage.restore(key, "");
                return parserFactory.getParser(targetClass).parse(jsonData);
            } else {
                LogFactory.get().e(StorageDAO.class, "restoreDataFromTemp: tempStorage is null");
            }
        }
        return null;
    }

    /**
     * Files lookup whose parser also receives param.
     */
    public Object restoreDataFromFilesWithParam(Class<?> targetClass, String key, Object param) {
        if (targetClass != null && !TextUtils.isEmpty(key)) {
            if (filesStorage != null) {
                String jsonData = filesStorage.restore(key, "");
                return parserFactory.getParserWithParams(targetClass).parseWithParams(jsonData, param);
            } else {
                LogFactory.get().e(StorageDAO.class, "restoreDataFromFilesWithParam: filesStorage is null");
            }
        }
        return null;
    }

    public <T> T restoreDataFromTempWithParam(Class<T> targetClass, String key, Object param) {
        if (targetClass != null && !TextUtils.isEmpty(key)) {
            if (tempStorage != null) {
                String jsonData = tempStorage.restore(key, "");
                return parserFactory.getParserWithParams(targetClass).parseWithParams(jsonData, param);
            } else {
                LogFactory.get().e(StorageDAO.class, "restoreDataFromTempWithParam: tempStorage is null");
            }
        }
        return null;
    }

    /**
     * Writes the JSON and then its marker as two separate store calls, so a failure between them
     * can leave them out of step. An empty key or missing storage only logs.
     */
    public void backupDataToFiles(String key, JsonStorable data) {
        if (!TextUtils.isEmpty(key)) {
            if (filesStorage != null) {
                if (data != null) {
                    // Incomplete data is stored as "" with marker "true", matching the null-data
                    // branch below.
                    if (data.getLoadComplete()) {
                        String jsonData = data.getJsonData(context);
                        filesStorage.store(key, jsonData);
                        filesStorage.store(key + EMPTY_RESTORED_NAME, Boolean.FALSE.toString());
                    } else {
                        filesStorage.store(key, "");
                        filesStorage.store(key + EMPTY_RESTORED_NAME, Boolean.TRUE.toString());
                    }
                } else {
                    filesStorage.store(key, "");
                    filesStorage.store(key + EMPTY_RESTORED_NAME, Boolean.TRUE.toString());
                }
            } else {
                LogFactory.get().e(StorageDAO.class, "backupDataToFiles: filesStorage is null");
            }
        } else {
            LogFactory.get().e(StorageDAO.class, "backupDataToFiles: key is null or empty");
        }
    }

    public void backupDataToTemp(String key, JsonStorable data) {
        if (!TextUtils.isEmpty(key)) {
            if (tempStorage != null) {
                if (data != null) {
                    if (data.getLoadComplete()) {
                        String jsonData = data.getJsonData(context);
                        tempStorage.store(key, jsonData);
                        tempStorage.store(key + EMPTY_RESTORED_NAME, Boolean.FALSE.toString());
                    } else {
                        tempStorage.store(key, "");
                        tempStorage.store(key + EMPTY_RESTORED_NAME, Boolean.TRUE.toString());
                    }
                } else {
                    tempStorage.store(key, "");
                    tempStorage.store(key + EMPTY_RESTORED_NAME, Boolean.TRUE.toString());
                }
            } else {
                LogFactory.get().e(StorageDAO.class, "backupDataToTemp: tempStorage is null");
            }
        } else {
            LogFactory.get().e(StorageDAO.class, "backupDataToTemp: key is null or empty");
        }
    }

    /**
     * The marker is read as a string and parsed; Boolean.parseBoolean gives true only for "true",
     * ignoring case.
     */
    public boolean hasEmptyRestoreInFiles(String key) {
        if (filesStorage != null) {
            if (!TextUtils.isEmpty(key)) {
                // "true" is passed as the second argument of restore here, whereas
                // hasEmptyRestoreInPersistence passes "false". An empty key yields false.
                return Boolean.parseBoolean(filesStorage.restore(key + EMPTY_RESTORED_NAME, Boolean.TRUE.toString()));
            }
        } else {
            LogFactory.get().e(StorageDAO.class, "hasEmptyRestoreInFiles: filesStorage is null");
        }
        return false;
    }

    /**
     * Temp counterpart of hasEmptyRestoreInFiles, with the same "true" second argument to restore.
     */
    public boolean hasEmptyRestoreInTemp(String key) {
        if (tempStorage != null) {
            if (!TextUtils.isEmpty(key)) {
                return Boolean.parseBoolean(tempStorage.restore(key + EMPTY_RESTORED_NAME, Boolean.TRUE.toString()));
            }
        } else {
            LogFactory.get().e(StorageDAO.class, "hasEmptyRestoreInTemp: tempStorage is null");
        }
        return false;
    }

    /**
     * The class overloads of hasInPersistence, hasInFiles and hasInTemp all key by the class
     * simple name and pass a null class on as false.
     */
    public boolean hasInPersistence(Class<?> targetClass) {
        if (targetClass != null) {
            return hasInPersistence(targetClass.getSimpleName());
        }
        return false;
    }

    /**
     * Checks only the data key, not its marker; an empty key gives false.
     */
    public boolean hasInPersistence(String key) {
        if (persistenceStorage != null) {
            if (!TextUtils.isEmpty(key)) {
                return persistenceStorage.hasKey(key);
            }
        } else {
            LogFactory.get().e(StorageDAO.class, "hasInPersistence: persistenceStorage is null");
        }
        return false;
    }

    public boolean hasInFiles(Class<?> targetClass) {
        if (targetClass != null) {
            return hasInFiles(targetClass.getSimpleName());
        }
        return false;
    }

    public boolean hasInFiles(String key) {
        if (filesStorage != null) {
            if (!TextUtils.isEmpty(key)) {
                return filesStorage.hasKey(key);
            }
        } else {
            LogFactory.get().e(StorageDAO.class, "hasInFiles: filesStorage is null");
        }
        return false;
    }

    public boolean hasInTemp(Class<?> targetClass) {
        if (targetClass != null) {
            return hasInTemp(targetClass.getSimpleName());
        }
        return false;
    }

    public boolean hasInTemp(String key) {
        if (tempStorage != null) {
            if (!TextUtils.isEmpty(key)) {
                return tempStorage.hasKey(key);
            }
        } else {
            LogFactory.get().e(StorageDAO.class, "hasInTemp: tempStorage is null");
        }
        return false;
    }

    /**
     * Unlike the files and temp readers, this checks hasKey first, so an absent key returns null
     * without calling the parser.
     */
    public <T> T restoreDataFromPersistence(Class<T> targetClass, String key) {
        if (persistenceStorage != null) {
            // All three conditions must hold; a null class, an empty key or a missing key each
            // return null without logging.
            if (targetClass != null && !TextUtils.isEmpty(key) && persistenceStorage.hasKey(key)) {
                String jsonData = persistenceStorage.restore(key, "");
                return parserFactory.getParser(targetClass).parse(jsonData);
            }
        } else {
            LogFactory.get().e(StorageDAO.class, "restoreDataFromPersistence: persistenceStorage is null");
        }
        return null;
    }

    /**
     * Skips the hasKey check, so the parser is called even for a key that was never stored.
     */
    public <T> T restoreDataFromPersistenceT(Class<T> targetClass, String key) {
        if (!TextUtils.isEmpty(key)) {
            if (persistenceStorage != null) {
                String jsonData = persistenceStorage.restore(key, "");
                return (T) parserFactory.getParser(targetClass).parse(jsonData);
            } else {
                LogFactory.get().e(StorageDAO.class, "restoreDataFromPersistenceT: key is null or empty");
            }
        }
        return null;
    }

    /**
     * Convenience overload that uses the class simple name as the key.
     */
    public <T> T restoreDataFromPersistence(Class<T> classType) {
        return (T) restoreDataFromPersistence(classType, classType.getSimpleName());
    }

    /**
     * The Serializable methods call the storage directly, with no key or storage checks, and cast
     * the result to the caller's type.
     */
    public <T extends Serializable> T restoreSerialazableFromPersistence(String key) {
        return (T) persistenceStorage.restoreSerializable(key, null);
    }

    public <T extends Serializable> T restoreSerialazableFromPersistence(Class<T> classType) {
        return (T) persistenceStorage.restoreSerializable(classType.getSimpleName(), null);
    }

    public <T extends Serializable> T restoreSerialazableFromTemp(String key) {
        return (T) tempStorage.restoreSerializable(key, null);
    }

    public <T extends Serializable> T restoreSerialazableFromFiles(String key) {
        return (T) filesStorage.restoreSerializable(key, null);
    }

    public <T extends Serializable> T restoreSerialazableFromTemp(Class<T> classType) {
        return (T) tempStorage.restoreSerializable(classType.getSimpleName(), null);
    }

    /**
     * Stores the object as is, without writing an EMPTY_RESTORED_NAME marker.
     */
    public void backupSerializableToPersistence(String key, Serializable object) {
        persistenceStorage.storeSerializable(key, object);
    }
    public void backupSerializableToFiles(String key, Serializable object) {
        filesStorage.storeSerializable(key, object);
    }
    public void backupSerializableToTemp(String key, Serializable object) {
        tempStorage.storeSerializable(key, object);
    }

    /**
     * Keys by the runtime class simple name of the object, so
     * restoreSerialazableFromPersistence(Class) finds it only when given that same class.
     */
    public void backupSerializableToPersistence(Serializable object) {
        persistenceStorage.storeSerializable(object.getClass().getSimpleName(), object);
    }
    public void backupSerializableToTemp(Serializable object) {
        tempStorage.storeSerializable(object.getClass().getSimpleName(), object);
    }

    /**
     * Persistence counterpart of backupDataToFiles, with the same data-then-marker write order.
     */
    public void backupDataToPersistence(String key, JsonStorable data) {
        if (!TextUtils.isEmpty(key)) {
            if (persistenceStorage != null) {
                if (data != null) {
                    if (data.getLoadComplete()) {
                        String jsonData = data.getJsonData(context);
                        persistenceStorage.store(key, jsonData);
                        persistenceStorage.store(key + EMPTY_RESTORED_NAME, Boolean.FALSE.toString());
                    } else {
                        persistenceStorage.store(key, "");
                        persistenceStorage.store(key + EMPTY_RESTORED_NAME, Boolean.TRUE.toString());
                    }
                } else {
                    persistenceStorage.store(key, "");
                    persistenceStorage.store(key + EMPTY_RESTORED_NAME, Boolean.TRUE.toString());
                }
            } else {
                LogFactory.get().e(StorageDAO.class, "backupDataToPersistence: persistenceStorage is unavalable");
            }
        } else {
            LogFactory.get().e(StorageDAO.class, "backupDataToPersistence: key is null or empty");
        }
    }

    /**
     * Keys by the runtime class simple name; a null object is logged and nothing is written,
     * unlike the keyed overload, which records an empty marker.
     */
    public void backupDataToPersistence(JsonStorable data) {
        if (data != null) {
            backupDataToPersistence(data.getClass().getSimpleName(), data);
        } else {
            LogFactory.get().e(StorageDAO.class, "backupDataToPersistence: Data is null");
        }
    }

    /**
     * Only a null class or null storage is rejected; the marker is read for key, and a missing
     * marker counts as not empty.
     */
    public boolean hasEmptyRestoreInPersistence(Class<?> targetClass, String key) {
        if (targetClass != null && persistenceStorage != null) {
            return Boolean.parseBoolean(persistenceStorage.restore(key + EMPTY_RESTORED_NAME, Boolean.FALSE.toString()));
        } else {
            LogFactory.get().e(StorageDAO.class, "hasEmptyRestoreInPersistence: restored or persistenceStorage is null");
        }
        return false;
    }

    /**
     * Same as the keyed overload, using the class simple name as key.
     */
    public boolean hasEmptyRestoreInPersistence(Class<?> targetClass) {
        if (targetClass != null && persistenceStorage != null) {
            return Boolean.parseBoolean(persistenceStorage.restore(targetClass.getSimpleName() + EMPTY_RESTORED_NAME, Boolean.FALSE.toString()));
        } else {
            LogFactory.get().e(StorageDAO.class, "hasEmptyRestoreInPersistence: restored or persistenceStorage is null");
        }
        return false;
    }

    /**
     * The result reflects only removal of the data key; the marker is removed as well, but its
     * outcome is ignored.
     */
    public boolean removeKeyInPersistence(String key) {
        if (!TextUtils.isEmpty(key) && persistenceStorage != null) {
            boolean isRemoved = persistenceStorage.removeKey(key);
            // Removing the marker keeps stale empty flags from outliving their data.
            persistenceStorage.removeKey(key + EMPTY_RESTORED_NAME);
            return isRemoved;
        }
        return false;
    }

    public boolean removeKeyInFiles(String key) {
        if (!TextUtils.isEmpty(key) && filesStorage != null) {
            boolean isRemoved = filesStorage.removeKey(key);
            filesStorage.removeKey(key + EMPTY_RESTORED_NAME);
            return isRemoved;
        } else {
            LogFactory.get().e(StorageDAO.class, "removeKeyInFiles: key or filesStorage is null");
        }
        return false;
    }

    public boolean removeKeyInTemp(String key) {
        if (!TextUtils.isEmpty(key) && tempStorage != null) {
            boolean isRemoved = tempStorage.removeKey(key);
            tempStorage.removeKey(key + EMPTY_RESTORED_NAME);
            return isRemoved;
        } else {
            LogFactory.get().e(StorageDAO.class, "removeKeyInTemp: key or tempStorage is null");
        }
        return false;
    }

    /**
     * Returns data keys only, with marker keys filtered out; a missing storage gives an empty
     * list.
     */
    public ArrayList<String> getKeysInPersistence() {
        if (persistenceStorage != null) {
            return getKeysInFileStorage(persistenceStorage);
        } else {
            LogFactory.get().e(StorageDAO.class, "getKeysInPersistence: persistenceStorage is null");
        }
        return new ArrayList<String>();
    }

    public ArrayList<String> getKeysInTemp() {
        if (tempStorage != null) {
            return getKeysInFileStorage(tempStorage);
        } else {
            LogFactory.get().e(StorageDAO.class, "getKeysInPersistence: tempStorage is null");
        }
        return new ArrayList<String>();
    }

    /**
     * Regex form of the key listing; flags are java.util.regex.Pattern flags such as
     * CASE_INSENSITIVE.
     */
    public ArrayList<String> getKeysInPersistence(String regex, int flags) {
        if (persistenceStorage != null) {
            return getKeysInFileStorage(persistenceStorage, regex, flags);
        } else {
            LogFactory.get().e(StorageDAO.class, "getKeysInPersistence: persistenceStorage is null");
        }
        return new ArrayList<String>();
    }

    public ArrayList<String> getKeysInTemp(String regex, int flags) {
        if (tempStorage != null) {
            return getKeysInFileStorage(tempStorage, regex, flags);
        } else {
            LogFactory.get().e(StorageDAO.class, "getKeysInTemp: tempStorage is null");
        }
        return new ArrayList<String>();
    }

    public ArrayList<String> getKeysInFiles(String regex, int flags) {
        if (filesStorage != null) {
            return getKeysInFileStorage(filesStorage, regex, flags);
        } else {
            LogFactory.get().e(StorageDAO.class, "getKeysInFiles: filesStorage is null");
        }
        return new ArrayList<String>();
    }

    /**
     * Hides every marker key so callers see one entry per backup.
     */
    private ArrayList<String> getKeysInFileStorage(FileStorage fileStorage) {
        ArrayList<String> allKeys = fileStorage.listKeys();
        // Capacity is half the key count because each backup writes a data key and a marker, so 10
        // keys give capacity 5.
        ArrayList<String> resultKeys = new ArrayList<String>(allKeys.size() / 2);
        for (String key: allKeys) {
            // A key such as "Settings_EMPTY_VALUE" is dropped as a marker, while "Settings" is
            // kept.
            if (!key.endsWith(EMPTY_RESTORED_NAME)) {
                resultKeys.add(key);
            } else {
                // A key equal to the suffix itself is kept, since it has no base key in front of
                // it.
                if (key.length() == EMPTY_RESTORED_NAME.length()) {
                    resultKeys.add(key);
                }
            }
        }
        return resultKeys;
    }

    /**
     * Same marker filtering as above, then keeps only keys the whole pattern matches.
     */
    private ArrayList<String> getKeysInFileStorage(FileStorage fileStorage, String regex, int flags) {
        ArrayList<String> resultKeys = new ArrayList<String>();
        // A null regex becomes "", which matches only an empty key; an invalid regex makes
        // Pattern.compile throw PatternSyntaxException.
        Pattern pattern = Pattern.compile(regex != null ? regex : "", flags);
        ArrayList<String> allKeys = fileStorage.listKeys();
        // A null or empty key list yields an empty result.
        if (allKeys != null && allKeys.size() > 0) {
            for (String key : allKeys) {
                boolean isEmptyFile = key.endsWith(EMPTY_RESTORED_NAME);
                boolean isFileNameTooShort = key.length() == EMPTY_RESTORED_NAME.length();
                // Reduces to: skip a key that ends with the suffix but is longer than it. So
                // "Settings_EMPTY_VALUE" is skipped and "_EMPTY_VALUE" is still checked against
                // the pattern.
                if (isEmptyFile && (!isEmptyFile || !isFileNameTooShort)) continue;
                // matches() needs the whole key to match, so "Track.*" accepts "Track1" but not
                // "MyTrack1".
                boolean hasKey = pattern.matcher(key).matches();
                if (hasKey) {
                    resultKeys.add(key);
                }
            }
        }
        return resultKeys;
    }
}
