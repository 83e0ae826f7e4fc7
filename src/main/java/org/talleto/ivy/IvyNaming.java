package org.talleto.ivy;

import org.apache.commons.lang3.StringUtils;

/**
 * Naming rules of Ivy module descriptor files.
 */
public final class IvyNaming {

    private IvyNaming() {
    }

    /**
     * @return true for an Ivy module descriptor name: "ivy.xml", "ivy-&lt;revision&gt;.xml" or
     * "&lt;name&gt;-ivy.xml" style names ending in ".xml"
     */
    public static boolean isIvyFileName(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return false;
        }
        String name = fileName.toLowerCase();
        return name.endsWith(".xml") && (name.equals("ivy.xml") || name.startsWith("ivy-") || name.endsWith("-ivy.xml"));
    }
}
