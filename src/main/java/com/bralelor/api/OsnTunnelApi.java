/*
 * Wraps the native tunnel core for an Android app: the constructor picks a private home directory,
 * copies the bundled install assets into it when no configuration is found, then starts the core.
 * A static initialised flag shared by all instances guards startup; pause shuts the core down and
 * resume restarts it. Native integer results are returned as OsnStatus values.
 */
package com.bralelor.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OsnTunnelApi {

	private static final String TAG = "OsnTunnelApi";

	/**
	 * Static, so the flag is shared by every instance while HomeDirectory is per instance; one
	 * instance's startup marks all as initialised, and shutdown clears it for all.
	 */
	private static boolean initialised = false;
	private File HomeDirectory;

	/**
	 * Reflects the static flag, not this instance, so it is true once any instance has started the
	 * core.
	 */
	public boolean isInitialized() {
		return initialised;
	}
	
	public OsnStatus close() {
		return closeSession();
	}
	
	private OsnStatus closeSession() {
		return shutdown();
	}

	/**
	 * Calls native shutdown and clears initialised, so a later InitApiCore or new instance starts
	 * the native core again.
	 */
	public OsnStatus shutdown() {
		Log.d(TAG, " shutdown :=> ");
		int result = OsnCApiWrapper.shutdown();
		initialised = false;
		Log.d(TAG, "shutdown :<= Result = " + OsnStatus.fromInteger(result).name());
		return OsnStatus.fromInteger(result);
	}

	public OsnStatus createTunnel(String deviceId, int servicePort,
			int localPort, OsnTunnelInfo ti) {
		Log.d(TAG, "createTunnel :=> ");
		int result = OsnCApiWrapper.createTunnel(deviceId, servicePort,
				localPort, ti);
		Log.d(TAG, "createTunnel :<= Result = "
				+ OsnStatus.fromInteger(result).name());
		return OsnStatus.fromInteger(result);
	}

	/**
	 * Returns the raw native startup result; unlike InitApiCore it does not touch the initialised
	 * flag.
	 */
	public OsnStatus startup(String hdir) {
		return OsnStatus.fromInteger(OsnCApiWrapper.startup(hdir));
	}

	public String getAPIVersion() {

		return OsnCApiWrapper.getAPIVersion();
	}

	public OsnStatus destroyTunnel(OsnTunnelInfo ti) {
		return OsnStatus.fromInteger(OsnCApiWrapper.destroyTunnel(ti));
	}


	
	/**
	 * Logs every path under startdir recursively; it returns false only when startdir does not
	 * exist, and the results of the nested calls are ignored.
	 */
	public static boolean listDirectory(File startdir) {
		Log.d(TAG, "List of path = " + startdir);
		if (startdir.exists()) {

			File[] files = startdir.listFiles();
			Log.d(TAG, "Files count = " + files.length);

			for (int i = 0; i < files.length; i++) {
				Log.d(TAG, files[i].getAbsolutePath());

				if (files[i].isDirectory()) // recurse into subdirectories
				{
					listDirectory(files[i]);
				}
			}
		} else {
			Log.d(TAG, "Not files found in path " + startdir);
			return false;
		}
		return true;
	}

	/**
	 * Deletes children depth-first so each directory is empty before its own delete; the return
	 * value reports only whether path itself was removed, so it is false for a missing path.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/*
	 * Pause api
	 */
	public void pause() {

		// closeSession calls shutdown, which clears the shared flag even when the native call
		// fails.
		OsnStatus s =  closeSession();
		if(s != OsnStatus.OSN_OK) {
			Log.d(this.getClass().getSimpleName(), "Failed to pause api");
		}
	}

	/**
	 * Starts the native core with the home path only when the flag is unset; only OSN_OK counts as
	 * success, so any other code, even OSN_OK_P2P, is returned as OSN_ERROR and the flag stays
	 * false. When already started it returns OSN_OK without a native call.
	 */
	public OsnStatus InitApiCore() {
		OsnStatus s = OsnStatus.OSN_ERROR_API_NOT_INITIALIZED;
		if (initialised == false) {
			s = startup(HomeDirectory.getAbsolutePath());
			if (s == OsnStatus.OSN_OK) {
				Log.d(this.getClass().getSimpleName(),
						" SUCCESS Init Native Core Api!");
				initialised = true;
			} else {
				Log.d(this.getClass().getSimpleName(),
						" FAILED to Init Native Core Api!");
				s = OsnStatus.OSN_ERROR;
			}
		} else {
			Log.d(this.getClass().getSimpleName(), " REUSE  Init Native Core Api!");
			s = OsnStatus.OSN_OK;
		}

		return s;
	}

	public OsnTunnelApi(Context ctx) {
		ctx.getCacheDir();
		File homeDir = ctx.getDir("", Context.MODE_PRIVATE);
		Log.d(TAG, "Try get current  dir: " + homeDir.getAbsolutePath());
		
		HomeDirectory = homeDir;
		
		
		Log.d(TAG, "App dir: " + HomeDirectory.getAbsolutePath());
		listDirectory(ctx.getFilesDir().getParentFile());
		listDirectory(ctx.getCacheDir());
		File configdir = null;
		// Any exception leaves configdir null, which the check below treats the same as a missing
		// configuration, so the install assets get copied.
		try {
			configdir = ctx.getFileStreamPath(HomeDirectory.getAbsolutePath()
					+ File.separator + "configuration");
		} catch (Exception e) {
			configdir = null;
		}
		if (configdir == null || (configdir.exists() == false)) {

			// copy files from the install assets to the home directory
			copyDirContentsToLocation(ctx.getAssets(), "install", HomeDirectory,
					true);
			
			Log.d(TAG, "list HomeDirectory  dir after copy from install: " + HomeDirectory.getAbsolutePath());
			listDirectory(HomeDirectory);
		}

		if (!isInitialized()) {
			InitApiCore();
		}
	}

	/**
	 * An asset path with no listed entries is treated as a file and copied; otherwise it recurses
	 * per entry, so install/conf/a.xml lands at HomeDirectory/conf/a.xml. Listing failures are
	 * rethrown as IllegalArgumentException.
	 */
	private void copyDirContentsToLocation(AssetManager assets,
			String fileToCopy, File fileLocation, boolean canOverwrite) {
		try {
			String[] files = assets.list(fileToCopy);
			if (files.length == 0) {
				copyFromAssets(assets, fileToCopy, fileLocation, canOverwrite);
			} else {
				for (String file : files) {
					copyDirContentsToLocation(assets, fileToCopy + "/" + file,
							new File(fileLocation + "/" + file), canOverwrite);
				}
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(
					"Could not get assets from directory " + fileToCopy, e);
		}
	}

	private void copyFromAssets(AssetManager assets, String fileToCopy,
			File fileLocation, boolean canOverwrite) {
		// An existing target is kept only when canOverwrite is false; the constructor passes true,
		// so files are rewritten.
		if (!fileLocation.exists() || canOverwrite) {
			InputStream bis = null;
			OutputStream bos = null;

			fileLocation.getParentFile().mkdirs();

			Log.d(TAG, "Writing asset file: " + fileToCopy + " to "
					+ fileLocation.getAbsolutePath());

			try {

				bis = new BufferedInputStream(assets.open(fileToCopy,
						AssetManager.ACCESS_STREAMING));

				bos = new BufferedOutputStream(new FileOutputStream(
						fileLocation));

				byte[] buff = new byte[10 * 1024];

				// Copies in 10 KiB chunks until read returns -1; a 25 KiB asset takes writes of
				// 10, 10 and 5 KiB.
				while (true) {
					int read = bis.read(buff);
					if (read < 0) {
						break;
					}
					bos.write(buff, 0, read);
				}

				// Closing the buffered output flushes its last partial chunk to the file.
				bos.close();
				bis.close();

			} catch (IOException e) {
				// The streams are closed on the error path too, so no file handle stays open.
				try {
					if (bos != null) {
						bos.close();
					}
				} catch (IOException ignored) {
				}
				try {
					if (bis != null) {
						bis.close();
					}
				} catch (IOException ignored) {
				}
				throw new IllegalArgumentException(
						"Could not write file to " + fileLocation, e);
			}
		}

	}

	public void resume() {
		// Clearing the flag forces a real native startup.
		initialised = false;
		OsnStatus s = InitApiCore();
		if (initialised && s == OsnStatus.OSN_OK) {
			Log.i(this.getClass().getSimpleName(), "resume api");
		} else {
			Log.e(this.getClass().getSimpleName(),
					"Failed to resume api");
		}
	}

}
