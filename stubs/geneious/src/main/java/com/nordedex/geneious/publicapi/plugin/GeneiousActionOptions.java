// Stand-in for the Geneious host API: how an operation appears in the host: name, description,
// icons, places in menus and toolbars, and whether only the paid edition offers it.
package com.nordedex.geneious.publicapi.plugin;

import java.util.List;

public class GeneiousActionOptions {

    /**
     * Only two places are offered here; the Geneious enum lists many more menus, such as Edit,
     * View and Tools.
     */
    public enum MainMenu {
        File,
        ToolBar_Export
    }

    private final String name;
    private final String description;
    private final Icons icons;
    private List<MainMenu> mainMenuLocations = List.of();
    private double mainMenuPosition;
    private boolean proOnly;
    /**
     * The search, toolbar and popup settings below are only stored, with no getters, so nothing
     * here places the action by them; in Geneious they decide where it appears.
     */
    private boolean searchable;
    private String searchName;
    private String toolbarName;
    private String toolbarPopupName;
    private double toolbarPopupPosition;
    private boolean inPopupMenu;
    private double popupMenuPosition;
    private boolean inMainToolbar;
    private double mainToolbarPosition;

    public GeneiousActionOptions(String name, String description) {
        this(name, description, null);
    }

    public GeneiousActionOptions(String name, String description, Icons icons) {
        this.name = name;
        this.description = description;
        this.icons = icons;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The icons, or null for none. */
    public Icons getIcons() {
        return icons;
    }

    public List<MainMenu> getMainMenuLocations() {
        return mainMenuLocations;
    }

    public boolean isProOnly() {
        return proOnly;
    }

    public GeneiousActionOptions setMainMenuLocations(List<MainMenu> locations, double position) {
        this.mainMenuLocations = List.copyOf(locations);
        this.mainMenuPosition = position;
        return this;
    }

    public GeneiousActionOptions setProOnly(boolean proOnly) {
        this.proOnly = proOnly;
        return this;
    }

    public GeneiousActionOptions setSearchable(boolean searchable) {
        this.searchable = searchable;
        return this;
    }

    public GeneiousActionOptions setSearchName(String searchName) {
        this.searchName = searchName;
        return this;
    }

    public GeneiousActionOptions setToolbarName(String toolbarName) {
        this.toolbarName = toolbarName;
        return this;
    }

    public GeneiousActionOptions setToolbarPopupName(String toolbarPopupName) {
        this.toolbarPopupName = toolbarPopupName;
        return this;
    }

    public GeneiousActionOptions setToolbarPopupPosition(double position) {
        this.toolbarPopupPosition = position;
        return this;
    }

    public GeneiousActionOptions setInPopupMenu(boolean inPopupMenu, double position) {
        this.inPopupMenu = inPopupMenu;
        this.popupMenuPosition = position;
        return this;
    }

    public GeneiousActionOptions setInMainToolbar(boolean inMainToolbar, double position) {
        this.inMainToolbar = inMainToolbar;
        this.mainToolbarPosition = position;
        return this;
    }
}
