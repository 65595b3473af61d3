/*
 * Keeps the app's data files under the internal files directory in step with a server-side
 * manifest, along with an optional native library archive kept in a private "libs" directory. A
 * local manifest (version.xml, first seeded from assets by exportResource) and a remote one
 * fetched over HTTP are parsed into VersionData maps of FileData entries keyed by directory and
 * filename, and cached in _local and _web. compareVersion lists the remote entries whose stored
 * copy is missing or differs. checkUpdate only reports that list and totals its sizes, while
 * update downloads each entry with MD5 verification, unpacks the library zip, then writes the
 * remote manifest as the new local one. Progress and results reach the caller as Handler messages
 * whose what field is one of the status constants.
 */
package com.rendarex.update;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.rendarex.SangoWar.SangoActivity;
import com.rendarex.sdk.AppVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Updater {

    public final static String TAG = "Updater";

	// Update status
    public final static int 	NO_NEED_UPDATE 		= 0;
    /**
     * These codes travel as Message.what. NO_NEED_UPDATE is also what update() sends after a
     * successful download, so it marks completion as well as no change.
     */
    public final static int 	UPDATE_AVAILABLE 	= 1;
    /**
     * DOWNLOAD_PROGRESS messages carry a Bundle built by sendDownloadMessage; every other code is
     * sent as an empty message.
     */
    public final static int 	DOWNLOAD_PROGRESS 	= 2;
    public final static int 	ERROR_NETWORK 		= 3;
    public final static int 	ERROR_WRONG_APP_VERSION 	= 4;
    public final static int 	ERROR_PARSE_LOCAL_DATA 		= 5;
    public final static int 	ERROR_PARSE_REMOTE_DATA 	= 6;
    public final static int 	ERROR_DOWNLOAD_FILE 	= 7;
    
    // Download status
    public static final String DOWNLOAD_TYPE = "DOWNLOAD_DATA";
    /**
     * Bundle keys for progress messages. DOWNLOAD_FILE and DOWNLOAD_TOTAL_SIZE are present only
     * when sendDownloadMessage gets a non-null name or a positive total, while DOWNLOAD_SIZE is
     * always set.
     */
    public static final String DOWNLOAD_FILE = "DOWNLOAD_FILE";
    public static final String DOWNLOAD_SIZE = "DOWN_LOAD_SIZE";
    public static final String DOWNLOAD_TOTAL_SIZE = "DOWNLOAD_TOTAL_SIZE";

    public static int UNZIPING = 2;

    // Metadata filename;
    public final static String versionFilename = "version.xml";

    /**
     * Seeded from assets next to version.xml. It holds the MD5 and size of the shipped library
     * archive, so compareVersion can skip downloading an identical one.
     */
    public final static String firstSoFilename = "firstSo.xml";
    /**
     * SO_NAME and SO_NAME_ZIP live in the directory from getSoPath, not under getRoot. That is why
     * cleanup, exportResource, compareVersion and updateFile all branch on SO_NAME_ZIP.
     */
    public final static String SO_NAME = "libclient.so";
    public final static String SO_NAME_ZIP = "libclient.zip";

    /**
     * Caches filled lazily by getVersionData and getFirstSoData. A null result is not cached, so a
     * failed parse is retried on the next call; exportResource resets _local after replacing
     * version.xml.
     */
    public VersionData _local = null; // Parse once
    public VersionData _web = null;

    public FirstSoData _firstSo = null;
    /**
     * Running byte count across all files of one update(). It is reset there and reduced by
     * updateFile when a retry discards a partial download.
     */
    public int _downloadTotalSize = 0;

    private Context mContext;
    private int mAppVersion;
    private String mRoot;

    public Updater(Context context) {
        mContext = context;
        // Reads the string resource "app_version" by name and parses it as an int; a non-numeric
        // value throws NumberFormatException here. The number also selects which app_version_uri
        // resource parseRemoteVersion reads.
        mAppVersion = Integer.parseInt(mContext.getString(mContext.getResources().getIdentifier("app_version", "string", mContext.getPackageName())));
    }

    /**
     * @return Returns data root. This path will always ends with "/".
     */
    public String getRoot() {
        // Computed once. For example, a files directory of "/x/files" becomes "/x/files/", so
        // callers can append relative dirs such as "res/" directly.
        if (mRoot == null) {
            mRoot = mContext.getFilesDir().getAbsolutePath();
            if (mRoot.charAt(mRoot.length() - 1) != '/')
                mRoot = mRoot + "/";
        }

        return mRoot;
    }

    public int getAppVersion() {
        return mAppVersion;
    }

    /**
     * Remove local version.xml and all files listed in current local version.xml.
     * Used to clear data before extract latest only once,
     */
    public void cleanup(VersionData localVersion) {
        String root = getRoot();
        // Delete old version.xml
        deleteRawData(root, versionFilename);

        // The library archive entry is skipped: its dir would point under root, but updateFile
        // stores that file in getSoPath.
        for (String i : localVersion.files.keySet()) {
            FileData file = localVersion.files.get(i);
            if(!file.filename.equals(SO_NAME_ZIP))
            	deleteRawData(root + file.dir, file.filename);
        }
    }

    /**
     * Get metadata xml file content.
     *
     * @param isLocal If true, return local assets version, otherwise the download version.
     */
    public VersionData getVersionData(boolean isLocal) {
        // The remote branch does HTTP work on first use and then reuses _web. _web is never reset
        // in this class, so later checkUpdate and update calls compare against the first manifest
        // fetched.
        if (isLocal) {
            if (_local == null)
                _local = parseLocalVersion();
            return _local;
        } else {
            if (_web == null)
                _web = parseRemoteVersion();
            return _web;
        }
    }

    public FirstSoData getFirstSoData(){
        if (_firstSo == null)
            _firstSo = parseFirstSo();
        return _firstSo;
    }

    /**
     * Export assets resources to flash storage if they are newer(check by version.xml).
     */
    public void exportResource() {

        String root = getRoot();
        // saveRawData never overwrites, so the asset copies of version.xml and firstSo.xml are
        // made only when no file of that name exists yet; an existing, possibly updated,
        // version.xml wins.
        Log.e(TAG, "exportResource-----root:" + root);
        // Export all resources.
        // Ignore exist to avoid overwrite files on updated system
        saveRawData(root, "", versionFilename);
        saveRawData(root, "", firstSoFilename);
        
        // The local manifest is read from storage, not from assets, so after an update it reflects
        // the downloaded version.
        VersionData v1 = getVersionData(true); // local
        VersionData v2 = getVersionData(false); // remote

        // Without network the remote manifest is null, and nothing is exported, not even missing
        // files of the current version.
        if (v1 == null || v2 == null)
            return;

        // Check version, if differ then use local xml to clean files,
        // if has same version, export any missing files
        if (v1.version != v2.version) {
            // Clear previous data using old version.xml
            cleanup(v1);
            // Save version file to replace older
            saveRawData(root, "", versionFilename);
            // Update cached data
            _local = null;
            // Reparses the freshly copied asset manifest so later comparisons use it instead of
            // the deleted one.
            getVersionData(true);
        } else {
            // Same version: any listed file that is absent is restored from assets at the same
            // relative path. Files already present are left as they are, even if stale.
            for (String i : v1.files.keySet()) {
                FileData file = v1.files.get(i);
                if(!file.filename.equals(SO_NAME_ZIP))
                	saveRawData(root, file.dir, file.filename);
            }
        }
    }

    /**
     * Export raw data file from assets to storage if file does not exist.
     * This method assumes all parameter values is valid.
     * @param dataroot storage root path
     * @param dir sub directory, also the path inside assets
     * @param filename filename without path
     */
    private void saveRawData(String dataroot, String dir, String filename) {

        // dir must be empty or end with "/", because it is joined both to dataroot and to
        // filename. For example, dir "res/" with filename "a.png" opens asset "res/a.png" and
        // writes root + "res/a.png".
        File file;
        // Check data dir
        File dirCh = new File(dataroot + dir);
        if (!dirCh.exists())
            dirCh.mkdirs();

        // Check file existence
        file = new File(dataroot + dir, filename);
        // An existing file always wins, which keeps downloaded files from being replaced by asset
        // copies.
        if (file.exists())
            return;

        Log.e(TAG, "saveRawData-----filename:" + filename + "-----dir:" + dir);
        // Write to file
        try {
        	AssetManager am = mContext.getAssets();
            // The asset is opened before the output file is created, so a missing asset leaves no
            // empty file behind; the outer catch only logs it.
            InputStream ins = am.open(dir + filename);

            OutputStream os;
            os = new FileOutputStream(file);

            try {
                // read from source to target
                int bytesRead = 0;
                byte[] buffer = new byte[1024];
                while ((bytesRead = ins.read(buffer)) != -1)
                    os.write(buffer, 0, bytesRead);
            	os.flush();
            } catch(IOException ex) {
            	Log.e(TAG, "IOException222:-------------------saveRawData");
            	// A partial copy is removed so the existence check above does not later accept it
            	// as complete.
            	file.delete();
            }

            os.close();
            ins.close();
        } catch(IOException ex) {
        	Log.e(TAG, "IOException111:-------------------saveRawData");
            ex.printStackTrace();
        }
    }

    private void deleteRawData(String dataroot, String filename) {
        File file;
        // Check file existence
        file = new File(dataroot, filename);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Check if new version available.
     *
     * @return Returns one of possible status.
     */
    public int checkUpdate() {
        // Check Internet Connection
        if (!hasInternet())
            return ERROR_NETWORK;

        // Parse local data
        VersionData v1;
        v1 = getVersionData(true);
        if (v1 == null)
            return ERROR_PARSE_LOCAL_DATA;

        // Parse remote data
        VersionData v2;
        v2 = getVersionData(false);
        if (v2 == null)
            return ERROR_PARSE_REMOTE_DATA;

        // A missing or unreadable firstSo.xml is reported with the same code as a bad version.xml.
        FirstSoData firstSo = getFirstSoData();
        if(firstSo == null)
        	return ERROR_PARSE_LOCAL_DATA;
        // Compare
        ArrayList<FileData> differ = compareVersion(v2, v1, firstSo, true);
        // compareVersion gets the remote manifest first and the local one second. null means the
        // manifest version numbers differ, and no files are compared in that case.
        if (differ == null)
            return ERROR_WRONG_APP_VERSION;

        // When differ list empty, return success
        if (differ.isEmpty())
            return NO_NEED_UPDATE;

        // Return success
        long diffSize = 0;
        // Sums the declared sizes of every differing file; for example, entries of 300 and 700
        // bytes give 1000. update() later sends this shared static as the total in its first
        // progress message, so checkUpdate should run before it.
        for(FileData fd : differ)
        {        	
        	diffSize += fd.size;
        }
        SangoActivity.totalSize = diffSize;
        return UPDATE_AVAILABLE;
    }

    public boolean hasInternet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netinfo = cm.getActiveNetworkInfo();
                if (netinfo != null && netinfo.isConnected()) {
                    // A null manager, no active network, a disconnected state, or any exception
                    // while querying all yield false.
                    if (netinfo.getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

	public int getIsSoDownload() {
		 VersionData XmlVersion = getVersionData(false);
		// Triggers the remote fetch if it is not cached. A failed fetch reads as 0, the same as a
		// manifest without so_download.
		return ((XmlVersion != null && XmlVersion.soDownload == 1)?1:0);
	}

	public String getSoPath() {
		 // Context.getDir creates the private directory if needed. The downloaded archive and its
		 // unpacked entries go here.
		 File dir = mContext.getDir("libs", Context.MODE_PRIVATE);
		 String path = dir.getPath();
		 return path;
	}

	public boolean haveDownloadSo() {
		 String path = getSoPath();
		 boolean isHave = false;
		 // Only existence is checked; neither size nor content is verified.
		 File file = new File(path + "/" , SO_NAME);
		 if(!file.exists()){
			 Log.e(TAG, "haveDownloadSo-----Not Have!!!");
			 isHave = false;
		 }else{
			 Log.e(TAG, "haveDownloadSo-----isHave~~~");
			 isHave = true;
		 }
		return isHave;
	}

	public String getSoFullPath() {
		String path = getSoPath();
		File file = new File(path + "/" , SO_NAME);
		path = path + "/" +SO_NAME;
		// The path is returned whether or not the file exists; the branches only log.
		if(!file.exists()){
			 Log.e(TAG, "getSoFullPath-----Noexists-" + path);
		 }else{
			 Log.e(TAG, "getSoFullPath-ISHave--" + path);
			 Log.e(TAG, "file.length--" + file.length());
		 }
		return path;
	}
	
	public String getSoFullZipPath() {
		String path = getSoPath() + "/" + SO_NAME_ZIP;
		return path;
	}

    /**
     * Compare files in two metadata objects.
     *
     * @param v1 remote metadata
     * @param v2 local metadata
     * @return Returns different files in metadata "v1", or null if versions differ.
     */
    public ArrayList<FileData> compareVersion(VersionData v1, VersionData v2, FirstSoData firstSo, boolean isCompareSo) {
        // Entries are taken from the remote v1 only. An entry present only in the local v2 is
        // ignored, so files dropped remotely are never deleted here.
        if (v1.version != v2.version)
            return null;

        String root = getRoot();
        String dir;

        if(isCompareSo) Log.e(TAG, "compareVersion-----root--------" + root);

        ArrayList<FileData> changes = new ArrayList<FileData>();
        // A remote entry is listed if its stored file is missing, its length differs from the
        // remote size, it has no local manifest entry, or its local manifest size or MD5 differs.
        // The MD5 check compares manifest values, not file contents.
        for (String key : v1.files.keySet()) {
            FileData v1File = v1.files.get(key);
            dir = root + v1File.dir;

            // The archive is skipped when the remote manifest disables it, or when its MD5 and
            // size equal the shipped copy. For example, a firstSoSize of 5000 with a matching MD5
            // skips it, while a remote size of 5200 checks the copy in getSoPath instead of under
            // root.
            if(v1File.filename.equals(SO_NAME_ZIP)) {
            	if(v1.soDownload == 0)
            		continue;
				if (firstSo.firstSoMd5.equals(v1File.md5)
						&& firstSo.firstSoSize == v1File.size) {
					continue;
				}else{
					if(isCompareSo)Log.e(TAG, "firstSoDiff-----firstMd5:"+firstSo.firstSoMd5+",firstSize:"+firstSo.firstSoSize+",webMd5:"+v1File.md5+",webSize:"+v1File.size);
            		String path = getSoPath();
                	dir = path + "/";
				}
                
            }

            File file = new File(dir, v1File.filename);
            if (!file.exists()) {
            	if(isCompareSo) Log.e(TAG, "fileDifferent-----filenotexists----fileName:" + v1File.filename + "dir:" + dir);
                changes.add(v1File);
                continue;
            }

            if (file.length() != v1File.size) {
                changes.add(v1File);
                if(isCompareSo) Log.e(TAG, "fileDifferent---fileName:" + v1File.filename + "--file.length:"+file.length()+"---length2:"+v1File.size );
                continue;
            }

            // Stored file size matches remote, compare with local metadata.

            FileData v2File = v2.files.get(key);
            // Reached only when the stored file length already equals the remote size.
            if (v2File == null) { // File not defined in metadata
                changes.add(v1File);
                if(isCompareSo) Log.e(TAG, "fileDifferent--fileName:" + v1File.filename + "---v2 == null:"+v1File.filename);
                continue;
            }
            
            if (v2File.size != v1File.size) { // Local metadata size differs from remote
                changes.add(v1File);
                if(isCompareSo) Log.e(TAG, "fileDifferent--fileName:" + v1File.filename + "---size!=size:1" +v1File.size+"  size2:"+v2File.size);
                continue;
            }

            // compareTo is case-sensitive, so the same digest written in different letter case
            // counts as a change.
            if (v2File.md5.compareTo(v1File.md5) != 0) {
                changes.add(v1File);
                continue;
            }
        }

        return changes;
    }

    /**
     * Returns null when firstSo.xml is absent under root or cannot be parsed; parse errors are
     * swallowed without logging.
     */
    public FirstSoData parseFirstSo() {
    	
    	FirstSoData firstData = null;
    	String path = getRoot();
    	Log.e(TAG, "parseFirstSo:");
        File file = new File(path, firstSoFilename);
        if(!file.exists()){
        	Log.e(TAG, "not exists---parseFirstSo---" + path + "---------firstSo.xml");
            return firstData;
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            return FirstSoData.parse(doc);
        } catch (ParserConfigurationException ex) {
        } catch (SAXException ex) {
        } catch (IOException ex) {
        }
        return firstData;
    }
    
    /**
     * Any parse failure maps to null, which callers report as ERROR_PARSE_LOCAL_DATA.
     */
    public VersionData parseLocalVersion() {

        String path = getRoot();
        Log.e(TAG, "parseLocalVersion:");
        File file = new File(path, versionFilename);
        if(!file.exists()){
        	Log.e(TAG, "not exists---parseLocalVersion---" + path + "---------version.xml");
            return null;
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            return VersionData.parse(doc);
        } catch (ParserConfigurationException ex) {
        } catch (SAXException ex) {
        } catch (IOException ex) {
        }

        return null;
    }

    public VersionData parseRemoteVersion() {
		// Two requests are made. The server first names a download directory for this group and
		// platform, then the manifest is parsed from that directory under the base URI.
		int groupId = AppVersion.getServerGroupId();
		Log.e(TAG, "groupId:" + groupId);
		String downloadDirUrl = AppVersion.getWebUrl(mContext) + "user/download_dir.php?group=" + groupId + "&platform=android";
		Log.e(TAG, "downloadDirUrl:" + downloadDirUrl);
		String downloadDir = AppVersion.executeHttpGet(downloadDirUrl);
		Log.e(TAG, "downloadDir:" + downloadDir);

    	// The resource name is app_version_uri followed by the app version; for example, version
    	// 12 reads string resource "app_version_uri12". A missing resource makes getIdentifier
    	// return 0, and getString then throws.
    	String str = "app_version_uri";
    	str += mAppVersion;

    	String uri = mContext.getString(mContext.getResources().getIdentifier(str, "string", mContext.getPackageName()));
    	// No separator is added between uri and downloadDir; only "/" before the manifest filename
    	// is inserted here.
    	String xmlUrl = uri + downloadDir + "/" + versionFilename;

        Log.e(TAG, "parseRemoteVersion:" + xmlUrl);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            // DocumentBuilder.parse(String) treats the string as a URI and fetches it itself.
            Document doc = db.parse(xmlUrl);
            Log.e(TAG, "parseRemoteVersionOK");
            // parseWithMetadata also keeps the serialized XML so that update() can store it as the
            // new local version.xml.
            return VersionData.parseWithMetadata(doc);
        } catch (ParserConfigurationException ex) {
        	Log.e(TAG, "parseRemoteVersionERROR1");
        } catch (SAXException ex) {
        	Log.e(TAG, "parseRemoteVersionERROR2");
        } catch (IOException ex) {
        	Log.e(TAG, "parseRemoteVersionERROR3"+ex.getMessage());
        }

        return null;
    }

    private boolean updateFile(FileData file, Handler handler) {
        /*
        * Download one file, retrying up to 5 times.
        * This method must run in a worker thread.
		*/
        int len = 0;

		// The archive goes to getSoPath with a trailing slash. Other files go under root plus
		// their dir, which parseOne either ends with "/" or leaves empty.
		String root = getRoot() + file.dir;
		if(file.filename.equals(SO_NAME_ZIP)) {
			String path = getSoPath();
			root = path + "/";	
		}
        
        File objRoot = new File(root);
        if (!objRoot.exists())
            objRoot.mkdirs();

        Bundle extras = new Bundle();
        extras.putString(DOWNLOAD_TYPE, "datas/");

        long download_size = 0;
        String download_md5 = null;
        int tryTimes = 0;
        boolean isOk = false;

        do{
            // Removes the bytes counted by a failed attempt before retrying. For example, after
            // 400 of 1000 bytes the shared total drops back by 400, so progress is not counted
            // twice.
            _downloadTotalSize -= download_size;
            download_size = 0;
			File objFile = new File(root, file.filename);
			// Any previous copy, complete or partial, is removed first so each attempt starts from
			// an empty file.
			if( objFile.exists() )
				objFile.delete();
            isOk = false;

            try {
                String filename = root + file.filename;
                URL url = new URL(file.url);

                Log.e(TAG, "downloadOneFile---------Start-------------Url:"+file.url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout( 10000 );
                conn.setReadTimeout(10000);
                conn.setDoInput(true);
                conn.setUseCaches(false);

                // A non-200 reply costs one try. continue in a do-while jumps straight to the
                // tryTimes < 5 check, so it does not also reach the increment at the bottom.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    tryTimes++;
                    continue;
                }

                InputStream inStream = conn.getInputStream();
                byte[] buffer = new byte[1024];
                MessageDigest digest = MessageDigest.getInstance("MD5");

                OutputStream os = new FileOutputStream(filename);

                // Writes, hashes and counts in one pass. Each chunk posts the running total for
                // the whole update, so receivers see one growing number across files.
                while ((len = inStream.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                    digest.update(buffer, 0, len);
                    download_size += len;
                    _downloadTotalSize += len;

                    sendDownloadMessage(handler, null, _downloadTotalSize, 0);
                }
                os.close();
                inStream.close();
                // BigInteger with signum 1 keeps the digest positive, and %032x left-pads to 32
                // hex digits, so a digest whose first byte is 0x0a still prints as "0a...".
                download_md5 = String.format("%032x", new BigInteger(1, digest.digest()));

                isOk = true;

            } catch (MalformedURLException e) {
                Log.e(TAG, "downloadOneFile_ERROR!!!----------MalformedURLException:--" + file.filename);
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "downloadOneFile_ERROR!!!----------UnsupportedEncodingException:--" + file.filename);
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "downloadOneFile_ERROR!!!----------IOException:--" + file.filename);
                e.printStackTrace();
            }
            catch (Exception e) {
                Log.e(TAG, "downloadOneFile_ERROR!!!----------filename:--" + file.filename);
                e.printStackTrace();
                // Other exceptions, such as from MessageDigest.getInstance, count a try here and
                // skip the bottom increment, so every failed attempt costs exactly one of the five
                // tries.
                tryTimes++;
                continue;

            }

            // Success ends the loop. The result is still checked against the manifest below, so a
            // completed but mismatching download is not retried.
            if(isOk == true)
                break;
            tryTimes++;
        }while(tryTimes < 5);

        Log.e(TAG, "downloadOneFile--Ok----filename:--" + root + file.filename + "---download_size:" + download_size+"fileData.size:"+file.size);

        // True only if the last completed attempt matches the manifest in both byte count and MD5,
        // compared case-insensitively. If no attempt completed, download_md5 stays null and
        // equalsIgnoreCase returns false.
        return (download_size == file.size && file.md5.equalsIgnoreCase(download_md5));
    }

    /**
     * A null name and a total of 0 or less are left out of the Bundle, so receivers must check for
     * each key. For example, (null, 500, 0) carries only DOWNLOAD_SIZE=500.
     */
    private void sendDownloadMessage(Handler handler, String filename, long downloadedSize, long downloadTotalSize) {
        Bundle extras = new Bundle();

        if (filename != null)
            extras.putString(DOWNLOAD_FILE, filename);
        extras.putLong(DOWNLOAD_SIZE, downloadedSize);

        if (downloadTotalSize > 0)
            extras.putLong(DOWNLOAD_TOTAL_SIZE, downloadTotalSize);

        Message message = new Message();
        message.what = DOWNLOAD_PROGRESS;
        message.setData(extras);
        handler.sendMessage(message);
    }

    /**
     * Update files.
     *
     * @param handler Handler used to update UI or show toast.
     */
    public void update(Handler handler) {
        // Check Internet Connection
        if (!hasInternet()) {
            // Each failure sends one status code and returns. No download starts unless all three
            // manifests parse and their versions agree.
            handler.sendEmptyMessage(ERROR_NETWORK);
            return;
        }

        // Check local data
        VersionData v1;
        v1 = getVersionData(true);
        if (v1 == null) {
            handler.sendEmptyMessage(ERROR_PARSE_LOCAL_DATA);
            return;
        }
        		
        // Parse remote data
        VersionData v2;
        v2 = getVersionData(false);
        if (v2 == null) {
            handler.sendEmptyMessage(ERROR_PARSE_REMOTE_DATA);
            return;
        }

        FirstSoData firstSo = getFirstSoData();
        if(firstSo == null){
            handler.sendEmptyMessage(ERROR_PARSE_LOCAL_DATA);
            return;
        }

        // Compare changes.
        ArrayList<FileData> differ;
        // isCompareSo false only silences logging; the returned list is the same as in
        // checkUpdate.
        differ = compareVersion(v2, v1, firstSo, false);
        if (differ == null) {
            handler.sendEmptyMessage(ERROR_WRONG_APP_VERSION);
            return;
        }

        if(!differ.isEmpty()) {
        	boolean hasDownloadSO = false;
            // Update all files.
            _downloadTotalSize = 0;
            // The first progress message carries the total from the last checkUpdate, shared
            // through SangoActivity.totalSize, with the literal filename extra "aaa".
            sendDownloadMessage(handler, "aaa", 0, SangoActivity.totalSize);
            for (FileData item : differ) {
                // Stops at the first failed file. Files already downloaded stay, but version.xml
                // is not rewritten, so the next comparison still uses the old local manifest.
                if (!updateFile(item, handler)) {
                    handler.sendEmptyMessage(ERROR_DOWNLOAD_FILE);
                    return;
                }
                if (item.filename.equals(SO_NAME_ZIP))
                    hasDownloadSO = true;
            }
            if(hasDownloadSO == true){
            	String dataDir = getSoPath();
            	String soFullName = dataDir + "/" + SO_NAME_ZIP; 
            	//Unzip soFullName file to dir dataDir

            	try {
            		Log.e(TAG, "UnZipFolder------------------fullPath:"+soFullName);
					// Unpacks into the same directory the archive was downloaded to. An
					// IOException, including an entry that would land outside that directory, is
					// reported as ERROR_DOWNLOAD_FILE.
					UnZipFolder(soFullName, dataDir, handler);

				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(ERROR_DOWNLOAD_FILE);
					return;
				}

				Log.e(TAG, "UnZipFolder------------------thread.startEND");
            }

            Log.e(TAG, "updateAllFileOk--------updateAllFileOk----------");

            // Write version.xml
            File file = new File(getRoot(), versionFilename);
            // The remote manifest is written last, only after every file and the unpack succeeded,
            // and becomes the local manifest for the next compareVersion. The in-memory _local
            // still holds the old parse; it is not cleared here.
            if(file.exists()) file.delete();
            try {
                String streamName = getRoot() + versionFilename;
                OutputStream os = new FileOutputStream(streamName);
                os.write(v2.metadata.getBytes("UTF-8"));
                os.close();
            } catch (FileNotFoundException e) {
                handler.sendEmptyMessage(ERROR_DOWNLOAD_FILE);
                return;
            } catch (UnsupportedEncodingException e2) {
                ;
            } catch (IOException e){
            	 handler.sendEmptyMessage(ERROR_DOWNLOAD_FILE);
                 Log.e(TAG, "IOException");
                 return;
            }

            Log.e(TAG, "SaveXmlOk--------SaveXmlOk----------");

        }

        // Sent both when nothing differed and after a completed update.
        handler.sendEmptyMessage(NO_NEED_UPDATE);
    }    

    /**
     * Streams the entries one at a time. The canonical-path check rejects any entry, such as
     * "../x.so", that would resolve outside outPathString, and the whole unpack stops with that
     * IOException.
     */
    public void UnZipFolder(String zipFileString, String outPathString, Handler handler)
    		throws IOException {
    	ZipInputStream inZip;
    	inZip = new ZipInputStream(new FileInputStream(zipFileString));
    	ZipEntry zipEntry = null;
    	String szName = "";
		int totle = 0;
    	int len = 0;    
    	while ((zipEntry = inZip.getNextEntry()) != null) {
    	szName = zipEntry.getName();
    	if (!new File(outPathString, szName).getCanonicalPath().startsWith(new File(outPathString).getCanonicalPath() + File.separator))
    		throw new IOException("Zip entry outside " + outPathString + ": " + szName);
		// ZipEntry.getSize returns -1 when the size is not yet known, and then the progress
		// message below omits DOWNLOAD_TOTAL_SIZE.
		totle = (int)zipEntry.getSize();
    	if (zipEntry.isDirectory()) {
		//获取部件的文件夹名
    	szName = szName.substring(0, szName.length() - 1);
    	File folder = new File(outPathString + File.separator + szName);
    	folder.mkdirs();
    	} else {
    		sendDownloadMessage(handler,"so",0, totle);

    	File fileCheck = new File(outPathString + File.separator + szName);
    	// Any existing file with this entry's name is replaced.
    	if(fileCheck.exists()) fileCheck.delete();
    	File file = new File(outPathString + File.separator + szName);
    	file.createNewFile();
    	//获取文件的输出流
    	FileOutputStream out = new FileOutputStream(file);   
		byte[] buffer = new byte[1024];
		int size = 0;
		//读取（字节）字节到缓冲区
    	while ((size = inZip.read(buffer)) != -1){
		out.write(buffer, 0, size);
		out.flush();
		len+= size;
    	sendDownloadMessage(handler, null, len, 0);
		}  
		out.close();        //关闭输出流
      } 
    }
        inZip.close();      //关闭输入流
        Log.e("Updater", "UnZipFolder------------------END");
    }



    /**
     * parse fills only firstSoMd5 and firstSoSize; metadata and files keep their defaults.
     */
    private static class FirstSoData {
        public String metadata = null;
        
        public String firstSoMd5 = null;
        public int firstSoSize = 0;

        public HashMap<String, FileData> files = new HashMap<String, FileData>();

        public static FirstSoData parse(Document doc) {

            FirstSoData vData = new FirstSoData();
            Element eData = doc.getDocumentElement();

            // parse version
            NodeList nl = eData.getElementsByTagName("version");
            // A document without a version element yields null. The version value itself is not
            // read.
            if (nl.getLength() == 0) {
                vData = null;
            } else {
                // Picks the v7a tags when AppVersion.hasCompatibleCPU is true. This is the same
                // test parseOne uses to choose which archive entry to keep, so both describe the
                // same build.
                boolean runV7 = AppVersion.hasCompatibleCPU();

                if(runV7 == true){
                    vData.firstSoMd5 = eData.getElementsByTagName("so_md5_v7a").item(0).getTextContent();
                    vData.firstSoSize = Integer.parseInt(eData.getElementsByTagName("so_size_v7a").item(0).getTextContent());
                }else{
                    vData.firstSoMd5 = eData.getElementsByTagName("so_md5").item(0).getTextContent();
                    vData.firstSoSize = Integer.parseInt(eData.getElementsByTagName("so_size").item(0).getTextContent());
                }
            }
            return vData;
        }
    }

    /**
     * files is keyed by FileData.tag, so local and remote entries for the same dir and name line
     * up in compareVersion. metadata is set only by parseWithMetadata.
     */
    private static class VersionData{
        public int version = 0;
        public int soDownload = 0;
        public HashMap<String, FileData> files;
        public String metadata;

        public VersionData()
        {
        	files = new HashMap<String, FileData>();
        	metadata = null;
        }

        public static VersionData parse(Document doc)
        {
            VersionData vData = new VersionData();
            Element eData = doc.getDocumentElement();
            
            // parse version
            NodeList nl = eData.getElementsByTagName("version");
            if(nl.getLength() == 0)
                vData = null;
            else
            {
                // version is required and must be an integer. so_download defaults to 0 when
                // absent, which makes compareVersion skip the archive.
                vData.version = Integer.parseInt( nl.item(0).getTextContent() );

                // parse so_download
                nl = eData.getElementsByTagName( "so_download" ); 
                if(nl.getLength() != 0)
                    vData.soDownload = Integer.parseInt( nl.item(0).getTextContent() );

                // parse download url
                String webUrl = null;
                // download_url is the base from which parseOne builds every file URL.
                nl = eData.getElementsByTagName("download_url");
                if(nl.getLength() != 0)
                    webUrl = nl.item(0).getTextContent();
                
                // parse file
                String tagName = "f";
                nl = eData.getElementsByTagName( tagName );
                for(int j = 0; j < nl.getLength(); j++)
                {
                    FileData info = FileData.parseOne(tagName, nl.item(j), webUrl);
                    // Invalid entries, and the archive entry for the other CPU type, come back
                    // null and are dropped; a repeated tag overwrites the earlier entry.
                    if(info != null)
                        vData.files.put(info.tag, info);
                }
            }

            return vData;
        }

        /**
         * Parse xml doc, and saved to metadata string.
         */
        public static VersionData parseWithMetadata(Document doc) {
            VersionData vData = parse(doc);
            if (vData == null)
                return null;

            try {
                StringWriter sw = new StringWriter();
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer;
                transformer = tf.newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

                // Serializes the parsed DOM back to indented UTF-8 text with an XML declaration.
                // This string, not the original bytes, is what update() saves.
                transformer.transform(new DOMSource(doc), new StreamResult(sw));

                vData.metadata = sw.toString();
            } catch (TransformerConfigurationException e) {
            } catch (TransformerException e) {
                // A transform failure discards the whole result, so parseRemoteVersion returns
                // null.
                vData = null;
            }

            return vData;
        }
    }

    private static class FileData
    {
        public String tag = null;
        public String dir = null;
        public String filename = null;
        public String url = null;
        public long size = 0;
        public String md5 = null;

        public boolean isValid()
        {
            // Because size must be above 0, an empty file is never accepted as an entry.
            return filename != null && url != null && size > 0 && md5 != null;
        }

        public static FileData parseOne(String item, Node objNode, String newPath)
        {
            FileData info = new FileData();
            // Read once per entry and appended as a query after the file path, so URLs built at
            // different moments differ.
            long timeStamp = SystemClock.elapsedRealtime();

            //parse subnode
            NodeList nl = objNode.getChildNodes();
            for(int k = 0; k < nl.getLength(); k++)
            {
                Node node = nl.item(k);

                if (node.getNodeName().compareTo("n") == 0)
                    info.filename = node.getTextContent();
                else if(node.getNodeName().compareTo("s") == 0)
                    info.size = Long.parseLong( node.getTextContent() );
                else if(node.getNodeName().compareTo("m") == 0)
                    info.md5 = node.getTextContent();
                else if( node.getNodeName().compareTo("d")==0 )
                {
                    String dirStr = node.getTextContent();
                    // Empty text gives "", and otherwise a trailing "/" is added, so "res" becomes
                    // "res/".
                    if(dirStr == null || dirStr.isEmpty())
                        info.dir = "";
                    else
                        info.dir = dirStr + "/";
                    
                }
            }

            if (info.filename.equals(SO_NAME_ZIP)) {
            	boolean runV7 = false;
            	boolean isV7Path = false;
            	
            	
            	runV7 = AppVersion.hasCompatibleCPU();
            	// Only the archive for the running CPU survives. With a compatible CPU only dir
            	// "armeabi-v7a/" is kept, otherwise only other dirs; the match is exact, so
            	// "armeabi-v7a" without the slash does not count.
            	isV7Path = info.dir.equals("armeabi-v7a/");
            	if (runV7 == true) {
            		if(isV7Path == false){
            			return null;
            		}
            	} else {
            		if(isV7Path == true){
            			return null;
            		}
            	}
            	Log.e(TAG, "parseSo------dir:" + info.dir + ",filename:" + info.filename + ",SoSize:" + info.size);
            }

            // For example, base B, dir "res/", filename "a.png" and time 12345 give B +
            // "res/a.png?12345".
            info.url = newPath + info.dir + info.filename + "?" + Long.toString(timeStamp);

            // For example, "res/_a.png". dir is part of the key, so the same filename in two
            // directories gives two separate entries.
            info.tag = info.dir + "_" + info.filename;
            if (!info.isValid()) {
                info = null;
            }

            return info;
        }
    }
}
