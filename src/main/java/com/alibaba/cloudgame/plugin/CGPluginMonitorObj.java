package com.alibaba.cloudgame.plugin;

/**
 * One plugin install or update outcome, sent to the monitor as JSON under these field names.
 */
public class CGPluginMonitorObj {
    public String mPluginName;
    public String mPluginVerCode;
    public String mPluginVerName;
    public long mInstallTime;
    public boolean mIsInstallSuccess;
    public int mCurrentInstallCount;
    public String mTimeDetail;
    public String mErrorDetail;
    public String mErrorCode;
    public String mLoadType;
    public String mProcessName;
    public String mErrorException;
    public boolean mNotDependentPlugin;
    public String mCurrentStep;
    public boolean mIsUpdateType;
    public boolean mIsUpdateSuccess;
    public String mUpdateFromVersion;
    public String mUpdateToVersion;
    public String mUpdateErrorCode;
    public boolean mRemoteDownload;
}
