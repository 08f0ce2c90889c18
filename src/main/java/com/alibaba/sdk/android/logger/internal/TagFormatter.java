/*
 * Builds log tags as prefix + "_" + a name taken from the tag source; a null prefix becomes
 * "default".
 */
package com.alibaba.sdk.android.logger.internal;

public class TagFormatter {

    public String prefix;

    public TagFormatter(String prefix) {
        this.prefix = prefix;
        if (prefix == null) {
            this.prefix = "default";
        }
    }

    /**
     * For prefix "net", the String "Http" gives "net_Http", a Class gives its simple name, any
     * other object gives "net_Foo@" followed by its hashCode in decimal, and null gives "net_".
     */
    public String formatTag(Object tagSource) {
        String tempTag = "";
        if (tagSource == null) {
            tempTag = "";
        } else if (tagSource instanceof Class) {
            tempTag = ((Class) tagSource).getSimpleName();
        } else if(tagSource instanceof String) {
            tempTag = (String) tagSource;
        } else {
            tempTag = tagSource.getClass().getSimpleName() + "@" + tagSource.hashCode();
        }
        return new StringBuilder().append(prefix).append("_").append(tempTag).toString();
    }

}
