/*
 * Holds an app's id, fixed at construction, plus a name, URL, launch path and raw JSON data that
 * can all be changed later. The constructors chain from the fullest form down to the id-only one.
 * The int type argument is accepted but not stored, and the four-argument form leaves the URL
 * null.
 */
package core;

import org.json.JSONObject;

/** An app on a device: its id, name, and what launching it needs. */
public class AppInfo {
    private final String id;
    private String name;
    private String url;
    private String launchPath;
    /**
     * Stays null until setRawData is called; no constructor fills it.
     */
    private JSONObject rawData;

    public AppInfo(String id) {
        this.id = id;
    }

    public AppInfo(String id, String name) {
        this(id);
        this.name = name;
    }

    public AppInfo(String id, int type, String name, String launchPath) {
        this(id, type, name, null, launchPath);
    }

    public AppInfo(String id, int type, String name, String url, String launchPath) {
        this(id, name);
        this.url = url;
        this.launchPath = launchPath;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Sets the same field that getUrl returns.
     */
    public void setUrlPattern(String url) {
        this.url = url;
    }

    public String getLaunchPath() {
        return launchPath;
    }

    public void setLaunchPath(String launchPath) {
        this.launchPath = launchPath;
    }

    public JSONObject getRawData() {
        return rawData;
    }

    public void setRawData(JSONObject rawData) {
        this.rawData = rawData;
    }
}
