package com.torvelor.unicornonscreen.apps;

/**
 * One app of the catalog; a null packageName stands for the developer's page.
 */
public class AppInfo {
    /**
     * This is null for the developer's row, since AppCatalog turns empty resource strings into
     * null.
     */
    public String packageName;
    /**
     * The package used for the Samsung store; it may be null.
     */
    public String altPackageName;
    public String title;
    public String description;
    public int iconRes;

    public AppInfo(String packageName, String altPackageName, String title, String description, int iconRes) {
        this.packageName = packageName;
        this.altPackageName = altPackageName;
        this.title = title;
        this.description = description;
        this.iconRes = iconRes;
    }
}
