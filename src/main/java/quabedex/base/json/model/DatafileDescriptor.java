package quabedex.base.json.model;

import java.io.File;
import java.io.Serializable;

import quabedex.base.enums.MEDIA_TYPE;

/**
 * To describe a collected datafile that can show up in a listing on a GUI
 */
public class DatafileDescriptor implements Serializable {
	private static final long serialVersionUID = 540742110015576706L;
	
	private File file;
	private MEDIA_TYPE type;
	
	/**
	 * Derives the media type from the folder structure around the file
	 * @param file
	 */
	public DatafileDescriptor(File file) {
		if (file != null) {
			this.file = file;
			try {
				File typeDir = file.getParentFile().getParentFile();
				File captureDir = typeDir.getParentFile();
				if (captureDir.isDirectory() && captureDir.getName().equals("captured_media"))
					type = MEDIA_TYPE.valueOf(typeDir.getName());
			} catch (Exception ex2) {
				type = null;
			}
			// The upload layout is tried only when the captured_media layout gave no type.
			if (type == null) {
				//unknown media type
				try {
					File typeDir = file.getParentFile();
					File uploadDir = typeDir.getParentFile();
					if (uploadDir.isDirectory() && uploadDir.getName().startsWith("upload_"))
						type = MEDIA_TYPE.valueOf(typeDir.getName());
				} catch (Exception ex2) {
					type = null;
				}
			}
		}
	}

	public final File getFile() {
		return this.file;
	}

	public final MEDIA_TYPE getType() {
		return this.type;
	}
}
