/*
 * Names the indexed-list node used for selections; it adds no behaviour of its own.
 */
package com.ixnotec.guide.store.model.node;

public final class SelectNode extends IndexedListNode {

}
