/*
 * Persists values as files named by key inside one directory chosen by tryToInitialize, plus
 * static hex-digest and whole-file read helpers. String values go through store, which writes a
 * 16-byte MD5 of the UTF-8 data followed by the data, and through restore, which checks that
 * digest and falls back once to a key.bak copy. Before a valid file is overwritten with different
 * data, store renames it to key.bak, so the previous value is still there if the new write breaks.
 * Serializable values use plain Java serialization with no digest header. Instance methods lock on
 * the instance and use dir, so tryToInitialize must return true before any of them is called.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.text.TextUtils;

import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Pattern;

public class FileStorage {
  /**
   * Chunk size for stream reads; readAllBytes also uses it as the unit when sizing its result.
   */
  public static final int MAX_BUFFER_SIZE = 8192;

  /**
   * Set only by tryToInitialize; every key maps to a file of the same name directly inside this
   * directory.
   */
  private File dir;

  // Key file is missing, unreadable or its data does not match its stored hash
  private static final int VALIDATE_FAIL = 0;

  // Key file is valid and already holds the same data
  private static final int VALIDATE_NO_NEED_WRITE = 1;

  // Key file is valid but holds other data; keep it as .bak and write the new one
  private static final int VALIDATE_NEED_WRITE = 2;

  // wrong args passed
  private static final int VALIDATE_WRONG_ARGS = 3;

  /**
   * Suffix of the backup copy kept beside a key file; store writes it, internalRestore reads it,
   * and both listKeys methods filter names by it.
   */
  private static final String AUTOSAVE_EXT = ".bak";


  /**
   * Storage type codes accepted by getDirectoryForType; any other code yields a null directory.
   */
  public static final int TYPE_INTERNAL = 0;
  public static final int TYPE_EXTERNAL = 1;
  public static final int TYPE_TEMP = 2;
  public static final int TYPE_FILES = 3;

  /**
   * Returns false when no directory can be resolved, e.g. external storage is unavailable or the
   * type code is unknown; dir is overwritten either way, so a failed call leaves it null.
   */
  public boolean tryToInitialize(String name, Context ctx, int storageType) {
    dir = getDirectoryForType(name, ctx, storageType);
    return dir != null;
  }

  /**
   * Only TYPE_INTERNAL goes through Context.getDir, which creates the directory; the other types
   * just build a path named name under the external files, cache or files directory, which the
   * store methods later create with mkdirs.
   */
  public static File getDirectoryForType(String name, Context ctx, int storageType) {
    File storageDirectory = null;
    switch (storageType) {
      case TYPE_INTERNAL: {
        storageDirectory = ctx.getDir(name, Context.MODE_PRIVATE);
        break;
      }
      case TYPE_EXTERNAL: {
        storageDirectory = ctx.getExternalFilesDir(null);
        if (storageDirectory != null) {
          storageDirectory = new File(storageDirectory, name);
        }
        break;
      }
      case TYPE_TEMP: {
        storageDirectory = new File(ctx.getCacheDir(), name);
        break;
      }
      case TYPE_FILES: {
        storageDirectory = ctx.getFilesDir();
        if (storageDirectory != null) {
          storageDirectory = new File(storageDirectory, name);
        }
        break;
      }
    }
    return storageDirectory;
  }

  /**
   * Get sha-1 string value for input string
   *
   * @param inValue in string
   * @return get a sha-1 string for in. Return null if inValue is null
   */
  public static String getSHA_1(String inValue) {
    if (inValue == null) {
      LogFactory.get().w(FileStorage.class, "Can`t get SHA-1 for string, string is null");
      return null;
    }

    // Uses the platform default charset, while store always encodes as UTF-8. The result is 40
    // lowercase hex characters.
    byte[] data = inValue.getBytes();
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      LogFactory.get().w(FileStorage.class, "WTF: SHA-1 algorithm not supported!!!");
      return null;
    }
    byte[] hash = md.digest(data);
    return byteArrayToHexString(hash);
  }

  /**
   * Reads the stream to its end in MAX_BUFFER_SIZE chunks and closes it; returns a 32-character
   * lowercase hex MD5, or null on a null stream, a read error or any other throwable, including
   * one thrown by close.
   */
  public static String getMD5ForStream(InputStream inputStream) {
    try {
      if (inputStream == null) {
        LogFactory.get().w(FileStorage.class, "Can`t get MD5 stream is null");
        return null;
      }

      MessageDigest md;
      try {
        md = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
        LogFactory.get().w(FileStorage.class, "Error: MD5 algorithm not supported!!!");
        return null;
      }

      final int BUFSIZ = MAX_BUFFER_SIZE;
      byte[] buf = new byte[BUFSIZ];
      int nRead;
      try {
        while ((nRead = inputStream.read(buf)) != -1) {
          md.update(buf, 0, nRead);
        }
      } catch (IOException e) {
        LogFactory.get().w(FileStorage.class, "Error: fail to get Md5", e);
        // Closed here as well so that a read failure does not leave the stream open.
        inputStream.close();
        return null;
      }
      inputStream.close();

      byte[] hash = md.digest();
      return byteArrayToHexString(hash);
    } catch (Throwable t) {
      LogFactory.get().w(FileStorage.class, "Error: fail to get Md5", t);
      return null;
    }
  }

  /**
   * Same digest as getMD5ForStream, taken over the string's default-charset bytes, with null for a
   * null string or any failure.
   */
  public static String getMD5ForString(String inValue) {
    try {
      if (inValue == null) {
        LogFactory.get().w(FileStorage.class, "Can`t get MD5 String is null");
        return null;
      }

      MessageDigest md;
      try {
        md = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
        LogFactory.get().w(FileStorage.class, "Error: MD5 algorithm not supported!!!");
        return null;
      }

      byte[] hash = md.digest(inValue.getBytes());
      return byteArrayToHexString(hash);

    } catch (Throwable t) {
      LogFactory.get().w(FileStorage.class, "Error: Fail to get Md5", t);
      return null;
    }
  }

  /**
   * Masking with 0xff turns each signed byte into 0..255 so it prints as two digits, e.g. byte -1
   * becomes "ff"; the output has two lowercase characters per byte.
   */
  public static String byteArrayToHexString(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes)
      sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }

  /******************************
   * Serializable storing methods
   ******************************/
  public boolean storeSerializable(String key, Serializable value) {
    // Overwrites any existing file for key with the serialized object; there is no digest header
    // and no .bak handling, so these files use a different format from the one store and restore
    // use.
    synchronized (this) {
      if (!TextUtils.isEmpty(key) && value != null) {
        // Creates the directory on the first write, since getDirectoryForType only builds a path
        // for most types.
        dir.mkdirs();
        File objectFile = new File(dir, key);

        FileOutputStream fileStream = null;
        ObjectOutputStream objectStream = null;
        try {
          fileStream = new FileOutputStream(objectFile);
          objectStream = new ObjectOutputStream(fileStream);
          objectStream.writeObject(value);
          objectStream.flush();
          return true;
        } catch (Exception e) {
          LogFactory.get().e(FileStorage.class, "store: Error in store: can`t store key=" + key, e);
          return false;
        } finally {
          // The object stream is closed before the file stream it wraps; both are closed even
          // after a failed write, and close errors are only logged.
          if (objectStream != null) {
            try {
              objectStream.close();
            } catch (IOException e) {
              LogFactory.get().e(FileStorage.class, "store: fail to close objectStream", e);
            }
          }
          if (fileStream != null) {
            try {
              fileStream.close();
            } catch (IOException e) {
              LogFactory.get().e(FileStorage.class, "store: fail to close fileStream", e);
            }
          }
        }
      } else {
        LogFactory.get().e(FileStorage.class, "storeSerializable: key is empty!");
        return false;
      }
    }
  }

  /**
   * Returns the deserialized object, or defaultValue when the key is empty, the file is missing or
   * reading fails; the caller must cast the result.
   */
  public Object restoreSerializable(String key, Object defaultValue) {
    synchronized (this) {
      if (!TextUtils.isEmpty(key)) {
        File file = new File(dir, key);
        if (file.exists()) {
          FileInputStream fileStream = null;
          ObjectInputStream objectStream = null;
          Object o = null;
          try {
            fileStream = new FileInputStream(file);
            objectStream = new ObjectInputStream(fileStream);
            o = objectStream.readObject();
          } catch (Exception e) {
            LogFactory.get().e(FileStorage.class, "restore: fail to readObject for key : " + key, e);
            o = defaultValue;
          } finally {
            if (objectStream != null) {
              try {
                objectStream.close();
              } catch (IOException e) {
                LogFactory.get().e(FileStorage.class, "restore: fail to close objectStream", e);
              }
            }
            if (fileStream != null) {
              try {
                fileStream.close();
              } catch (IOException e) {
                LogFactory.get().e(FileStorage.class, "restore: fail to close fileStream", e);
              }
            }
          }
          return o;
        } else {
          LogFactory.get().e(FileStorage.class, "restore: File <" + file + ">not exist.");
        }
      }
    }
    return defaultValue;
  }

  /**
   * Store value with key. (If value is null, then store with empty value (not null!) and return true;
   * if key is empty will not store and return false)
   *
   * @param key   in key, store file with key name
   * @param value in value, try to store value in key file
   * @return true if store, false if can`t store data
   */
  public boolean store(String key, String value) {
    // The whole sequence of validating, backing up and writing runs under the instance lock, so
    // two stores of one key cannot interleave the rename and the write.
    synchronized (this) {
      if (!TextUtils.isEmpty(key)) {
        byte[] hash;
        byte[] valueData;
        boolean needWrite = true;
        // validate this value
        File oldFile = new File(dir, key);
        try {
          if (value == null) {
            // nothing todo with this
            valueData = new byte[0];
            // A null value is stored as empty data, so restore later returns "" rather than its
            // defaultValue.
            LogFactory.get().w(FileStorage.class, "store: value is Null, key=" + key);
          } else {
            valueData = value.getBytes("utf8");
          }
          MessageDigest md;
          try {
            md = MessageDigest.getInstance("MD5");
          } catch (NoSuchAlgorithmException e) {
            LogFactory.get().e(FileStorage.class, "store: WTF: MD5 algorithm not supported!!!");
            return false;
          }

          // This 16-byte MD5 of the encoded value becomes the file's header and is also compared
          // with the header of any existing file.
          hash = md.digest(valueData);
        } catch (Exception e) {
          LogFactory.get().e(FileStorage.class, "store: Error in store: can`t start write key=" + key, e);
          return false;
        }
        // Examples of each outcome: the same value already stored and intact means nothing is
        // written; an intact file holding another value is moved to key.bak; a missing, short or
        // corrupt file is deleted and rewritten.
        if (oldFile.exists()) {
          int validateStatus = validateAndCheckHashOfFile(key, hash);

          switch (validateStatus) {
            case VALIDATE_NO_NEED_WRITE: {
              // nothing to do
              needWrite = false;
              break;
            }
            case VALIDATE_WRONG_ARGS:
            case VALIDATE_FAIL: {
              // delete old key file
              if (!oldFile.delete()) {
                LogFactory.get().e(FileStorage.class, "store: Can`t delete file=" + oldFile.getAbsolutePath());
              }
              needWrite = true;
              break;
            }
            case VALIDATE_NEED_WRITE: {
              // Only one backup is kept: an older .bak is deleted, then the current valid file
              // becomes the backup; delete and rename failures are only logged, and the write
              // below still goes ahead.
              File bakValidatedFile = new File(dir, key + AUTOSAVE_EXT);
              if (bakValidatedFile.exists() && !bakValidatedFile.delete()) {
                LogFactory.get().e(FileStorage.class, "store: Can`t delete .bak file=" +  bakValidatedFile.getAbsolutePath());
              }
              if (!oldFile.renameTo(bakValidatedFile)) {
                LogFactory.get().e(FileStorage.class, "store: Can`t rename file=<" + oldFile.getAbsolutePath() + ">, to <" + bakValidatedFile.getAbsolutePath() + ">");
              }
              needWrite= true;
              break;
            }
          }
        }
        // Layout written here is 16 hash bytes followed by the value bytes, e.g. "ab" gives an
        // 18-byte file; a file whose data does not match its header is rejected by restore, which
        // then reads key.bak.
        if (needWrite) {
          dir.mkdirs();
          File newFile = new File(dir, key);
          try {
            FileOutputStream fos = new FileOutputStream(newFile);
            fos.write(hash);
            fos.write(valueData);
            fos.close();
          } catch (Exception e) {
            LogFactory.get().e(FileStorage.class, "store: Error in store: in write to file=" + newFile, e);
            return false;
          }
        }
        // Also true when validation found the same value already stored and nothing was written.
        return true;
      } else {
        LogFactory.get().e(FileStorage.class, "store: key is empty!");
        return false;
      }
    }
  }

  /**
   * Returns the verified value of key, otherwise that of key.bak, otherwise defaultValue; an empty
   * key returns defaultValue without touching the disk.
   */
  public synchronized String restore(String key, String defaultValue) {
    if (!TextUtils.isEmpty(key)) {
      File file = new File(dir, key);
      String value = internalRestore(file.getAbsolutePath(), true, defaultValue);
      return value;
    } else {
      return defaultValue;
    }
  }

  /**
   * True when a file named key exists, whatever it holds, including a serialized object or a
   * corrupt file; key.bak on its own does not count.
   */
  public synchronized boolean hasKey(String key) {
    boolean result = false;
    if (!TextUtils.isEmpty(key)) {
      File file = new File(dir, key);
      if (file.exists()) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Deletes only the main file and leaves any key.bak in place, so a later restore of this key can
   * still return the backup value.
   */
  public synchronized boolean removeKey(String key) {
    boolean result = false;
    if (!TextUtils.isEmpty(key)) {
      File file = new File(dir, key);
      if (file.exists()) {
        result = file.delete();
      }
    }
    return result;
  }

  /**
   * Lists stored keys, skipping .bak backup files.
   */
  public synchronized ArrayList<String> listKeys() {
    // Every directory entry is a candidate, and names are filtered as follows: names ending in
    // .bak are skipped unless the name is exactly four characters long, and four-character names
    // are always kept, e.g. "song.bak" is skipped while ".bak" and "abcd" are listed.
    ArrayList<String> keysList = new ArrayList<String>();
    // A null from listFiles, e.g. when the directory has not been created yet, yields an empty
    // list.
    if (dir.listFiles() != null) {
      for (File f : dir.listFiles()) {
        String key = f.getName();
        boolean bakFile = key.endsWith(AUTOSAVE_EXT);
        bakFile |= key.length() == 4;
        if (!bakFile || (bakFile && key.length() == 4)) {
          keysList.add(key);
        }
      }
    }
    return keysList;
  }

  /**
   * Lists stored keys matching the given pattern, skipping .bak backup files.
   *
   * @return matching key names
   */
  public synchronized ArrayList<String> listKeys(String regex, int flags) {
    ArrayList<String> keysList = new ArrayList<String>();
    // A null regex compiles to the empty pattern, which no file name matches in full, so the list
    // comes back empty.
    Pattern p = Pattern.compile(regex != null ? regex : "", flags);
    if (dir.listFiles() != null) {
      for (File f : dir.listFiles()) {
        String key = f.getName();
        boolean bakFile = key.endsWith(AUTOSAVE_EXT);
        bakFile |= key.length() == 4;
        if (!bakFile || (bakFile && key.length() == 4)) {
          // matches() requires the whole name to fit the pattern, not just part of it.
          if (p.matcher(key).matches()) {
            keysList.add(key);
          }
        }
      }
    }
    return keysList;
  }

  /**
   * Try to read key and validate key data.
   * If read success return data. If fail read return defaultValue
   *
   * @param file              key file
   * @param allowBackupReader if true then is will read .bak file if main fail and return data
   * @param defaultValue      default value
   * @return stored value if the hash is valid, else defaultValue (or the .bak value)
   */
  private String internalRestore(String file, boolean allowBackupReader, String defaultValue) {
    // Stays 1 unless the main file passes the check and decodes; only in that case is the single
    // .bak attempt below skipped.
    int needSearchBackupReader = 0b1;
    String value;
    File valueFile = new File(file);
    if (valueFile.exists()) {
      // read file and validate this
      byte[] valueData = readAllBytes(valueFile.getAbsolutePath());
      // A file shorter than 16 bytes cannot hold the MD5 header; a file of exactly 16 bytes holds
      // a stored empty value.
      if (valueData != null && valueData.length >= 16) {
        MessageDigest md;
        try {
          md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
          LogFactory.get().e(FileStorage.class, "restore: WTF: MD5 algorithm not supported!!!");
          return defaultValue;
        }
        byte[] hash = new byte[16];
        System.arraycopy(valueData, 0, hash, 0, hash.length);
        // The digest covers only the bytes after the header, which is what store hashed, e.g. for
        // a 20-byte file it covers bytes 16 to 19.
        md.update(valueData, 16, valueData.length - 16);
        byte[] hashFile = md.digest();
        if (MessageDigest.isEqual(hashFile, hash)) {
          try {
            value = new String(valueData, 16, valueData.length - 16, "utf8");
            // All is OK
            needSearchBackupReader &= 0b0;
          } catch (UnsupportedEncodingException e) {
            LogFactory.get().e(FileStorage.class, "restore: utf8 - Unsupported Encoding.", e);
            value = defaultValue;
          }
        } else {
          LogFactory.get().e(FileStorage.class, "restore: Hashes not equals.");
          value = defaultValue;
        }
      } else {
        LogFactory.get().e(FileStorage.class, "restore: Can`t read data or data size less size of hash.");
        value = defaultValue;
      }

    } else {
      LogFactory.get().e(FileStorage.class, "restore: File <" + valueFile + ">not exist.");
      value = defaultValue;
    }

    // check .bak file if the main file could not be read
    if (allowBackupReader && needSearchBackupReader == 0b1) {
      // The recursive call passes false, so only key.bak is tried and never key.bak.bak; its value
      // or defaultValue is returned unchanged.
      value = internalRestore(file + AUTOSAVE_EXT, false, defaultValue);
    }
    return value;
  }

  /**
   * Read all data from file
   */
  public static byte[] readAllBytes(String file) {
    // Returns the whole file contents, or null on any error such as a missing file.
    try {
      FileInputStream fis = new FileInputStream(file);
      LinkedList<byte[]> list = new LinkedList<byte[]>();

      // read data ...
      byte[] buffer = new byte[MAX_BUFFER_SIZE];
      int count;
      int totalCount = 0;
      // Each read fills the current 8192-byte chunk from totalCount on; a full chunk is queued and
      // a new one started. For example, a 20000-byte file leaves two queued chunks and totalCount
      // 3616, so the result holds 16384 + 3616 bytes.
      while ((count = fis.read(buffer, totalCount, buffer.length - totalCount)) > 0) {
        totalCount += count;
        if (totalCount >= buffer.length) {
          totalCount = 0;
          list.addLast(buffer);
          buffer = new byte[MAX_BUFFER_SIZE];
        }
      }
      fis.close();
      byte[] result = new byte[list.size() * MAX_BUFFER_SIZE + totalCount];
      ByteBuffer midbbuf = ByteBuffer.wrap(result);
      for (byte[] a : list) {
        midbbuf.put(a);
      }
      midbbuf.put(buffer, 0, totalCount);
      list.clear();
      return result;
    } catch (Exception e) {
      LogFactory.get().e(FileStorage.class, "readAllBytes: Error. file=" + file, e);
      return null;
    }
  }

  /**
   * try to validate this file.
   *
   * @param key  key
   * @param hash hash of the data to be stored
   * @return VALIDATE_WRONG_ARGS if input data is wrong, VALIDATE_NO_NEED_WRITE
   * if main file is intact and holds the same hash, VALIDATE_NEED_WRITE if main file
   * is intact but holds another hash, VALIDATE_FAIL if main file is missing or corrupted
   */
  private int validateAndCheckHashOfFile(String key, byte[] hash) {
    // All argument checks run before returning, so each problem gets logged.
    boolean error = false;
    if (TextUtils.isEmpty(key)) {
      LogFactory.get().e(FileStorage.class, "validate: keys is empty");
      error = true;
    }
    if (hash == null) {
      LogFactory.get().e(FileStorage.class, "validate: Hash data is null");
      error = true;
    } else if (hash.length != 16) {
      LogFactory.get().e(FileStorage.class, "validate: wrong hash data (size is not 16 bytes - for md5).");
      error = true;
    }
    if (error) {
      return VALIDATE_WRONG_ARGS;
    }
    File valueFile = new File(dir, key);

    if (!valueFile.exists()) {
      LogFactory.get().e(FileStorage.class, "validate: file <" + valueFile.getAbsolutePath() + "> not exist");
      return VALIDATE_FAIL;
    }

    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      LogFactory.get().e(FileStorage.class, "validate: WTF: MD5 algorithm not supported!!!");
      return VALIDATE_FAIL;
    }
    int nRead;
    boolean hashMain = false;
    boolean hashFile = false;
    try {

      FileInputStream fis = new FileInputStream(valueFile);
      int pos = 0;
      byte[] key_hash = new byte[16];
      while ((nRead = fis.read(key_hash, pos, 16 - pos)) > 0 && (pos += nRead) < 16) ;
      if (pos < 16) {
        fis.close();
        return VALIDATE_FAIL;
      }
      // True when the stored header equals the hash of the new value, meaning the same data is
      // already stored.
      hashMain = MessageDigest.isEqual(hash, key_hash); // compare hash for main and file
      // rest
      byte[] buf = new byte[MAX_BUFFER_SIZE];
      while ((nRead = fis.read(buf)) > 0) {
        md.update(buf, 0, nRead);
      }

      fis.close();

      byte[] newHash = md.digest();
      // True when the stored header matches the rest of the file, meaning the file is intact; only
      // an intact file can lead to either of the two non-failing results.
      hashFile = MessageDigest.isEqual(key_hash, newHash);// check if hash data not changed

    } catch (Exception e) {
      LogFactory.get().e(FileStorage.class, "validate: read error file=" + valueFile.getAbsolutePath(), e);
      return VALIDATE_FAIL;
    }

    if (hashFile) {
      if (hashMain) {
        return VALIDATE_NO_NEED_WRITE;
      } else {
        return VALIDATE_NEED_WRITE;
      }
    }
    return VALIDATE_FAIL;
  }
}
