package com.garmedor;

import com.garmedor.interfaces.IViewBoss;
import com.garmedor.theme.ThemeBoss;
import com.garmedor.ui.ViewBoss;

/**
 * The application's services ("bosses"), each made on first use: documents, filters, script
 * events, saved state and views; and the theme boss, which exists from the start.
 */
public final class App {

	private static final App INSTANCE = new App();

	private DocBoss docBoss;
	private FilterBoss filterBoss;
	private ScriptBoss scriptBoss;
	private StateBoss stateBoss;
	private IViewBoss viewBoss;

	private App() {
		// the single instance
	}

	public static App instance() {
		return INSTANCE;
	}

	public synchronized DocBoss docBoss() {
		if (docBoss == null) {
			docBoss = new DocBoss();
		}
		return docBoss;
	}

	public synchronized FilterBoss filterBoss() {
		if (filterBoss == null) {
			filterBoss = new FilterBoss();
		}
		return filterBoss;
	}

	public synchronized ScriptBoss scriptBoss() {
		if (scriptBoss == null) {
			scriptBoss = new ScriptBoss();
		}
		return scriptBoss;
	}

	public synchronized StateBoss stateBoss() {
		if (stateBoss == null) {
			stateBoss = new StateBoss();
		}
		return stateBoss;
	}

	/**
	 * The theme boss, the one the label providers also reach as {@link ThemeBoss#INSTANCE}.
	 */
	public ThemeBoss themeBoss() {
		return ThemeBoss.INSTANCE;
	}

	public synchronized IViewBoss viewBoss() {
		if (viewBoss == null) {
			viewBoss = new ViewBoss();
		}
		return viewBoss;
	}
}
