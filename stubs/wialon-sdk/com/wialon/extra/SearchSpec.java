// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.extra;

import com.wialon.item.Item;

/** Item search spec, serialized by field names: {"itemsType","propName","propValueMask","sortType","propType"}. */
public class SearchSpec {
    private Item.ItemType itemsType;
    private String propName;
    private String propValueMask;
    private String sortType;
    private String propType;

    public void setItemsType(Item.ItemType itemsType) { this.itemsType = itemsType; }
    public void setPropName(String propName) { this.propName = propName; }
    public void setPropValueMask(String propValueMask) { this.propValueMask = propValueMask; }
    public void setSortType(String sortType) { this.sortType = sortType; }
}
