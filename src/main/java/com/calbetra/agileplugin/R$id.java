package com.calbetra.agileplugin;

import com.calbetra.agileplugin.R;

/**
 * Re-exports ids from R under the nested name R$id.
 */
public final class R$id {

    public static final int hint = R.id.hint;

    public static final int parent = R.id.parent;
}
