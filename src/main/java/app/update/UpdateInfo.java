/*
 * Holds the fields parsed from the server's upgrade object, filled in by UpdateChecker.
 */
package app.update;

public class UpdateInfo {

    public int upgradeType;
    public String releaseNote;
    public String downloadUrl;
    public String downloadMd5;
    public long version;
    public boolean forceUpdate;
    public String extend;
    public int size;

}
