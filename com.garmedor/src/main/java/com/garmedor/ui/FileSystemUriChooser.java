package com.garmedor.ui;

import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.norvabex.io.FileInfo;
import com.norvabex.io.FileType;
import com.norvabex.io.VfsUtil;

import java.io.File;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Composite;

/**
 * A chooser of a side that takes a location of the file system (or a remote one), typed or
 * dropped; subclasses tell which entries the side accepts.
 */
public class FileSystemUriChooser extends UriChooser {

	private final DropTargetListener onDrop = new DropTargetAdapter() {
		@Override
		public void dragEnter(DropTargetEvent event) {
			checkDrag(event);
		}

		@Override
		public void dragOperationChanged(DropTargetEvent event) {
			checkDrag(event);
		}

		@Override
		public void drop(DropTargetEvent event) {
			if (!(event.data instanceof String[]) || ((String[])event.data).length == 0) {
				event.detail = DND.DROP_NONE;
				return;
			}
			choose(((String[])event.data)[0]);
		}
	};

	/**
	 * @param pastable whether the side may take pasted content besides locations; this chooser
	 *        takes locations only
	 */
	public FileSystemUriChooser(Composite parent, int style, Role role, boolean pastable, DeltaView view) {
		super(parent, style, role, view);
	}

	/**
	 * @return the type of entry the side compares
	 */
	public FileType type() {
		return FileType.FILE;
	}

	/**
	 * @return whether the side can compare the entry
	 */
	public boolean accepts(FileInfo fileInfo) {
		return !fileInfo.isDirectory();
	}

	@Override
	public DropTargetListener dropTargetListener() {
		return onDrop;
	}

	private void checkDrag(DropTargetEvent event) {
		boolean files = false;
		for (int ix = 0; ix < event.dataTypes.length && !files; ix++)
			files = FileTransfer.getInstance().isSupportedType(event.dataTypes[ix]);
		if (!files)
			event.detail = DND.DROP_NONE;
		else if (event.detail == DND.DROP_DEFAULT || event.detail == DND.DROP_MOVE)
			event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_LINK;
	}

	@Override
	protected void textEntered(String uri) {
		if (!uri.equals(uriInfo().uri()))
			choose(uri);
	}

	/**
	 * Takes the location for the side if the side accepts what is there; a local entry of the
	 * wrong kind is refused with a message in the status line.
	 */
	private void choose(String uri) {
		if (!uri.isEmpty() && !VfsUtil.hasVfsScheme(uri)) {
			File file = new File(uri);
			if (file.exists() && !accepts(new FileInfo(file.getName(), file.isDirectory()))) {
				IStatusLineManager slm = view.getStatusLineManager();
				if (slm != null)
					slm.setErrorMessage(NLS.bind(UIMsg.UriChooser_notAccepted, uri));
				getDisplay().beep();
				return;
			}
		}
		IStatusLineManager slm = view.getStatusLineManager();
		if (slm != null)
			slm.setErrorMessage(null);
		updateUriInfo(new UriInfo(uri, type()), false, false, false);
	}
}
