/*
 * Lets the catalog controller drive the catalog screen: status text, offline and update messages,
 * the category toolbar and selection, grid and mission-wall refreshes, and refresh progress.
 */
package norrolio.gameconsole.views;

import java.util.ArrayList;

import norrolio.gameconsole.controllers.CatalogController;

/**
 * The catalog screen as its controller sees it.
 */
public interface ICatalogView {
    /**
     * Two overloads: a string resource id or ready-made text.
     */
    void setStatusText(int resId);

    void setStatusText(String text);

    void showOfflineModeMessage();

    void showCategoryToolbar();

    void hideCategoryToolbar();

    void setCategories(ArrayList<String> categories);

    void setSelectedCategory(CatalogController.CatalogFilterMode filter);

    void refreshGrid();

    void refreshMissionWall();

    void showInstallUpdateMessage();

    void onRefreshCatalogStart();

    void onRefreshAlreadyExecuting();

    void onRefreshCatalogComplete();

    void onCategoryFinishedLoading();

    int getNumAppsInScreen();
}
