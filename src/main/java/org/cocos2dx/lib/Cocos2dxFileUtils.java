package org.cocos2dx.lib;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Cocos2dxFileUtils {
  private static final String TAG = "Cocos2dxFileUtils";

  private static AssetManager getAssetManager() {
    return Cocos2dxHelper.getAssetManager();
  }

  /**
   * Represents a file in the assets.
   */
  static final class AssetFile {
    private final String mPath;
    /**
     * -1 means not yet known. It stays -1 after a failed read, so the size is retried on the next
     * call.
     */
    private int mSize = -1;

    AssetFile(String path) {
      mPath = path;
    }

    /**
     * Returns the size of the asset, in bytes.
     */
    public int getSize() {
      if (mSize == -1) {
        final AssetManager am = getAssetManager();
        try (AssetFileDescriptor fd = am.openFd(mPath)) {
          // openFd() throws for assets stored compressed. In that case the size comes from reading
          // the whole asset. Lengths above Integer.MAX_VALUE do not fit the int cast.
          mSize = (int)fd.getLength();
        } catch (IOException e) {
          // The asset can't be opened as a file descriptor; read it instead
          final byte[] contents = getContents();
          mSize = (contents != null) ? contents.length : -1;
        }
      }
      return mSize;
    }

    /**
     * Retrieves the contents of the asset.
     * Returns null if an exception occurred during retrieval.
     */
    public byte[] getContents() {
      final AssetManager am = getAssetManager();
      try {
        final InputStream in = am.open(mPath);
        final byte[] contents = inputStreamToByteArray(in);
        in.close();
        return contents;
      } catch (IOException e) {
        return null;
      }
    }
  }

  /**
   * Represents an assets directory.
   */
  static final class AssetDirectory {
    private final String[] mFiles;

    AssetDirectory(String[] files) {
      mFiles = files;
    }

    /**
     * Returns the paths of files in the directory.
     */
    public String[] getFiles() {
      return mFiles;
    }
  }

  private static Map<String, AssetFile> sAssetFileMap;
  private static Map<String, AssetDirectory> sAssetDirectoryMap;

  /**
   * Do not call this directly, use |getAssetFile| and |getAssetDirectory|
   * instead.
   */
  private static void cacheAssetsInDir(String dir) {
    final AssetManager assetManager = getAssetManager();
    try {
      // list() returns names relative to dir, so each name is joined onto dir below.
      final String[] files = assetManager.list(dir);
      final AssetDirectory directory = new AssetDirectory(files);
      // Keys are stored without a trailing slash, and the root is stored under "". Lookups strip
      // one trailing slash to match.
      sAssetDirectoryMap.put(dir, directory);

      for (String name : files) {
        final String path = dir.isEmpty() ? name : new File(dir, name).getPath();

        // If open() succeeds, the entry is a file. If it throws, the entry is treated as a
        // directory and walked recursively.
        try {
          final InputStream in = assetManager.open(path);
          in.close();
          final AssetFile file = new AssetFile(path);
          sAssetFileMap.put(path, file);
        } catch (IOException notFile) {
          cacheAssetsInDir(path);
        }
      }
    } catch (IOException dirList) {
      // The subtree under a directory that can't be listed is left out of the cache, so its paths
      // report absent.
      Log.e(TAG, "Failed to cache directory: " + dir + " exception: " + dirList);
      return;
    }
  }

  /**
   * Do not call this directly, use |getAssetFile| and |getAssetDirectory|
   * instead.
   */
  private static void cacheAssets() {
    final long start = System.currentTimeMillis();

    // Both maps are assigned before the walk so the recursive calls can fill them. They are built
    // once and never refreshed.
    sAssetFileMap = new HashMap<String, AssetFile>();
    sAssetDirectoryMap = new HashMap<String, AssetDirectory>();
    cacheAssetsInDir("");

    final long elapsed = System.currentTimeMillis() - start;
    Log.d(TAG, "Cached asset paths in: " + elapsed + "ms");
  }

  /**
   * This mechanism implements a one shot cache of the assets built into
   * the AssetDirectory system on Android.
   */
  private static AssetFile getAssetFile(String path) {
    // The lock ensures only one thread walks the assets. Both maps are set together, so checking
    // either one for null is enough.
    synchronized (Cocos2dxFileUtils.class) {
      if (sAssetFileMap == null) {
        cacheAssets();
      }
      return sAssetFileMap.get(path);
    }
  }
  private static AssetDirectory getAssetDirectory(String path) {
    synchronized (Cocos2dxFileUtils.class) {
      if (sAssetDirectoryMap == null) {
        cacheAssets();
      }
      // "fonts/" becomes "fonts", and "/" becomes "", which is the root.
      return sAssetDirectoryMap.get(canonicalDirPath(path));
    }
  }

  /**
   * Checks whether an asset file is present at a given path.
   *
   * @param fullPath Full name of the file to check for within an asset file.
   * @return Returns true if it exists, false otherwise.
   */
  public static boolean isAssetFileExist(String fullPath) {
    // Directories are not in the file map, so this returns false for them.
    return getAssetFile(fullPath) != null;
  }

  /**
   * Checks whether the file is a directory in the android assets.
   *
   * @param dirPath The relative path of the directory to check for in the assets.
   * @return Returns true if it exists, false otherwise.
   */
  public static boolean isAssetDirectoryExist(String dirPath) {
    return getAssetDirectory(dirPath) != null;
  }

  /**
   * Gets the size of an asset file.
   *
   * @param fullPath Full name of the file to check for within an asset file.
   * @return Returns the file's size in bytes.
   * Returns -1 if the file does not exist or could not be read.
   */
  public static int getAssetFileSize(String fullPath) {
    final AssetFile file = getAssetFile(fullPath);
    if (file != null) {
      // This may still be -1 if the asset could not be read.
      return file.getSize();
    }
    return -1;
  }

  /**
   * Gets the content of an asset file.
   *
   * @param fullPath Full name of the file to check for within an asset file.
   * @return Returns the file's contents.
   * Returns null if the file does not exist or could not be read.
   */
  public static byte[] getAssetContents(String fullPath) {
    final AssetFile file = getAssetFile(fullPath);
    // The contents are read from the assets on every call and are not cached.
    return (file != null) ? file.getContents() : null;
  }

  /**
   * Gets an array of file and directory relative path in this asset directory.
   * Note: This does not list files in subdirectories.
   *
   * @param dirPath The relative path of the directory.
   * @return Returns an array of relative file and directory paths,
   * or null if the directory is not found.
   */
  public static String[] listAssetFiles(String dirPath) {
    final AssetDirectory directory = getAssetDirectory(dirPath);
    if (directory != null) {
      return directory.getFiles();
    } else {
      return null;
    }
  }

  private static String canonicalDirPath(String dir) {
    return dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
  }

  /**
   * Reads to end of stream in 1024-byte chunks. The caller closes the stream.
   */
  private static byte[] inputStreamToByteArray(InputStream in) throws IOException {
    final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

    int count;
    final byte[] data = new byte[1024];

    // read() may return fewer than 1024 bytes, so only that count is copied.
    while ((count = in.read(data)) != -1) {
      byteBuffer.write(data, 0, count);
    }
    return byteBuffer.toByteArray();
  }
}
