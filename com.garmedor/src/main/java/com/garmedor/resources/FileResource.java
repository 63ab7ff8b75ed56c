package com.garmedor.resources;

import com.garmedor.interfaces.IFileContentListener;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * A file: its content can be read, replaced and written anew.
 */
public abstract class FileResource extends AbstractResource implements IPersistableResource {

	private static final int IMAGE_SIZE = 16;

	/**
	 * @return the size in pixels of the file icons
	 */
	public static int getImageSize() {
		return IMAGE_SIZE;
	}

	protected FileResource(FolderResource parent, String name) {
		super(parent, name);
	}

	/**
	 * @return a new stream that replaces the content (and creates the file when it is missing);
	 *         the caller closes it
	 */
	protected abstract OutputStream openOutputStream() throws IOException;

	@Override
	public ContentType contentType() throws IOException {
		return ContentType.of(name, this::getContents);
	}

	@Override
	public void save(IFileContentListener requestor, InputStream content, IProgressMonitor pm) throws IOException {
		if (pm != null) {
			pm.subTask(getDisplayUri());
		}
		try (OutputStream out = openOutputStream()) {
			byte[] buffer = new byte[FolderResource.BUFFER_SIZE];
			int count;
			while ((count = content.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		readInfo();
		if (parent != null) {
			parent.fireContentChanged(this, requestor);
		}
	}

	/**
	 * The icon of the program the extension is associated with, else the workbench's file icon.
	 */
	@Override
	public Image getImage() {
		Image image = null;
		String extension = getExtension();
		if (extension != null) {
			FileUtil.ProgramInfo program = FileUtil.getImageFromExtension(extension, IMAGE_SIZE);
			if (program != null) {
				image = program.image;
			}
		}
		if (image == null && PlatformUI.isWorkbenchRunning()) {
			image = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
		}
		return image;
	}
}
