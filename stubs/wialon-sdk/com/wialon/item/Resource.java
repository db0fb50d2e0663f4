// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.item;

/** A resource item (class avl_resource). */
public class Resource extends Item {
}
