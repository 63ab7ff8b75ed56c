package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.keys.IBindingService;

/**
 * Drives the program's dialogs and keys from the test thread: the code that opens a modal dialog
 * runs through {@link #later(Runnable)}, the test waits for the dialog's shell by its title and
 * presses a button.
 */
final class Gui {

	private Gui() {
	}

	/**
	 * Checks that the key is bound to the command and that the command reaches a handler that
	 * refuses it: the comparison's action, disabled by the licence check.
	 */
	static void assertKeyReachesRefusedAction(String commandId, String key) throws Exception {
		IBindingService bindings = PlatformUI.getWorkbench().getService(IBindingService.class);
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		TriggerSequence[] triggers = TestSupport.ui(() -> bindings.getActiveBindingsFor(commandId));
		assertTrue(Arrays.asList(triggers).contains(KeySequence.getInstance(key)), commandId + " " + key); //$NON-NLS-1$
		Throwable refused = assertThrows(IllegalStateException.class,
				() -> TestSupport.ui(() -> handlers.executeCommand(commandId, null)));
		assertInstanceOf(NotEnabledException.class, refused.getCause());
	}

	/** Runs the code on the UI thread without waiting for it (it may open a modal dialog). */
	static void later(Runnable code) {
		TestSupport.display().asyncExec(code);
	}

	/** Waits for a visible shell with the title. */
	static Shell shell(String title) {
		Shell[] found = new Shell[1];
		TestSupport.waitUntil("the dialog " + title, () -> TestSupport.ui(() -> { //$NON-NLS-1$
			for (Shell shell : TestSupport.display().getShells()) {
				if (shell.isVisible() && title.equals(shell.getText())) {
					found[0] = shell;
				}
			}
			return found[0] != null;
		}));
		return found[0];
	}

	/** Presses the button of the shell whose text (without mnemonics) is the label. */
	static void press(Shell shell, String label) {
		TestSupport.run(() -> {
			Button button = button(shell, label.replace("&", "")); //$NON-NLS-1$ //$NON-NLS-2$
			if (button == null) {
				throw new AssertionError("no button " + label + " in " + shell.getText()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			button.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** Chooses the radio button of the shell whose text is the label, as a click does. */
	static void choose(Shell shell, String label) {
		TestSupport.run(() -> {
			Button radio = button(shell, label);
			for (Control sibling : radio.getParent().getChildren()) {
				if (sibling instanceof Button b && (b.getStyle() & SWT.RADIO) != 0) {
					b.setSelection(b == radio);
				}
			}
			for (Control sibling : radio.getParent().getChildren()) {
				if (sibling instanceof Button b && (b.getStyle() & SWT.RADIO) != 0) {
					b.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
	}

	/** Whether a label of the shell shows the text. */
	static boolean showsText(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Label l && text.equals(l.getText())
					|| child instanceof Composite c && showsText(c, text)) {
				return true;
			}
		}
		return false;
	}

	/** The shell's first control of the type and style bits, searched depth first. */
	static <T extends Control> T find(Composite parent, Class<T> type, int style) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && (child.getStyle() & style) == style) {
				return type.cast(child);
			}
			if (child instanceof Composite c) {
				T found = find(c, type, style);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The button of the parent whose text (without mnemonics) is the label, or null. */
	static Button button(Composite parent, String label) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button b && label.equals(b.getText().replace("&", ""))) { //$NON-NLS-1$ //$NON-NLS-2$
				return b;
			}
			if (child instanceof Composite c) {
				Button b = button(c, label);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
