package com.calbetra.agileplugin;

import com.calbetra.agileplugin.R;

/**
 * Re-exports layout ids from R under the nested name R$layout.
 */
public final class R$layout {

    public static final int agileplugin_activity_dynamic_proxy = R.layout.agileplugin_activity_dynamic_proxy;

    public static final int agileplugin_activity_proxy = R.layout.agileplugin_activity_proxy;
}
