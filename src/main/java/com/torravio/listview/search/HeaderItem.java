/*
 * Marks search list header items through the inherited HEADER type code.
 */
package com.torravio.listview.search;

public class HeaderItem extends SearchItemBase {
    public static final int type = HEADER;
}
