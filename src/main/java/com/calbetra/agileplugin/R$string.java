package com.calbetra.agileplugin;

import com.calbetra.agileplugin.R;

/**
 * Re-exports string ids from R under the nested name R$string.
 */
public final class R$string {

    public static final int app_name = R.string.app_name;

    public static final int agile_plugin_host_resource = R.string.agile_plugin_host_resource;
}
