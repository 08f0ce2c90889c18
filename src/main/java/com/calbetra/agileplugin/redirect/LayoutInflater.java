package com.calbetra.agileplugin.redirect;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.calbetra.agileplugin.R;

import app.plugin.context.PluginContextWrapper;

import org.xmlpull.v1.XmlPullParser;

/**
 * Note:
 * if Plugin app invoke inflate(id) with a LayoutInflater whose Context is wrapped by a plugin Context,
 * and the id belongs to the host's package, the LayoutInflater is cloned in the host Application's
 * Context. Otherwise the inflate method is invoked directly.
 */

public class LayoutInflater {

	public static View inflate(android.view.LayoutInflater layoutInflater, int resource, ViewGroup root) {
		if (HostRedirect.getApplication() != null && isForceReplaceInflater(layoutInflater, resource)) {
			// The clone uses the host Application so its Resources resolve the id. The caller's
			// inflater is left as it was.
			android.view.LayoutInflater newContextInflater = layoutInflater.cloneInContext(HostRedirect.getApplication());
			return newContextInflater.inflate(resource, root);
		} else {
			return layoutInflater.inflate(resource, root);
		}
	}

	public static View inflate(android.view.LayoutInflater layoutInflater, int resource, ViewGroup root, boolean attachToRoot) {
		if (HostRedirect.getApplication() != null && isForceReplaceInflater(layoutInflater, resource)) {
			android.view.LayoutInflater newContextInflater = layoutInflater.cloneInContext(HostRedirect.getApplication());
			return newContextInflater.inflate(resource, root, attachToRoot);
		} else {
			return layoutInflater.inflate(resource, root, attachToRoot);
		}
	}

	/**
	 * The parser overloads carry no id, so they are never redirected.
	 */
	public static View inflate(android.view.LayoutInflater layoutInflater, XmlPullParser parser, ViewGroup root) {
		return layoutInflater.inflate(parser, root);
	}

	public static View inflate(android.view.LayoutInflater layoutInflater, XmlPullParser parser, ViewGroup root, boolean attachToRoot) {
		return layoutInflater.inflate(parser, root, attachToRoot);
	}

	public static boolean isForceReplaceInflater(android.view.LayoutInflater layoutInflater, int resource) {
		// if layoutInflater's Context's resource is host's app Context's resource, then no replace
		Context layoutInflaterContext = layoutInflater.getContext();
		// Compares Resources by identity. An inflater already on the host's Resources needs no
		// clone.
		if (layoutInflaterContext.getResources() == HostRedirect.getContext().getResources()) {
			return false;
		}

		// if layoutInflater's Context is wrapped by a plugin Context, and resource id belongs to
		// the host's package, then replace.
		while (layoutInflaterContext instanceof ContextWrapper && !(layoutInflaterContext instanceof PluginContextWrapper)) {
			layoutInflaterContext = ((ContextWrapper)layoutInflaterContext).getBaseContext();
		}

		// A matching top byte means the same package id, so the id is a host resource. Example:
		// 0x7F030001 & 0xFF000000 = 0x7F000000.
		return (layoutInflaterContext instanceof PluginContextWrapper) && ((R.string.agile_plugin_host_resource & 0xFF000000) == (resource & 0xFF000000));
	}
}
