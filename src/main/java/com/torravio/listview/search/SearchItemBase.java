/*
 * Holds the item type codes shared by search list item classes.
 */
package com.torravio.listview.search;

public class SearchItemBase {
    protected static final int HEADER = 1;
    protected static final int ENTRY = 2;
}
