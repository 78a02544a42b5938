/*
 * Lists storage volumes by combining the primary external storage from Environment with entries
 * parsed from /proc/mounts. getRoots puts the primary volume first when mounted, then adds
 * vold-backed mounts not already listed, numbering removable cards. getLabel turns a root into a
 * localized name. getSdCardPath applies the same line filter but returns only the first match
 * whose directory exists, or null.
 */
package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.os.Environment;

import com.ixlevia.lib.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class StorageRoots {
	public static class StorageRoot {
		public final String path;
		public final boolean readOnly;
		public final boolean removable;
		/**
		 * Card number used in labels; the primary volume gets -1 when it is not removable.
		 */
		public final int number;

		StorageRoot(final String path, final boolean readOnly, final boolean removable, final int number) {
			super();
			this.path = path;
			this.readOnly = readOnly;
			this.removable = removable;
			this.number = number;
		}
		
		/**
		 * A non-removable root gets the internal_memory string. A removable one gets sd_card,
		 * followed by " " and the number only when it is above 1, for example number 2. Read-only
		 * roots also get the read_only string.
		 */
		public String getLabel(Resources resources) {		
			StringBuilder res = new StringBuilder(); 
			String volumeName = null;
			if (!removable)
				volumeName = resources.getString(R.string.internal_memory);
			else {
				if (number > 1)
					volumeName = resources.getString(R.string.sd_card) + " " + number;
				else
					volumeName = resources.getString(R.string.sd_card);
			}
			res.append(volumeName);		
		
			if (readOnly) {
				res.append(" " + resources.getString(R.string.read_only));
			}

			return res.toString();
		}

		@Override
		public String toString() {
			return "Storage info, Path = " + path + " readonly: " + readOnly + " removable: " + removable + " number: " + number;
		}
	}

	public static List<StorageRoot> getRoots() {
		List<StorageRoot> result = new ArrayList<StorageRoot>();

		String base = Environment.getExternalStorageDirectory().getPath();
		boolean baseRemovable = Environment.isExternalStorageRemovable();
		String state = Environment.getExternalStorageState();
		boolean baseAvailable = false;
		if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			baseAvailable = true;
		}

		boolean readonly = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			readonly = true;
		}
		int baseNumber = 1;
		int nextCardNumber = 1;

		Set<String> added = new HashSet<String>();

		// A removable primary volume is card 1 and extra cards start at 2; otherwise the primary
		// gets -1 and the first extra card is 1.
		if (baseAvailable == true) {
			added.add(base);
			if (baseRemovable) {
				nextCardNumber = 2;
				baseNumber = 1;
			} else {
				nextCardNumber = 1;
				baseNumber = -1;
			}
			result.add(0, new StorageRoot(base, readonly, baseRemovable, baseNumber));
		}

		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = bufReader.readLine()) != null) {
				// Each /proc/mounts line reads "device mountpoint fstype options ...", and the
				// tokens below are taken in that order.
				if (line.contains("vfat") || line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					tokens.nextToken(); //device
					String mountPoint = tokens.nextToken(); //mount point
					// The primary path and any mount point already added are skipped, so a volume
					// mounted twice appears once.
					if(added.contains(mountPoint)) {
						continue;
					}
					tokens.nextToken(); //file system
					List<String> flags = Arrays.asList(tokens.nextToken().split(",")); //flags
					// Taken from the "ro" entry of the comma-separated options, replacing the
					// primary volume's value.
					readonly = flags.contains("ro");

					// Only vold block devices count; secure, asec, obb, device-mapper and tmpfs
					// mounts are excluded.
					if (line.contains("/dev/block/vold")) {
						if (!line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper")
								&& !line.contains("tmpfs")) {
							// With storage access the mount is added even when File.exists is
							// false for it.
							if (DeviceUtils.hasStorageAccess() || new File(mountPoint).exists()) {
								added.add(mountPoint);
								result.add(new StorageRoot(mountPoint, readonly, true, nextCardNumber++));
							}
						}
					}
				}
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException ignored) {

				}
			}
		}
		return result;
	}

	public static String getSdCardPath() {
		String res = null;
		Environment.getExternalStorageDirectory().getPath();

		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = bufReader.readLine()) != null) {
				if (line.contains("vfat") || line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					tokens.nextToken();
					String mountPoint = tokens.nextToken();
					tokens.nextToken();
					Arrays.asList(tokens.nextToken().split(",")).contains("ro"); //flags

					if (line.contains("/dev/block/vold")) {
						if (!line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper")
								&& !line.contains("tmpfs")) {
							if (new File(mountPoint).exists()) {
								res = mountPoint;
								break;
							}
						}
					}
				}
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException ignored) {

				}
			}
		}
		return res;
	}
}
