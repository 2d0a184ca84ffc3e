/*
 * Stand-in for the host platform's connectors (not served by a registry): VFS gives the file or
 * folder of a vfs resource of the settings file (resource.<uuid>.path) as a commons-vfs FileObject.
 */
package com.actionsoft.cc;

import java.io.File;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;

public class Connector {

	public static class VFS {
		private final FileObject fileObject;

		private VFS(FileObject fileObject) {
			this.fileObject = fileObject;
		}

		public static VFS binding(String uuid) throws CCException {
			String path = Adapter.setting(uuid, "vfs", "path");
			if (path == null) {
				throw new CCException("no path for vfs resource " + uuid);
			}
			try {
				return new VFS(org.apache.commons.vfs.VFS.getManager().resolveFile(new File(path).getAbsolutePath()));
			} catch (FileSystemException e) {
				throw new CCException(e.getMessage(), e);
			}
		}

		public FileObject getFileObject() {
			return fileObject;
		}
	}
}
